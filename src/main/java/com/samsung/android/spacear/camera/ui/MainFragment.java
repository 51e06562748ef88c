/*
 * Hosts the camera screen's UI layer. After init supplies the shared CameraContext and Engine,
 * onViewCreated builds one presenter per layout section and stores each in a map keyed by its
 * contract interface. Lifecycle callbacks, hardware key releases and device orientation changes
 * are then passed on to every stored presenter. The public helpers look up a single presenter by
 * its contract class and forward one call to it. Presenters exist only if init ran before the view
 * was created; with an empty map the broadcasts do nothing and the lookups throw.
 */
package com.samsung.android.spacear.camera.ui;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.BaseContract;
import com.samsung.android.spacear.camera.contract.CurrentLocationContract;
import com.samsung.android.spacear.camera.contract.DrawingToolListContract;
import com.samsung.android.spacear.camera.contract.EmojiPanelContract;
import com.samsung.android.spacear.camera.contract.GestureEventPanelContract;
import com.samsung.android.spacear.camera.contract.GifDrawerContract;
import com.samsung.android.spacear.camera.contract.ImportMediaContract;
import com.samsung.android.spacear.camera.contract.NotifierContract;
import com.samsung.android.spacear.camera.contract.ObjectPickerContract;
import com.samsung.android.spacear.camera.contract.PenDrawerContract;
import com.samsung.android.spacear.camera.contract.PlacingButtonContract;
import com.samsung.android.spacear.camera.contract.PopupGuideContract;
import com.samsung.android.spacear.camera.contract.PreviewActionBarContract;
import com.samsung.android.spacear.camera.contract.PreviewAnimationContract;
import com.samsung.android.spacear.camera.contract.RecordingIndicatorContract;
import com.samsung.android.spacear.camera.contract.RecordingPanelContract;
import com.samsung.android.spacear.camera.contract.SaveSceneContract;
import com.samsung.android.spacear.camera.contract.SharingContract;
import com.samsung.android.spacear.camera.contract.ShutterPanelContract;
import com.samsung.android.spacear.camera.contract.TextEditorContract;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.presenter.AbstractPresenter;
import com.samsung.android.spacear.camera.presenter.CurrentLocationPresenter;
import com.samsung.android.spacear.camera.presenter.DrawingToolListPresenter;
import com.samsung.android.spacear.camera.presenter.EmojiPanelPresenter;
import com.samsung.android.spacear.camera.presenter.GestureEventPanelPresenter;
import com.samsung.android.spacear.camera.presenter.GifDrawerPresenter;
import com.samsung.android.spacear.camera.presenter.ImportMediaPresenter;
import com.samsung.android.spacear.camera.presenter.NotifierPresenter;
import com.samsung.android.spacear.camera.presenter.ObjectPickerPresenter;
import com.samsung.android.spacear.camera.presenter.PenDrawerPresenter;
import com.samsung.android.spacear.camera.presenter.PlacingScreenPresenter;
import com.samsung.android.spacear.camera.presenter.PopupGuidePresenter;
import com.samsung.android.spacear.camera.presenter.PreviewActionBarPresenter;
import com.samsung.android.spacear.camera.presenter.PreviewAnimationPresenter;
import com.samsung.android.spacear.camera.presenter.RecordingIndicatorPresenter;
import com.samsung.android.spacear.camera.presenter.RecordingPanelPresenter;
import com.samsung.android.spacear.camera.presenter.SaveScenePresenter;
import com.samsung.android.spacear.camera.presenter.SharingPresenter;
import com.samsung.android.spacear.camera.presenter.ShutterPanelPresenter;
import com.samsung.android.spacear.camera.presenter.TextEditorPresenter;
import com.samsung.android.spacear.camera.provider.CameraOrientationEventManager;

import java.util.HashMap;

