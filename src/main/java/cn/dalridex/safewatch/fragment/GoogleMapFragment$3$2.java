package cn.dalridex.safewatch.fragment;

import android.content.DialogInterface;

/**
 * Cancel button of the time picker; nothing happens beyond closing the dialog.
 */
class GoogleMapFragment$3$2
  implements DialogInterface.OnClickListener
{
  final GoogleMapFragment$PlaybackQueryClickListener playbackClick;

  GoogleMapFragment$3$2(GoogleMapFragment$PlaybackQueryClickListener playbackClick)
  {
    this.playbackClick = playbackClick;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
  }
}
