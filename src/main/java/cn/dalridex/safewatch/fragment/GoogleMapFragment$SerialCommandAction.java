package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

class GoogleMapFragment$SerialCommandAction extends ApiAction
{
  GoogleMapFragment fragment;

  @Override
  public boolean isSuccessed(Object paramObject)
  {
    // The result is always a String from requestSerial, so the cast holds.
    return isSuccessCode((String)paramObject);
  }

  @Override
  public Object request(int paramInt)
  {
    return requestSerial(paramInt);
  }

  public String requestSerial(int paramInt)
  {
    Map localMap = new HashMap<>();
    localMap.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
    return (String)this.fragment.webService.callWithMap(Api.getApi(paramInt), localMap, String.class, this.fragment.activity);
  }

  public boolean isSuccessCode(String paramString)
  {
    // Needs both the base class check and the exact string "0"; any other code, including null or
    // empty, counts as failure.
    if ((super.isSuccessed(paramString)) && ("0".equals(paramString))) {
      return true;
    }
    return false;
  }

  @Override
  public void response(ReturnValue paramReturnValue)
  {
    String str = (String)paramReturnValue.result;
    if (paramReturnValue.isSuccess) {
      // Only the success flag picks the toast; the returned text is not shown.
      ToastUtil.show(this.fragment.activity, 2131230904);
    } else {
      ToastUtil.show(this.fragment.activity, 2131230905);
    }
  }
}
