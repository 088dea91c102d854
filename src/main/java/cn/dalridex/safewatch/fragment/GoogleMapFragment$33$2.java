package cn.dalridex.safewatch.fragment;

import android.view.View;

/**
 * Cancels any running discovery before starting a new one, so a scan restarts instead of
 * overlapping.
 */
class GoogleMapFragment$33$2
  implements View.OnClickListener
{
  final GoogleMapFragment$33 owner;

  GoogleMapFragment$33$2(GoogleMapFragment$33 owner)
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
