/*
 * Wraps a ViewPager of color pages and a TabLayout linked to it in one inflated layout. The page
 * adapter is created in init, which every constructor calls, so the public methods can rely on it
 * existing. Apart from tab styling and page retention, every public method forwards to that
 * adapter: adding items, looking up positions, reading the selection, highlighting an item and
 * setting the click listener.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.ui.adapter.ColorPaletteViewPagerAdapter;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;

import java.util.ArrayList;

public class ColorPaletteView extends ConstraintLayout {
    private static final String TAG = ColorPaletteView.class.getSimpleName();

    private final Context mContext;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private ColorPaletteViewPagerAdapter mPageAdapter;

    public ColorPaletteView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ColorPaletteView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        init();
    }

    public ColorPaletteView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        mContext = context;
        init();
    }

    public void addItems(ArrayList<SubItem> itemList) {
        mPageAdapter.addItems(itemList);

        // Gives every tab present after the adapter update the selector background; a null tab is
        // skipped.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.view.setBackgroundResource(R.drawable.view_pager_tab_selector);
            }
        }
        Log.d(TAG, "offscreen page limit: " + mPageAdapter.getCount());
        // A limit equal to the page count keeps every page alive, so swiping never destroys and
        // recreates color pages.
        mViewPager.setOffscreenPageLimit(mPageAdapter.getCount());
    }

    public int getPosition(SubItem item) {
        return mPageAdapter.getPosition(item);
    }

    public int getSelectedColorItemPosition() {
        return mPageAdapter.getSelectedPosition();
    }

    public SubItem getSelectedItem() {
        return mPageAdapter.getSelectedItem();
    }

    public void notifyItem(int position, boolean isHighlight) {
        mPageAdapter.notifyItem(position, isHighlight);
    }

    public void setColorItemClickListener(final ColorItemClickListener listener) {
        mPageAdapter.setOnClickListener(listener);
    }

    private void init() {
        View v = inflate(mContext, R.layout.color_palette_view_layout, this);
        mViewPager = v.findViewById(R.id.color_palette_view_pager);
        mTabLayout = v.findViewById(R.id.color_palette_tab_layout);

        // The adapter must exist before it is set on the pager and before any public method runs,
        // since they all call it without a null check.
        mPageAdapter = new ColorPaletteViewPagerAdapter(mContext);
        mViewPager.setAdapter(mPageAdapter);

        mViewPager.setOffscreenPageLimit(mPageAdapter.getCount());
        // Passing true links tabs to the pager so the TabLayout refreshes its tabs when the
        // adapter's data changes.
        mTabLayout.setupWithViewPager(mViewPager, true);
    }

}
