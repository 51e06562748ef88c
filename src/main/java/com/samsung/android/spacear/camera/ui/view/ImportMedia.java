/*
 * A full-screen import panel that lets the user pick gallery images, grouped by folder, and hand
 * them to an ImportMediaContract presenter. initView inflates the layout, creates an album list on
 * the left and a three-column image grid, then loads every image path from MediaStore into
 * mAlbumImportMap, keyed by folder name. Picking an album swaps the grid's contents, and picking
 * an image forwards its path to the presenter. Undo, redo, cancel and done clicks go to the
 * presenter, which in turn toggles the buttons through the View interface. The panel slides open
 * or shut, and mOpenPanel's rotation records which state it is in.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.contract.ImportMediaContract;
import com.samsung.android.spacear.camera.ui.adapter.ImportAlbumAdapter;
import com.samsung.android.spacear.camera.ui.adapter.ImportMediaAdapter;
import com.samsung.android.spacear.camera.ui.listener.ImportMediaClickListener;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ImportMedia extends RelativeLayout implements ImportMediaContract.View, View.OnClickListener, ImportMediaClickListener, ImportAlbumAdapter.ImportAlbumClickListener {

    private static final String TAG = ImportMedia.class.getSimpleName();
    /**
     * Column count of the image grid; the margin calculation in initView also uses it to subtract
     * the width of three cards.
     */
    private static final int GRID_LAYOUT_SPAN_COUNT_PORTRAIT = 3;

    private RecyclerView mImportAlbumRecyclerView;
    private RecyclerView mImportMediaRecyclerView;
    private ConstraintLayout mImportRecyclerLayout;
    private ConstraintLayout mDoneLayout;
    private TextView mDoneButton;
    private ImageButton mUndoButton;
    private ImageButton mRedoButton;
    private View mUndoRedoLayout;
    private ImportAlbumAdapter mAlbumAdapter;
    private ImportMediaAdapter mAdapter;
    private ImportMediaContract.Presenter mPresenter;
    /**
     * A TreeMap, so albums stay sorted by folder name and the "first" album is the alphabetically
     * first one.
     */
    private Map<String, ArrayList<String>> mAlbumImportMap = new TreeMap<>();
    private ImageView mOpenPanel;
    private Animation mSlideUp;
    private Animation mSlideDown;
    /**
     * Images picked since the last showView; it is sent with each analytics event for a pick.
     */
    private int mObjectCount;

    public ImportMedia(Context context) {
        this(context, null);
    }

    public ImportMedia(Context context, AttributeSet attr) {
        super(context, attr);
        initView(context);
    }

    @Override
    public void enableDoneButton(boolean isEnabledDoneButton) {
        if (isEnabledDoneButton) {
            mDoneButton.setAlpha(1.0f);
            mDoneButton.setEnabled(true);
        } else {
            mDoneButton.setAlpha(0.4f);
            mDoneButton.setEnabled(false);
        }
    }

    @Override
    public void hideView() {
        // INVISIBLE rather than GONE keeps this view's space in the parent layout.
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onAlbumItemClicked(String albumTitle) {
        // Replaces the grid contents with the tapped album's paths, clears any previous pick
        // highlight, and shows the album title above the grid.
        if (mAlbumImportMap != null && mAdapter != null) {
            mAdapter.updateMediaList(mAlbumImportMap.get(albumTitle));
            mAdapter.resetSelection();
            mAdapter.notifyDataSetChanged();
            TextView textView = findViewById(R.id.gallery_type_text_view);
            textView.setText(albumTitle);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.undo_button:
                mPresenter.handleUndoButtonClicked();
                break;
            case R.id.redo_button:
                mPresenter.handleRedoButtonClicked();
                break;
            case R.id.import_screen_cancel_button:
                SamsungAnalyticsLogUtil.sendSALog("0061");
                mPresenter.handleCancelButtonClicked();
                break;
            case R.id.import_screen_placing_button:
                SamsungAnalyticsLogUtil.sendSALog("0062");
                mPresenter.handleDoneButtonClicked();
                break;
            case R.id.open_import_panel:
                // Rotation 0 means the panel is closed, so it slides up to open; any other value
                // (180 when open) slides it down.
                if (mOpenPanel.getRotation() == 0) {
                    mImportRecyclerLayout.startAnimation(mSlideUp);
                } else {
                    mImportRecyclerLayout.startAnimation(mSlideDown);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMediaItemClicked(int position, String url) {
        // Counts picks in the current session so each analytics event carries the running total,
        // e.g. 1, 2, 3.
        mObjectCount = mObjectCount + 1;
        SamsungAnalyticsLogUtil.sendSALog("0060", mObjectCount);
        mPresenter.setMedia(url);
    }

    @Override
    public void refreshMediaList() {
        if (mAlbumImportMap != null) {
            // getAllImagesPath appends into mAlbumImportMap itself and returns it, so clearing
            // first is what stops paths from an earlier scan being duplicated.
            mAlbumImportMap.clear();
            mAlbumImportMap.putAll(getAllImagesPath());
            if (mAlbumAdapter != null) {
                mAlbumAdapter.updateMediaList(mAlbumImportMap);
                mAlbumAdapter.resetSelection();
                mAlbumAdapter.notifyDataSetChanged();
            }
            if (mAdapter != null && !mAlbumImportMap.isEmpty()) {
                //Update recycler view for first element
                mAdapter.updateMediaList(mAlbumImportMap.values().iterator().next());
                mAdapter.resetSelection();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void rotateView(float rotationAngle) {
    }

    @Override
    public void setPresenter(ImportMediaContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setRedoButtonEnabled(boolean isEnabled) {
        mRedoButton.setEnabled(isEnabled);
        mRedoButton.setAlpha(isEnabled ? 1.0f : 0.4f);
    }

    @Override
    public void setUndoButtonEnabled(boolean isEnabled) {
        mUndoButton.setEnabled(isEnabled);
        mUndoButton.setAlpha(isEnabled ? 1.0f : 0.4f);
    }

    @Override
    public void showUndoRedoLayout(boolean isShow) {
        Log.d(TAG, "showUndoRedoLayout, show: " + isShow);
        // INVISIBLE keeps the group's layout slot, so views anchored to it do not jump.
        mUndoRedoLayout.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showView() {
        Log.v(TAG, "showView");
        setVisibility(VISIBLE);
        mImportRecyclerLayout.setVisibility(VISIBLE);
        mObjectCount = 0;
        // Opens the panel straight away, without animation, by setting the same state that the
        // slide-up end handler sets, including the 180 rotation.
        mOpenPanel.setRotation(180);
        mDoneButton.setTextColor(getResources().getColor(R.color.import_media_open_panel_done_text_color));
        mOpenPanel.setImageResource(R.drawable.ic_open_import_media);
        translateUndoRedo(mOpenPanel.getRotation() != 0);
        SamsungAnalyticsLogUtil.setSAScreenId("007");

    }

    /**
     * Queries external image storage for each file path and groups the paths by parent folder name
     * into mAlbumImportMap, adding to whatever entries it already holds.
     */
    private Map<String, ArrayList<String>> getAllImagesPath() {
        ArrayList<String> listOfAllImages = new ArrayList<String>();
        Uri uri;
        Cursor cursor;
        int colIndexData;
        String imagePath;
        uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Sorting by DATE_TAKEN descending makes each album's list run newest first, since paths
        // are appended in cursor order.
        cursor = getContext().getContentResolver().query(uri, projection, null,
                null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        if (null != cursor) {
            try {
                colIndexData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                while (cursor.moveToNext()) {
                    imagePath = cursor.getString(colIndexData);
                    // For "/storage/emulated/0/DCIM/Camera/a.jpg", the last slash comes before
                    // "a.jpg" and the one before it comes before "Camera", so folderName is
                    // "Camera".
                    int indexBackSlash = imagePath.lastIndexOf('/');
                    int indexBackSlashPrecede = imagePath.substring(0, indexBackSlash).lastIndexOf('/');
                    String folderName = imagePath.substring(indexBackSlashPrecede + 1, indexBackSlash);
                    // put absolute path on a particular album name key
                    ArrayList<String> pathValues = mAlbumImportMap.getOrDefault(folderName, new ArrayList<>());
                    pathValues.add(imagePath);
                    mAlbumImportMap.put(folderName, pathValues);
                    listOfAllImages.add(imagePath);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        // Returns the field itself rather than a new map.
        return mAlbumImportMap;
    }

    /**
     * Initialize layout components
     */
    private void initView(Context context) {
        Log.v(TAG, "initView");
        View importView = inflate(context, R.layout.import_media_layout, this);
        mImportAlbumRecyclerView = importView.findViewById(R.id.album_recycler_view);
        mImportMediaRecyclerView = importView.findViewById(R.id.import_media_recycler_view);
        mOpenPanel = importView.findViewById(R.id.open_import_panel);
        mImportRecyclerLayout = importView.findViewById(R.id.import_recycler_layout);
        ImageButton cancelButton = importView.findViewById(R.id.import_screen_cancel_button);
        mDoneLayout = importView.findViewById(R.id.done_layout);
        mDoneButton = importView.findViewById(R.id.import_screen_placing_button);
        mUndoRedoLayout = importView.findViewById(R.id.undo_redo_button_view_group);
        mUndoButton = importView.findViewById(R.id.undo_button);
        mUndoButton.setOnClickListener(this);
        mRedoButton = importView.findViewById(R.id.redo_button);
        mRedoButton.setOnClickListener(this);
        // Undo and redo start disabled until the presenter reports history through the setters.
        setUndoButtonEnabled(false);
        setRedoButtonEnabled(false);

        // Both adapters start with empty data; refreshMediaList at the end of initView fills them.
        mAlbumAdapter = new ImportAlbumAdapter(getContext(), new HashMap<>());
        mAlbumAdapter.setHasStableIds(true);
        mAlbumAdapter.setMediaItemClickListener(this);

        mAdapter = new ImportMediaAdapter(getContext(), new ArrayList<>());
        mAdapter.setHasStableIds(true);
        mAdapter.setMediaItemClickListener(this);

        mImportAlbumRecyclerView.setAdapter(mAlbumAdapter);

        mImportAlbumRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mImportAlbumRecyclerView.setHasFixedSize(true);

        mImportMediaRecyclerView.setAdapter(mAdapter);
        mImportMediaRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                GRID_LAYOUT_SPAN_COUNT_PORTRAIT));
        mImportMediaRecyclerView.setHasFixedSize(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // If no display is available, the metrics keep width 0 and the fixed margin dimension is
        // used instead of a computed one.
        Display display = getContext().getDisplay();
        if (display != null) {
            display.getRealMetrics(displayMetrics);
        }
        int displayWidth = displayMetrics.widthPixels;

        int spanSpacing;
        if (displayWidth == 0) {
            spanSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.import_item_margin);
        } else {
            int cardWidth = getContext().getResources().getDimensionPixelSize(R.dimen.import_card_item_height);
            float albumLayoutWidth = getResources().getDimension(R.dimen.import_media_album_layout_width);

            // The free width left after the album column and three cards is divided by 10, e.g.
            // (1080 − 300 − 3×200) / 10 = 18 px, and is used as both the grid margins and the item
            // spacing.
            spanSpacing = (int) (displayWidth - albumLayoutWidth - (cardWidth * GRID_LAYOUT_SPAN_COUNT_PORTRAIT)) / 10;

            resetRecyclerViewMargin(spanSpacing);
        }

        mImportMediaRecyclerView.addItemDecoration(new GridSpacingItemDecoration(GRID_LAYOUT_SPAN_COUNT_PORTRAIT, spanSpacing, true, true));
        mOpenPanel.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        mAdapter.setMediaItemClickListener(this);

        mSlideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        // Closing: the undo/redo group is re-anchored above the done bar when the slide starts,
        // and the panel is hidden and marked closed (rotation 0) only when it ends.
        mSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mImportRecyclerLayout.setVisibility(View.GONE);
                mOpenPanel.setRotation(0);
                mOpenPanel.setImageResource(R.drawable.ic_open_gif_list);
                mDoneButton.setTextColor(getResources().getColor(R.color.import_media_close_panel_done_text_color));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //empty
            }

            @Override
            public void onAnimationStart(Animation animation) {
                translateUndoRedo(false);
            }
        });

        mSlideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        // Opening: the panel must be VISIBLE before it slides in, and rotation 180 is set when the
        // slide ends, marking it open for the next click.
        mSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mOpenPanel.setRotation(180);
                mDoneButton.setTextColor(getResources().getColor(R.color.import_media_open_panel_done_text_color));
                mOpenPanel.setImageResource(R.drawable.ic_open_import_media);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //empty
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mImportRecyclerLayout.setVisibility(VISIBLE);
                translateUndoRedo(true);
            }
        });

        // Must run after both adapters exist; otherwise its null checks skip the adapter updates
        // and the lists stay empty.
        refreshMediaList();
    }

    /**
     * Anchors the bottom of the undo/redo group to the top of the image panel when it is open, and
     * to the top of the done bar when it is closed.
     */
    public void translateUndoRedo(boolean isOpenPanel) {
        ConstraintLayout.LayoutParams undoRedoParams = (ConstraintLayout.LayoutParams) mUndoRedoLayout.getLayoutParams();
        undoRedoParams.bottomToTop = isOpenPanel ? mImportRecyclerLayout.getId() : mDoneLayout.getId();
        mUndoRedoLayout.setLayoutParams(undoRedoParams);
    }

    /**
     * Applies the computed spacing as the grid's start and end margins so the outer gaps match the
     * gaps between columns.
     */
    private void resetRecyclerViewMargin(int spanSpacing) {
        ConstraintLayout.LayoutParams recyclerViewParams = (ConstraintLayout.LayoutParams) mImportMediaRecyclerView.getLayoutParams();

        recyclerViewParams.setMarginStart(spanSpacing);
        recyclerViewParams.setMarginEnd(spanSpacing);

        mImportMediaRecyclerView.setLayoutParams(recyclerViewParams);
    }

}
