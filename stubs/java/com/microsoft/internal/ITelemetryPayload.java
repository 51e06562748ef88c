/* Stand-in for the Azure Spatial Anchors SDK (not served): a telemetry event's properties. */
package com.microsoft.internal;

import java.util.Map;

public interface ITelemetryPayload {
    Map<String, String> getProperties();
}
