/*
 * Stand-in for the Azure Spatial Anchors SDK's native client (the ssc_* entry points of its JNI
 * library) and the cloud service behind it, which can't be had. The service works on this machine:
 * creating an anchor stores its local anchor's pose under a new id, a watcher for a stored id
 * creates an ARCore anchor at that pose, and an unknown id is reported as not existing. Objects the
 * Java side holds by handle live in a table here; callbacks go to the session's static handlers,
 * as the native library calls them.
 */
package com.microsoft.azure.spatialanchors;

import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class NativeLibrary {
    /** Tracked frames a session needs before it recommends creating an anchor (progress 1). */
    static final int FRAMES_FOR_CREATE = 30;

    /** The cloud: anchor id to pose (tx, ty, tz, qx, qy, qz, qw). */
    private static final Map<String, float[]> cloud = new ConcurrentHashMap<>();
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();
    static final ThreadLocal<String> lastError = new ThreadLocal<>();

    static final class SessionData {
        Session session;
        boolean started;
        int frames;
        String id = "";
        SessionLogLevel logLevel = SessionLogLevel.None;
        String middlewareVersions = "";
        String sdkPackageType = "";
        long locationProvider;
        final Map<String, Long> cookies = new ConcurrentHashMap<>();
        final List<Long> watchers = new CopyOnWriteArrayList<>();
    }

    static final class AnchorData {
        com.google.ar.core.Anchor localAnchor;
        String identifier = "";
    }

    static final class WatcherData {
        String[] identifiers;
        boolean stopped;
    }

    static final class StatusData {
        float recommendedForCreateProgress;
    }

    static final class LocatedData {
        String identifier;
        LocateAnchorStatus status;
        long anchor;
    }

    static long put(Object value) {
        long handle = lastHandle.incrementAndGet();
        objects.put(handle, value);
        return handle;
    }

    static void set(long handle, Object value) {
        objects.put(handle, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    private static status fail(String message) {
        lastError.set(message);
        return status.Failed;
    }

    private static SessionData session(long handle) {
        return get(handle);
    }

    /** Calls the session's static handler for the event registered under this name. */
    private static void raise(SessionData data, String event, Object args) {
        Long cookie = data.cookies.get(event);
        if (cookie == null) {
            return;
        }
        try {
            Method handler = CloudSpatialAnchorSession.class.getDeclaredMethod(event + "StaticHandler", long.class, long.class);
            handler.setAccessible(true);
            long handle = put(args);
            handler.invoke(null, cookie, handle);
            objects.remove(handle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A tracked camera frame reached the frame provider: every started session has seen more of
     * the space, and its watchers look for their anchors.
     */
    public static void frameUpdated() {
        for (Object value : objects.values().toArray()) {
            if (!(value instanceof SessionData) || !((SessionData) value).started) {
                continue;
            }
            SessionData data = (SessionData) value;
            data.frames++;
            StatusData sessionStatus = new StatusData();
            sessionStatus.recommendedForCreateProgress = (float) data.frames / FRAMES_FOR_CREATE;
            raise(data, "SessionUpdated", sessionStatus);
            for (Long watcher : data.watchers.toArray(new Long[0])) {
                WatcherData search = get(watcher);
                data.watchers.remove(watcher);
                if (search.stopped) {
                    continue;
                }
                for (String identifier : search.identifiers) {
                    LocatedData located = new LocatedData();
                    located.identifier = identifier;
                    float[] pose = cloud.get(identifier);
                    if (pose == null) {
                        located.status = LocateAnchorStatus.NotLocatedAnchorDoesNotExist;
                    } else {
                        AnchorData anchor = new AnchorData();
                        anchor.identifier = identifier;
                        anchor.localAnchor = data.session.createAnchor(new Pose(
                                new float[]{pose[0], pose[1], pose[2]}, new float[]{pose[3], pose[4], pose[5], pose[6]}));
                        located.anchor = put(anchor);
                        located.status = LocateAnchorStatus.Located;
                    }
                    raise(data, "AnchorLocated", located);
                }
                raise(data, "LocateAnchorsCompleted", search);
            }
        }
    }

    static status ssc_cloud_spatial_anchor_session_create(Out<Long> handle) {
        handle.value = put(new SessionData());
        return status.OK;
    }

    /**
     * These two calls do no reference counting in this stub, unlike the native library, which
     * counts references to a session and frees it once the last one is released.
     */
    static status ssc_cloud_spatial_anchor_session_addref(long handle) {
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_release(long handle) {
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_dispose(long handle) {
        session(handle).started = false;
        objects.remove(handle);
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_start(long handle) {
        SessionData data = session(handle);
        if (data.session == null) {
            return fail("The session has no ARCore session.");
        }
        data.started = true;
        data.id = UUID.randomUUID().toString();
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_stop(long handle) {
        session(handle).started = false;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_reset(long handle) {
        SessionData data = session(handle);
        data.frames = 0;
        data.watchers.clear();
        return status.OK;
    }

    /**
     * Gives an empty placeholder object in this stub, whereas the SDK returns the session's
     * configuration, which holds settings such as the account id and key; the diagnostics call
     * below likewise gives an empty object.
     */
    static status ssc_cloud_spatial_anchor_session_get_configuration(long handle, Out<Long> value) {
        value.value = put(new Object());
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_diagnostics(long handle, Out<Long> value) {
        value.value = put(new Object());
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_log_level(long handle, Out<SessionLogLevel> value) {
        value.value = session(handle).logLevel;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_set_log_level(long handle, SessionLogLevel value) {
        session(handle).logLevel = value;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_session(long handle, Out<Session> value) {
        value.value = session(handle).session;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_set_session(long handle, Session value) {
        session(handle).session = value;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_location_provider(long handle, Out<Long> value) {
        value.value = session(handle).locationProvider;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_set_location_provider(long handle, long value) {
        session(handle).locationProvider = value;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_session_id(long handle, Out<String> value) {
        value.value = session(handle).id;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_middleware_versions(long handle, Out<String> value) {
        value.value = session(handle).middlewareVersions;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_set_middleware_versions(long handle, String value) {
        session(handle).middlewareVersions = value;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_sdk_package_type(long handle, Out<String> value) {
        value.value = session(handle).sdkPackageType;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_set_sdk_package_type(long handle, String value) {
        session(handle).sdkPackageType = value;
        return status.OK;
    }

    private static status register(long handle, String event, long cookie) {
        session(handle).cookies.put(event, cookie);
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_set_token_required(long handle, long cookie, CloudSpatialAnchorSession owner) {
        return register(handle, "TokenRequired", cookie);
    }

    static status ssc_cloud_spatial_anchor_session_set_anchor_located(long handle, long cookie, CloudSpatialAnchorSession owner) {
        return register(handle, "AnchorLocated", cookie);
    }

    static status ssc_cloud_spatial_anchor_session_set_locate_anchors_completed(long handle, long cookie, CloudSpatialAnchorSession owner) {
        return register(handle, "LocateAnchorsCompleted", cookie);
    }

    static status ssc_cloud_spatial_anchor_session_set_session_updated(long handle, long cookie, CloudSpatialAnchorSession owner) {
        return register(handle, "SessionUpdated", cookie);
    }

    static status ssc_cloud_spatial_anchor_session_set_error(long handle, long cookie, CloudSpatialAnchorSession owner) {
        return register(handle, "Error", cookie);
    }

    static status ssc_cloud_spatial_anchor_session_set_on_log_debug(long handle, long cookie, CloudSpatialAnchorSession owner) {
        return register(handle, "OnLogDebug", cookie);
    }

    static status ssc_cloud_spatial_anchor_session_set_updated_sensor_fingerprint_required(long handle, long cookie, CloudSpatialAnchorSession owner) {
        return register(handle, "UpdatedSensorFingerprintRequired", cookie);
    }

    /**
     * Always fails in this stub, while the SDK gets an access token from the service for the given
     * authentication token; the account-key variant below fails here in the same way.
     */
    static status ssc_cloud_spatial_anchor_session_get_access_token_with_authentication_token_async(long handle, String token, Out<String> value) {
        return fail("No sign-in service on this machine.");
    }

    static status ssc_cloud_spatial_anchor_session_get_access_token_with_account_key_async(long handle, String key, Out<String> value) {
        return fail("No sign-in service on this machine.");
    }

    static status ssc_cloud_spatial_anchor_session_create_anchor_async(long handle, long anchor) {
        SessionData data = session(handle);
        AnchorData local = get(anchor);
        if (data == null || !data.started) {
            return fail("The session is not running.");
        }
        if (local == null || local.localAnchor == null) {
            return fail("The anchor has no local anchor.");
        }
        Pose pose = local.localAnchor.getPose();
        String identifier = UUID.randomUUID().toString();
        cloud.put(identifier, new float[]{pose.tx(), pose.ty(), pose.tz(), pose.qx(), pose.qy(), pose.qz(), pose.qw()});
        local.identifier = identifier;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_create_watcher(long handle, long criteria, Out<Long> watcher) {
        String[] identifiers = criteria != 0 ? get(criteria) : null;
        if (identifiers == null || identifiers.length == 0) {
            return fail("The criteria name no anchor.");
        }
        WatcherData search = new WatcherData();
        search.identifiers = identifiers;
        watcher.value = put(search);
        session(handle).watchers.add(watcher.value);
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_active_watchers(long handle, Out<long[]> watchers, Out<Integer> count) {
        List<Long> active = session(handle).watchers;
        watchers.value = new long[active.size()];
        for (int i = 0; i < watchers.value.length; i++) {
            watchers.value[i] = active.get(i);
        }
        count.value = watchers.value.length;
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_get_anchor_properties_async(long handle, String identifier, Out<Long> anchor) {
        if (identifier == null || !cloud.containsKey(identifier)) {
            return fail("The anchor does not exist.");
        }
        AnchorData data = new AnchorData();
        data.identifier = identifier;
        anchor.value = put(data);
        return status.OK;
    }

    /**
     * Ignores the criteria in this stub and returns every stored id, while the SDK returns only
     * the ids of anchors near the location the criteria describe.
     */
    static status ssc_cloud_spatial_anchor_session_get_nearby_anchor_ids_async(long handle, long criteria, Out<Long> identifiers) {
        identifiers.value = put(new ArrayList<>(cloud.keySet()));
        return status.OK;
    }

    private static status existing(long anchor) {
        AnchorData data = get(anchor);
        return data != null && cloud.containsKey(data.identifier) ? status.OK : fail("The anchor does not exist.");
    }

    /**
     * Refresh and update only check that the anchor exists in this stub, while the SDK reads the
     * anchor's properties from the service or writes them to it.
     */
    static status ssc_cloud_spatial_anchor_session_refresh_anchor_properties_async(long handle, long anchor) {
        return existing(anchor);
    }

    static status ssc_cloud_spatial_anchor_session_update_anchor_properties_async(long handle, long anchor) {
        return existing(anchor);
    }

    static status ssc_cloud_spatial_anchor_session_delete_anchor_async(long handle, long anchor) {
        status result = existing(anchor);
        if (result == status.OK) {
            cloud.remove(NativeLibrary.<AnchorData>get(anchor).identifier);
        }
        return result;
    }

    static status ssc_cloud_spatial_anchor_session_get_session_status_async(long handle, Out<Long> value) {
        StatusData data = new StatusData();
        data.recommendedForCreateProgress = (float) session(handle).frames / FRAMES_FOR_CREATE;
        value.value = put(data);
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_deferral_addref(long handle) {
        return status.OK;
    }

    static status ssc_cloud_spatial_anchor_session_deferral_release(long handle) {
        return status.OK;
    }

    /**
     * Completing a deferral does nothing in this stub; in the SDK it ends the wait of an event
     * handler that took a deferral, such as one answering a token request.
     */
    static status ssc_cloud_spatial_anchor_session_deferral_complete(long handle) {
        return status.OK;
    }
}
