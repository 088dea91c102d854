package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.ManbuConfig;

class GoogleMapFragment$DeviceLoadedCallback
  implements BaseFragment.ActionCallBack
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$DeviceLoadedCallback(GoogleMapFragment paramGoogleMapFragment)
  {
    this.fragment = paramGoogleMapFragment;
  }

  @Override
  public boolean execute()
  {
    boolean bool;
    // A hidden fragment counts as done so nothing on screen is updated.
    if (this.fragment.isHidden()) {
      bool = true;
    }
    else
    {
      this.fragment.updateDeviceTypeText();
      if (ManbuConfig.CurDevice != null)
      {
        this.fragment.titleText.setText(ManbuConfig.CurDevice.getDeviecName());
        this.fragment.logger.info("ActionCallBack", "设备加载成功!");
        // The map view tag marks whether the map is set up, so initMap runs only once.
        if (!((Boolean)this.fragment.mapView.getTag(2131558776)).booleanValue()) {
          this.fragment.initMap();
        }
        bool = true;
      }
      else
      {
        // Returning false reports that no device is loaded yet.
        bool = false;
      }
    }
    return bool;
  }
}
