package cn.dalridex.safewatch.fragment;

import android.app.AlertDialog;
import android.view.View;

import cn.dalridex.safewatch.view.date.WheelMain;

/**
 * Playback popup clicks: the two time fields open a wheel picker, and any other view starts
 * playback.
 */
class GoogleMapFragment$PlaybackQueryClickListener
  implements View.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PlaybackQueryClickListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    if ((view.getId() != 2131558710) && (view.getId() != 2131558713))
    {
      // The texts are read before the popup is dismissed, then passed to the loader.
      this.fragment.startTimeText = this.fragment.startTimeEdit.getText().toString();
      this.fragment.endTimeText = this.fragment.endTimeEdit.getText().toString();
      this.fragment.playbackWindow.dismiss();
      this.fragment.showProgressAndRun(this.fragment.startTimeText, this.fragment.endTimeText);
    }
    else
    {
      // A new wheel each time, on a new picker layout, so the confirm listener reads the one
      // belonging to this dialog.
      View timePicker = this.fragment.activity.getLayoutInflater().inflate(2130903121, null);
      this.fragment.timeWheel = new WheelMain(timePicker, true);
      new AlertDialog.Builder(this.fragment.activity).setTitle(2131230886).setView(timePicker).setPositiveButton(2131230776, new GoogleMapFragment$3$1(this, view)).setNegativeButton(2131230777, new GoogleMapFragment$3$2(this)).show();
    }
  }
}
