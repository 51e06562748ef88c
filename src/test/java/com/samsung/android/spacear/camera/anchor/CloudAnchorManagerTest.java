/*
 * Drives CloudAnchorManager against a real ARCore Session the way ARProcessorImpl does. start()
 * opens and resumes a session, builds and initializes a manager and attaches a Recorder; frames
 * are then fed to anchorProcessing until a callback sets a terminal state. host() starts hosting,
 * returns the reported id and keeps the manager in lastManager, so a test can compare the hosted
 * pose with the one a second manager resolves from that id. Each Recorder's call list fixes the
 * order of callbacks a path must produce.
 */
package com.samsung.android.spacear.camera.anchor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.test.core.app.ApplicationProvider;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Hosting and resolving a cloud anchor through CloudAnchorManager, as ARProcessorImpl drives it each frame. */
@RunWith(RobolectricTestRunner.class)
public class CloudAnchorManagerTest {
    private Context context;
    /**
     * The manager from the latest host() call, read after resolving to compare poses and scan
     * progress.
     */
    private CloudAnchorManager lastManager;

    /** Records the manager's callbacks in the order ARProcessorImpl receives them. */
    static class Recorder implements CloudAnchorManager.CloudAnchorListener {
        final List<String> calls = new ArrayList<>();
        Anchor anchor;
        String anchorId;
        /**
         * Stays null until onHostCompleted or onResolveCompleted, and runFrames stops once it is
         * set.
         */
        Anchor.CloudAnchorState state;

        @Override
        public void setAnchor(Anchor anchor) {
            calls.add("setAnchor");
            this.anchor = anchor;
        }

        @Override
        public void setAnchorId(String key, Object value) {
            calls.add("setAnchorId");
            // Only the key is kept as the id; the value is ignored.
            anchorId = key;
        }

        @Override
        public void onHostCompleted(Anchor anchor, Anchor.CloudAnchorState cloudState) {
            calls.add("onHostCompleted");
            state = cloudState;
        }

        @Override
        public void onResolveCompleted(Anchor anchor, Anchor.CloudAnchorState cloudState) {
            calls.add("onResolveCompleted");
            state = cloudState;
        }
    }

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        // Registers back-facing camera 0 so the Session has a camera to open.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    @After
    public void tearDown() {
        // The application starts Koin in each test's application; Koin's context is process-wide.
        GlobalContext.INSTANCE.stopKoin();
    }

    private CloudAnchorManager start(CloudAnchorManager.CloudAnchorType type, Recorder recorder) throws Exception {
        // No optional session features; the session is resumed before the manager is built.
        Session session = new Session(context, EnumSet.noneOf(Session.Feature.class));
        session.resume();
        CloudAnchorManager manager = new CloudAnchorManager(context, session, type);
        // The listener is attached only after initialize().
        manager.initialize();
        manager.setCloudAnchorListener(recorder);
        return manager;
    }

    /** Runs frames until the recorder has a terminal callback or the frames run out. */
    private static void runFrames(CloudAnchorManager manager, Session session, Recorder recorder) throws Exception {
        // At most 500 frames with a 2 ms pause each, so a path that never completes stops after
        // about a second of sleeping and leaves state null for the assertions.
        for (int i = 0; i < 500 && recorder.state == null; i++) {
            Frame frame = session.update();
            manager.anchorProcessing(frame.getCamera(), frame);
            Thread.sleep(2);
        }
    }

    private static Session sessionOf(CloudAnchorManager manager) throws Exception {
        // start() does not return its session, so it is read from the manager's private mSession
        // field.
        java.lang.reflect.Field field = CloudAnchorManager.class.getDeclaredField("mSession");
        field.setAccessible(true);
        return (Session) field.get(manager);
    }

    private String host(CloudAnchorManager.CloudAnchorType type, Recorder recorder) throws Exception {
        CloudAnchorManager manager = start(type, recorder);
        lastManager = manager;
        Session session = sessionOf(manager);
        Frame frame = session.update();
        // One frame is processed before hosting starts, so hosting begins after the manager has
        // seen a frame.
        manager.anchorProcessing(frame.getCamera(), frame);
        manager.hostCloudAnchor(frame.getCamera(), frame, null);
        runFrames(manager, session, recorder);
        return recorder.anchorId;
    }

