/*
 * Wraps a native spatial anchor session handle in a Java object. Property accessors, event
 * registration, cloud operations and frame input all forward to NativeLibrary calls keyed by that
 * handle, and each returned status goes to NativeLibraryHelpers.checkStatus. Native events come
 * back through static handlers that receive a cookie, resolve it to the session through
 * CookieTracker, and fan the event out to the matching Java listener list. Methods ending in Async
 * run on one cached thread pool shared by every session and hand back a Future. Camera frames
 * enter through processFrame, which forwards them only while tracking, together with the Session
 * given to setSession.
 */
package com.microsoft.azure.spatialanchors;

import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.microsoft.internal.AzureSpatialAnchorsCloudClientHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@SuppressWarnings({"UnusedDeclaration"})
public class CloudSpatialAnchorSession implements AutoCloseable, ICookie {
    // Shared by all sessions. A cached pool starts threads on demand and reuses idle ones, so
    // concurrent async calls each get a thread instead of queueing behind one another.
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    // Native session handle used by every call. It is package-private so other wrappers here can
    // read it, and finalize sets it to 0 after releasing.
    long handle;
    // Key under which CookieTracker holds this session weakly. It is assigned through setCookie
    // during CookieTracker.add and handed to native event registration, so callbacks can find the
    // session again.
    private long cookie;
    // Set once processFrame has reset tracking during the current run of non-tracking frames. The
    // next tracking frame clears it, so each such run triggers at most one reset.
    private boolean hasResetWithinContiguousInaccurateFrames = false;

    // One list per event kind, filled by the add methods and read by the matching static handler.
    // These are plain ArrayLists, so a listener that adds or removes listeners of its own kind
    // while being called changes the list mid-loop, and the for-each iterator can throw
    // ConcurrentModificationException.
    private List<TokenRequiredListener> TokenRequiredListeners;
        private List<AnchorLocatedListener> AnchorLocatedListeners;
        private List<LocateAnchorsCompletedListener> LocateAnchorsCompletedListeners;
        private List<SessionUpdatedListener> SessionUpdatedListeners;
        private List<SessionErrorListener> ErrorListeners;
        private List<OnLogDebugListener> OnLogDebugListeners;
        private List<UpdatedSensorFingerprintRequiredListener> UpdatedSensorFingerprintRequiredListeners;

    // Wraps an existing native handle. With freeHandle true the caller's reference is taken over;
    // with false a native reference is added. Either way this wrapper holds one reference, which
    // finalize releases.
    CloudSpatialAnchorSession(long handle, boolean freeHandle) {
        TokenRequiredListeners = new ArrayList<TokenRequiredListener>();
            AnchorLocatedListeners = new ArrayList<AnchorLocatedListener>();
            LocateAnchorsCompletedListeners = new ArrayList<LocateAnchorsCompletedListener>();
            SessionUpdatedListeners = new ArrayList<SessionUpdatedListener>();
            ErrorListeners = new ArrayList<SessionErrorListener>();
            OnLogDebugListeners = new ArrayList<OnLogDebugListener>();
            UpdatedSensorFingerprintRequiredListeners = new ArrayList<UpdatedSensorFingerprintRequiredListener>();
        this.handle = handle;
        if (!freeHandle)
            NativeLibrary.ssc_cloud_spatial_anchor_session_addref(handle);
            
        // Assigns the cookie; until this line it is 0. Registration happens after the lists exist,
        // so a lookup never yields a session with null lists.
        CookieTracker.add(this);

    }

