/*
 * Starts App Center Analytics and keeps a transmission target for library events. setupTelemetry
 * must run first; until then telemetry is null and logTelemetryEvent drops events. Event names
 * join a fixed prefix with the payload's simple class name.
 */
package com.microsoft.internal;

import android.content.Context;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.analytics.AnalyticsTransmissionTarget;

import java.util.Map;

public class TelemetryHelpers
{
    private static AnalyticsTransmissionTarget telemetry;

    private static void logTelemetryEvent(ITelemetryPayload payload)
    {
        if (telemetry != null)
        {
            Map<String, String> properties = payload.getProperties();
            telemetry.trackEvent("Microsoft.SpatialServices.Telemetry.ClientSDK." + payload.getClass().getSimpleName(), properties);
        }
    }

    public static void setupTelemetry(Context context)
    {
        // Starts App Center with only the Analytics service, which must happen before the
        // transmission target is fetched below.
        AppCenter.startFromLibrary(context, Analytics.class);
        // Level above Log.ASSERT (7), so App Center writes no log output.
        AppCenter.setLogLevel(8);

        telemetry = Analytics.getTransmissionTarget("<APPCENTER_TRANSMISSION_TARGET_TOKEN>");
        telemetry.getPropertyConfigurator().setAppName(context.getPackageName());
    }
}
