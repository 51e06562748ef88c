/*
 * Adapter split for the drawing tool list. The model side declares no methods, and the view side
 * takes a click listener and a refresh call.
 */
package com.samsung.android.spacear.camera.contract;

import com.samsung.android.spacear.camera.ui.listener.DrawingToolItemClickListener;

public interface DrawingToolListAdapterContract {

    interface Model {

    }

    interface View {

        void setOnClickListener(DrawingToolItemClickListener listener);

        void notifyAdapter();
    }
}
