/*
 * Fetches the current device's details from the web service and applies them to the map fragment.
 * request goes through loadDevice, which stores the fetched Device in the fragment's device field
 * and also returns it. response then reads both that field and the returned result to draw the
 * geofence circle, fill the four phone-number slots, refresh an open input popup and set the
 * Bluetooth button. Without an SHX520Device_Config every slot becomes an empty string, and the
 * work mode and the Bluetooth button are left alone.
 */
package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.Device;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.entity.SHX520Device_Config;
import cn.dalridex.safewatch.entity.User;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

class GoogleMapFragment$DeviceDetailAction extends ApiAction
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$DeviceDetailAction(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public Object request(int api)
  {
    return loadDevice(api);
  }

  public Device loadDevice(int api)
  {
    this.fragment.logger.debug("LoadDeviceDetailTask", "LoadDeviceDetailTask开始获取设备信息...");
    Map params = new HashMap<>();
    // The static current user is filled from the object the activity holds under "curUser" when it
    // is not yet set. If it is still null, no call is made and the device stored earlier is
    // returned unchanged.
    if (ManbuConfig.curUser == null) {
      ManbuConfig.curUser = (User)this.fragment.activity.getObject("curUser");
    }
    if (ManbuConfig.curUser != null)
    {
      params.put("SerialNumber", ManbuConfig.getCurDeviceSerialnumber());
      this.fragment.device = WebServiceClient.getInstance().callWithMap(Api.getApi(api), params, Device.class, this.fragment.activity);
    }
    return this.fragment.device;
  }

  @Override
  public void response(ReturnValue value)
  {
    Device loaded = (Device)value.result;
    this.fragment.logger.debug("loadDeviceDetail()", "获取完毕！result: " + loaded);
    if (value.isSuccess)
    {
      LatLng fenceCenter = new LatLng(loaded.getGF_Offset_Lat(), loaded.getGF_Offset_Lng());
      // The circle is drawn only for a positive GF_Width. Its radius comes from the stored
      // device's width and falls back to 500 when no device is stored.
      if (loaded.getGF_Width() > 0)
      {
        int radius = 500;
        if (this.fragment.device != null) {
          radius = this.fragment.device.getGF_Width();
        }
        this.fragment.drawCircle(fenceCenter, radius);
      }
      SHX520Device_Config config = this.fragment.device.getSHX520Device_Config();
      int hasConfig;
      if (config != null) {
        hasConfig = 1;
      } else {
        hasConfig = 0;
      }
      if (hasConfig != 0) {
        ManbuConfig.switchWorkMode(this.fragment.activity, config.getWorkMode());
      }
      // The slots are fixed: 0 is button one, 1 is button two, 2 is SOS and 3 is listen. A missing
      // config or a null number gives an empty string.
      this.fragment.phoneNumbers[0] = (hasConfig != 0) && (config.getButtonNo1() != null) ? config.getButtonNo1() : "";
      this.fragment.phoneNumbers[1] = (hasConfig != 0) && (config.getButtonNo2() != null) ? config.getButtonNo2() : "";
      this.fragment.phoneNumbers[2] = (hasConfig != 0) && (config.getSOSNo() != null) ? config.getSOSNo() : "";
      this.fragment.phoneNumbers[3] = (hasConfig != 0) && (config.getListenNo() != null) ? config.getListenNo() : "";
      // Refresh the number shown in an open input popup.
      if ((this.fragment.inputPopup != null) && (this.fragment.inputPopup.isShowing()))
      {
        // The edit's tag holds the drawable id of the button that opened the popup. An unknown id
        // keeps the previous dialNumber, which is still written back into the edit below.
        switch ((Integer)this.fragment.inputEdit.getTag())
        {
        case R.drawable.call: 
          this.fragment.dialNumber = this.fragment.phoneNumbers[0];
          break;
        case R.drawable.listen: 
          this.fragment.dialNumber = this.fragment.phoneNumbers[3];
          break;
        case R.drawable.recycle: 
          this.fragment.dialNumber = this.fragment.phoneNumbers[1];
          break;
        case R.drawable.sos: 
          this.fragment.dialNumber = this.fragment.phoneNumbers[2];
          break;
        default: 
          break;
        }
        this.fragment.inputEdit.setText(this.fragment.dialNumber);
      }
      // The Bluetooth button changes only in mode 1 with a config. The state must be exactly
      // "true" to show as selected, and the tab_track tag mirrors that state.
      if ((this.fragment.mode == 1) && (hasConfig != 0))
      {
        if ("true".equals(config.getBluetoothState()))
        {
          this.fragment.bluetoothButton.setBackgroundResource(R.drawable.tab_track_selected_bg);
          this.fragment.bluetoothButton.setTag(R.id.tab_track, true);
        }
        else
        {
          this.fragment.bluetoothButton.setBackgroundResource(R.drawable.tab_track_bg);
          this.fragment.bluetoothButton.setTag(R.id.tab_track, false);
        }
      }
    }
  }
}
