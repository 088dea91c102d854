/*
 * Asks the server to enable pairing for the current device, then opens the Bluetooth popup and
 * starts a device scan. checkResponse accepts every result, so isSuccessed never rejects the
 * reply. response turns Bluetooth on if needed, builds the popup once and wires five click
 * listeners. The connect button sends a disconnect message to the service messenger, the scan
 * button restarts discovery, and a tapped paired or unpaired device asks for the phone to become
 * discoverable. The delete action removes a bond. Each discoverable request first stores the
 * tapped device in the popup's deviceMap under its request code.
 */
package cn.dalridex.safewatch.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.bluetooth.BluetoothPairer;
import cn.dalridex.safewatch.bluetooth.BluetoothService;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.database.ToastUtil;

import java.util.HashMap;

class GoogleMapFragment$OpenPairingPopupAction extends ApiAction {
    GoogleMapFragment fragment;

    GoogleMapFragment$OpenPairingPopupAction(GoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isSuccessed(Object result)
    {
      return checkResponse((String)result);
    }

    @Override
    public Object request(int api)
    {
      return buildRequest(api);
    }

    public String buildRequest(int api)
    {
      HashMap params = new HashMap();
      params.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
      // Flag is sent as true together with the serial number, and the reply string from
      // callWithMap is returned as the request result.
      params.put("Flag", true);
      return this.fragment.webService.callWithMap(Api.getApi(api), params, String.class, this.fragment.activity);
    }

    public boolean checkResponse(String result)
    {
      return true;
    }

    @Override
    public void response(ReturnValue returnValue) {
        if (returnValue.isSuccess) {
            // If Bluetooth is off and enable() returns false, the user gets a toast and neither
            // the popup nor the scan follows.
            if(!fragment.bluetoothAdapter.isEnabled()&&!fragment.bluetoothAdapter.enable()) {

                    ToastUtil.show(fragment.activity, "蓝牙启动失败!");

                    return;

            }
            // The popup and its listeners are created only once and reused on later replies.
            // setFocusable and setOutsideTouchable let a touch outside the popup close it.
            if(fragment.bluetoothPopup == null) {
                fragment.bluetoothPopup =new GoogleMapFragment$BluetoothPopupWindow(fragment,fragment.activity, android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                fragment.bluetoothPopup.setConnectListener(new DisconnectClickListener(this));
                fragment.bluetoothPopup.setScanListener(new ScanClickListener(this));
                fragment.bluetoothPopup.setPairedClickListener(new ConnectClickListener(this));
                fragment.bluetoothPopup.setDeleteListener(new UnpairClickListener(this));
                fragment.bluetoothPopup.setUnpairedClickListener(new PairClickListener(this));
                fragment.bluetoothPopup.setFocusable(true);
                fragment.bluetoothPopup.setOutsideTouchable(true);
                fragment.bluetoothPopup.setBackgroundDrawable(fragment.activity.getResources().getDrawable(R.drawable.bluetooth_bg));
            }
            //当弹出的时候;
            fragment.bluetoothPopup.showAtLocation(fragment.bluetoothButton,
                    Gravity.CENTER, 0, 0);
            // A scan that is already running is cancelled first, so discovery starts over each
            // time the popup opens.
            if (fragment.bluetoothAdapter.isDiscovering())
                fragment.bluetoothAdapter.cancelDiscovery();
            fragment.bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Sends MSG_DISCONNECT to the bound messenger; a click with no messenger yet does nothing.
     */
    static class DisconnectClickListener
        implements View.OnClickListener
    {
        final GoogleMapFragment$OpenPairingPopupAction owner;

        DisconnectClickListener(GoogleMapFragment$OpenPairingPopupAction owner)
        {
            this.owner = owner;
        }

        @Override
        public void onClick(View view)
        {
            try
            {
                if (this.owner.fragment.messenger != null)
                {
                    Message message = Message.obtain();
                    message.what = BluetoothService.MSG_DISCONNECT;
                    this.owner.fragment.messenger.send(message);
                }
            }
            catch (RemoteException exception)
            {
                // A RemoteException from send is printed and swallowed, so the click simply has no
                // effect.
                exception.printStackTrace();
            }
        }
    }

    static class ScanClickListener
        implements View.OnClickListener
    {
        final GoogleMapFragment$OpenPairingPopupAction owner;

        ScanClickListener(GoogleMapFragment$OpenPairingPopupAction owner)
        {
            this.owner = owner;
        }

        @Override
        public void onClick(View view)
        {
            // Cancelling before starting restarts discovery even while a scan is in progress.
            this.owner.fragment.bluetoothAdapter.cancelDiscovery();
            this.owner.fragment.bluetoothAdapter.startDiscovery();
        }
    }

    static class ConnectClickListener
        implements View.OnClickListener
    {
        final GoogleMapFragment$OpenPairingPopupAction owner;

        ConnectClickListener(GoogleMapFragment$OpenPairingPopupAction owner)
        {
            this.owner = owner;
        }

        @Override
        public void onClick(View view)
        {
            // The view's tag must hold the BluetoothDevice for the row. 500 is the discoverable
            // duration in seconds. 204 is both the deviceMap key and the request code, so the
            // activity result can find this device.
            BluetoothDevice device = (BluetoothDevice)view.getTag();
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 500);
            this.owner.fragment.bluetoothPopup.deviceMap.append(204, device);
            this.owner.fragment.startActivityForResult(intent, 204);
        }
    }

    static class UnpairClickListener implements View.OnClickListener {
        final GoogleMapFragment$OpenPairingPopupAction outer;

        UnpairClickListener(GoogleMapFragment$OpenPairingPopupAction outer)
        {
            this.outer = outer;
        }

        @Override
        public void onClick(View view)
        {
            BluetoothDevice device = (BluetoothDevice)view.getTag();
            try
            {
                // Deleting a paired device removes its bond. The call's boolean result is stored in
                // unbondRequested, which the bond-state receiver later checks before moving the device
                // out of the paired list.
                this.outer.fragment.unbondRequested = BluetoothPairer.removeBond(BluetoothDevice.class, device);
            }
            catch (Exception e)
            {
                // On failure the exception is printed and unbondRequested keeps its earlier value.
                e.printStackTrace();
            }
        }
    }

    static class PairClickListener implements View.OnClickListener {
        final GoogleMapFragment$OpenPairingPopupAction outer;

        PairClickListener(GoogleMapFragment$OpenPairingPopupAction outer)
        {
            this.outer = outer;
        }

        @Override
        public void onClick(View view)
        {
            BluetoothDevice device = (BluetoothDevice)view.getTag();
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 500);
            // This is the same flow as ConnectClickListener but under request code and key 255, so
            // pairing results can be told apart from connect results.
            this.outer.fragment.bluetoothPopup.deviceMap.append(255, device);
            this.outer.fragment.startActivityForResult(intent, 255);
        }
    }
}
