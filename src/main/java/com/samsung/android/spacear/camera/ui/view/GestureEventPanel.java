/*
 * RelativeLayout panel that passes every touch it receives to its presenter and reports each one
 * as handled, so it keeps receiving the rest of the gesture; its show, hide and rotate methods do
 * nothing.
 */
package com.samsung.android.spacear.camera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.samsung.android.spacear.camera.contract.GestureEventPanelContract;

public class GestureEventPanel extends RelativeLayout implements GestureEventPanelContract.View {

    private static final String TAG = GestureEventPanel.class.getSimpleName();
    private GestureEventPanelContract.Presenter mPresenter;

    public GestureEventPanel(Context context) {
        super(context);
        initView(context);
    }

    public GestureEventPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @Override
    public void rotateView(float degree) {

    }

    @Override
    public void showView() {

    }

    @Override
    public void hideView() {

    }

    private void initView(Context context) {
    }

    /**
     * setPresenter must have been called before the first touch, because the event is forwarded to
     * the presenter directly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        mPresenter.handleTouchEvent(ev);

        return true;
    }

    @Override
    public void setPresenter(GestureEventPanelContract.Presenter presenter) {
        mPresenter = presenter;
    }

}
