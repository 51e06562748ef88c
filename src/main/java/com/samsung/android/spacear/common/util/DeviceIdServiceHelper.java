/*
 * Fetches the OAID synchronously by binding to an external device ID service, running a query on
 * its binder and waiting for the answer. getOAID supplies the query; bindAndRun owns the
 * connection, blocking the caller on a latch until onServiceConnected has stored the result, then
 * unbinding. The result is null when binding fails or the remote call throws.
 */
package com.samsung.android.spacear.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.android.deviceidservice.IDeviceIdService;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public class DeviceIdServiceHelper {
    private static final String TAG = "DeviceIdServiceHelper";

    private DeviceIdServiceHelper() {
        // Nop
    }

    public static String getOAID(Context context) throws InterruptedException {
        Log.v(TAG, "getOAID");
        // A RemoteException is logged and becomes a null result rather than propagating.
        String result = bindAndRun(context, (deviceIdService) -> {
            String oaid = null;
            try {
                oaid = deviceIdService.getOAID();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to get OAID", e);
            }
            return oaid;
        });
        Log.v(TAG, "getOAID: " + (Objects.nonNull(result) ? "non-null" : "null"));
        return result;
    }

    private static <ResultType> ResultType bindAndRun(Context context,
            Function<IDeviceIdService, ResultType> invoker) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<ResultType> result = new AtomicReference<>();
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onBindingDied(ComponentName name) {
                Log.v(TAG, "onBindingDied");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Log.v(TAG, "onNullBinding");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.v(TAG, "onServiceConnected");
                IDeviceIdService deviceIdService = IDeviceIdService.Stub.asInterface(service);
                // The result is stored before the countdown so the waiting thread sees it once
                // await returns.
                result.set(invoker.apply(deviceIdService));
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v(TAG, "onServiceDisconnected");
            }
        };

        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");
        if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            try {
                // Waits at most 20 seconds; a timeout is reported as an InterruptedException with
                // the message timeout, the same type a real interruption throws.
                if (!latch.await(20, TimeUnit.SECONDS)) {
                    throw new InterruptedException("timeout");
                }
            } finally {
                // Runs after both success and timeout, so the binding is released either way.
                context.unbindService(conn);
            }
            return result.get();
        }

        // bindService returned false, so no callback will come and the method returns at once
        // without waiting.
        Log.w(TAG, "Cannot bind DeviceIdService");
        return null;
    }
}
