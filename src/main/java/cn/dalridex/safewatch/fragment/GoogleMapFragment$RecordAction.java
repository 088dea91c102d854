/*
 * Starts a device recording through the fragment's API requester and updates the record button and
 * progress text from the reply. The request sends only the current device serial number. Success
 * needs both the base ApiAction check and a reply of exactly "0".
 */
package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.util.HashMap;
import java.util.Map;

class GoogleMapFragment$RecordAction extends ApiAction
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$RecordAction(GoogleMapFragment fragment)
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
    // A reply of "1" fails this check and is reported in response as a network failure; any other
    // failing reply gets the generic operation-failed text.
    return (super.isSuccessed(result)) && ("0".equals(result));
  }

  @Override
  public void response(ReturnValue value)
  {
    if (value.isSuccess)
    {
      // Marks a recording as pending; PushMessageCallback downloads the voice file only while this
      // tag is true.
      this.fragment.recordButton.setTag(R.id.record_btn, true);
      this.fragment.progressText.setText(R.string.recording_started);
      this.fragment.progressText.showProgress(true);
      return;
    }
    // On failure, the timeout callbacks are dropped and the button and animation return to idle
    // before the message is chosen.
    this.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.RECORD_TIMEOUT_TOKEN);
    this.fragment.recordButton.setTag(R.id.record_btn, false);
    this.fragment.recordAnimation.stop();
    this.fragment.recordAnimation.selectDrawable(0);
    if ("1".equals(value.result))
    {
      this.fragment.progressText.showMessage(R.string.network_failed, 0L, null, false);
      this.fragment.progressText.showMessage(R.string.record_failed, 1000L, null, true);
      return;
    }
    this.fragment.progressText.showMessage(R.string.operation_failed, 0L, null, false);
    this.fragment.progressText.showMessage(R.string.record_failed, 1000L, null, true);
  }
}
