/*
 * Tests NotifierPresenter alone by giving it recording proxies, built by record(), for
 * CameraContext, Engine and its view. Every call on any proxy goes into the shared calls list as
 * its method name plus first argument, so assertions read like showCameraDialog
 * SCENE_RESOLVE_FAIL. Answers are keyed only by method name and apply to every proxy. After each
 * presenter call the tests idle the main looper, and only then check the presenter's reactions.
 */
package com.samsung.android.spacear.camera.anchor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.samsung.android.camera.feature.FeatureLoader;
import com.samsung.android.spacear.camera.contract.NotifierContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.presenter.NotifierPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ARProcessorImpl reports a failed host as anchor kind 1 and a failed resolve as kind 2; the
 * notifier turns them into a cancelled save and the resolve-fail dialog. Opening a scene whose
 * anchor is not resolved within 20 s shows the same dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AnchorNotifierTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Keyed by method name alone, so an answer applies to that method on every proxy.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private NotifierPresenter presenter;

    @SuppressWarnings("unchecked")
    private <T> T record(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // An enum argument prints by name, so showCameraDialog(SCENE_RESOLVE_FAIL) is stored
            // as showCameraDialog SCENE_RESOLVE_FAIL; arguments after the first are dropped.
            calls.add(method.getName() + (args != null && args.length > 0 ? " " + args[0] : ""));
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            Class<?> returnType = method.getReturnType();
            // A proxy cannot return null for a primitive return type, so boolean, int, float and
            // long get their zero; any other type gets null.
            Object zero = returnType == boolean.class ? (Object) false : returnType == int.class ? (Object) 0
                    : returnType == float.class ? (Object) 0f : returnType == long.class ? (Object) 0L : null;
            return zero;
        });
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeatureLoader.loadFeature(activity);
        answers.put("getActivity", activity);
        answers.put("getContext", activity);
        // getARProcessor returns another recording proxy, so calls such as resolveCloudAnchor land
        // in the same list.
        answers.put("getARProcessor", record(ARProcessor.class));
        presenter = new NotifierPresenter(record(CameraContext.class), record(Engine.class), record(NotifierContract.View.class));
    }

    @After
    public void tearDown() {
        // Koin's global context is stopped after each test so the next application can start it
        // again.
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void resolveFailureShowsResolveFailDialog() {
        presenter.onHostingOrResolvingFailed(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("cancelSceneLoading"));
        assertTrue(calls.contains("showCameraDialog SCENE_RESOLVE_FAIL"));
        assertFalse(calls.contains("cancelSceneSaving"));
    }

    @Test
    public void hostingFailureCancelsTheSave() {
        presenter.onHostingOrResolvingFailed(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("cancelSceneSaving"));
        assertFalse(calls.contains("showCameraDialog SCENE_RESOLVE_FAIL"));
    }

    @Test
    public void unresolvedSceneShowsResolveFailDialogAfterTimeout() {
        // isSceneLoading true, with an anchor and scene id, makes preview completion start a
        // resolve.
        answers.put("isSceneLoading", true);
        answers.put("getAnchorId", "anchor-1");
        answers.put("getSceneId", "20240101000000");
        presenter.onStartPreviewCompleted();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("resolveCloudAnchor anchor-1"));
        assertTrue(calls.contains("setAnchorGuideVisibility 2"));
        assertFalse(calls.contains("showCameraDialog SCENE_RESOLVE_FAIL"));

        // Advancing the paused main looper's clock by 20 s lets the resolve timeout fire with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(calls.contains("showCameraDialog SCENE_RESOLVE_FAIL"));
        // The timeout cancels loading exactly once.
        assertEquals(1, calls.stream().filter("cancelSceneLoading"::equals).count());
    }
}
