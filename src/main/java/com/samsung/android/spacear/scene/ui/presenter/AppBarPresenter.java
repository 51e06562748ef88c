/*
 * Fills the app bar with account profile data. init first runs updateSceneCount, which only logs,
 * and then loadProfileData. loadProfileData queries a content provider for the given name, family
 * name and photo, joins the name parts that are not empty and passes the photo and name to the
 * view. The EventBus handler runs on the main thread and takes no action for any event.
 */
package com.samsung.android.spacear.scene.ui.presenter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.spacear.scene.ui.contract.AppBarContract;
import com.samsung.android.spacear.scene.util.SceneListConstants;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppBarPresenter extends AbstractPresenter<AppBarContract.View>
        implements AppBarContract.Presenter {

    private static final String TAG = "AppBarPresenter";
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public AppBarPresenter(Context context, AppBarContract.View view) {
        super(context, view);
    }

    @Override
    public void init() {
        Log.v(TAG, "init");
        updateSceneCount();
        loadProfileData();
    }

    @Override
    public void release() {
        Log.v(TAG, "release");
    }

    @Override
    public void rotateView(float degree) {
        Log.d(TAG, "rotateView degree: " + degree);
    }

    /**
     * Delivered on the main thread; no event case changes any state here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PresenterEvents.Event event) {
        Log.d(TAG, "Event occurred: " + event);

        switch (event) {
            case EVENT_REFRESH_SCENE_LIST:
                break;
            default:
                break;
        }
    }

    /**
     * Joins the parts that are not empty in list order, one space apart, and the trim removes the
     * leading space. For example ["Ann", null, "Lee"] gives "Ann Lee", and a list of only empty
     * parts gives an empty string.
     */
    private String getProfileName(List<String> nameList) {
        StringBuilder fullName = new StringBuilder();
        for (String name : nameList) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            fullName.append(" ").append(name);
        }

        return fullName.toString().trim();
    }

    private void loadProfileData() {
        String[] accountProjection = {"account_given_name",
                "account_family_name", "account_photo"};
        // try-with-resources closes the cursor even when reading it throws; a null cursor or one
        // with no rows leaves the view untouched.
        try (Cursor order = mContext.getContentResolver().query(SceneListConstants.PROFILE_SINGLE_URI,
                accountProjection, null, null, null)) {
            if (order != null && order.getCount() != 0) {
                // Only the first row is read, even if the provider returns several.
                if (order.moveToFirst()) {
                    String firstName =
                            order.getString(order.getColumnIndex("account_given_name"));
                    String lastName =
                            order.getString(order.getColumnIndex("account_family_name"));
                    String profilePhoto =
                            order.getString(order.getColumnIndex("account_photo"));
                    // The given name goes before the family name in the joined display name.
                    List<String> profileNames = new ArrayList<>();
                    profileNames.add(firstName);
                    profileNames.add(lastName);
                    mView.setProfileData(profilePhoto, getProfileName(profileNames));
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed query, is logged and swallowed, so init still
            // returns normally.
            Log.e(TAG, "Failed to load profile data : " + e.getMessage());
        }
    }

    private void updateSceneCount() {
        Log.v(TAG, "updateSceneCount");
    }
}
