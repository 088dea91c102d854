/*
 * Builds the toggle request from the current device serial number and a Flag, then updates the
 * Bluetooth button's look from the reply. Turning Bluetooth on also opens the system Bluetooth
 * settings screen.
 */
package cn.dalridex.safewatch.fragment;

import android.content.Intent;
import android.provider.Settings;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.database.WebServiceClient;

import java.util.HashMap;

/**
 * Server call that turns the watch's Bluetooth on or off; disable selects which, and response()
 * updates the Bluetooth button to match.
 */
class GoogleMapFragment$BluetoothToggleAction extends ApiAction {
    final GoogleMapFragment fragment;
   private final boolean disable;
   GoogleMapFragment$BluetoothToggleAction(GoogleMapFragment fragment,boolean disable)
   {
       this.fragment=fragment;
       this.disable = disable;
   }


    @Override
    public boolean isSuccessed(Object result)
    {
        return checkResponse((String)result);
    }

    @Override
    public Object request(int api)
    {
       return  buildRequest(api);
    }

    public String buildRequest(int api)
    {
      HashMap params = new HashMap();
      params.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
      // Flag is the inverse of disable: disable true sends Flag false, and disable false sends
      // Flag true.
      params.put("Flag", !this.disable);
      return this.fragment.webService.callWithMap(Api.getApi(api), params, String.class, this.fragment.activity);
    }

    public boolean checkResponse(String result)
    {
      // Accepts every reply, null included, so the reply is judged in response() by comparing it
      // with "0".
      return true;
    }

    @Override
    public void response(ReturnValue returnValue)
    {
        // A result other than 0 keeps the old state and shows why, as the watch commands do.
        if (!"0".equals(returnValue.result)) {
            // A null result shows operation_failed; any other value that is not "0", such as "1",
            // shows device_offline.
            fragment.progressText.showMessage(returnValue.result == null ? R.string.operation_failed
                    : R.string.device_offline, 0L, null, true);
            return;
        }
        // The server result is shown to the user before the state changes.
        ToastUtil.show(fragment.activity, returnValue.result.toString());
        if (returnValue.isSuccess) {
            if (!this.disable) {
                // The on state is stored as a tag on the button under the tab_track id and shown
                // with the selected background.
                fragment.bluetoothButton.setTag(R.id.tab_track, true);
                fragment.bluetoothButton.setBackgroundResource(R.drawable.tab_track_selected_bg);


                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // The system Bluetooth settings screen is opened with request code 3822, and then
                // the shared WebServiceClient.cookieStore is set to null.
                fragment.startActivityForResult(intent, 3822);
                WebServiceClient.cookieStore = null;
            } else {

                    fragment.bluetoothButton.setTag(R.id.tab_track, false);
                    fragment.bluetoothButton.setBackgroundResource(R.drawable.tab_track_bg);

            }
        }else if(returnValue.isSuccess == false){
            // When isSuccess is false, the button goes back to the off look whichever way was
            // asked.
            fragment.bluetoothButton.setTag(R.id.tab_track, false);
            fragment.bluetoothButton.setBackgroundResource(R.drawable.tab_track_bg);
        }
    }
}
