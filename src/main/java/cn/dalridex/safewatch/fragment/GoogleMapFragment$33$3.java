package cn.dalridex.safewatch.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

/**
 * Asks for discoverable mode for 500 seconds and keeps the tagged device under request code 204
 * until the result returns.
 */
class GoogleMapFragment$33$3
  implements View.OnClickListener
{
  final GoogleMapFragment$OpenPairingPopupAction owner;

  GoogleMapFragment$33$3(GoogleMapFragment$OpenPairingPopupAction owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(View view)
  {
    BluetoothDevice device = (BluetoothDevice)view.getTag();
    Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
    intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 500);
    // Stored before the activity starts so the result handler can find the device under the same
    // code.
    this.owner.fragment.bluetoothPopup.deviceMap.append(204, device);
    this.owner.fragment.startActivityForResult(intent, 204);
  }
}
