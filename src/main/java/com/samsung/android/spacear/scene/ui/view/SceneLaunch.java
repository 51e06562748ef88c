/*
 * A compound view for a single scene's launch screen. initView reads the SceneItem from the
 * hosting SceneLaunchActivity and fills in the name, location, remaining days, size and thumbnail.
 * The launch button goes to the presenter for local scenes. The pencil icon fills and opens an
 * EditNameWidget. A global layout listener follows the keyboard: when it opens, the widget is
 * lifted above it and shown; when it closes, the entered text is committed through onNameEnter and
 * the widget is hidden. Changed names reach the presenter through updateSceneName.
 */
package com.samsung.android.spacear.scene.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.scene.SceneThumbnail;
import com.samsung.android.spacear.common.scene.SceneThumbnailFactory;
import com.samsung.android.spacear.scene.SceneLaunchActivity;
import com.samsung.android.spacear.scene.data.SceneItem;
import com.samsung.android.spacear.scene.ui.contract.SceneLaunchContract;
import com.samsung.android.spacear.scene.util.SceneFiles;

public class SceneLaunch extends ConstraintLayout implements SceneLaunchContract.View,
        View.OnClickListener, EditNameWidget.UpdateSceneNameListener {

    /**
     * Used by the launch click and by renames, so setPresenter must be called before the user can
     * interact.
     */
    private SceneLaunchContract.Presenter mPresenter;
    private ImageView thumbnailView;
    private Button mSceneLaunchButton;
    private ImageView mShowMapButton;
    private EditNameWidget mEditNameWidget;
    private View view;
    private TextView mSceneSize;
    private SceneThumbnail sceneThumbnail;
    private TextView mRemainingDays;
    private SceneItem mSceneItem;
    private TextView mSceneNameView, mSceneLocationView;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private ImageView mEditRename;

    public SceneLaunch(Context context) {
        super(context);
        initView();
    }

    public SceneLaunch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public void setPresenter(SceneLaunchContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showView() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void enableMapIcon(boolean isShow) {
        mShowMapButton.setEnabled(isShow);
        // Half alpha marks the icon as disabled while it ignores taps.
        mShowMapButton.setAlpha(isShow ? 1 : 0.5f);
    }

    @Override
    public boolean getEditNameVisibility() {
        return mEditNameWidget.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setEditNameVisibility(boolean isShow) {
        // true focuses the field and opens the keyboard; false hides the widget, empties its text
        // and closes the keyboard.
        mEditNameWidget.focusEditTextWidget(isShow);
    }

    @Override
    public void hideView() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        view = inflate(getContext(), R.layout.scene_launch_layout, SceneLaunch.this);

        // The constructors run this, so the view can only be created inside a SceneLaunchActivity
        // that already has its scene item.
        mSceneItem = ((SceneLaunchActivity) getContext()).getSceneItem();

        thumbnailView = view.findViewById(R.id.scene_snap_view);
        mSceneLaunchButton = view.findViewById(R.id.launch_scene);
        mShowMapButton = view.findViewById(R.id.scene_address_icon);
        mEditNameWidget =  view.findViewById(R.id.search_widget);
        mRemainingDays = view.findViewById(R.id.remaining_days);
        thumbnailView.setOnClickListener(this);
        mSceneLaunchButton.setOnClickListener(this);
        mShowMapButton.setOnClickListener(this);

        mSceneNameView = view.findViewById(R.id.scene_name);
        mSceneLocationView = view.findViewById(R.id.location);
        mEditRename = view.findViewById(R.id.edit_name);
        mSceneSize = view.findViewById(R.id.scene_size);

        // Downloaded scenes get a relabelled button and show their size.
        if (mSceneItem.getSceneType() == SceneItem.DOWNLOADED_SCENE) {
            mSceneLaunchButton.setText(getResources().getString(R.string.download_scene));
            mSceneSize.setText(mSceneItem.getSceneSize());
        }

        long days = mSceneItem.getRemainingDays();
        int sceneType = mSceneItem.getSceneType();
        // With zero or negative days the map icon is hidden, the days text is removed from the
        // layout and the location is blanked.
        if (days <= 0) {
            mShowMapButton.setVisibility(INVISIBLE);
            mRemainingDays.setVisibility(GONE);
            mSceneLocationView.setText("");
        } else {
            // Math.toIntExact throws ArithmeticException above Integer.MAX_VALUE; for days = 3 the
            // value 3 both selects the plural form and fills the format argument.
            int intDays = Math.toIntExact(days);
            mRemainingDays.setText(getResources().getQuantityString(R.plurals.anchor_text, intDays, intDays));
            mSceneLocationView.setText(mSceneItem.getAddress());
        }
        //Hide scene name edit pencil for download scene
        if (sceneType == SceneItem.LOCAL_SCENE) {
            mEditRename.setVisibility(VISIBLE);
            mEditRename.setOnClickListener(this);
        }

        mSceneNameView.setText(mSceneItem.getSceneName());

        sceneThumbnail = SceneThumbnailFactory.create(SceneThumbnail.Type.IMAGE, thumbnailView, getContext());

        // The factory may return null, and then no thumbnail is shown.
        if (sceneThumbnail != null) {
            sceneThumbnail.displayThumbnail(SceneFiles.thumbnailImageFilePath(view.getContext(), mSceneItem.getSceneID()));
        }

        // Stays registered until unRegisterLayoutListener is called.
        registerLayoutListener();
        mEditNameWidget.setSearchWidgetEventLister(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.scene_snap_view:
                // Tapping the thumbnail closes the rename field.
                setEditNameVisibility(false);
                break;
            case R.id.launch_scene:
                if (mSceneItem.getSceneType() == SceneItem.DOWNLOADED_SCENE) {
                    Toast.makeText(getContext(), "To be implemented", Toast.LENGTH_SHORT).show();
                } else {
                    // Local scenes launch through the presenter, and the analytics event is sent
                    // afterwards.
                    mPresenter.onLaunchSceneClicked();
                    SamsungAnalyticsLogUtil.sendSALog("0009");
                }
                break;
            case R.id.scene_address_icon:
                ((SceneLaunchActivity) getContext()).showMap();
                break;
            case R.id.edit_name:
                SamsungAnalyticsLogUtil.sendSALog("0008");
                // Pre-fills the field with the current name before it is shown.
                mEditNameWidget.setText(mSceneNameView.getText().toString());
                setEditNameVisibility(true);
        }
    }
    private void initSceneVideo() {

    }

    @Override
    public void onNameEnter(String updatedName) {
        // Null, empty and unchanged names are ignored, so the presenter only sees real renames;
        // for example, "Kitchen" entered over "Kitchen" makes no call.
        if (updatedName != null && updatedName.length() != 0) {
            if (!updatedName.equals(mSceneNameView.getText().toString())) {
                mSceneNameView.setText(updatedName);
                mPresenter.updateSceneName(updatedName);
            }
        }
    }

    @Override
    public void registerLayoutListener() {
        // Runs on every layout pass, not only when the keyboard changes.
        mGlobalLayoutListener = () -> {
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            // The margin is subtracted here and compared again below; with a root height of 2400,
            // r.bottom of 1500 and a margin of 100, heightDiff is 800, which exceeds 100, so the
            // widget moves to -(100 + 800) = -900.
            int heightDiff = (int) (view.getRootView().getHeight() - r.bottom - getResources().getDimension(
                    R.dimen.import_media_bottom_margin));

            if (heightDiff > getResources().getDimension(R.dimen.import_media_bottom_margin)) {
                mEditNameWidget.animate().translationY(-(getResources().getDimension(R.dimen.import_media_bottom_margin) +
                        heightDiff)).setDuration(0).start();
                // Repeated passes while the keyboard is open do not request it again, because
                // showKeyboard checks whether it is already shown.
                setEditNameVisibility(true);
                if (heightDiff > getResources().getDimension(R.dimen.import_media_bottom_margin)) {
                    mEditNameWidget.setVisibility(View.VISIBLE);
                }
            } else {
                // On the first pass after the keyboard closes, the entered name is committed;
                // setEditNameVisibility(false) then empties the text, so later passes pass "" and
                // onNameEnter ignores it.
                onNameEnter(mEditNameWidget.getEnteredText());
                setEditNameVisibility(false);
                mEditNameWidget.animate().translationY(0).setDuration(0).start();
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void unRegisterLayoutListener() {
        // A second call finds the field null and does nothing.
        if (mGlobalLayoutListener != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }
    }
}
