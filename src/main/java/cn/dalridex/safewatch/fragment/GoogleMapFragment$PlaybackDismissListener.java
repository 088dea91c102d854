package cn.dalridex.safewatch.fragment;

import android.widget.PopupWindow;

class GoogleMapFragment$PlaybackDismissListener
  implements PopupWindow.OnDismissListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PlaybackDismissListener(GoogleMapFragment paramGoogleMapFragment)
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
