/*
 * A Handler bound to the given looper that passes every message to the fragment's
 * handleLocateMessage, so the messages are handled on that looper's thread.
 */
package cn.dalridex.safewatch.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class GoogleMapFragment$LocateHandler extends Handler
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$LocateHandler(GoogleMapFragment fragment, Looper looper)
  {
    super(looper);
    this.fragment = fragment;
  }

  @Override
  public void handleMessage(Message message)
  {
    this.fragment.handleLocateMessage(message);
  }
}
