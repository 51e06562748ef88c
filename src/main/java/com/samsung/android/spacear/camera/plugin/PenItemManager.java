/*
 * Builds and tracks the list of available pens and which one is selected, keeping the choice in
 * shared preferences. The constructor builds the list through setList, which creates the solid pen
 * of type 1 with its saved color and stroke, then calls updateSelectedItem. That call marks the
 * pen whose type matches as selected and writes its type, color and stroke back to preferences.
 * Selection is matched by pen type, not by list position.
 */
package com.samsung.android.spacear.camera.plugin;

import android.content.Context;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.PenConstant;
import com.samsung.android.spacear.common.SharedPreferencesHelper;

import java.util.ArrayList;

public class PenItemManager {

	private Context mContext;
	private int mSelectPenType;
	private ArrayList<PenItem> mItems;
	
	public PenItemManager(Context _context, int _selectPenType) {
		this.mContext = _context;
		this.mItems = new ArrayList<>();
		this.mSelectPenType = _selectPenType;
		setList();
	}
	
	/**
	 * Despite the parameter name, this matches on pen type; it returns the first pen with that
	 * type, or null if none has it.
	 */
	public PenItem getItem(int pos) {
		for (PenItem item: mItems) {
			if (item.getType() == pos) {
				return item;
			}
		}
		return null;
	}

	public ArrayList<PenItem> getList() {
		return mItems;
	}
	
	/**
	 * Preference keys append the pen type, so for type 1 the keys are "pref_pen_subitem_1" and
	 * "pref_pen_stroke_1"; with nothing saved, color falls back to the 3D default and stroke to
	 * 10.
	 */
	public PenItem getNewPen(String name, int penType, int selectedImage, int unSelectedImage) {
		PenItem mPen = new PenItem(name, penType, selectedImage, unSelectedImage);
		if(mSelectPenType == penType) {
			mPen.setSelected(true);
		}

		if (penType == 1) {
            int color = SharedPreferencesHelper.loadPreferences(mContext,
                    "pref_pen_subitem_" + penType, PenConstant.DEFAULT_PEN_COLOR_3D);

            int stroke = SharedPreferencesHelper.loadPreferences(mContext,
                    "pref_pen_stroke_" + penType, 10);

		    mPen.setPenColor(color);
		    mPen.setStrokeSize(stroke);
            mPen.setPenMaterial(0);
        }
		return mPen;
	}

	/**
	 * If no pen has the given type, every pen ends up deselected and no preference is written.
	 */
	public void updateSelectedItem(int selectPenType) {
        for(PenItem item : mItems) {
            if(item.getType() == selectPenType) {
                item.setSelected(true);
                SharedPreferencesHelper.savePreferences(mContext, "pref_pen_type", selectPenType);
                SharedPreferencesHelper.savePreferences(mContext, "pref_pen_subitem_" + selectPenType, item.getPenColor());
				SharedPreferencesHelper.savePreferences(mContext, "pref_pen_stroke_" + selectPenType, item.getStrokeSize());
            }
			else {
                item.setSelected(false);
            }
        }
	}

	private void setList() {
		mItems.add(getNewPen(mContext.getString(R.string.pen_type_solid), 1, R.drawable.ar_doodle_brush_3d_selected, R.drawable.ar_doodle_brush_3d));
		// Runs right after the list is built, so constructing a manager already saves the selected
		// pen's settings to preferences.
		updateSelectedItem(mSelectPenType);
	}
}
