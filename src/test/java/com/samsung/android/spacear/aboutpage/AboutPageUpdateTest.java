/*
 * Robolectric tests of the about page's update check, run against a local HTTP server that answers
 * the check path with version 999. storeWithVersion999 starts that server and writes its address
 * to the spacear.stub.server system property, so it must run before the page is launched; a latch
 * can hold the answer back. Each test polls the main looper until the availability text shows.
 * tearDown stops the server, repoints the property and stops Koin, so no test inherits another's
 * state.
 */
package com.samsung.android.spacear.aboutpage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AboutPageUpdateTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // Moves the property off the stopped server's port, so a later test that skips its own
        // server can't reach this one's address.
        System.setProperty("spacear.stub.server", "http://127.0.0.1:9");
        // Clears the global Koin context so the next test's launch can start it afresh.
        GlobalContext.INSTANCE.stopKoin();
    }

    /** The store's stub server, on this machine (the setting spacear.stub.server points the app at it). */
    public static HttpServer storeWithVersion999() throws java.io.IOException {
        return storeWithVersion999(new CountDownLatch(0));
    }

    /** The same, answering once {@code answer} is counted down. */
    static HttpServer storeWithVersion999(CountDownLatch answer) throws java.io.IOException {
        // Port 0 lets the system choose a free port, which the property reads back once the server
        // has started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stub/stubUpdateCheck.as", exchange -> {
            try {
                // Blocks the server thread until the latch reaches zero; with the zero-count latch
                // of the public overload it returns at once.
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<result><resultCode>2</resultCode><versionCode>999</versionCode></result>"
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared, so the response is sent fixed-length and is
            // complete once the exchange closes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("spacear.stub.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Test
    public void aboutPageReportsTheStoreUpdateAndOpensTheLicences() throws Exception {
        // Stand-in for the store's stub server, on this machine: a newer version is available
        server = storeWithVersion999();

        Activity about = StartProgram.launch(".aboutpage.AboutPageActivity", "");
        TextView available = about.findViewById(R.id.about_page_available);
        // Polls at most 200 times at 25 ms, about five seconds: idling runs results posted to the
        // main thread, and sleeping lets the server thread answer.
        for (int i = 0; i < 200 && available.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(about.getString(R.string.new_version_is_available), available.getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_page_update_button).getVisibility());

        about.findViewById(R.id.about_page_button_open_source).performClick();
        // Robolectric records the started intent instead of launching it, so the test reads the
        // target class from it.
        assertEquals(OpenSourceLicenseActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    /** Recents while the store is still answering, then back: the page checks again and shows the result. */
    @Test
    public void checkRunningWhenLeftIsMadeAgainOnReturn() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        server = storeWithVersion999(answer);

        StartProgram.prepareDevice(ApplicationProvider.getApplicationContext());
        ActivityController<AboutPageActivity> controller = Robolectric.buildActivity(AboutPageActivity.class).setup();
        Activity about = controller.get();
        TextView available = about.findViewById(R.id.about_page_available);
        // Recents while the check runs; the store answers while the page is away
        controller.pause();
        // Released only after pause, so the answer arrives while the page is away.
        answer.countDown();
        // About one second of idling with no visibility check, so the answer is fully handled
        // while paused.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // The test expects resuming to start a new check whose answer then shows.
        controller.resume();
        for (int i = 0; i < 200 && available.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(View.VISIBLE, available.getVisibility());
        assertEquals(about.getString(R.string.new_version_is_available), available.getText().toString());
    }
}
