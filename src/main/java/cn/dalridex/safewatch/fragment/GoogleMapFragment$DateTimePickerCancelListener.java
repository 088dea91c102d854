/*
 * Cancel button for the date-time picker; it changes nothing, so the time text keeps its previous
 * value.
 */
package cn.dalridex.safewatch.fragment;

import android.content.DialogInterface;

class GoogleMapFragment$DateTimePickerCancelListener
  implements DialogInterface.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$DateTimePickerCancelListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
  }
}