    // Releases this wrapper's native reference when it is garbage collected. close only disposes,
    // so this release still happens afterwards.
    @Override
    protected void finalize() {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_release(handle));
        handle = 0;
    }

    // Creates a fresh native session. The out handle is stored before checkStatus runs, so the
    // status check receives it even when creation failed.
    public CloudSpatialAnchorSession() {
            TokenRequiredListeners = new ArrayList<TokenRequiredListener>();
                AnchorLocatedListeners = new ArrayList<AnchorLocatedListener>();
                LocateAnchorsCompletedListeners = new ArrayList<LocateAnchorsCompletedListener>();
                SessionUpdatedListeners = new ArrayList<SessionUpdatedListener>();
                ErrorListeners = new ArrayList<SessionErrorListener>();
                OnLogDebugListeners = new ArrayList<OnLogDebugListener>();
                UpdatedSensorFingerprintRequiredListeners = new ArrayList<UpdatedSensorFingerprintRequiredListener>();
        Out<Long> outHandle = new Out<Long>();
        status result = NativeLibrary.ssc_cloud_spatial_anchor_session_create(outHandle);

        handle = outHandle.value;
        NativeLibraryHelpers.checkStatus(handle, result);
        CookieTracker.add(this);

    }

    // Each call builds a new wrapper that takes over the returned reference. A 0 handle yields
    // null.
    public SessionConfiguration getConfiguration() {
        Out<Long> outConfiguration = new Out<Long>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_configuration(handle, outConfiguration));

        return outConfiguration.value != 0 ? new SessionConfiguration(outConfiguration.value, true) : null;
    }
    // Same pattern as getConfiguration: a new owning wrapper per call, or null for handle 0.
    public CloudSpatialAnchorSessionDiagnostics getDiagnostics() {
        Out<Long> outDiagnostics = new Out<Long>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_diagnostics(handle, outDiagnostics));

        return outDiagnostics.value != 0 ? new CloudSpatialAnchorSessionDiagnostics(outDiagnostics.value, true) : null;
    }
    public SessionLogLevel getLogLevel() {
        Out<SessionLogLevel> outLogLevel = new Out<SessionLogLevel>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_log_level(handle, outLogLevel));

        return outLogLevel.value;
    }
    public void setLogLevel(SessionLogLevel value) {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_log_level(handle, value));

    }
    public Session getSession() {
        Out<Session> outValue = new Out<Session>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_session(handle, outValue));

        return outValue.value;
    }
    // Passes the ARCore session to native code and also keeps it in the session field, which
    // processFrame reads. getSession asks native code instead of reading that field.
    public void setSession(Session value) {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_session(handle, value));
        this.session = value;
    }
    // A 0 handle yields null; otherwise a new wrapper takes over the reference.
    public PlatformLocationProvider getLocationProvider() {
        Out<Long> outLocationProvider = new Out<Long>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_location_provider(handle, outLocationProvider));

        return outLocationProvider.value != 0 ? new PlatformLocationProvider(outLocationProvider.value, true) : null;
    }
    // A null provider is sent to native code as handle 0.
    public void setLocationProvider(PlatformLocationProvider value) {
        long _value = (value != null) ? value.handle : 0;
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_location_provider(handle, _value));
    }
    public String getSessionId() {
        Out<String> outValue = new Out<String>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_session_id(handle, outValue));

        return outValue.value;
    }

    // Private accessors that only forward the middleware version and package type strings to and
    // from the native session.
    private String getMiddlewareVersions() {
        Out<String> outValue = new Out<String>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_middleware_versions(handle, outValue));

        return outValue.value;
    }

    private void setMiddlewareVersions(String value) {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_middleware_versions(handle, value));

    }

    private String getSdkPackageType() {
        Out<String> outValue = new Out<String>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_sdk_package_type(handle, outValue));

        return outValue.value;
    }

    private void setSdkPackageType(String value) {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_sdk_package_type(handle, value));

    }
	
    @Override
    public long getCookie() {
        return cookie;
    }
    
    @Override
    public void setCookie(long cookie) {
        this.cookie = cookie;
    }
    
    // Static entry point for native token-required callbacks, so native code needs only the
    // cookie. It returns silently if the cookie is unknown or the session has been collected.
    // Otherwise it wraps a non-zero event handle with an added reference (freeHandle false) and
    // calls each listener in list order on the calling thread. The other static handlers below
    // follow the same steps for their own events.
    private static void TokenRequiredStaticHandler(long cookie, long eventArgs) {
        CloudSpatialAnchorSession instance = CookieTracker.lookup(cookie);
        if (instance != null) {
            TokenRequiredEvent x = eventArgs != 0 ? new TokenRequiredEvent(eventArgs, false) : null;

            for (TokenRequiredListener listener : instance.TokenRequiredListeners) {
                listener.onTokenRequired(x);
            }
        }

    }

    // Adds to the Java list first, then registers with native code, passing handle, cookie and
    // this. The listener is therefore present before any callback, and native registration repeats
    // on every add.
    public void addTokenRequiredListener(TokenRequiredListener listener) {
        TokenRequiredListeners.add(listener);
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_token_required(handle, cookie, this));

    }

    // Removes only from the list; the native registration stays. Later events still reach the
    // static handler, which calls whatever remains, possibly nobody. ArrayList.remove drops only
    // the first equal entry, so a listener added twice stays registered once.
    public void removeTokenRequiredListener(TokenRequiredListener listener) {
        TokenRequiredListeners.remove(listener);
    }

    private static void AnchorLocatedStaticHandler(long cookie, long eventArgs) {
        CloudSpatialAnchorSession instance = CookieTracker.lookup(cookie);
        if (instance != null) {
            AnchorLocatedEvent x = eventArgs != 0 ? new AnchorLocatedEvent(eventArgs, false) : null;

            for (AnchorLocatedListener listener : instance.AnchorLocatedListeners) {
                listener.onAnchorLocated(x);
            }
        }

    }

    // Same order as addTokenRequiredListener: list first, then native registration with the
    // cookie.
    public void addAnchorLocatedListener(AnchorLocatedListener listener) {
        AnchorLocatedListeners.add(listener);
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_anchor_located(handle, cookie, this));

    }

    // List-only removal, as with token-required listeners.
    public void removeAnchorLocatedListener(AnchorLocatedListener listener) {
        AnchorLocatedListeners.remove(listener);
    }

    private static void LocateAnchorsCompletedStaticHandler(long cookie, long eventArgs) {
        CloudSpatialAnchorSession instance = CookieTracker.lookup(cookie);
        if (instance != null) {
            LocateAnchorsCompletedEvent x = eventArgs != 0 ? new LocateAnchorsCompletedEvent(eventArgs, false) : null;

            for (LocateAnchorsCompletedListener listener : instance.LocateAnchorsCompletedListeners) {
                listener.onLocateAnchorsCompleted(x);
            }
        }

    }

    public void addLocateAnchorsCompletedListener(LocateAnchorsCompletedListener listener) {
        LocateAnchorsCompletedListeners.add(listener);
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_locate_anchors_completed(handle, cookie, this));

    }

    public void removeLocateAnchorsCompletedListener(LocateAnchorsCompletedListener listener) {
        LocateAnchorsCompletedListeners.remove(listener);
    }

    private static void SessionUpdatedStaticHandler(long cookie, long eventArgs) {
        CloudSpatialAnchorSession instance = CookieTracker.lookup(cookie);
        if (instance != null) {
            SessionUpdatedEvent x = eventArgs != 0 ? new SessionUpdatedEvent(eventArgs, false) : null;

            for (SessionUpdatedListener listener : instance.SessionUpdatedListeners) {
                listener.onSessionUpdated(x);
            }
        }

    }

    // Same list-then-register order, repeated on each add.
    public void addSessionUpdatedListener(SessionUpdatedListener listener) {
        SessionUpdatedListeners.add(listener);
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_session_updated(handle, cookie, this));

    }

    public void removeSessionUpdatedListener(SessionUpdatedListener listener) {
        SessionUpdatedListeners.remove(listener);
    }

    private static void ErrorStaticHandler(long cookie, long eventArgs) {
        CloudSpatialAnchorSession instance = CookieTracker.lookup(cookie);
        if (instance != null) {
            SessionErrorEvent x = eventArgs != 0 ? new SessionErrorEvent(eventArgs, false) : null;

            for (SessionErrorListener listener : instance.ErrorListeners) {
                listener.onSessionError(x);
            }
        }

    }

    // Error events use the same cookie path; an error listener added after an error was raised
    // does not receive that earlier event through this list.
    public void addErrorListener(SessionErrorListener listener) {
        ErrorListeners.add(listener);
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_error(handle, cookie, this));

    }

    public void removeErrorListener(SessionErrorListener listener) {
        ErrorListeners.remove(listener);
    }

    private static void OnLogDebugStaticHandler(long cookie, long eventArgs) {
        CloudSpatialAnchorSession instance = CookieTracker.lookup(cookie);
        if (instance != null) {
            OnLogDebugEvent x = eventArgs != 0 ? new OnLogDebugEvent(eventArgs, false) : null;

            for (OnLogDebugListener listener : instance.OnLogDebugListeners) {
                listener.onOnLogDebug(x);
            }
        }

    }

    public void addOnLogDebugListener(OnLogDebugListener listener) {
        OnLogDebugListeners.add(listener);
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_on_log_debug(handle, cookie, this));

    }

    public void removeOnLogDebugListener(OnLogDebugListener listener) {
        OnLogDebugListeners.remove(listener);
    }

    // Wraps the fingerprint event with an added reference before dispatch, like the other
    // handlers.
    private static void UpdatedSensorFingerprintRequiredStaticHandler(long cookie, long eventArgs) {
        CloudSpatialAnchorSession instance = CookieTracker.lookup(cookie);
        if (instance != null) {
            SensorFingerprintEvent x = eventArgs != 0 ? new SensorFingerprintEvent(eventArgs, false) : null;

            for (UpdatedSensorFingerprintRequiredListener listener : instance.UpdatedSensorFingerprintRequiredListeners) {
                listener.onUpdatedSensorFingerprintRequired(x);
            }
        }

    }

    // Registers the fingerprint callback natively on every add, after the list is updated.
    public void addUpdatedSensorFingerprintRequiredListener(UpdatedSensorFingerprintRequiredListener listener) {
        UpdatedSensorFingerprintRequiredListeners.add(listener);
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_set_updated_sensor_fingerprint_required(handle, cookie, this));

    }

    public void removeUpdatedSensorFingerprintRequiredListener(UpdatedSensorFingerprintRequiredListener listener) {
        UpdatedSensorFingerprintRequiredListeners.remove(listener);
    }

    // Disposes the native session but neither releases the reference nor zeroes handle; finalize
    // does that. CookieTracker keeps the entry, so callbacks still resolve to this object while it
    // is reachable.
    @Override
    public void close() {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_dispose(handle));
    }

    // Copies handle into a local that the task reads instead of the field. The native call then
    // runs on a pool thread and fills outToken. If checkStatus throws inside the task, Future.get
    // reports it wrapped in ExecutionException.
    public Future<String> getAccessTokenWithAuthenticationTokenAsync(final String authenticationToken) {
        final long handle = this.handle;
        return executor.submit(new Callable<String>() {
            public String call() {
                Out<String> outToken = new Out<String>();

                NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_access_token_with_authentication_token_async(handle, authenticationToken, outToken));

                return outToken.value;

            }
        });
    }

    // Same pattern as the authentication-token variant, with the account key passed through
    // unchanged.
    public Future<String> getAccessTokenWithAccountKeyAsync(final String accountKey) {
        final long handle = this.handle;
        return executor.submit(new Callable<String>() {
            public String call() {
                Out<String> outToken = new Out<String>();

                NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_access_token_with_account_key_async(handle, accountKey, outToken));

                return outToken.value;

            }
        });
    }

    // Raw Future whose get returns null on success. A null anchor is sent as handle 0, and the
    // anchor's handle is read when the task runs, not at submission.
    public Future createAnchorAsync(final CloudSpatialAnchor anchor) {
        final long handle = this.handle;
        return executor.submit(new Callable<Void>() {
            public Void call() {
                long _anchor = (anchor != null) ? anchor.handle : 0;

				NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_create_anchor_async(handle, _anchor));

                return null;

            }
        });
    }

    // Runs on the caller's thread, unlike the Async methods. Null criteria becomes 0, and a 0
    // watcher handle yields null.
    public CloudSpatialAnchorWatcher createWatcher(final AnchorLocateCriteria criteria) {
        long _criteria = (criteria != null) ? criteria.handle : 0;

		Out<Long> outWatcher = new Out<Long>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_create_watcher(handle, _criteria, outWatcher));

        return outWatcher.value != 0 ? new CloudSpatialAnchorWatcher(outWatcher.value, true) : null;
    }

    // If checkStatus returns, the Future yields a new owning anchor wrapper around the out handle,
    // with no zero check unlike the getters above.
    public Future<CloudSpatialAnchor> getAnchorPropertiesAsync(final String identifier) {
        final long handle = this.handle;
        return executor.submit(new Callable<CloudSpatialAnchor>() {
            public CloudSpatialAnchor call() {
                Out<Long> outAnchorProperties = new Out<Long>();

                NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_anchor_properties_async(handle, identifier, outAnchorProperties));

                return new CloudSpatialAnchor(outAnchorProperties.value, true);

            }
        });
    }

    // The result is an IList_String built over the out handle with its reference taken over,
    // returned as the List<String>.
    public Future<List<String>> getNearbyAnchorIdsAsync(final NearDeviceCriteria criteria) {
        final long handle = this.handle;
        return executor.submit(new Callable<List<String>>() {
            public List<String> call() {
                long _criteria = (criteria != null) ? criteria.handle : 0;

				Out<Long> out_anchors = new Out<Long>();

                NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_nearby_anchor_ids_async(handle, _criteria, out_anchors));

                return new IList_String(out_anchors.value, true);

            }
        });
    }

    // Native code fills an array of watcher handles. Each becomes a wrapper taking over its
    // reference, and the caller gets a read-only list. For example, two handles give a two-element
    // list.
    public List<CloudSpatialAnchorWatcher> getActiveWatchers() {
        Out<long[]> out_watchers = new Out<long[]>();
        Out<Integer> out_watchers_count = new Out<Integer>();

        
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_active_watchers(handle, out_watchers, out_watchers_count));

        ArrayList<CloudSpatialAnchorWatcher> resultList = new ArrayList<CloudSpatialAnchorWatcher>();
        long[] __array = out_watchers.value;
        for (int __i = 0; __i < __array.length; __i++) {
            resultList.add(new CloudSpatialAnchorWatcher(__array[__i], true));
        }
        return Collections.unmodifiableList(resultList);
    }

    // Same shape as createAnchorAsync: null anchor becomes 0, and get returns null on success.
    public Future refreshAnchorPropertiesAsync(final CloudSpatialAnchor anchor) {
        final long handle = this.handle;
        return executor.submit(new Callable<Void>() {
            public Void call() {
                long _anchor = (anchor != null) ? anchor.handle : 0;

				NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_refresh_anchor_properties_async(handle, _anchor));

                return null;

            }
        });
    }

    // Same shape as createAnchorAsync; the anchor's current handle is read on the pool thread.
    public Future updateAnchorPropertiesAsync(final CloudSpatialAnchor anchor) {
        final long handle = this.handle;
        return executor.submit(new Callable<Void>() {
            public Void call() {
                long _anchor = (anchor != null) ? anchor.handle : 0;

				NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_update_anchor_properties_async(handle, _anchor));

                return null;

            }
        });
    }

    // Same shape as createAnchorAsync; the Future's get returns null once the native call's status
    // is checked.
    public Future deleteAnchorAsync(final CloudSpatialAnchor anchor) {
        final long handle = this.handle;
        return executor.submit(new Callable<Void>() {
            public Void call() {
                long _anchor = (anchor != null) ? anchor.handle : 0;

				NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_delete_anchor_async(handle, _anchor));

                return null;

            }
        });
    }

    // Consider frames PAUSED/NONE, PAUSED/NONE, TRACKING, PAUSED/NONE. The first resets and sets
    // the flag, the second is skipped without a reset, the third clears the flag and is forwarded,
    // and the fourth resets again. A PAUSED frame with any failure reason, or a STOPPED frame, is
    // skipped without a reset and leaves the flag unchanged.
    public void processFrame(Frame currentFrame) {
        Camera currentCamera = currentFrame.getCamera();
        TrackingState trackingState = currentCamera.getTrackingState();

        // Frames are only processed while tracking. Otherwise the frame is skipped, and the tracking session
        // may be reset once for a contiguous run of such frames.
        if (trackingState != TrackingState.TRACKING) {
            // Only reset if no reset has happened yet within this series of frames.
            if (!hasResetWithinContiguousInaccurateFrames && trackingState == TrackingState.PAUSED && currentCamera.getTrackingFailureReason() == TrackingFailureReason.NONE) {
                // Paused without a tracking failure reason: reset the tracking session.
                AzureSpatialAnchorsCloudClientHelpers.resetFrameProviderTrackingSession();

                // Come back to this same check after we've reset.  If we continue in this paused state, we'll avoid "resetting a reset" and preserve our tracking session.
                hasResetWithinContiguousInaccurateFrames = true;
            }

            // Non-tracking frames never reach native frame processing.
            return;
        }

        // Tracking is good again, so a later non-tracking series may trigger a new reset.
        hasResetWithinContiguousInaccurateFrames = false;

        // Uses the session stored by setSession, not the native getter.
        AzureSpatialAnchorsCloudClientHelpers.processFrame(session, currentFrame);

    }
    // Same pattern as the other Async methods; the result is a SessionStatus wrapper owning the
    // out handle, with no zero check.
    public Future<SessionStatus> getSessionStatusAsync() {
        final long handle = this.handle;
        return executor.submit(new Callable<SessionStatus>() {
            public SessionStatus call() {
                Out<Long> outStatus = new Out<Long>();

                NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_session_status_async(handle, outStatus));

                return new SessionStatus(outStatus.value, true);

            }
        });
    }

    // The session id is fetched only after start succeeds, then reported to the helpers. If either
    // status check throws, sessionStarted is not called.
    public void start() {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_start(handle));

        Out<String> outSessionId = new Out<String>();
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_get_session_id(handle, outSessionId));
        AzureSpatialAnchorsCloudClientHelpers.sessionStarted(outSessionId.value);

    }

    // The helpers are told only after the native stop call's status has been checked.
    public void stop() {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_stop(handle));

        AzureSpatialAnchorsCloudClientHelpers.sessionStopped();
    }

    // Resets only the native session. Unlike start and stop it notifies no helper, and it leaves
    // hasResetWithinContiguousInaccurateFrames unchanged.
    public void reset() {
        NativeLibraryHelpers.checkStatus(handle, NativeLibrary.ssc_cloud_spatial_anchor_session_reset(handle));

    }
    // Last ARCore session passed to setSession. It is null until then, and processFrame passes it
    // through as is.
    private Session session;
	
}
