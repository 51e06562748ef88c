/*
 * Telemetry payload for a newly created watcher, whose getProperties turns each public field into
 * a string keyed by its name. Integer codes become decimal text, so locateStrategy 2 gives "2",
 * and bypassCache becomes "1" or "0". A null sessionId or locationName is stored as a null value.
 */
package com.microsoft.internal;

import java.util.HashMap;
import java.util.Map;

public class WatcherCreated implements ITelemetryPayload
{
    public String sessionId;
    public int watcherId;
    public int numberOfAnchorsInCriteria;
    public int requestedAnchorDataCategory;
    public int locateStrategy;
    public int anchorSearchCriteria;
    public boolean bypassCache;
    public String locationName;

    @Override
    public Map<String, String> getProperties()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sessionId", sessionId);
        map.put("watcherId",Integer.toString(watcherId));
        map.put("numberOfAnchorsInCriteria",Integer.toString(numberOfAnchorsInCriteria));
        map.put("requestedAnchorDataCategory",Integer.toString(requestedAnchorDataCategory));
        map.put("locateStrategy",Integer.toString(locateStrategy));
        map.put("anchorSearchCriteria",Integer.toString(anchorSearchCriteria));
        map.put("bypassCache",bypassCache ? "1": "0");
        map.put("locationName",locationName);
        return map;
    }
};
