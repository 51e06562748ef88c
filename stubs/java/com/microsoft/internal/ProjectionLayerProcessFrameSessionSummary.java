/* Stand-in for the Azure Spatial Anchors SDK (not served): telemetry summary of one session's frame processing times. */
package com.microsoft.internal;

import java.util.HashMap;
import java.util.Map;

public class ProjectionLayerProcessFrameSessionSummary implements ITelemetryPayload {
    public String sessionId;
    public boolean hasPixels;
    public String projectionName;
    public float avgProcessingDurationMS;
    public int minProcessingDurationMS;
    public int maxProcessingDurationMS;
    public int totalFrameCount;

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sessionId", sessionId);
        map.put("hasPixels", Boolean.toString(hasPixels));
        map.put("projectionName", projectionName);
        map.put("avgProcessingDurationMS", Float.toString(avgProcessingDurationMS));
        map.put("minProcessingDurationMS", Integer.toString(minProcessingDurationMS));
        map.put("maxProcessingDurationMS", Integer.toString(maxProcessingDurationMS));
        map.put("totalFrameCount", Integer.toString(totalFrameCount));
        return map;
    }
}
