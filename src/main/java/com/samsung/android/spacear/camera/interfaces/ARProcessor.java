package com.samsung.android.spacear.camera.interfaces;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewConfiguration;

import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.samsung.android.arscene.metadata.MetaData;
import com.samsung.android.spacear.camera.ui.span.SpanProperty;

import java.util.List;

/** Interface for ARProcessor */
public interface ARProcessor {
    /**
     * Scale status codes passed to ObjectScaleListener.onObjectScale. -1 means scaling is not
     * allowed; 0 and 1 mean a limit was hit.
     */
    int OBJ_SCALE_NOT_ALLOWED = -1;
    int OBJ_MIN_SCALE_REACHED = 0;
    int OBJ_MAX_SCALE_REACHED = 1;

    /**
     * Default x and y for a hit test. They are meant to be used together as one point.
     */
    float DEFAULT_HIT_TEST_X = 0.3f;
    float DEFAULT_HIT_TEST_Y = 0.5f;
    // 1-hittest error, 2-hittest success
    int HIT_TEST_SUCCESS = 2;
    /**
     * A new HitTestData starts with status 0, which is neither success nor error. So 0 means no
     * result has been set yet.
     */
    int HIT_TEST_ERROR = 1;

    /**
     * Type code that marks a hit-test response. It must stay distinct from any other message type
     * sent to the same receiver.
     */
    int MSG_TYPE_HIT_TEST_RESPONSE = 1;

    /**
     * Reported through DrawingStateListener.onDrawingStateUpdated.
     */
    enum DrawingState {
        /** Undefined Status */
        NONE,
        /** Anchor is now being created for placing an Object */
        PLACING,
        /** Anchor is placed with an Object on the evnironment */
        PLACED,
        /** Phone could not find a feasible location near the anchor to place the object */
        FLOATING
    }

    /**
     * Interface to be implemented by caller to get the state of anchor, when host or resolving is
     * done
     */
    interface AnchorStateListener {
        void onAnchorHosted();
        void onAnchorResolved();
    }

    /**
     * Interface to be implemented by caller to get the state of anchor, when host or resolving is
     * done
     */
    interface AnchorHostResolvedListener {
        void onHostedOrResolvedStart(int anchorType);
        void onHostingProgress(int anchorType, float progress);
        void onHostedOrResolvedComplete(int anchorType, boolean success);
        void onHostingOrResolvingFailed(int errorMsg);
    }

    /** Interface to be implemented by caller to receive theaction event from the touch Event. */
    interface SceneObjectTouchListener {
        /**
         * onSceneObjectTap Notifies user when touch event is taken over single/double tapped.
         *
         * @param tapCount When 1, single/ When 2, double tap
         */
        void onSceneObjectTap(int tapCount, String id);
        /**
         * onSceneObjectDrag Notifies user when touch event is over on object and drags it using
         * MotionEvent
         */
        void onSceneObjectDrag(String id, MotionEvent motionEvent);
    }

    /** Interface to be implemented by caller to get Plane detection status. */
    interface PlaneDetectListener {
        /** onPlaneDetection Notifies when User initiate detecting Plane. */
        void onPlaneDetected();
        /**
         * onCameraModeChange Notifies when ArCamera State Changed
         *
         * @param status ARCore TrackingStatus
         * @param reason ARCore TrackingFailureReason
         */
        void onCameraModeChange(TrackingState status, TrackingFailureReason reason);
    }

    /** Interface to be implemented by caller to get current object scale status */
    interface ObjectScaleListener {
        /**
         * onObjectScale Notifies caller to provide scale status based on constant values OBJ_SCALE_ *
         *
         * @param status scale status
         */
        void onObjectScale(int status);
    }

    interface ShutterEventListener {
        /** onShutter Notifies caller when camera shutter event occurred. */
        void onShutter();
    }

    interface PreviewSnapShotEventListener {
        void onPreviewSnapShotTaken(Bitmap previewBitmap);
    }

    interface DrawingStateListener {
        void onDrawingStateUpdated(DrawingState state);
    }

    interface ObjectPickingStateListener {
        /** onPickingSuccess picking is successful and id contains the nodeId of the 3D object */
        void onPickingSuccess(String id);

        /** onPickingError picking has encountered an error, i.e. multiple objects are located */
        void onPickingError();

        /**
         * onPickingStatusChanged notifies the picking object state of the processor
         */
        void onPickingStatusChanged(int status);
    }

    /**
     * Below functions gives handle to Drawing Data Model
     * Functions used to setup 3D objects, 3D text and pen strokes
     */
    void setDrawingStateListener(DrawingStateListener listener);

    /**
     * Listeners added through a register method should be removed with the matching unregister
     * method.
     */
    void setAnchorStateListener(ARProcessor.AnchorStateListener listener);

    void registerAnchorHostResolvedListeners(AnchorHostResolvedListener listener);

    void unRegisterAnchorHostResolvedListeners(AnchorHostResolvedListener listener);

    void registerSceneObjectDragListener(SceneObjectTouchListener listener);

    void unregisterSceneObjectDragListener(SceneObjectTouchListener listener);

    void registerPlaneDetectListeners(PlaneDetectListener listener);

    void unregisterPlaneDetectListeners(PlaneDetectListener listener);

    void setObjectPickingStateListener(ObjectPickingStateListener listener);

    void cancelPickingSession();

    void cancelPlacing();

    void setReeditGameNode(String nodeId);

    void registerObjectScaleListener(ObjectScaleListener listener);

