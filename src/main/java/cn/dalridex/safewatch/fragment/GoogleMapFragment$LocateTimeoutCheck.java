/*
 * Checks whether a locate request has run for two minutes, timed from the Long start time kept in
 * the overlay_frame tag of locateImage.
 */
package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.network.DeviceListAdapter;

class GoogleMapFragment$LocateTimeoutCheck
  implements Runnable
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$LocateTimeoutCheck(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    // 120000 ms is two minutes, and below that nothing happens. On timeout the query is cancelled,
    // the timer is restarted and the animation is cancelled.
    if (System.currentTimeMillis() - (Long)this.fragment.locateImage.getTag(R.id.overlay_frame) >= 120000L)
    {
      this.fragment.locateImage.setTag(R.id.locate_btn, false);
      this.fragment.progressText.showMessage(R.string.cancelling_request, 100L, null, false);
      DeviceListAdapter.cancel(Api.SHX520SigleAddressQuery);
      this.fragment.stopTimer();
      this.fragment.startTimer();
      this.fragment.progressText.showMessage(R.string.command_failed, 0L, null, true);
      this.fragment.locateAnimation.cancel();
    }
  }
}
