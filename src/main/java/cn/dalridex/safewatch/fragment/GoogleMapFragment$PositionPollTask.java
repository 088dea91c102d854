/*
 * Polls the current device and its location on a timer thread, then redraws it on the map on the
 * UI thread. run() queries the web service with the current serial number and replaces the shared
 * ManbuConfig.CurDevice with the reply. It then posts DrawPosition; a null reply skips the redraw.
 * DrawPosition creates or moves the device marker and recentres the camera. It clears the locate
 * spinner when a manual locate is pending, and in mode 2 it extends a track line. An exception
 * while drawing stops the timer once the fragment is no longer the activity's current fragment.
 */
package cn.dalridex.safewatch.fragment;

import android.graphics.Color;
import android.view.View;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

class GoogleMapFragment$PositionPollTask extends TimerTask
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PositionPollTask(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    // Stored on every tick, so the fragment holds the thread of the most recent run.
    this.fragment.pollThread = Thread.currentThread();
    Map params = new HashMap();
    params.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
    // This web-service call blocks the timer thread, which is why all drawing is posted to the UI
    // thread afterwards.
    MobileDevicAndLocation location = this.fragment.webService.callWithMap(Api.getApi(Api.GetMobileDevicAndLocation), params, MobileDevicAndLocation.class, this.fragment.activity);
    if (location != null)
    {
      // The shared current device is overwritten with the fresh reply before drawing, so
      // DrawPosition reads this value.
      ManbuConfig.CurDevice = location;
      this.fragment.activity.runOnUiThread(new DrawPosition(this));
    }
  }

  static class DrawPosition
    implements Runnable
  {
    final GoogleMapFragment$PositionPollTask pollTask;

    DrawPosition(GoogleMapFragment$PositionPollTask pollTask)
    {
      this.pollTask = pollTask;
    }

    @Override
    public void run()
    {
      try
      {
        if (ManbuConfig.CurDevice != null)
        {
          this.pollTask.fragment.logger.info("画", "绘制界面:" + this.pollTask.fragment.mode);
          // The position is refreshed from CurDevice only in modes 1 and 2, or when no position is
          // known yet. In other modes a known lastLatLng stays, so the marker keeps its old spot.
          if ((this.pollTask.fragment.mode == 1) || (this.pollTask.fragment.mode == 2) || (this.pollTask.fragment.lastLatLng == null))
          {
            GoogleMapFragment fragment = this.pollTask.fragment;
            // Counts refreshes. Starting from 0, the sixth refresh takes retryTimes to 6, which
            // shows the tracking-on toast and resets the count to 0.
            fragment.retryTimes = (1 + fragment.retryTimes);
            if (this.pollTask.fragment.retryTimes > 5)
            {
              this.pollTask.fragment.retryTimes = 0;
              ToastUtil.show(this.pollTask.fragment.activity, this.pollTask.fragment.activity.getResources().getString(R.string.tracking_on));
            }
            if (ManbuConfig.CurDevice == null)
              return;
            this.pollTask.fragment.lastLatLng = new LatLng(ManbuConfig.CurDevice.getOffsetLat(), ManbuConfig.CurDevice.getOffsetLng());
          }
          // The marker is created once and moved in place afterwards, so repeated ticks do not add
          // more markers.
          if (this.pollTask.fragment.deviceMarker == null)
          {
            MarkerOptions markerOptions = new MarkerOptions().position(this.pollTask.fragment.lastLatLng).anchor(0.5F, 0.5F).title(ManbuConfig.CurDevice.getDeviecName()).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).draggable(true);
            this.pollTask.fragment.deviceMarker = this.pollTask.fragment.googleMap.addMarker(markerOptions);
          }
          else
          {
            this.pollTask.fragment.deviceMarker.setPosition(this.pollTask.fragment.lastLatLng);
            this.pollTask.fragment.deviceMarker.setTitle(ManbuConfig.CurDevice.getDeviecName());
          }
          // autoStart forces zoom 16 on the first draw only. After that the flag is cleared and
          // the camera uses whatever zoomLevel holds.
          if (this.pollTask.fragment.autoStart)
          {
            this.pollTask.fragment.zoomLevel = 16.0F;
            this.pollTask.fragment.autoStart = false;
          }
          // The camera recentres on the device at every tick.
          this.pollTask.fragment.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(this.pollTask.fragment.lastLatLng, this.pollTask.fragment.zoomLevel));
          // The locate spinner and its pending timeout are cleared only while the done image is
          // hidden.
          if (View.GONE == this.pollTask.fragment.locateDoneImage.getVisibility())
          {
            this.pollTask.fragment.locateAnimation.cancel();
            this.pollTask.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.LOCATE_TIMEOUT_TOKEN);
            // The locate button's tag marks a pending manual locate; clearing it here makes the
            // success messages appear once per request.
            if ((Boolean)this.pollTask.fragment.locateImage.getTag(R.id.locate_btn))
            {
              this.pollTask.fragment.locateImage.setTag(R.id.locate_btn, false);
              this.pollTask.fragment.progressText.showMessage(R.string.located, 0L, null, false);
              this.pollTask.fragment.progressText.showMessage(R.string.command_succeeded, 1000L, null, true);
              if (this.pollTask.fragment.deviceMarker.isInfoWindowShown())
                this.pollTask.fragment.deviceMarker.hideInfoWindow();
              this.pollTask.fragment.deviceMarker.showInfoWindow();
            }
          }
          if (2 == this.pollTask.fragment.mode)
          {
            // A point is appended only if it differs from the last one, so a device that has not
            // moved adds nothing; the first point is always added.
            if (this.pollTask.fragment.pathPoints.size() > 0)
            {
              LatLng lastPoint = this.pollTask.fragment.pathPoints.get(-1 + this.pollTask.fragment.pathPoints.size());
              if (!this.pollTask.fragment.lastLatLng.equals(lastPoint))
                this.pollTask.fragment.pathPoints.add(this.pollTask.fragment.lastLatLng);
            }
            else
            {
              this.pollTask.fragment.pathPoints.add(this.pollTask.fragment.lastLatLng);
            }
            // The polyline is created when the path first has two points and no line exists yet,
            // and it is built from the whole list.
            if ((this.pollTask.fragment.trackLine == null) && (this.pollTask.fragment.pathPoints.size() > 1))
            {
              PolylineOptions polylineOptions = new PolylineOptions();
              polylineOptions.color(Color.BLUE).width(6.0F).addAll(this.pollTask.fragment.pathPoints);
              this.pollTask.fragment.trackLine = this.pollTask.fragment.googleMap.addPolyline(polylineOptions);
            }
            // With three or more points, the existing line is given the full list again.
            if (this.pollTask.fragment.pathPoints.size() > 2)
              this.pollTask.fragment.trackLine.setPoints(this.pollTask.fragment.pathPoints);
          }
        }
        else
        {
          // With no current device, the camera goes to a fixed fallback coordinate at the current
          // zoom.
          this.pollTask.fragment.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(22.5423073294293D, 114.08391416072845D), this.pollTask.fragment.zoomLevel));
        }
      }
      catch (Exception exception)
      {
        this.pollTask.fragment.logger.debug("StartTime()", exception.getMessage());
        // The cast requires the host activity to be a MainActivity.
        if ((this.pollTask.fragment.activity == null) || (this.pollTask.fragment != ((MainActivity) this.pollTask.fragment.activity).getCurrentFragment()))
          this.pollTask.fragment.stopTimer();
      }
    }
  }
}
