package cn.dalridex.safewatch.fragment;

import android.view.MotionEvent;

import cn.dalridex.safewatch.view.SlideScrollView;
import cn.dalridex.safewatch.view.SlideView;

/**
 * Passes touches to the slide row under the finger in the new device list.
 */
class GoogleMapFragment$BluetoothPopupWindow$1 implements SlideScrollView.OnChildViewTouchListener {
    final GoogleMapFragment$BluetoothPopupWindow window;

    GoogleMapFragment$BluetoothPopupWindow$1(GoogleMapFragment$BluetoothPopupWindow paramBluetoothPopupWindow) {
        this.window = paramBluetoothPopupWindow;
    }

    @Override
    public void onChildViewTouch(MotionEvent paramMotionEvent) {
        this.window.fragment.logger.debug("onChildViewTouchEvent", String.valueOf(paramMotionEvent));
        switch (paramMotionEvent.getAction()) {
            default:
                break;
            case MotionEvent.ACTION_DOWN:
                int x = (int) paramMotionEvent.getRawX();
                int y = (int) paramMotionEvent.getRawY();
                // The target row is picked only on ACTION_DOWN, and the later move and up events
                // go to that same row.
                this.window.pendingSlideView = ((SlideView) this.window.slideScrollView.findSlideView(x, y, this.window.newDeviceList, 1));
                break;

        }

        // A null result means the touch did not land on a row, so the events are ignored.
        if (this.window.pendingSlideView != null)
            this.window.pendingSlideView.handleTouchEvent(paramMotionEvent);
    }
}
