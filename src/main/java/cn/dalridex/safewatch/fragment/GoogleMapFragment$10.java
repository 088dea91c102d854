package cn.dalridex.safewatch.fragment;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

class GoogleMapFragment$10
  implements ViewTreeObserver.OnPreDrawListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$10(GoogleMapFragment paramGoogleMapFragment)
  {
    this.fragment = paramGoogleMapFragment;
  }

  // Moves the floating view so that its center matches the control button's center, once.
  @Override
  public boolean onPreDraw()
  {
    // The tag on the control view marks that this adjustment already ran, so the shift is applied
    // once and not added again on every draw.
    if (!((Boolean)this.fragment.mapControlView.getTag()).booleanValue())
    {
      this.fragment.logger.warn("onCreateView()", "重新校正布局!");
      this.fragment.adjustLayout();
      RelativeLayout localRelativeLayout1 = this.fragment.mapControlView.getControlButton();
      FrameLayout.LayoutParams localLayoutParams1 = (FrameLayout.LayoutParams)this.fragment.floatView.getLayoutParams();
      int[] arrayOfInt = new int[2];
      this.fragment.floatView.getLocationOnScreen(arrayOfInt);
      // Centers are the screen position plus half the measured size; e.g. left 100 and width 40
      // give x center 120.
      int i = arrayOfInt[0] + this.fragment.floatView.getMeasuredWidth() / 2;
      int j = arrayOfInt[1] + this.fragment.floatView.getMeasuredHeight() / 2;
      localRelativeLayout1.getLocationOnScreen(arrayOfInt);
      int k = arrayOfInt[0] + localRelativeLayout1.getMeasuredWidth() / 2;
      int m = arrayOfInt[1] + localRelativeLayout1.getMeasuredHeight() / 2;
      // Only the difference between the two centers is added to the margins; e.g. a button center
      // at x 300 against a float center at 120 adds 180 to leftMargin.
      localLayoutParams1.leftMargin += k - i;
      localLayoutParams1.topMargin += m - j;
      this.fragment.floatView.setLayoutParams(localLayoutParams1);
      this.fragment.mapControlView.setTag(Boolean.valueOf(true));
      ViewTreeObserver localViewTreeObserver = this.fragment.mapControlView.getViewTreeObserver();
      // A dead observer cannot be used, so removal is attempted only while it is alive.
      if (localViewTreeObserver.isAlive()) {
        localViewTreeObserver.removeOnPreDrawListener(this);
      }
    }
    return true;
  }
}
