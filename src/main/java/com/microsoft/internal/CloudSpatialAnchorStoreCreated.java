/*
 * Holds the fields of a telemetry event for a newly created cloud anchor store and turns them into
 * the string map that App Center's trackEvent takes. Callers fill the public fields, and
 * getProperties copies each one under a key equal to its field name. The timestamp is written as
 * decimal text, and unset string fields go into the map as null values.
 */
package com.microsoft.internal;

import java.util.HashMap;
import java.util.Map;

public class CloudSpatialAnchorStoreCreated implements ITelemetryPayload
{
    public String sessionId;
    public String sdkLifetimeId;
    public String sdkVersion;
    public String accountId;
    public String deviceId;
    public String deviceMake;
    public String deviceModel;
    public String deviceOsName;
    public String deviceOsVersion;
    public String deviceLocale;
    public String applicationVersion;
    public String arPlatformVersion;
    public String debuggerAttached;
    public String networkType;
    public long currentTimestampUnixTimeMS;

    @Override
    public Map<String, String> getProperties()
    {
        // A new map is built on each call, so changing it leaves the fields untouched.
        Map<String, String> map = new HashMap<String, String>();
        map.put("sessionId",sessionId);
        map.put("sdkLifetimeId",sdkLifetimeId);
        map.put("sdkVersion",sdkVersion);
        map.put("accountId",accountId);
        map.put("deviceId",deviceId);
        map.put("deviceMake",deviceMake);
        map.put("deviceModel",deviceModel);
        map.put("deviceOsName",deviceOsName);
        map.put("deviceOsVersion",deviceOsVersion);
        map.put("deviceLocale",deviceLocale);
        map.put("applicationVersion",applicationVersion);
        map.put("arPlatformVersion",arPlatformVersion);
        map.put("debuggerAttached",debuggerAttached);
        map.put("networkType",networkType);
        map.put("currentTimestampUnixTimeMS",Long.toString(currentTimestampUnixTimeMS));
        return map;
    }
};
