/*
 * Holds one scene's id, name, anchor, address, coordinates, remaining days, type and size label as
 * passed to a constructor; only the new/old marker and the selection flag can change afterwards.
 * The two constructors differ only in that marker: the first always sets "old", and the second
 * sets "new" or "old" from its boolean.
 */
package com.samsung.android.spacear.scene.data;

public class SceneItem {
    /**
     * Values for mSceneType; the launch activity uses LOCAL_SCENE when the intent carries no type.
     */
    public static final int LOCAL_SCENE = 0;
    public static final int PRELOAD_SCENE = 1;
    public static final int DOWNLOADED_SCENE = 2;

    private final int mSceneType;

    /**
     * Fixed to null, so getThumbnailUrl always returns null.
     */
    private final String mThumbnailUrl = null;
    private final String mSceneName;
    private final String mSceneID;
    private final String mAnchorId;
    private final String mAddress;
    private final double mLatitude;
    private final double mLongitude;

    /**
     * Whole days as passed in; the launch activity treats zero or less as an expired preload.
     */
    private final long mRemainingDays;

    @Deprecated
    private final String mStorageLocation;

    /**
     * Marker string set to "new" or "old" by the constructors, though setNewScene accepts any
     * value.
     */
    private String mNewScene;

    /**
     * Selection flag, false at construction and changed only through setSeleted.
     */
    private boolean isSelected;

    /**
     * A preformatted label such as "0.954 MB", not a number.
     */
    private String mSceneSize;

    /**
     * Use this constructor when newness is not known; the marker defaults to "old".
     */
    public SceneItem(String sceneID, String sceneName, String storageLoc,String anchorId,
                     double latitude, double longitude,
                     String mAddress, long remainingDays,int sceneType,String sceneSize) {

        this.mSceneName = sceneName;
        this.mSceneID = sceneID;
        this.mRemainingDays = remainingDays;
        this.mAddress = mAddress;
        this.mSceneType = sceneType;

        this.mStorageLocation = storageLoc;
        this.mAnchorId=anchorId;
        this.mNewScene = "old";
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.isSelected = false;
        this.mSceneSize=sceneSize;
    }

    public SceneItem(String sceneID, String sceneName, String storageLoc,String anchorId,
                     double latitude, double longitude,
                     String mAddress, boolean mNewScene, long remainingDays,int sceneType,String sceneSize) {

        this.mSceneName = sceneName;
        this.mSceneID = sceneID;
        this.mRemainingDays = remainingDays;
        this.mAddress = mAddress;
        this.mSceneType = sceneType;

        this.mStorageLocation = storageLoc;
        this.mAnchorId=anchorId;
        if (mNewScene) {
            this.mNewScene = "new";
        } else {
            this.mNewScene = "old";
        }
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.isSelected = false;
        this.mSceneSize=sceneSize;
    }

    public String getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getNewScene() {
        return mNewScene;
    }

    public void setNewScene(String value) {
        mNewScene = value;
    }

    public long getRemainingDays() {
        return mRemainingDays;
    }

    public String getSceneID() {
        return mSceneID;
    }

    public String getSceneName() {
        return mSceneName;
    }

    public int getSceneType() {
        return mSceneType;
    }

    @Deprecated
    public String getStorageLocation() {
        return mStorageLocation;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getmAnchorId() { return mAnchorId; }
    public boolean isSelected() {
        return isSelected;
    }

    public void setSeleted(boolean value) {
        isSelected = value;
    }

    public String getSceneSize() { return mSceneSize; }

}
