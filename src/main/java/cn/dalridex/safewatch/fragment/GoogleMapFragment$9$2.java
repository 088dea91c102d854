package cn.dalridex.safewatch.fragment;

import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;

/**
 * When the list popup closes, the title icon spins back the opposite way, by -540 degrees,
 * reversing the opening spin.
 */
class GoogleMapFragment$9$2 implements PopupWindow.OnDismissListener {
    final GoogleMapFragment$DeviceListToggle outer;

    GoogleMapFragment$9$2(GoogleMapFragment$DeviceListToggle param9) {
        this.outer = param9;
    }

    @Override
    public void onDismiss() {
        RotateAnimation localRotateAnimation = new RotateAnimation(0.0F, -540.0F, 1, 0.5F, 1, 0.5F);
        localRotateAnimation.setDuration(1000L);
        this.outer.fragment.titleIcon.startAnimation(localRotateAnimation);
    }
}
