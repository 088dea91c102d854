package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.ManbuConfig;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.TimerTask;

/**
 * Replays the queued trace points one per tick, moving the marker, extending the red line and
 * following with the camera.
 */
class GoogleMapFragment$26$2 extends TimerTask
{
  final GoogleMapFragment$TraceLoader traceTask;

  GoogleMapFragment$26$2(GoogleMapFragment$TraceLoader traceTask)
  {
    this.traceTask = traceTask;
  }

  @Override
  public void run()
  {
    if (this.traceTask.fragment.pointQueue.size() != 0)
    {
      // pendingCount records the queue size at the first tick and is not reset within this task.
      if (this.traceTask.fragment.pendingCount == 0)
        this.traceTask.fragment.pendingCount = this.traceTask.fragment.pointQueue.size();
      this.traceTask.fragment.lastLatLng = ((LatLng)this.traceTask.fragment.pointQueue.poll());
      // The start-of-trace marker is placed only once, on the first recorded path point.
      if ((this.traceTask.fragment.historyMarker == null) && (this.traceTask.fragment.pathPoints != null) && (this.traceTask.fragment.pathPoints.size() > 0))
      {
        LatLng firstPoint = (LatLng)this.traceTask.fragment.pathPoints.get(0);
        this.traceTask.fragment.historyMarker = this.traceTask.fragment.addMarker(firstPoint);
      }
      if (this.traceTask.fragment.deviceMarker == null)
      {
        MarkerOptions markerOptions = new MarkerOptions().position(this.traceTask.fragment.lastLatLng).anchor(0.5F, 0.5F).title(ManbuConfig.CurDevice.getDeviecName()).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).draggable(true);
        this.traceTask.fragment.deviceMarker = this.traceTask.fragment.googleMap.addMarker(markerOptions);
      }
      else
      {
        this.traceTask.fragment.deviceMarker.setPosition(this.traceTask.fragment.lastLatLng);
      }
      if (this.traceTask.fragment.pathPoints.size() > 1)
      {
        LatLng lastPoint = (LatLng)this.traceTask.fragment.pathPoints.get(-1 + this.traceTask.fragment.pathPoints.size());
        // A repeated point is not added to the path; a marker is dropped on it instead.
        if (!this.traceTask.fragment.lastLatLng.equals(lastPoint))
          this.traceTask.fragment.pathPoints.add(this.traceTask.fragment.lastLatLng);
        else
          this.traceTask.fragment.addMarker(lastPoint);
      }
      else
      {
        this.traceTask.fragment.pathPoints.add(this.traceTask.fragment.lastLatLng);
      }
      if ((this.traceTask.fragment.trackLine == null) && (this.traceTask.fragment.pathPoints.size() > 1))
      {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(-65536).width(6.0F).addAll(this.traceTask.fragment.pathPoints);
        this.traceTask.fragment.trackLine = this.traceTask.fragment.googleMap.addPolyline(polylineOptions);
      }
      // From three points on, the existing line gets the whole path again rather than a new
      // polyline.
      if (this.traceTask.fragment.pathPoints.size() > 2)
        this.traceTask.fragment.trackLine.setPoints(this.traceTask.fragment.pathPoints);
      this.traceTask.fragment.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(this.traceTask.fragment.lastLatLng, this.traceTask.fragment.zoomLevel));
    }
    else
    {
      // An empty queue ends the replay by cancelling the timer.
      try
      {
        this.traceTask.fragment.timer.cancel();
      }
      catch (Exception exception)
      {
        this.traceTask.fragment.logger.error("StartTrace()", exception);
      }
    }
  }
}
