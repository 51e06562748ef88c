/*
 * Same model and view split as the stamp adapter, but over PenItem entries. Unlike the color
 * model, it exposes only the selected position and not the selected item itself.
 */
package com.samsung.android.spacear.camera.contract;

import com.samsung.android.spacear.camera.plugin.PenItem;
import com.samsung.android.spacear.camera.ui.listener.PenItemClickListener;

import java.util.ArrayList;

public interface PenTypeAdapterContract {

    interface Model {

        void clearItem();

        void addItems(ArrayList<PenItem> items);

        int getSelectedPosition();

        int getPosition(PenItem item);

        PenItem getItem(int position);
    }

    interface View {

        void setOnClickListener(PenItemClickListener listener);

        void notifyAdapter();

        void notifyItem(int position, boolean forceUpdate);
    }
}
