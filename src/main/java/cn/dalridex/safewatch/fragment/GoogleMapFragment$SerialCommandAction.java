/*
 * An ApiAction that sends one command to the current device and toasts the outcome. request
 * forwards to requestSerial, which calls the web service with the device serial as its only
 * parameter and reads the reply as a string. isSuccessed counts the reply a success only when the
 * base check passes and the string is exactly "0". response then toasts either the succeeded or
 * the failed text.
 */
package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.R;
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
  public boolean isSuccessed(Object result)
  {
    return isSuccessCode((String)result);
  }

  @Override
  public Object request(int api)
  {
    return requestSerial(api);
  }

  public String requestSerial(int api)
  {
    Map params = new HashMap<>();
    params.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
    return this.fragment.webService.callWithMap(Api.getApi(api), params, String.class, this.fragment.activity);
  }

  public boolean isSuccessCode(String result)
  {
    if ((super.isSuccessed(result)) && ("0".equals(result))) {
      return true;
    }
    return false;
  }

  @Override
  public void response(ReturnValue value)
  {
    if (value.isSuccess) {
      ToastUtil.show(this.fragment.activity, R.string.command_succeeded);
    } else {
      ToastUtil.show(this.fragment.activity, R.string.command_failed);
    }
  }
}
