/*
 * Tracks the binding to the Bluetooth service. On connect it wraps the binder in a Messenger
 * stored on the fragment, and on disconnect it sets that field back to null.
 */
package cn.dalridex.safewatch.fragment;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class GoogleMapFragment$BluetoothServiceConnection
  implements ServiceConnection
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$BluetoothServiceConnection(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    this.fragment.logger.warn("ServiceConnection", "--onServiceDisconnected--");
    // Code that uses messenger must check it for null, since it stays null until the service
    // connects again.
    this.fragment.messenger = null;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    this.fragment.logger.debug("ServiceConnection", "--onServiceConnected--");
    this.fragment.messenger = new Messenger(service);
  }
}
