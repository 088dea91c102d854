package cn.dalridex.safewatch.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

class GoogleMapFragment$33$5 implements View.OnClickListener {
    final GoogleMapFragment$OpenPairingPopupAction outer;

    GoogleMapFragment$33$5(GoogleMapFragment$OpenPairingPopupAction param33)
    {
        this.outer = param33;
    }

    @Override
    public void onClick(View paramView)
    {
        BluetoothDevice localBluetoothDevice = (BluetoothDevice)paramView.getTag();
        // Asks the system to make this adapter discoverable, with the device parked in deviceMap
        // under the same request code.
        Intent localIntent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
        localIntent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 500);
        // Key 255 matches the request code below, so the result handler can find the device this
        // request was made for.
        this.outer.fragment.bluetoothPopup.deviceMap.append(255, localBluetoothDevice);
        this.outer.fragment.startActivityForResult(localIntent, 255);
    }
}
