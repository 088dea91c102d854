package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Timer task that fetches the current device and its location on the timer thread, then hands
 * drawing to the UI thread.
 */
class GoogleMapFragment$PositionPollTask extends TimerTask
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PositionPollTask(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    // Stores the worker thread so the fragment can reach it later.
    this.fragment.locateThread = Thread.currentThread();
    Map params = new HashMap();
    params.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
    MobileDevicAndLocation location = (MobileDevicAndLocation)this.fragment.webService.callWithMap(Api.getApi(Api.GetMobileDevicAndLocation), params, MobileDevicAndLocation.class, this.fragment.activity);
    // A null reply leaves CurDevice and the map as they were.
    if (location != null)
    {
      ManbuConfig.CurDevice = location;
      this.fragment.activity.runOnUiThread(new GoogleMapFragment$25$1(this));
    }
  }
}
