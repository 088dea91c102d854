package cn.dalridex.safewatch.fragment;

import android.view.View;

/**
 * Cancels any running discovery before starting a new one, so a scan restarts instead of
 * overlapping.
 */
class GoogleMapFragment$33$2
  implements View.OnClickListener
{
  final GoogleMapFragment$OpenPairingPopupAction owner;

  GoogleMapFragment$33$2(GoogleMapFragment$OpenPairingPopupAction owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(View view)
  {
    this.owner.fragment.bluetoothAdapter.cancelDiscovery();
    this.owner.fragment.bluetoothAdapter.startDiscovery();
  }
}
