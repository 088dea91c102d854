package cn.dalridex.safewatch.fragment;

import android.os.Message;
import android.os.RemoteException;
import android.view.View;

/**
 * Sends message 4082 to the bound messenger; a click with no messenger yet does nothing.
 */
class GoogleMapFragment$33$1
  implements View.OnClickListener
{
  final GoogleMapFragment$OpenPairingPopupAction owner;

  GoogleMapFragment$33$1(GoogleMapFragment$OpenPairingPopupAction owner)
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
        message.what = 4082;
        this.owner.fragment.messenger.send(message);
      }
    }
    catch (RemoteException exception)
    {
      exception.printStackTrace();
    }
  }
}
