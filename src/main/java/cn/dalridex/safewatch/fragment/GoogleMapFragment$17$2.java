package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

class GoogleMapFragment$17$2 extends ApiAction
{
  final GoogleMapFragment$PhoneNumberSaveListener owner;

  GoogleMapFragment$17$2(GoogleMapFragment$PhoneNumberSaveListener param17)
  {
    this.owner = param17;
  }

  @Override
  public Object request(int paramInt)
  {
    return requestManyPhoneConfig(paramInt);
  }

  public String requestManyPhoneConfig(int paramInt)
  {
    Map localMap = new HashMap<>();
    int i = ((Integer)this.owner.fragment.inputOkButton.getTag()).intValue();
    // The tag on the OK button picks which slot gets the typed number; the other slots keep their
    // loaded values.
    this.owner.fragment.phoneNumbers[i] = this.owner.fragment.dialNumber;
    localMap.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
    // All four numbers are sent together, so every slot must hold a string, at least empty, before
    // this call.
    localMap.put("ButtonNo1", this.owner.fragment.phoneNumbers[0]);
    localMap.put("ButtonNo2", this.owner.fragment.phoneNumbers[1]);
    localMap.put("SOSNo", this.owner.fragment.phoneNumbers[2]);
    localMap.put("ListenNo", this.owner.fragment.phoneNumbers[3]);
    return (String)this.owner.fragment.webService.callWithMap(Api.getApi(paramInt), localMap, String.class, this.owner.fragment.activity);
  }

  @Override
  public void response(ReturnValue paramReturnValue)
  {
    if (paramReturnValue.isSuccess)
    {
      // On success the details are reloaded so the slots reflect what the device stored.
      ToastUtil.show(this.owner.fragment.activity, paramReturnValue.result.toString());
      this.owner.fragment.queryDeviceDetail();
    }
    else
    {
      ToastUtil.show(this.owner.fragment.activity, 2131230795);
    }
    // The popup closes whether the call worked or not.
    this.owner.fragment.inputPopup.dismiss();
  }
}
