package cn.dalridex.safewatch.fragment;

import android.view.View;

class GoogleMapFragment$PhoneInputCancelListener
  implements View.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PhoneInputCancelListener(GoogleMapFragment paramGoogleMapFragment)
  {
    this.fragment = paramGoogleMapFragment;
  }

  @Override
  public void onClick(View paramView)
  {
    // Cleared so the next popup does not show this text.
    this.fragment.inputEdit.setText("");
    this.fragment.inputPopup.dismiss();
  }
}
