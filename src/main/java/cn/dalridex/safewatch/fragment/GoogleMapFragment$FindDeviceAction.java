/*
 * Sends a find request for the current device's serial number and, when the call succeeded, shows
 * the server's text as a toast. Whatever the outcome, response hands FindDeviceDone to
 * runWithMinDelay together with the constructor's delay and 3000 ms. This way the find button is
 * reset and the done message shown after every reply.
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

class GoogleMapFragment$FindDeviceAction extends ApiAction
{
  final GoogleMapFragment fragment;
  private final long delay;

  GoogleMapFragment$FindDeviceAction(GoogleMapFragment fragment, long delay)
  {
    this.fragment = fragment;
    this.delay = delay;
  }

  @Override
  public Object request(int api)
  {
    return queryApi(api);
  }

  public String queryApi(int api)
  {
    Map params = new HashMap();
    // ManbuConfig.CurDevice must be non-null when request runs.
    params.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
    return this.fragment.webService.callWithMap(Api.getApi(api), params, String.class, this.fragment.activity);
  }

  @Override
  public void response(ReturnValue value)
  {
    // A failed call shows no toast, but the reset on the next line still runs.
    if (value.isSuccess)
      ToastUtil.show(this.fragment.activity, value.result.toString());
    this.fragment.runWithMinDelay(this.delay, 3000L, new FindDeviceDone(this));
  }

  /**
   * Restores the find button background and shows the result text once the minimum delay is over.
   */
  static class FindDeviceDone
    implements Runnable
  {
    final GoogleMapFragment$FindDeviceAction queryAction;

    FindDeviceDone(GoogleMapFragment$FindDeviceAction queryAction)
    {
      this.queryAction = queryAction;
    }

    @Override
    public void run()
    {
      this.queryAction.fragment.findButton.setBackgroundResource(R.drawable.find_btn_0);
      this.queryAction.fragment.progressText.showMessage(this.queryAction.fragment.activity.getResources().getString(R.string.find_device_done), 0L, null, true);
    }
  }
}
