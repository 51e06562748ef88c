package com.samsung.android.spacear;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stops the last test's device clock (StartProgram.startClock) before the next test's environment is set up: a
 * tick during that setup brings a frame to the last test's screens while no application exists.
 */
public class DeviceClockStop implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("device-clock".equals(thread.getName())) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
