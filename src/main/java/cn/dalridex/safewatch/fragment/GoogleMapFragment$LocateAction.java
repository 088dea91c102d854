/*
 * Sends a locate request for the current device and reacts to the reply code. A reply counts as
 * successful only when the base check passes and the text is exactly "0". Success marks the locate
 * button busy through its locate_btn tag, while failure stops the locate animation and its pending
 * messages. On either path, the first reply after login clears isFirstLogin and starts the
 * fragment timer.
 */
package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

class GoogleMapFragment$LocateAction extends ApiAction
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$LocateAction(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public boolean isSuccessed(Object result)
  {
    return isSuccessCode((String)result);
  }

  @Override
  public Object request(int api)
  {
    return queryApi(api);
  }

  public String queryApi(int api)
  {
    Map params = new HashMap();
    params.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
    return this.fragment.webService.callWithMap(Api.getApi(api), params, String.class, this.fragment.activity);
  }

  public boolean isSuccessCode(String result)
  {
    return (super.isSuccessed(result)) && ("0".equals(result));
  }

  @Override
  public void response(ReturnValue value)
  {
    String result = (String)value.result;
    if (value.isSuccess)
    {
      if (this.fragment.isFirstLogin)
      {
        this.fragment.isFirstLogin = false;
        this.fragment.locateImage.setTag(R.id.locate_btn, true);
        this.fragment.startTimer();
      }
      else
      {
        this.fragment.locateImage.setTag(R.id.locate_btn, true);
      }
    }
    else
    {
      if (this.fragment.isFirstLogin)
      {
        this.fragment.isFirstLogin = false;
        this.fragment.startTimer();
      }
      this.fragment.locateAnimation.cancel();
      // This drops every message and callback posted with LOCATE_TIMEOUT_TOKEN.
      this.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.LOCATE_TIMEOUT_TOKEN);
      this.fragment.locateImage.setTag(R.id.locate_btn, false);
      // A null result shows network_failed and a "1" result shows operation_failed, each followed
      // 1000 ms later by command_failed. Any other failing code shows no message.
      if (value.result == null)
      {
        this.fragment.progressText.showMessage(R.string.network_failed, 0L, null, false);
        this.fragment.progressText.showMessage(R.string.command_failed, 1000L, null, true);
      }
      else if ("1".equals(result))
      {
        this.fragment.progressText.showMessage(R.string.operation_failed, 0L, null, false);
        this.fragment.progressText.showMessage(R.string.command_failed, 1000L, null, true);
      }
    }
  }
}
