package cn.dalridex.safewatch.fragment;

import android.widget.PopupWindow;

class GoogleMapFragment$22
  implements PopupWindow.OnDismissListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$22(GoogleMapFragment paramGoogleMapFragment)
  {
    this.fragment = paramGoogleMapFragment;
  }

  @Override
  public void onDismiss()
  {
    // Dismissing the popup always ends locating and restores the voice button image.
    this.fragment.isLocating = false;
    this.fragment.voiceButton.setImageResource(2130837631);
  }
}
