package cn.dalridex.safewatch.fragment;

import android.widget.PopupWindow;

import cn.dalridex.safewatch.R;

/**
 * Keeps the playback button in step with its popup on every dismiss, whatever closed the popup.
 */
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
    this.fragment.playbackButton.setImageResource(R.drawable.trace_menu);
  }
}