    @Test
    public void azureHostThenResolveGivesThePoseBack() throws Exception {
        Recorder host = new Recorder();
        String id = host(CloudAnchorManager.CloudAnchorType.AZURE, host);
        assertEquals(Anchor.CloudAnchorState.SUCCESS, host.state);
        // Hosting reports the anchor, then completion, then the id.
        assertEquals(List.of("setAnchor", "onHostCompleted", "setAnchorId"), host.calls);
        assertNotNull(id);
        Pose hosted = host.anchor.getPose();
        // Scan progress ends at 1.0 after a successful host.
        assertEquals(1.0f, lastManager.getScanProgress(), 0f);

        Recorder resolve = new Recorder();
        CloudAnchorManager manager = start(CloudAnchorManager.CloudAnchorType.AZURE, resolve);
        manager.resolveCloudAnchor(id);
        runFrames(manager, sessionOf(manager), resolve);
        assertEquals(Anchor.CloudAnchorState.SUCCESS, resolve.state);
        // Resolving reports completion first, then the anchor and its id.
        assertEquals(List.of("onResolveCompleted", "setAnchor", "setAnchorId"), resolve.calls);
        assertEquals(id, resolve.anchorId);
        Pose resolved = manager.getResolveAnchorPose();
        // Poses are compared through toString, so the resolved pose must print exactly as the
        // hosted one.
        assertEquals(hosted.toString(), resolved.toString());
        // The listener must receive the same instance the manager exposes.
        assertTrue(resolve.anchor == manager.getResolveAnchor());
    }

    /** The Google service needs the session's cloud anchor mode, which the app configures as DISABLED. */
    @Test
    public void googleHostThenResolveGivesThePoseBack() throws Exception {
        Recorder host = new Recorder();
        String id = host(CloudAnchorManager.CloudAnchorType.GOOGLE, host);
        assertEquals(Anchor.CloudAnchorState.SUCCESS, host.state);
        assertNotNull(id);

        Recorder resolve = new Recorder();
        CloudAnchorManager manager = start(CloudAnchorManager.CloudAnchorType.GOOGLE, resolve);
        manager.resolveCloudAnchor(id);
        runFrames(manager, sessionOf(manager), resolve);
        assertEquals(Anchor.CloudAnchorState.SUCCESS, resolve.state);
        assertEquals(id, resolve.anchorId);
        // lastManager is the hosting manager, so its host anchor's pose must match the resolved
        // one.
        assertEquals(lastManager.getHostAnchor().getPose().toString(), manager.getResolveAnchorPose().toString());
    }

    /** Cancelling a save (cancelSceneSaving) stops the hosting: no anchor is created and nothing is reported. */
    @Test
    public void azureCancelledHostingReportsNothing() throws Exception {
        Recorder recorder = new Recorder();
        CloudAnchorManager manager = start(CloudAnchorManager.CloudAnchorType.AZURE, recorder);
        Session session = sessionOf(manager);
        Frame frame = session.update();
        // Here hosting starts before the first anchorProcessing, the reverse of host().
        manager.hostCloudAnchor(frame.getCamera(), frame, null);
        manager.anchorProcessing(frame.getCamera(), frame);
        manager.getCloudAnchorImpl().cancelHosting();
        // Progress is read right after cancelling, and 100 more frames must leave it unchanged.
        float progress = manager.getScanProgress();
        for (int i = 0; i < 100; i++) {
            frame = session.update();
            manager.anchorProcessing(frame.getCamera(), frame);
        }
        // Only the setAnchor from starting the host is recorded; no completion or id follows.
        assertEquals(List.of("setAnchor"), recorder.calls);
        assertEquals(progress, manager.getScanProgress(), 0f);
        assertNull(manager.getHostAnchor());
    }

    @Test
    public void azureUnknownIdReportsResolveFailure() throws Exception {
        Recorder resolve = new Recorder();
        CloudAnchorManager manager = start(CloudAnchorManager.CloudAnchorType.AZURE, resolve);
        manager.resolveCloudAnchor("no-such-anchor");
        runFrames(manager, sessionOf(manager), resolve);
        // An unknown id completes the resolve with this error state and reports no anchor or id.
        assertEquals(Anchor.CloudAnchorState.ERROR_HOSTING_SERVICE_UNAVAILABLE, resolve.state);
        assertEquals(List.of("onResolveCompleted"), resolve.calls);
        assertNull(manager.getResolveAnchor());
    }
}
