/*
 * Handles clicks in the playback window. The start-time and end-time buttons each open a dialog
 * holding a date wheel, and confirming writes the wheel's time into the matching edit field. Any
 * other clicked view runs the query. It copies both edit fields into the fragment's startTimeText
 * and endTimeText, closes the window and hands the two strings to showProgressAndRun.
 */
package cn.dalridex.safewatch.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.view.date.WheelMain;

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
    // Any view id other than the two time buttons counts as the query trigger.
    if ((view.getId() != R.id.button_start_time) && (view.getId() != R.id.button_end_time))
    {
      // The texts are copied out before the window is dismissed and passed on as plain strings.
      this.fragment.startTimeText = this.fragment.startTimeEdit.getText().toString();
      this.fragment.endTimeText = this.fragment.endTimeEdit.getText().toString();
      this.fragment.playbackWindow.dismiss();
      this.fragment.showProgressAndRun(this.fragment.startTimeText, this.fragment.endTimeText);
    }
    else
    {
      // A new wheel each time, on a new picker layout, so the confirm listener reads the one
      // belonging to this dialog.
      View timePicker = this.fragment.activity.getLayoutInflater().inflate(R.layout.timepicker, null);
      this.fragment.timeWheel = new WheelMain(timePicker, true);
      // The clicked button view goes to the confirm listener so it can tell which field to fill.
      new AlertDialog.Builder(this.fragment.activity).setTitle(R.string.select_time).setView(timePicker).setPositiveButton(R.string.ok, new WheelTimePickedListener(this, view)).setNegativeButton(R.string.cancel, new WheelTimeCancelListener(this)).show();
    }
  }

  /**
   * Confirm handler. It reads the shared timeWheel field, which the latest dialog replaced, and
   * writes its time into the field matching the original button.
   */
  static class WheelTimePickedListener
    implements DialogInterface.OnClickListener
  {
    final GoogleMapFragment$PlaybackQueryClickListener playbackClick;
    private final View view;

    WheelTimePickedListener(GoogleMapFragment$PlaybackQueryClickListener playbackClick, View view)
    {
      this.playbackClick = playbackClick;
      this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // An id matching neither button leaves both fields unchanged.
      if (this.view.getId() == R.id.button_start_time)
        this.playbackClick.fragment.startTimeEdit.setText(this.playbackClick.fragment.timeWheel.getTime());
      else if (this.view.getId() == R.id.button_end_time)
        this.playbackClick.fragment.endTimeEdit.setText(this.playbackClick.fragment.timeWheel.getTime());
    }
  }

  static class WheelTimeCancelListener
    implements DialogInterface.OnClickListener
  {
    final GoogleMapFragment$PlaybackQueryClickListener playbackClick;

    WheelTimeCancelListener(GoogleMapFragment$PlaybackQueryClickListener playbackClick)
    {
      this.playbackClick = playbackClick;
    }

    /**
     * Cancel adds nothing: the dialog closes and both edit fields keep their previous text.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
  }
}
