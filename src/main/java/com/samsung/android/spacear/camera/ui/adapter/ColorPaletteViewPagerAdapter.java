/*
 * Pages a flat list of SubItem colors into a ViewPager, eight per page, and builds each page's row
 * of buttons at run time inside a ConstraintLayout. addItems replaces the list and resets the
 * per-item view array. instantiateItem then inflates one view per item on the requested page and
 * records it in mColorViews under its list index. notifyItem later uses that array to change
 * selection on a view that is already built, without rebuilding its page. Clicks read the list
 * index stored in the view's tag and pass the matching SubItem to the listener.
 */
package com.samsung.android.spacear.camera.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager.widget.PagerAdapter;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.plugin.PenMaterialMap;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;
import com.samsung.android.spacear.camera.ui.view.MultiColorView;
import com.samsung.android.spacear.common.util.Util;

import java.util.ArrayList;

public class ColorPaletteViewPagerAdapter extends PagerAdapter {
    private static final String TAG = ColorPaletteViewPagerAdapter.class.getSimpleName();

    /**
     * Page size used for both paging and layout: item i lands on page i / 8, and the row spacing
     * assumes exactly eight slots.
     */
    private static final int ITEMS_PER_TAB = 8;

    private final LayoutInflater mInflater;
    private final ArrayList<SubItem> mItems = new ArrayList<>();

    private ColorItemClickListener onItemClickListener;
    /**
     * Indexed by list position, not by page; a slot stays null until the page holding that item
     * has been instantiated.
     */
    private View[] mColorViews;
    private final Context mContext;

    public ColorPaletteViewPagerAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Synchronized with instantiateItem so a page is never built from a half-replaced list. A
     * fresh view array sized to the new list drops all references to views of the old list.
     */
    public synchronized void addItems(ArrayList<SubItem> items) {
        mItems.clear();
        mItems.addAll(items);
        mColorViews = new View[items.size()];
        notifyDataSetChanged();
    }

    /**
     * The object is the page view returned by instantiateItem, so removing it from the container
     * is all the cleanup a page needs.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Ceiling division of the item count by eight: 19 items give 19 / 8 = 2 with remainder 3, so 3
     * pages. An empty list gives 0 pages.
     */
    @Override
    public int getCount() {
        int count = mItems.size() / ITEMS_PER_TAB;
        if (mItems.size() % ITEMS_PER_TAB != 0) {
            count++;
        }
        return count;
    }

    public int getItemCount() {
        return mItems.size();
    }

    public int getPosition(SubItem item) {
        return mItems.indexOf(item);
    }

