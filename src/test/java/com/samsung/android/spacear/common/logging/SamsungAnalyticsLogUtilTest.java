/*
 * Checks that a screen id set once and an event sent after it both reach the analytics log file in
 * the app's files folder as JSON lines, after the Robolectric application has set analytics up;
 * Koin is stopped after the test so the next application can start it again.
 */
package com.samsung.android.spacear.common.logging;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.koin.core.context.GlobalContext;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The Application sets analytics up; a screen's event then reaches the analytics log queue. */
@RunWith(RobolectricTestRunner.class)
public class SamsungAnalyticsLogUtilTest {
    @After
    public void tearDown() {
        // The application starts Koin in each test's application; Koin's context is process-wide.
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void eventOnAScreenIsLogged() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The screen is set before the event so that the event line carries it; the line just
        // before the event, at size minus 2, must also carry screen 001.
        SamsungAnalyticsLogUtil.setSAScreenId("001");
        SamsungAnalyticsLogUtil.sendSALog("0018", "2");

        List<String> logs = Files.readAllLines(
                new File(context.getFilesDir(), "samsung_analytics/YOUR_TRACKING_ID.log").toPath(),
                StandardCharsets.UTF_8);
        JSONObject event = new JSONObject(logs.get(logs.size() - 1));
        assertEquals("0018", event.getString("event"));
        assertEquals("001", event.getString("screen"));
        // The dimension value is itself a JSON string, so it is parsed a second time to read det.
        assertEquals("2", new JSONObject(event.getString("dimension")).getString("det"));
        assertEquals("001", new JSONObject(logs.get(logs.size() - 2)).getString("screen"));
    }
}