    void unRegisterObjectScaleListener(ObjectScaleListener listener);

    void registerUndoRedoStateListener(UndoRedoStateListener listener);

    void unRegisterUndoRedoStateListener(UndoRedoStateListener listener);

    void setPreviewSnapShotEventListener(PreviewSnapShotEventListener listener);

    /**
     * Callers once will be able to render AR object set by caller. Below functions used to setup
     * AR Object asset get rendered.
     */
    void onResume();

    void onPause();

    void release();

    /**
     * stackTag picks the undo/redo stack, for example MAIN_UNDO_REDO_STACK.
     */
    void undo(String stackTag);

    void redo(String stackTag);

    int getGameNodeType(String id);

    MetaData getGameNode(String id);

    void addObject(String objectPath, String nodeTag, String nodeType, float xPos, float yPos);

    void addImage(String objectPath, String nodeTag, String nodeType, String parentNod, float width, float height);

    void checkSaveReady();

    void setRectForMeshFromImage(int objWidth, int objHeight, int left, int top);

    void setPenProperties(int mColor, int mBrushWidth, Pair<Integer, Integer> rangeTextFontProgress);

    void createArProcessor(int previewWidth, int previewHeight, int arMode, Handler handler);

    boolean isProcessorModeArCore();

    int getArProcessorMode();

    void destroyArProcessor();

    boolean isArProcessorRequired();

    boolean isArProcessorActivated();

    /**
     * The three arrays match the position, normals and anchorMatrix fields of HitTestData, so a
     * hit-test result can be passed straight in.
     */
    void setNodeAnchorPoint(float[] position, float[] normals, float[] mAnchorMatrix);

    /**
     * For 3D Text objects, provide convenience functions
     */
    String add3DText(String text, int nodeTag, float xPos, float yPos, int[] colors,
                     Typeface typeface, int mStartPosX, int extrusionId,
                     List<SpanProperty> spanProperties
    );

    /**
     * Returns a node id. set3DTextFont, set3DTextColor and the other id-based setters below take
     * that id.
     */
    String add3DTextByLetter(String text, int nodeTag, float xPos, float yPos, int[] colors,
                             Typeface typeface, int mStartPosX, int extrusionId,
                             List<SpanProperty> spanProperties,
                             float letterSpacing, Pair<Integer, Integer> range
    );

    void set3DTextFont(String id, int fontAssetId, float fontHeight);
    void set3DTextColor(String id, int[] colors, Pair<Integer, Integer> mTextColorRGBRange);
    void set3DTextString(String id, String textStringWithAnnotation,
                         List<SpanProperty> spanBaseClassList);
    void set3DTextExtrusionMode(String id, int extrusionMode);

    int getTextGameNodeExtrusionType(String id);

    String getTextFromTextNode(String id);

    void setTextEffect(String id, int whichEffect);
    String add2DContour();

    /** For Floating Object, Provide Picking Function */
    void pickObject();
    /** Below functions provides ability to manipulate object */
    void deleteAllGameNodes();

    void deleteActiveObject();
    void deleteNode(String nodeID);

    int getAllGameNodeCount();
    int getSelectedObjectNodeType();

    /**
     * Returns total count of game node count only for which list is given
     *
     * @param nodeType list of node types to count
     * @return number of game nodes of the given node types
     */
    int getSceneObjectCount(List<Integer> nodeType);

    void groupObjects();

    void enableOcclusion(boolean enable);

    void setSceneAnchorType(int anchorType);

    int getNodeAnchorType();

    /**
     * stackName uses the same tags as undo, redo and UndoRedoStateListener.
     */
    void setActiveUndoRedoStack(String stackName, boolean isActive);

    /**
     * undoRedoStackTag says which stack the availability flags refer to.
     */
    interface UndoRedoStateListener {
        void onSceneCleared();
        void onSingleObjectDeleted();
        void onUndoRedoStateUpdated(boolean undoAvailable, boolean redoAvailable, String undoRedoStackTag);
    }

    void setViewConfiguration(ViewConfiguration viewConfiguration);

    void takePreviewSnapshot();

    void takeVideoSnapshot();

    void takePreviewPicture();

    void setShutterEventListener(ShutterEventListener shutterEventListener);

    /**
     * Runs asynchronously. The result is not ready when this call returns.
     */
    void hitTestAsync(HitTestData hitTestData);

    // Undo Redo default Stack
    String MAIN_UNDO_REDO_STACK = "MAIN";
    /**
     * Target surface for recorded video frames.
     */
    void setRecordingSurface(Surface recordingSurface);

    void setRecommendedHostingDataLevel(float dataLevel);

    void enableContinuousHitTest(float xPercent, float yPercent, boolean enable);

    void showObjectBoundingBox(boolean shown);

    void captureScenePreviewScreen(boolean isCaptureComplete);

    void hostCloudAnchor();
    void cancelSceneSaving();
    /**
     * Takes the id of an anchor hosted earlier. Progress and the result arrive through
     * AnchorHostResolvedListener.
     */
    void resolveCloudAnchor(String getgMCloudAnchor);
    void cancelSceneLoading();
    void setSceneName(String name);

    void toggleAnchorType();

    /**
     * Mutable result holder. Each array starts with a single element, not its real size, so
     * callers must assign new arrays rather than write into these. id starts as null and status as
     * 0, which means no result.
     */
    class HitTestData {
        public String id = null;
        public float[] position = {0.0f};
        public float[] normals = {0.0f};
        public float[] anchorMatrix = {0.0f};
        public int status = 0;
    }
}
