package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.ManbuConfig;

class GoogleMapFragment$WorkModeCheck
  implements BaseFragment.ActionCallBack
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$WorkModeCheck(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public boolean execute()
  {
    if ((this.fragment.mode == 1) && (ManbuConfig.S520WORK_MODE != 1)) {
      int i = ManbuConfig.S520WORK_MODE;
    }
    // Reports success whatever the device type or work mode.
    return true;
  }
}
