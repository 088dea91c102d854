package cn.dalridex.safewatch.fragment;

import android.view.Gravity;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.database.ToastUtil;

import java.util.HashMap;

/**
 * Server call that enables the feature, then opens the Bluetooth popup and starts a fresh device
 * scan.
 */
class GoogleMapFragment$OpenPairingPopupAction extends ApiAction {
    GoogleMapFragment fragment;

    GoogleMapFragment$OpenPairingPopupAction(GoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isSuccessed(Object paramObject)
    {
      return checkResponse((String)paramObject);
    }

    @Override
    public Object request(int paramInt)
    {
      return buildRequest(paramInt);
    }

    public String buildRequest(int paramInt)
    {
      HashMap localHashMap = new HashMap();
      localHashMap.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
      // Flag is always true here; this action only turns the feature on.
      localHashMap.put("Flag", Boolean.valueOf(true));
      return this.fragment.webService.callWithMap(Api.getApi(paramInt), localHashMap, String.class, this.fragment.activity);
    }

    public boolean checkResponse(String paramString)
    {
      // Every response is treated as successful; the outcome is read from ReturnValue.isSuccess in
      // response().
      return true;
    }

    @Override
    public void response(ReturnValue returnValue) {
        if (returnValue.isSuccess) {
            // enable() runs only when the adapter is off; if it returns false, the popup is not
            // shown.
            if(!fragment.bluetoothAdapter.isEnabled()&&!fragment.bluetoothAdapter.enable()) {

                    ToastUtil.show(fragment.activity, "蓝牙启动失败!");

                    return;

            }
            // The popup and its listeners are built once and reused on later calls, so the
            // listeners are never registered twice.
            if(fragment.bluetoothPopup == null) {
                fragment.bluetoothPopup =new GoogleMapFragment$BluetoothPopupWindow(fragment,fragment.activity, android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                fragment.bluetoothPopup.setConnectListener(new GoogleMapFragment$33$1(this));
                fragment.bluetoothPopup.setScanListener(new GoogleMapFragment$33$2(this));
                fragment.bluetoothPopup.setPairedClickListener(new GoogleMapFragment$33$3(this));
                fragment.bluetoothPopup.setDeleteListener(new GoogleMapFragment$33$4(this));
                fragment.bluetoothPopup.setUnpairedClickListener(new GoogleMapFragment$33$5(this));
                fragment.bluetoothPopup.setFocusable(true);
                fragment.bluetoothPopup.setOutsideTouchable(true);
                fragment.bluetoothPopup.setBackgroundDrawable(fragment.activity.getResources().getDrawable(2130837513));
            }
            //当弹出的时候;
            fragment.bluetoothPopup.showAtLocation(fragment.tabTrackButton,
                    Gravity.CENTER, 0, 0);
            // A scan already running is cancelled first so that startDiscovery begins a new full
            // scan.
            if (fragment.bluetoothAdapter.isDiscovering())
                fragment.bluetoothAdapter.cancelDiscovery();
            fragment.bluetoothAdapter.startDiscovery();
        }
    }
}
