package cn.dalridex.safewatch.fragment;

import android.view.View;

import cn.dalridex.safewatch.config.Api;

class GoogleMapFragment$PhoneNumberSaveListener
  implements View.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PhoneNumberSaveListener(GoogleMapFragment paramGoogleMapFragment)
  {
    this.fragment = paramGoogleMapFragment;
  }

  @Override
  public void onClick(View paramView)
  {
    this.fragment.dialNumber = this.fragment.inputEdit.getText().toString();
    // Null becomes an empty string, so a cleared number is still sent.
    this.fragment.dialNumber = (this.fragment.dialNumber == null ? "" : this.fragment.dialNumber);
    this.fragment.inputEdit.setText("");
    // Index 3 is the listen number, which has its own API.
    if (((Integer)this.fragment.inputOkButton.getTag()).intValue() == 3)
    {
      this.fragment.apiRequester.execute(Api.SHX520SetListenNo, new GoogleMapFragment$17$1(this), null);
      return;
    }
    this.fragment.apiRequester.execute(Api.SHX520SetManyPhoneConfig, new GoogleMapFragment$17$2(this), null);
  }
}
