package cn.dalridex.safewatch.fragment;

import android.content.DialogInterface;

/**
 * Negative-button listener; does nothing, so the dialog just closes.
 */
class GoogleMapFragment$24
  implements DialogInterface.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$24(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
  }
}
