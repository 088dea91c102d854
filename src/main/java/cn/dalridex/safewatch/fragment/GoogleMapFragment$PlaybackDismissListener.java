package cn.dalridex.safewatch.fragment;

import android.widget.PopupWindow;

class GoogleMapFragment$PlaybackDismissListener
  implements PopupWindow.OnDismissListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PlaybackDismissListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onDismiss()
  {
    // Dismissing the popup always ends locating and restores the playback button image.
    this.fragment.isLocating = false;
    this.fragment.playbackButton.setImageResource(2130837631);
  }
}
