/*
 * Adapter split for a list of StampItem entries. The model stores items, reports the selected
 * index and maps items to and from positions, while the view takes a click listener and full or
 * single-item refresh calls.
 */
package com.samsung.android.spacear.camera.contract;

import com.samsung.android.spacear.camera.plugin.StampItem;
import com.samsung.android.spacear.camera.ui.listener.StampItemClickListener;

import java.util.ArrayList;

public interface PenStampAdapterContract {

    interface Model {

        void clearItem();

        void addItems(ArrayList<StampItem> items);

        int getSelectedPosition();

        int getPosition(StampItem item);

        StampItem getItem(int position);

    }

    interface View {

        void setOnClickListener(StampItemClickListener listener);

        void notifyAdapter();

        void notifyItem(int position, boolean forceUpdate);

    }
}
