/*
 * Updates the title and the device type once a current device exists, and starts the map when its
 * gps_view tag is false. execute returns false only when the fragment is visible and no device is
 * loaded yet. A hidden fragment returns true without changing anything. The gps_view tag must hold
 * a Boolean.
 */
package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuConfig;

class GoogleMapFragment$DeviceLoadedCallback
  implements BaseFragment.ActionCallBack
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$DeviceLoadedCallback(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public boolean execute()
  {
    boolean handled;
    if (this.fragment.isHidden()) {
      handled = true;
    }
    else
    {
      this.fragment.updateDeviceTypeText();
      if (ManbuConfig.CurDevice != null)
      {
        this.fragment.titleText.setText(ManbuConfig.CurDevice.getDeviecName());
        this.fragment.logger.info("ActionCallBack", "设备加载成功!");
        if (!(Boolean)this.fragment.mapView.getTag(R.id.gps_view)) {
          this.fragment.initMap();
        }
        handled = true;
      }
      else
      {
        handled = false;
      }
    }
    return handled;
  }
}
