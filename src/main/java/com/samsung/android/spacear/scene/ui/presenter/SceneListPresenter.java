/*
 * Presents the scene list screen by loading stored scenes from the repository, turning each into a
 * SceneItem (address, days until expiry, folder size label) and splitting them into own, shared
 * and preload groups that are sorted by date, distance or name. On the first resume it either
 * imports the bundled sample scenes (copy assets, unzip, insert into the database, then load) or
 * loads directly, depending on a stored preload version. Location updates, a local refresh
 * broadcast, item clicks and a delete dialog all feed back into refreshSceneList, which clears
 * both lists before reloading. The constructor registers the broadcast receiver, resume/pause
 * register and unregister the location listener, and destroy clears pending work and unregisters
 * the receiver.
 */
package com.samsung.android.spacear.scene.ui.presenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.db.scene.Scene;
import com.samsung.android.spacear.repository.SceneRepository;
import com.samsung.android.spacear.scene.SceneListActivity;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.contract.SceneListContract;
import com.samsung.android.spacear.scene.ui.view.SceneList;
import com.samsung.android.spacear.scene.util.SceneFiles;
import com.samsung.android.spacear.scene.util.Util;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.java.KoinJavaComponent;

public class SceneListPresenter extends AbstractPresenter<SceneListContract.View>
        implements SceneListContract.Presenter, ArLocationManager.LocationManagerListener {
    /**
     * Compared with the stored "pref_preload_scene_version" on first resume; raising it makes
     * addPreloadScene run again on the next first resume, and the value is saved only after a
     * successful import.
     */
    public static final int PRELOAD_SCENE_VERSION = 1;
    private static final String TAG = SceneListPresenter.class.getSimpleName();
    private final SceneRepository sceneRepository = KoinJavaComponent.get(SceneRepository.class);
    /**
     * Own scenes followed by preload scenes; the view receives this list instance itself through
     * onMySceneListDone and onSceneItemDeleted.
     */
    private ArrayList<SceneItem> mMySceneItemList = new ArrayList<>();
    /**
     * Scenes whose type is DOWNLOADED_SCENE; returned by getSceneList only when the argument is 2.
     */
    private ArrayList<SceneItem> mSharedSceneItemList = new ArrayList<>();
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Set by onDeleteSceneClicked and read by confirmDelete, so the dialog must be opened through
     * that method before a positive confirmation.
     */
    private List<SceneItem> mDeleteSceneList;
    /**
     * True until the first resume, so the import-or-load decision and the preference location read
     * happen once per presenter.
     */
    private boolean mOnInitialized = true;
    /**
     * Lets onLocationChanged accept only the first fix after each resume; pause resets it to
     * false.
     */
    private boolean mLocationUpdated = false;
    private boolean mSignInStatusCheckStart = false;
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final MutableLiveData<Boolean> mSignInSuccess = new MutableLiveData<>();
    private double mLatitude;
    private double mLongitude;
    /**
     * Any component sending this action through the local broadcast manager forces a full reload
     * of both lists.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.v(TAG, "onReceive [" + action + "]");

            if ("camera.action.ACTION_REFRESH_SCENE_LIST".equals(action)) {
                refreshSceneList();
            }
        }
    };
    /**
     * Count of preload scenes found by the latest loadSceneList; reset to 0 at the start of every
     * load.
     */
    private int mPreloadSceneListSize;
    /**
     * Asset base names without extension, filled by addPreloadScene and reused by
     * unzipPreloadScenes and deletePreloadUnzipFiles to locate the copied zip files.
     */
    private String[] mPreloadSceneList;
    /**
     * Raised by confirmDelete and consumed once by the next loadSceneList result, which then
     * notifies the view of the deletion and clears it.
     */
    private boolean mIsSceneDeleted;
    private Date mCurrentDate;
    private SimpleDateFormat mDateFormat;

    public SceneListPresenter(Context context, SceneListContract.View view) {
        super(context, view);
        mCurrentDate = Calendar.getInstance().getTime();
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        ArLocalBroadcastManager.register(mContext, mLocalBroadcastReceiver,
                new IntentFilter("camera.action.ACTION_REFRESH_SCENE_LIST"));
    }

    @Override
    public boolean getSignInStatusCheckStart() {
        return mSignInStatusCheckStart;
    }

    /**
     * On true, deletes the scenes chosen in onDeleteSceneClicked and reloads; on false, only
     * leaves delete mode in the view without touching data.
     */
    public void confirmDelete(boolean delete) {
        if (delete) {
            // Only the IDs are carried into the repository query; the SceneItem objects themselves
            // are not deleted.
            List<String> idList = mDeleteSceneList.stream().map(SceneItem::getSceneID).collect(Collectors.toList());
            // Flag is set before the asynchronous delete so that the loadSceneList started from
            // the success callback reports the deletion to the view.
            mIsSceneDeleted = true;
            mCompositeDisposable.add(
                    sceneRepository.getLocalSceneList(idList).firstOrError()
                            .flatMapCompletable(sceneRepository::deleteScenes)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                Log.v(TAG, "Deleted scenes: " + idList);

                                refreshSceneList();
                            }, e -> Log.e(TAG, "Failed to update scene", e)));
        } else {
            ((SceneList) mView).setDeleteMode(false);
        }
    }

    @Override
    public void destroy() {
        Log.v(TAG, "destroy");
        super.destroy();
        // clear() cancels pending import, load and update chains but keeps the container usable.
        mCompositeDisposable.clear();
        ArLocalBroadcastManager.unregister(mContext, mLocalBroadcastReceiver);
    }

    @Override
    public int getPreloadSceneCount() {
        return this.mPreloadSceneListSize;
    }

    @Override
    public List<SceneItem> getSceneList(int sortType) {
        // The argument acts as a selector here: 2 picks the shared list, any other value (0, 1,
        // negative) picks the own list.
        if (sortType == 2) {
            return this.mSharedSceneItemList;
        } else {
            return this.mMySceneItemList;
        }
    }

    @Override
    public LiveData<Boolean> isSignInCompleted() {
        return mSignInSuccess;
    }

    @Override
    public void onDeleteSceneClicked(List<SceneItem> itemList) {
        // release objects
        if (mDeleteSceneList != null) {
            mDeleteSceneList = null;
        }
        // Kept until the user answers the dialog; confirmDelete builds its ID list from this
        // reference.
        mDeleteSceneList = itemList;
        int deleteCnt = itemList.size();
        // Wording follows the count, e.g. 1 item gives the single-scene text and 2 or more give
        // the multiple-scenes text.
        String text1 = mContext.getResources().getString((deleteCnt > 1) ?
                R.string.scene_list_delete_multiple_scenes
                : R.string.scene_list_delete_one_scene);
        ((SceneListActivity) mContext).showCameraDialog(CameraContext.DialogId.SCENE_LIST_DELETE_SCENE,
                mContext.getResources().getString(R.string.delete), text1);
    }

    @Override
    public void onLocationChanged(Location location, Address address) {
        // Only the first fix after a resume is used, so a later movement does not reshuffle a list
        // the user is looking at.
        if (!mLocationUpdated) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            mLocationUpdated = true;
            int sortType = mView.getSortType();
            // Re-sorting is needed only for distance order (type 1), because the date and name
            // orders do not depend on mLatitude and mLongitude.
            if (sortType == 1) {
                sceneListOrder(sortType, mMySceneItemList);
                sceneListOrder(sortType, mSharedSceneItemList);
            }
        }
    }

    @Override
    public void onSceneItemClicked(SceneItem sceneItem, ActivityOptionsCompat options, boolean isSceneList) {
        Log.v(TAG, "onSceneItemClicked, sceneId = " + sceneItem.getSceneID());
        // The "old" marking runs asynchronously and is not awaited, so the launch below proceeds
        // immediately with the item's current data.
        if (sceneItem.getNewScene().equals("new")) {
            onNewSceneClicked(sceneItem, isSceneList);
        }
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.spacear", "com.samsung.android.spacear.scene.SceneLaunchActivity");
        intent.putExtra("sceneLocation", sceneItem.getStorageLocation());
        intent.putExtra("sceneID", sceneItem.getSceneID());
        intent.putExtra("anchorId", sceneItem.getmAnchorId());
        intent.putExtra("sceneName", sceneItem.getSceneName());
        intent.putExtra("latitude", sceneItem.getLatitude());
        intent.putExtra("longitude", sceneItem.getLongitude());
        intent.putExtra("address", sceneItem.getAddress());
        intent.putExtra("remainingDays", sceneItem.getRemainingDays());
        intent.putExtra("sceneType", sceneItem.getSceneType());
        try {
            // Without transition options the launch uses startActivityForResult with request code
            // 1000; with options the transition bundle is applied but no result is requested.
            if (options == null) {
                ((Activity) mContext).startActivityForResult(intent, 1000);
            } else {
                ActivityCompat.startActivity((Activity) mContext, intent, options.toBundle());
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "SceneLaunchActivity not found");
        }
    }

    @Override
    public void pause() {
        super.pause();

        // Reset so the first fix after the next resume is taken again.
        mLocationUpdated = false;
        subscriptions.clear();
        ArLocationManager.getInstance(mContext).unregisterLocationManagerListener(this);
    }

    @Override
    public void refreshSceneList() {
        Log.v(TAG, "refreshSceneList");

        // clear scene lists
        mMySceneItemList.clear();
        // Both lists must be emptied here because loadSceneList only appends to them.
        mSharedSceneItemList.clear();

        loadSceneList();
    }

    @Override
    public void resume() {
        Log.v(TAG, "resume");
        super.resume();
        // Coordinates fall back to 0.0 when no location preference is stored, so distance order
        // starts relative to latitude 0, longitude 0 until a fix arrives.
        if (mOnInitialized) {
            mLatitude = SharedPreferencesHelper.loadPreferences(mContext, "pref_current_latitude", 0.0F);
            mLongitude = SharedPreferencesHelper.loadPreferences(mContext, "pref_current_longitude", 0.0F);

            // A stored version of 0 (fresh install) is lower than PRELOAD_SCENE_VERSION, so the
            // sample scenes are imported; once 1 is saved, only loadSceneList runs.
            int old_preloaded_version = SharedPreferencesHelper.loadPreferences(mContext, "pref_preload_scene_version", 0);
            if (PRELOAD_SCENE_VERSION > old_preloaded_version) {
                addPreloadScene();
            } else {
                loadSceneList();
            }
            mOnInitialized = false;
        }

        // Registered on every resume, including the first, and unregistered in pause, so location
        // callbacks arrive only while the screen is resumed.
        ArLocationManager.getInstance(mContext).registerLocationManagerListener(this);
    }

    @Override
    public void rotateView(float degree) {

    }

    @Override
    public void sceneListOrder(int type, List<SceneItem> sceneItemList) {
        Log.d(TAG, "type=" + type);
        // Preload items are taken out before sorting and appended afterwards, so they always end
        // up after the sorted items. Example: [A, P1, B] becomes P1 set aside, [A, B] sorted, then
        // [A, B, P1].
        List<SceneItem> preloadItems = new ArrayList<>();
        for (SceneItem sceneItem : sceneItemList) {
            if (sceneItem.getSceneType() == SceneItem.PRELOAD_SCENE) {
                preloadItems.add(sceneItem);
            }
        }
        // Removal happens in a second loop because removing inside the for-each over the same list
        // would break the iteration.
        for (SceneItem sceneItem : preloadItems) {
            sceneItemList.remove(sceneItem);
        }
        switch (type) {
            // Distance order needs mLatitude and mLongitude; onLocationChanged calls back here
            // with type 1 once a fix arrives.
            case 1:
                Collections.sort(sceneItemList, new SceneListByLocation());
                sceneItemList.addAll(preloadItems);
                break;
            case 2:
                Collections.sort(sceneItemList, new SceneListByName());
                // Only name order also sorts the preload group; in the other orders the preload
                // items keep the order they had in the input list.
                Collections.sort(preloadItems, new SceneListByName());
                sceneItemList.addAll(preloadItems);
                break;
            // Type 0 and any unknown value fall through to date order.
            case 0:
            default:
                Collections.sort(sceneItemList, new SceneListDateSort());
                sceneItemList.addAll(preloadItems);
                break;
        }
        ((SceneListActivity) mContext).getActivity().runOnUiThread(() -> ((SceneListActivity) mContext).setActionBarTitle());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PresenterEvents.Event event) {

    }

    /**
     * Imports the bundled scenes: lists the "SampleScene" assets, builds one Scene record per
     * asset, then copies, unzips and inserts them before saving the preload version and reloading.
     */
    private void addPreloadScene() {
        Log.d(TAG, "addPreloadScene");
        try {
            this.mPreloadSceneList = mContext.getAssets().list("SampleScene");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        // When the asset listing fails or is empty, the version is not saved, so the import is
        // attempted again on the next first resume.
        if ((this.mPreloadSceneList == null) || (this.mPreloadSceneList.length == 0)) {
            loadSceneList();
            return;
        }
        this.mView.setProgressBarVisible(true);
        Scene[] sceneArray = new Scene[this.mPreloadSceneList.length];
        for (int idx = 0; idx < this.mPreloadSceneList.length; ++idx) {
            // Keeps the text before the first dot, e.g. "scene1.zip" becomes "scene1"; this base
            // name is the scene ID and the zip file name used later.
            this.mPreloadSceneList[idx] = this.mPreloadSceneList[idx].split("\\.")[0];
            sceneArray[idx] = Scene.create(this.mPreloadSceneList[idx], mContext.getString(R.string.sample_scene) + (idx + 1), "", 0.0, 0.0, null,
                    null, Scene.TYPE_PRELOAD);
        }
        ((SceneListActivity) mContext).getActivity().runOnUiThread(this::removePreviousPreloadedScenes);
        // Passing an empty name yields the scene directory itself, which is the target for copied
        // zips and their extracted contents.
        String dataFolderPath = SceneFiles.sceneDirectoryPath(mContext, "");
        mCompositeDisposable.add(copyPreloadScenes(mContext.getAssets(), "SampleScene", dataFolderPath)
                .andThen(unzipPreloadScenes(dataFolderPath))
                .andThen(sceneRepository.addScene(sceneArray[0]))
                .andThen(sceneRepository.addScene(sceneArray[1]))
                .andThen(sceneRepository.addScene(sceneArray[2]))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // Saving the version only in the success callback means any failure earlier in
                    // the chain leaves the import to be retried.
                    SharedPreferencesHelper.savePreferences(mContext, "pref_preload_scene_version", PRELOAD_SCENE_VERSION);
                    loadSceneList();
                    deletePreloadUnzipFiles();
                }, e -> Log.e(TAG, "saveSceneAtDb: failed to save scene", e)));
    }

    /**
     * Streams through a 1 KB buffer until read returns -1; neither stream is closed here, the
     * caller owns them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies one asset to newPath and returns true only when the copy finished; any exception is
     * printed and turned into false.
     */
    private boolean copyPreloadAsset(AssetManager assetManager, String oldPath, String newPath) {
        try (InputStream in = assetManager.open(oldPath);
             OutputStream out = new FileOutputStream(newPath)) {
            boolean createSuccess = new File(newPath).exists();
            // Reuses an existing file, otherwise creates it; a false from createNewFile makes the
            // method return false without copying.
            createSuccess = createSuccess ? createSuccess : new File(newPath).createNewFile();
            if (createSuccess) {
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
                Log.d(TAG, "copy preload asset success" + newPath);
                return true;
            } else {
                Log.w(TAG, "copy preload asset failed" + newPath);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the files directly under an asset folder into toPath, creating the directory first;
     * the result is the AND of every file copy, so one failure makes it false while the remaining
     * files are still attempted.
     */
    private boolean copyPreloadSceneDirectory(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;
            boolean createSuccess = new File(toPath).isDirectory();
            createSuccess = createSuccess ? createSuccess : new File(toPath).mkdirs();
            if (createSuccess && (files != null)) {
                for (String file : files) {
                    // Only names containing a dot are treated as files, so entries without an
                    // extension, such as subfolders, are skipped.
                    if (file.contains(".")) {
                        res &= copyPreloadAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
                    }
                }
            } else {
                return false;
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The boolean from copyPreloadSceneDirectory is discarded, so the Completable completes even
     * when a copy failed and the chain goes on to unzipping.
     */
    private Completable copyPreloadScenes(AssetManager assetManager, String sourceParentPath, String dataFolderPath) {
        return Completable.fromAction(() -> copyPreloadSceneDirectory(assetManager, sourceParentPath, dataFolderPath))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Removes the copied zip files once the scenes are extracted and inserted; a missing or
     * undeletable file is only logged.
     */
    private void deletePreloadUnzipFiles() {
        Log.v(TAG, "deleting preload zip scene files");

        String sceneFolderName = SceneFiles.sceneDirectoryPath(mContext, "");

        // Depends on mPreloadSceneList having been filled and trimmed by addPreloadScene.
        for (String assetName : mPreloadSceneList) {
            File file = new File(sceneFolderName + "/" + assetName + ".zip");
            if (file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.e(TAG, "Failed to delete preload scene " + assetName);
                } else {
                    Log.i(TAG, "Deleted preload scene zip file successfully " + assetName);
                }
            } else {
                Log.e(TAG, "No preload scene files found");
            }
        }
    }

    /**
     * Reads every stored scene, converts it to a SceneItem on an IO thread and distributes the
     * items into the member lists on the main thread; it appends only, so callers must start from
     * empty lists.
     */
    private void loadSceneList() {
        Log.v(TAG, "loadSceneList");
        mView.setProgressBarVisible(true);
        mPreloadSceneListSize = 0;
        // firstOrError takes only the first emitted list, so later database changes do not
        // re-trigger this load; refreshSceneList must be called again.
        mCompositeDisposable.add(sceneRepository.getLocalSceneList().firstOrError()
                .observeOn(Schedulers.io())
                .map(list -> list.stream()
                        .map(scene -> {
                            String address = Util.getAddressValue(mContext,
                                    scene.getLatitude(), scene.getLongitude());
                            // toDays truncates toward zero, e.g. an expiry 36 hours ahead gives 1
                            // and one 36 hours past gives -1.
                            long remainingDays = Duration.between(Instant.now(),
                                    Instant.ofEpochMilli(scene.getExpiryTime())).toDays();
                            // The storage location and the folder measured for the size label are
                            // both derived from the files directory and the scene ID.
                            return new SceneItem(
                                    scene.getId(),
                                    scene.getName(),
                                    mContext.getFilesDir().getAbsolutePath() + "/" + scene.getId() + ".bin",
                                    scene.getAnchorId(),
                                    scene.getLatitude(),
                                    scene.getLongitude(),
                                    address,
                                    scene.getNewlyCreated(),
                                    remainingDays,
                                    scene.getSceneType(),
                                    ((SceneListActivity) mContext).getFolderSizeLabel(mContext.getFilesDir().getAbsolutePath() + "/" + scene.getId()));
                        })
                        .collect(Collectors.toList()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sceneList -> {
                    long sTime = System.currentTimeMillis();
                    Log.i(TAG, "loadSceneList : Start[" + sTime + "] size= " + sceneList.size());

                    ((SceneListActivity) mContext).getActivity().runOnUiThread(() -> mView.setProgressBarVisible(false));

                    // With no scenes the view is not sent onMySceneListDone, only the progress bar
                    // is hidden.
                    if (!sceneList.isEmpty()) {
                        List<SceneItem> sampleSceneList = new ArrayList<>();

                        // Scene type decides the group: downloaded scenes go to the shared list,
                        // preload scenes are counted and held aside, all others go to the own
                        // list.
                        for (SceneItem item : sceneList) {
                            int sceneType = item.getSceneType();
                            if (sceneType == SceneItem.DOWNLOADED_SCENE) {
                                mSharedSceneItemList.add(item);
                            } else if (sceneType == SceneItem.PRELOAD_SCENE) {
                                ++mPreloadSceneListSize;
                                sampleSceneList.add(item);
                            } else {
                                mMySceneItemList.add(item);
                            }
                        }

                        // Sorting happens before the sample scenes are appended, so preload items
                        // always follow the own scenes regardless of the sort type.
                        sceneListOrder(mView.getSortType(), mMySceneItemList);
                        sceneListOrder(mView.getSortType(), mSharedSceneItemList);

                        mMySceneItemList.addAll(sampleSceneList);

                        ((SceneListActivity) mContext).getActivity().runOnUiThread(() -> mView.onMySceneListDone(mMySceneItemList));
                    }

                    // Delete notification and the map list update happen even when the reloaded
                    // list is empty, e.g. after deleting the last scene.
                    if (mIsSceneDeleted) {
                        ((SceneListActivity) mContext).getActivity().runOnUiThread(() -> mView.onSceneItemDeleted(mMySceneItemList));
                        ((SceneListActivity) mContext).updateMapList();
                        mIsSceneDeleted = false;
                    }

                    long diffTime = System.currentTimeMillis() - sTime;
                    Log.i(TAG, "loadSceneList : End[" + System.currentTimeMillis() + "] [" + diffTime + "]");
                }, e -> Log.e(TAG, "Failed to get scene list", e)));
    }

    /**
     * Clears the "new" flag of a scene in both the item and the database, then reloads the list
     * when called from the list screen so the badge state is refreshed.
     */
    private void onNewSceneClicked(SceneItem sceneItem, boolean isSceneList) {
        Log.d(TAG, sceneItem.getSceneID());
        mCompositeDisposable.add(
                sceneRepository.getSceneSingle(sceneItem.getSceneID())
                        .flatMapCompletable(scene -> {
                            // An already cleared flag completes without a database write, but the
                            // success callback and optional refresh still run.
                            if (scene.getNewlyCreated()) {
                                sceneItem.setNewScene("old");
                                scene.setNewlyCreated(false);
                                return sceneRepository.updateScene(scene);
                            } else {
                                return Completable.complete();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            Log.d(TAG, "Scene updated");
                            if (isSceneList) {
                                refreshSceneList();
                            }
                        }, e -> Log.e(TAG, "Failed to update scene", e))
        );
    }

    private void removePreviousPreloadedScenes() {
    }

    /**
     * Extracts each copied "<name>.zip" into the scene directory, keeping the entry paths from the
     * archive; any I/O error fails the Completable and skips the database inserts that follow in
     * addPreloadScene.
     */
    private Completable unzipPreloadScenes(String dataFolderPath) {
        return Completable.fromAction(() -> {
            int buffSize = 64 * 1024;
            byte[] buffer = new byte[buffSize];
            // One 64 KB buffer is reused for every entry of every archive since entries are
            // written one at a time.
            for (int idx = 0; idx < mPreloadSceneList.length; ++idx) {
                String zipPath = dataFolderPath + "/" + mPreloadSceneList[idx] + ".zip";
                try (InputStream is = new FileInputStream(zipPath);
                     BufferedInputStream bis = new BufferedInputStream(is);
                     ZipInputStream zis = new ZipInputStream(bis)) {
                    ZipEntry zipEntry;
                    File dst;

                    while ((zipEntry = zis.getNextEntry()) != null) {
                        // Entry names are resolved relative to dataFolderPath, so an entry
                        // "a/b.bin" lands in the subfolder "a" of the scene directory.
                        dst = new File(dataFolderPath, zipEntry.getName());
                        File dir = zipEntry.isDirectory() ? dst : dst.getParentFile();
                        // Parent folders are created on demand because archives may list files
                        // before, or without, their directory entries.
                        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                            throw new FileNotFoundException("Failed to ensure directory: " + dir);
                        }

                        // Directory entries only need their folder created; there is no data to
                        // write for them.
                        if (zipEntry.isDirectory())
                            continue;

                        try (FileOutputStream fos = new FileOutputStream(dst)) {
                            int count;
                            while ((count = zis.read(buffer)) != -1) {
                                fos.write(buffer, 0, count);
                            }
                        }
                    }
                }
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Date order: preload scenes come first and are ordered by name, other scenes are ordered by
     * storage path in reverse, e.g. ".../b.bin" before ".../a.bin".
     */
    static class SceneListDateSort implements Comparator<SceneItem> {
        @Override
        public int compare(SceneItem o1, SceneItem o2) {
            int t1 = o1.getSceneType();
            int t2 = o2.getSceneType();
            // Same-type non-preload pairs fall through to the path comparison at the end.
            if (t1 == t2) {
                if (t1 == SceneItem.PRELOAD_SCENE) {
                    return o1.getSceneName().compareTo(o2.getSceneName());
                }
            } else if (t1 != t2) {
                if (t1 == SceneItem.PRELOAD_SCENE) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // Operands are swapped relative to the natural order to give descending path order.
            return o2.getStorageLocation().compareTo(o1.getStorageLocation());
        }
    }

    /**
     * Distance order relative to the presenter's current mLatitude and mLongitude; as in date
     * order, preload scenes come first and are ordered by name.
     */
    class SceneListByLocation implements Comparator<SceneItem> {
        @Override
        public int compare(SceneItem o1, SceneItem o2) {
            int t1 = o1.getSceneType();
            int t2 = o2.getSceneType();
            if (t1 == t2) {
                if (t1 == SceneItem.PRELOAD_SCENE) {
                    return o1.getSceneName().compareTo(o2.getSceneName());
                }
            } else if (t1 != t2) {
                if (t1 == SceneItem.PRELOAD_SCENE) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // Straight-line distance in degree units, e.g. from (0, 0) the item at (3, 4) is 5
            // away and the one at (1, 1) about 1.41, so (1, 1) sorts first.
            double distance1 = Math.sqrt(Math.pow((o1.getLatitude() - mLatitude), 2)
                    + Math.pow((o1.getLongitude() - mLongitude), 2));
            double distance2 = Math.sqrt(Math.pow((o2.getLatitude() - mLatitude), 2)
                    + Math.pow((o2.getLongitude() - mLongitude), 2));

            // The difference is mapped to -1, 0 or 1 instead of being cast, so fractional gaps
            // below 1 are not lost.
            double result = distance1 - distance2;

            if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Plain name order by String.compareTo, which is case-sensitive and places uppercase before
     * lowercase letters.
     */
    static class SceneListByName implements Comparator<SceneItem> {
        public int compare(SceneItem item, SceneItem item2) {
            return item.getSceneName().compareTo(item2.getSceneName());
        }
    }
}
