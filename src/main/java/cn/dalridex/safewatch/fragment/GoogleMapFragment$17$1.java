package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

class GoogleMapFragment$17$1 extends ApiAction
{
  final GoogleMapFragment$PhoneNumberSaveListener owner;

  GoogleMapFragment$17$1(GoogleMapFragment$PhoneNumberSaveListener param17)
  {
    this.owner = param17;
  }

  @Override
  public Object request(int paramInt)
  {
    return requestListenNo(paramInt);
  }

  public String requestListenNo(int paramInt)
  {
    Map localMap = new HashMap<>();
    int i = ((Integer)this.owner.fragment.inputOkButton.getTag()).intValue();
    // The listen number always lives in slot 3 and is sent alone under "ListenNo".
    this.owner.fragment.phoneNumbers[3] = this.owner.fragment.dialNumber;
    localMap.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
    localMap.put("ListenNo", this.owner.fragment.phoneNumbers[3]);
    return (String)this.owner.fragment.webService.callWithMap(Api.getApi(paramInt), localMap, String.class, this.owner.fragment.activity);
  }

  @Override
  public void response(ReturnValue paramReturnValue)
  {
    if (paramReturnValue.isSuccess)
    {
      // On success the server text is shown and device details reloaded so the cached numbers
      // match.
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
