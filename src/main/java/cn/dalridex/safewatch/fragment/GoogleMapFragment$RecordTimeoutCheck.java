/*
 * Runs when the record wait expires. It clears the record button's pending flag, shows a
 * cancelling message, cancels the start-record request and resets the record animation to its
 * first frame.
 */
package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.network.DeviceListAdapter;

class GoogleMapFragment$RecordTimeoutCheck
  implements Runnable
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$RecordTimeoutCheck(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    // The tag under the record_ready key must hold a Long millisecond timestamp; a value at or
    // before now lets the reset proceed, and a future value leaves everything untouched.
    long startTime = (Long)this.fragment.recordButton.getTag(R.string.record_ready);
    if (System.currentTimeMillis() - startTime >= 0L)
    {
      this.fragment.recordButton.setTag(R.id.record_btn, false);
      this.fragment.progressText.showMessage(R.string.cancelling_request, 0L, null, true);
      DeviceListAdapter.cancel(Api.SHX520StartRecord);
      this.fragment.recordAnimation.stop();
      this.fragment.recordAnimation.selectDrawable(0);
    }
  }
}
