/*
 * Telemetry payload for a request that fetches maps: the caller fills correlation vectors, the
 * result text, the map count and two elapsed times. getProperties returns them as strings keyed by
 * field name, and the floats go through Float.toString, so 12.5f becomes "12.5".
 */
package com.microsoft.internal;

import java.util.HashMap;
import java.util.Map;

public class GetMaps implements ITelemetryPayload
{
    public String sessionId;
    public String requestCorrelationVector;
    public String responseCorrelationVector;
    public String result;
    public int mapsCount;
    public float elapsedTimeFromSessionStartMS;
    public float elapsedTimeFromOperationStartMS;

    @Override
    public Map<String, String> getProperties()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sessionId", sessionId);
        map.put("requestCorrelationVector", requestCorrelationVector);
        map.put("responseCorrelationVector", responseCorrelationVector);
        map.put("result", result);
        map.put("mapsCount", Integer.toString(mapsCount));
        map.put("elapsedTimeFromSessionStartMS", Float.toString(elapsedTimeFromSessionStartMS));
        map.put("elapsedTimeFromOperationStartMS", Float.toString(elapsedTimeFromOperationStartMS));
        return map;
    }
};
