/*
 * Clears the phone-number input field and closes its popup when cancel is tapped, so whatever was
 * typed is discarded without being saved.
 */
package cn.dalridex.safewatch.fragment;

import android.view.View;

class GoogleMapFragment$PhoneInputCancelListener
  implements View.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PhoneInputCancelListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    this.fragment.inputEdit.setText("");
    this.fragment.inputPopup.dismiss();
  }
}
