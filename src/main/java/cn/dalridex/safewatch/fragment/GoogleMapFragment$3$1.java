package cn.dalridex.safewatch.fragment;

import android.content.DialogInterface;
import android.view.View;

/**
 * Copies the chosen wheel time into the start or end field, depending on which view opened the
 * dialog.
 */
class GoogleMapFragment$3$1
  implements DialogInterface.OnClickListener
{
  final GoogleMapFragment$PlaybackQueryClickListener playbackClick;
  private final View view;

  GoogleMapFragment$3$1(GoogleMapFragment$PlaybackQueryClickListener playbackClick, View view)
  {
    this.playbackClick = playbackClick;
    this.view = view;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Any other view id leaves both fields unchanged.
    if (this.view.getId() == 2131558710)
      this.playbackClick.fragment.startTimeEdit.setText(this.playbackClick.fragment.timeWheel.getTime());
    else if (this.view.getId() == 2131558713)
      this.playbackClick.fragment.endTimeEdit.setText(this.playbackClick.fragment.timeWheel.getTime());
  }
}
