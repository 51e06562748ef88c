/*
 * Splits a color list adapter into two sides. The model side holds SubItem entries, tracks the
 * selected item and its position, and maps items to and from indexes. The view side takes a click
 * listener and refresh requests.
 */
package com.samsung.android.spacear.camera.contract;

import com.samsung.android.spacear.camera.plugin.SubItem;
import com.samsung.android.spacear.camera.ui.listener.ColorItemClickListener;

import java.util.ArrayList;

public interface ColorAdapterContract {

    interface Model {

        void clearItem();

        void addItems(ArrayList<SubItem> items);

        SubItem getSelectedItem();

        int getSelectedPosition();

        int getPosition(SubItem item);

        SubItem getItem(int position);
    }

    interface View {

        void setOnClickListener(ColorItemClickListener listener);

        void notifyAdapter();

        void notifyItem(int position, boolean forceUpdate);
    }
}
