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

/**
 * Timer task that fetches the current device and its location on the timer thread, then hands
 * drawing to the UI thread.
 */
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
    // Stores the worker thread so the fragment can reach it later.
    this.fragment.pollThread = Thread.currentThread();
    Map params = new HashMap();
    params.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
    MobileDevicAndLocation location = this.fragment.webService.callWithMap(Api.getApi(Api.GetMobileDevicAndLocation), params, MobileDevicAndLocation.class, this.fragment.activity);
    // A null reply leaves CurDevice and the map as they were.
    if (location != null)
    {
      ManbuConfig.CurDevice = location;
      this.fragment.activity.runOnUiThread(new DrawPosition(this));
    }
  }

  /**
   * Runs on the UI thread after a location poll and redraws the device marker, camera and, in mode
   * 2, the live track.
   */
  static class DrawPosition
    implements Runnable
  {
    final GoogleMapFragment$PositionPollTask locateTask;

    DrawPosition(GoogleMapFragment$PositionPollTask locateTask)
    {
      this.locateTask = locateTask;
    }

    @Override
    public void run()
    {
      try
      {
        if (ManbuConfig.CurDevice != null)
        {
          this.locateTask.fragment.logger.info("画", "绘制界面:" + this.locateTask.fragment.mode);
          // Modes 1 and 2, or no previous fix, take the position from the device just fetched;
          // otherwise the previous lastLatLng is reused.
          if ((this.locateTask.fragment.mode == 1) || (this.locateTask.fragment.mode == 2) || (this.locateTask.fragment.lastLatLng == null))
          {
            GoogleMapFragment fragment = this.locateTask.fragment;
            fragment.retryTimes = (1 + fragment.retryTimes);
            // Each such redraw counts as a retry; after more than five a toast is shown and the
            // counter starts again from zero.
            if (this.locateTask.fragment.retryTimes > 5)
            {
              this.locateTask.fragment.retryTimes = 0;
              ToastUtil.show(this.locateTask.fragment.activity, this.locateTask.fragment.activity.getResources().getString(R.string.tracking_on));
            }
            // CurDevice is a shared static that another thread may clear, so it is checked again
            // before use.
            if (ManbuConfig.CurDevice == null)
              return;
            this.locateTask.fragment.lastLatLng = new LatLng(ManbuConfig.CurDevice.getOffsetLat(), ManbuConfig.CurDevice.getOffsetLng());
          }
          if (this.locateTask.fragment.deviceMarker == null)
          {
            // Created only once; later redraws move and rename the same marker instead of adding new
            // ones.
            MarkerOptions markerOptions = new MarkerOptions().position(this.locateTask.fragment.lastLatLng).anchor(0.5F, 0.5F).title(ManbuConfig.CurDevice.getDeviecName()).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).draggable(true);
            this.locateTask.fragment.deviceMarker = this.locateTask.fragment.googleMap.addMarker(markerOptions);
          }
          else
          {
            this.locateTask.fragment.deviceMarker.setPosition(this.locateTask.fragment.lastLatLng);
            this.locateTask.fragment.deviceMarker.setTitle(ManbuConfig.CurDevice.getDeviecName());
          }
          // The first draw after autoStart forces zoom 16; later draws keep whatever zoom the
          // fragment holds.
          if (this.locateTask.fragment.autoStart)
          {
            this.locateTask.fragment.zoomLevel = 16.0F;
            this.locateTask.fragment.autoStart = false;
          }
          this.locateTask.fragment.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(this.locateTask.fragment.lastLatLng, this.locateTask.fragment.zoomLevel));
          // The locate spinner and its pending timeout are cleared only while the done image is
          // hidden.
          if (View.GONE == this.locateTask.fragment.locateDoneImage.getVisibility())
          {
            this.locateTask.fragment.locateAnimation.cancel();
            this.locateTask.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.LOCATE_TIMEOUT_TOKEN);
            // The tag must already be set to a Boolean, or the cast and unboxing throw and fall into
            // the catch below.
            if ((Boolean)this.locateTask.fragment.locateImage.getTag(R.id.locate_btn))
            {
              this.locateTask.fragment.locateImage.setTag(R.id.locate_btn, false);
              this.locateTask.fragment.progressText.showMessage(R.string.located, 0L, null, false);
              this.locateTask.fragment.progressText.showMessage(R.string.command_succeeded, 1000L, null, true);
              if (this.locateTask.fragment.deviceMarker.isInfoWindowShown())
                this.locateTask.fragment.deviceMarker.hideInfoWindow();
              this.locateTask.fragment.deviceMarker.showInfoWindow();
            }
          }
          // Mode 2 appends a point only when it differs from the last one, so a device standing
          // still adds no duplicates.
          if (2 == this.locateTask.fragment.mode)
          {
            if (this.locateTask.fragment.pathPoints.size() > 0)
            {
              LatLng lastPoint = this.locateTask.fragment.pathPoints.get(-1 + this.locateTask.fragment.pathPoints.size());
              if (!this.locateTask.fragment.lastLatLng.equals(lastPoint))
                this.locateTask.fragment.pathPoints.add(this.locateTask.fragment.lastLatLng);
            }
            else
            {
              this.locateTask.fragment.pathPoints.add(this.locateTask.fragment.lastLatLng);
            }
            // A polyline needs at least two points, so the line is created only once two exist.
            if ((this.locateTask.fragment.trackLine == null) && (this.locateTask.fragment.pathPoints.size() > 1))
            {
              PolylineOptions polylineOptions = new PolylineOptions();
              polylineOptions.color(Color.BLUE).width(6.0F).addAll(this.locateTask.fragment.pathPoints);
              this.locateTask.fragment.trackLine = this.locateTask.fragment.googleMap.addPolyline(polylineOptions);
            }
            // Once there are three or more points the existing line is given the full list again.
            if (this.locateTask.fragment.pathPoints.size() > 2)
              this.locateTask.fragment.trackLine.setPoints(this.locateTask.fragment.pathPoints);
          }
        }
        else
        {
          // With no current device the camera still moves to a fixed fallback point at the current
          // zoom.
          this.locateTask.fragment.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(22.5423073294293D, 114.08391416072845D), this.locateTask.fragment.zoomLevel));
        }
      }
      catch (Exception exception)
      {
        this.locateTask.fragment.logger.debug("StartTime()", exception.getMessage());
        // A failure while this fragment is not the one on screen, or has no activity, stops the
        // polling timer.
        if ((this.locateTask.fragment.activity == null) || (this.locateTask.fragment != ((MainActivity) this.locateTask.fragment.activity).getCurrentFragment()))
          this.locateTask.fragment.stopTimer();
      }
    }
  }
}