    /**
     * Returns the first item whose selected flag is set, or null when none is.
     */
    public SubItem getSelectedItem() {
        for (SubItem item: mItems) {
            if (item.isSelected()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns 0 both when the first item is selected and when no item is selected, so callers
     * cannot tell those cases apart.
     */
    public int getSelectedPosition() {
        for (SubItem item: mItems) {
            if (item.isSelected()) {
                return this.mItems.indexOf(item);
            }
        }
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Builds one page by chaining its items left to right. The first item is attached to the
     * parent's start, and each later one to the previous item's end with a fixed left margin.
     */
    @NonNull
    @Override
    public synchronized Object instantiateItem(@NonNull ViewGroup container, int position) {
        Log.d(TAG, "instantiateItem, position: " + position);
        View pageView = mInflater.inflate(R.layout.color_palette_page_layout, container, false);

        ConstraintLayout pageViewLayout = (ConstraintLayout) pageView;
        ConstraintSet pageViewLayoutConstraintSet = new ConstraintSet();
        View previousView = pageViewLayout;

        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // Leftover row width once the start and end margins and eight item widths are removed. For
        // example, a width of 1080 minus margins of 40 and 40 minus 8 × 100 leaves 200 pixels.
        int availableWidth = Util.getScreenWidthPixels(mContext) - (int) mContext.getResources()
                .getDimension(R.dimen.color_palette_start_margin) - (int) mContext.getResources()
                .getDimension(R.dimen.color_palette_end_margin)
                - ((int) mContext.getResources().getDimension(R.dimen.color_palette_item_size) * ITEMS_PER_TAB);

        // Eight items have seven gaps, so the leftover width is shared over seven. 200 / 7 gives
        // 28 pixels per gap, with the integer remainder dropped.
        int margin = availableWidth / (ITEMS_PER_TAB - 1);
        boolean isFirstItemAdded = false;
        for (int i = 0; i < ITEMS_PER_TAB; i++) {
            View inflatedLayout = mInflater.inflate(R.layout.color_palette_item, null);
            View currentView = inflatedLayout.findViewById(R.id.color_palette_button_view);
            // List index of this slot: page 2, slot 3 gives 2 × 8 + 3 = 19. Slots past the end of
            // the list are skipped, so the last page may hold fewer than eight items.
            int itemTag = position * ITEMS_PER_TAB + i;
            if (itemTag < mItems.size()) {

                currentView.setVisibility(View.VISIBLE);
                SubItem currentSubItem = mItems.get(itemTag);
                // Item type 1 uses the effect button instead of a color view
                if (currentSubItem.getItemType() == 1) {
                    inflatedLayout = mInflater.inflate(R.layout.color_palette_item, null);
                    currentView = inflatedLayout.findViewById(R.id.color_palette_effect_button_view);
                    currentView.setBackgroundResource(R.drawable.text_editor_ambient_color_selector);
                    currentView.setVisibility(View.VISIBLE);
                    currentView.setOnClickListener(view -> {
                        if (onItemClickListener != null) {
                            onItemClickListener.onSubItemClick(mItems.get((int) view.getTag()));
                        }
                    });
                } else {

                    setColorProperty(currentSubItem, (MultiColorView) currentView);
                }
                // The tag carries the list index that both click listeners use to look up the
                // SubItem at click time.
                currentView.setTag(itemTag);
                int currentViewId = View.generateViewId();
                inflatedLayout.setId(currentViewId);
                pageViewLayout.addView(inflatedLayout);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) inflatedLayout.getLayoutParams();
                // Only items after the first get the gap margin, so the row starts flush with the
                // page's start.
                if (!isFirstItemAdded) {
                    isFirstItemAdded = true;
                } else {
                    params.leftMargin = margin;
                }

                // The set is cloned again after every addView so it knows the newly added child.
                // Top and bottom are pinned to the parent to center the item vertically.
                pageViewLayoutConstraintSet.clone(pageViewLayout);
                pageViewLayoutConstraintSet.connect(inflatedLayout.getId(), ConstraintSet.START, previousView.getId(),
                        previousView == pageViewLayout ? ConstraintSet.START : ConstraintSet.END);
                pageViewLayoutConstraintSet.connect(inflatedLayout.getId(), ConstraintSet.TOP, pageViewLayout.getId(),
                        ConstraintSet.TOP);
                pageViewLayoutConstraintSet.connect(inflatedLayout.getId(), ConstraintSet.BOTTOM, pageViewLayout.getId(),
                        ConstraintSet.BOTTOM);
                pageViewLayoutConstraintSet.applyTo(pageViewLayout);
                previousView = inflatedLayout;
                // Stores the clickable view, which is either the effect button or the
                // MultiColorView, so notifyItem can reach it later.
                mColorViews[itemTag] = currentView;
            }

        }

        container.addView(pageView);
        return pageView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public void notifyAdapter() {
        this.notifyDataSetChanged();
    }

    /**
     * Updates the view only if its page has been built. Type 1 items toggle the plain selected
     * state, and the others use MultiColorView's color selection. The model flag is set in every
     * case, so a page built later shows the same state.
     */
    public void notifyItem(int position, boolean isSelected) {
        Log.d(TAG, "notifyItem, position: " + position + ", selected: " + isSelected + " view array size: "
                + mColorViews.length);
        if (mColorViews[position] == null) {
            Log.d(TAG, "notifyItem, view not instantiated yet, position: " + position);
        } else if (mItems.get(position).getItemType() == 1) {
            mColorViews[position].setSelected(isSelected);
        } else {
            MultiColorView colorView = (MultiColorView) mColorViews[position];
            colorView.setColorSelected(isSelected);
        }
        mItems.get(position).setSelected(isSelected);
    }

    /**
     * POSITION_NONE tells the ViewPager that no page it holds is still valid, so
     * notifyDataSetChanged destroys and re-instantiates its current pages.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    public void setOnClickListener(ColorItemClickListener clickListener) {
        onItemClickListener = clickListener;
    }

    /**
     * load the data based on the provided parameters to the Views
     *
     * @param subItem object of {@link SubItem} to be set
     */
    private void setColorProperty(SubItem subItem, MultiColorView colorView) {
        colorView.setColorSelected(subItem.isSelected());
        colorView.setShowOutLine(true);
        // The listener reads the index from the tag on each click rather than capturing subItem,
        // so it returns whatever item is at that index in mItems at click time.
        colorView.setOnClickListener(view -> {
            Log.d(TAG, " view is instance of: " + (view instanceof MultiColorView) + " tag: " + view.getTag());
            if (onItemClickListener != null) {
                onItemClickListener.onSubItemClick(mItems.get((int) view.getTag()));
            }
        });
        // If the itemPreset has material icon resource id
        if (subItem.getMaterial() != 0) {
            // A nonzero material wins over any color. A color value of 0 counts as unset here, and
            // the code falls through to the color list.
            int drawableId = PenMaterialMap.get(subItem.getMaterial());
            colorView.setDrawable(drawableId);
        }
        // If a sticker has defined color in itemPreset
        else if (subItem.getColor() != 0) {
            //Black is shown with the palette's own black color
            if(subItem.getColor() == mContext.getColor(R.color.black_color_for_ur)) {
                // The shared black color is swapped for the palette's own black, while every other
                // color is shown as it is.
                colorView.setColor(mContext.getColor(R.color.black_color_for_color_palette));
            }else {
                colorView.setColor(subItem.getColor());
            }
        }
        // If a sticker has a pattern
        else {
            //A pattern starting with black is shown with the palette's own black color
            if(subItem.getColorList()[0] == mContext.getColor(R.color.black_color_for_ur)) {
                // When the list starts with the shared black, one palette-black swatch is shown
                // instead of the whole list. Reaching this branch needs a non-empty color list,
                // because index 0 is read.
                colorView.setColor(mContext.getColor(R.color.black_color_for_color_palette));
            }else {
                colorView.setColorList(subItem.getColorList());
            }
        }
        colorView.setSelected(subItem.isSelected());
        // accessibility
        colorView.setContentDescription(subItem.getName());
    }
}