public class MainFragment extends Fragment
        implements CameraOrientationEventManager.CameraOrientationEventListener {
    private static final String TAG = "MainFragment";

    /**
     * Keyed by the presenter's contract interface, not its concrete class, so getPresenter can
     * look entries up by contract type. HashMap iteration order is unspecified, so every broadcast
     * below reaches the presenters in no guaranteed order.
     */
    private HashMap<Class, AbstractPresenter> mPresenterMap = new HashMap<>();
    private CameraContext mCameraContext;
    private Engine mEngine;
    /**
     * Root view kept from onViewCreated for later findViewById lookups; it is assigned only when
     * mCameraContext was non-null there.
     */
    private View mView;

    /**
     * Must run before onViewCreated. The context and engine stored here are passed to every
     * presenter constructed there, and a null context makes onViewCreated skip presenter creation
     * entirely.
     */
    public void init(CameraContext context, Engine engine) {
        mCameraContext = context;
        mEngine = engine;
    }

    @Override
    public void onCameraOrientationChanged(int orientation) {
        Log.d(TAG, "OrientationListener - Orientation : " + orientation);
        // Turns the reported device orientation into a counter-rotation of the UI: 90 becomes -90
        // degrees and 270 becomes 90 degrees, while 0 resets to 0. A value of 180, or any other
        // value, falls to default and leaves the views as they are.
        switch (orientation) {
            case 0:
                rotateView(0f);
                break;
            case 90:
                rotateView(-90f);
                break;
            case 270:
                rotateView(90f);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_ui, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    /**
     * Returns true exactly for the keys that onKeyUp handles as shutter or record keys, so the
     * press is reported as handled while the action waits for the release. Gamepad X, Y, R1 and
     * BACK return false here even though onKeyUp acts on them.
     */
    public boolean onKeyDown(final int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return true;
            default:
                return false;
        }
    }

    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Looked up before the switch for the X and Y buttons. getPresenter throws
        // IllegalArgumentException when no emoji presenter is registered, so this method requires
        // the presenter map to be populated, whatever the key code.
        EmojiPanelContract.Presenter presenter = getPresenter(EmojiPanelContract.Presenter.class);

        switch (keyCode) {
            // Volume keys act as the record key, the same as MEDIA_RECORD below: every presenter's
            // onRecordKey is called.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                processRecordKey();
                return true;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                processShutterKey();
                return true;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                processRecordKey();
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                if (presenter != null) {
                    presenter.handlePreviousContentSnap();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                if (presenter != null) {
                    presenter.handleNextContentSnap();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                processSwitchKey();
                return true;
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "BACK KEY PRESSED!");
                // A canceled key-up is dropped before anything else. The log message links this
                // case to the framework taking the key for multi-window.
                if (null != event && event.isCanceled()) {
                    Log.d(TAG, "Ignore back key - The back key event is consumed by framework to enable MultiWindow");
                    return true;
                }
                // Until the engine reports PREVIEWING, back is swallowed without closing the
                // activity.
                if (!mEngine.isCurrentState(Engine.State.PREVIEWING)) {
                    Log.w(TAG, "Ignore back key - preview has not started yet.");
                    return true;
                }
                // Presenters get the first chance to consume back; the activity is finished only
                // if none does. Every BACK branch returns true, so back never reaches the caller's
                // default handling.
                if (processBackKey()) {
                    Log.w(TAG, "Ignore back key - handled in main fragment");
                    return true;
                }
                if (null != getActivity()) {
                    getActivity().finish();
                }
                return true;
            default:
                break;
        }
        // Keys not listed above return false so the caller can handle them.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        // Presenters are paused before the orientation listener is removed, so no rotation
        // callbacks arrive while the fragment is paused.
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.pause();
        }
        CameraOrientationEventManager.getInstance(getContext()).unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.resume();
        }
        // Registered after the presenters resume, so the first orientation callback finds them
        // resumed. It pairs with the unregister call in onPause.
        CameraOrientationEventManager.getInstance(getContext()).registerListener(this);
    }

    public void onSaveSceneClick(final String resultMsg, final Location location) {
        // Cast to the concrete class because showView(String, Location) is called on
        // SaveScenePresenter itself. getPresenter throws if no save scene presenter was
        // registered.
        SaveScenePresenter presenter = (SaveScenePresenter) getPresenter(SaveSceneContract.Presenter.class);
        presenter.showView(resultMsg, location);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // In the fragment lifecycle onViewCreated runs before onStart, so the presenters built
        // there receive this first start.
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStart");
        // Each presenter is stopped in turn, mirroring onStart.
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.stop();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onViewCreated");

        // Without a context no presenter is created and mView is left unset; later presenter
        // lookups then throw.
        if (mCameraContext == null) {
            Log.w(TAG, "mCameraContext is null");
            return;
        }
        mView = view;
        // Each entry pairs a contract interface with a presenter wired to the layout section that
        // has the matching id. The cast requires the inflated view at that id to implement the
        // contract's View interface, or a ClassCastException follows. If this runs again, put
        // overwrites each key, so each entry is replaced by a fresh presenter.
        mPresenterMap.put(PreviewActionBarContract.Presenter.class, new PreviewActionBarPresenter(mCameraContext,
                mEngine, (PreviewActionBarContract.View) view.findViewById(R.id.preview_actionbar_layout)));
        mPresenterMap.put(NotifierContract.Presenter.class, new NotifierPresenter(mCameraContext, mEngine,
                (NotifierContract.View) view.findViewById(R.id.notifier_layout)));
        mPresenterMap.put(RecordingPanelContract.Presenter.class, new RecordingPanelPresenter(mCameraContext, mEngine,
                (RecordingPanelContract.View) view.findViewById(R.id.recording_panel_layout)));
        mPresenterMap.put(GestureEventPanelContract.Presenter.class, new GestureEventPanelPresenter(mCameraContext,
                mEngine, (GestureEventPanelContract.View) view.findViewById(R.id.preview_event_panel_layout)));
        mPresenterMap.put(PopupGuideContract.Presenter.class, new PopupGuidePresenter(mCameraContext, mEngine,
                (PopupGuideContract.View) view.findViewById(R.id.popup_guide_layout)));
        mPresenterMap.put(PreviewAnimationContract.Presenter.class, new PreviewAnimationPresenter(mCameraContext,
                mEngine, (PreviewAnimationContract.View) view.findViewById(R.id.preview_animation_root)));
        mPresenterMap.put(DrawingToolListContract.Presenter.class, new DrawingToolListPresenter(mCameraContext, mEngine,
                (DrawingToolListContract.View) view.findViewById(R.id.drawing_tool_layout)));
        mPresenterMap.put(PenDrawerContract.Presenter.class, new PenDrawerPresenter(mCameraContext, mEngine,
                (PenDrawerContract.View) view.findViewById(R.id.pen_drawer_layout)));
        // Stored under PlacingButtonContract although the concrete class is
        // PlacingScreenPresenter, so lookups must use that contract key.
        mPresenterMap.put(PlacingButtonContract.Presenter.class, new PlacingScreenPresenter(mCameraContext, mEngine,
                (PlacingButtonContract.View) view.findViewById(R.id.placing_screen_layout_id)));
        mPresenterMap.put(TextEditorContract.Presenter.class, new TextEditorPresenter(mCameraContext, mEngine,
                (TextEditorContract.View) view.findViewById(R.id.text_editor_layout)));
        mPresenterMap.put(EmojiPanelContract.Presenter.class, new EmojiPanelPresenter(mCameraContext, mEngine,
                (EmojiPanelContract.View) view.findViewById(R.id.aremoji_layout)));
        // Unlike the others, the location and sharing presenters also receive the fragment
        // manager.
        mPresenterMap.put(CurrentLocationContract.Presenter.class, new CurrentLocationPresenter(mCameraContext,
                mEngine,
                (CurrentLocationContract.View) view.findViewById(R.id.current_location_layout),
                getFragmentManager()));
        mPresenterMap.put(SharingContract.Presenter.class, new SharingPresenter(mCameraContext, mEngine,
                (SharingContract.View) view.findViewById(R.id.sharing_layout), getFragmentManager()));
        mPresenterMap.put(GifDrawerContract.Presenter.class, new GifDrawerPresenter(mCameraContext, mEngine,
                (GifDrawerContract.View) view.findViewById(R.id.gif_drawer_layout)));
        mPresenterMap.put(ImportMediaContract.Presenter.class, new ImportMediaPresenter(mCameraContext, mEngine,
                (ImportMediaContract.View) view.findViewById(R.id.import_media_layout)));
        mPresenterMap.put(ShutterPanelContract.Presenter.class, new ShutterPanelPresenter(mCameraContext, mEngine,
                (ShutterPanelContract.View) view.findViewById(R.id.shutter_panel_layout)));
        mPresenterMap.put(RecordingIndicatorContract.Presenter.class, new RecordingIndicatorPresenter(mCameraContext
                , mEngine, (RecordingIndicatorContract.View) view.findViewById(R.id.recording_indicator_layout)));
        mPresenterMap.put(ObjectPickerContract.Presenter.class, new ObjectPickerPresenter(mCameraContext,
                mEngine, (ObjectPickerContract.View) view.findViewById(R.id.object_picker_layout)));
        mPresenterMap.put(SaveSceneContract.Presenter.class, new SaveScenePresenter(mCameraContext, mEngine,
                (SaveSceneContract.View) view.findViewById(R.id.save_scene)));
    }

    /**
     * getPresenter throws IllegalArgumentException when no emoji presenter is registered, and the
     * throws clause passes that to the caller. Otherwise the id is forwarded to set the panel
     * position.
     */
    public void setEmojiPanelFromId(final int id) throws IllegalArgumentException {
        EmojiPanelContract.Presenter presenter = getPresenter(EmojiPanelContract.Presenter.class);
        if (presenter != null) {
            presenter.setEmojiPanelPositionFromId(id);
        }
    }

    /**
     * Forwards the agreement flag unchanged to the GIF drawer presenter; throws like the other
     * lookups if that presenter is missing.
     */
    public void onGifPrivacyPolicyAgree(boolean check) {
        GifDrawerContract.Presenter presenter = getPresenter(GifDrawerContract.Presenter.class);
        if (presenter != null) {
            presenter.onGifAgree(check);
        }
    }

    /**
     * Reuses the action bar presenter's save-scene click handler instead of calling the save scene
     * presenter directly.
     */
    public void saveScene() {
        PreviewActionBarContract.Presenter presenter = getPresenter(PreviewActionBarContract.Presenter.class);
        if (presenter != null) {
            presenter.handleSaveSceneClicked();
        }
    }

    public boolean getNotifierResolveVisibility() {
        // Reads the notifier view directly from the root view instead of asking its presenter. It
        // returns false when no view with that id exists.
        NotifierContract.View view = mView.findViewById(R.id.notifier_layout);

        if (null == view) {
            return false;
        }
        return view.getResolveGuideVisibility();
    }

    /**
     * The index is forwarded unchanged to the notifier presenter's resolve-fail dialog handler.
     */
    public void handleResolveFailDialogClick(int index) {
        NotifierContract.Presenter presenter = getPresenter(NotifierContract.Presenter.class);

        if (presenter != null) {
            presenter.handleResolveFailDialogSelected(index);
        }

    }

    /**
     * Looks up the exact contract class used as a key in onViewCreated. type.cast of a missing
     * entry yields null, which becomes IllegalArgumentException, so callers get either a presenter
     * or an exception, never null.
     */
    private <T extends BaseContract.BasePresenter> T getPresenter(Class<T> type)
            throws IllegalArgumentException {
        T target = type.cast(mPresenterMap.get(type));
        if (target == null) {
            throw new IllegalArgumentException("There is no presenter class");
        }
        return target;
    }

    private boolean processBackKey() {
        boolean result = false;
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            // Stops at the first presenter that returns true, so at most one presenter handles a
            // given back press. Which presenter is asked first follows HashMap order: if two
            // presenters would both consume it, only the one iterated first receives the call.
            result |= presenter.onBackKey();
            if (result) {
                break;
            }
        }
        return result;
    }

    private void processRecordKey() {
        // Unlike back, the record key is broadcast to every presenter with no early exit, and each
        // decides whether to react.
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.onRecordKey();
        }
    }

    private void processShutterKey() {
        // The shutter key reaches all presenters, the same way as the record key.
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.onShutterKey();
        }
    }

    private void processSwitchKey() {
        // Gamepad R1 is broadcast in the same way through each presenter's onSwitchKey.
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.onSwitchKey();
        }
    }

    /**
     * Passes the same degree value to all presenters; for example, a reported orientation of 90
     * arrives here as -90f.
     */
    private void rotateView(float degree) {
        for (AbstractPresenter presenter : mPresenterMap.values()) {
            presenter.rotateView(degree);
        }
    }
}
