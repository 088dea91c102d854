/*
 * Loads the current device's trace for a time range on a background thread and replays it on the
 * map. run fetches the trace string and turns each record into a LatLng in the fragment's shared
 * pointQueue. It then starts a daemon Timer whose tick hands a TraceReplayStep to the UI thread
 * every 200 ms. Each step takes one point, moves the device marker, extends the red polyline and
 * centres the camera; the step that finds the queue empty cancels the timer. Toasts and the
 * progress-dialog dismissal also go through runOnUiThread.
 */
package cn.dalridex.safewatch.fragment;

import android.graphics.Color;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.database.WebServiceClient;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

class GoogleMapFragment$TraceLoader
  implements Runnable
{
  final GoogleMapFragment fragment;
  private final String startTime;
  private final String endTime;

  GoogleMapFragment$TraceLoader(GoogleMapFragment fragment, String startTime, String endTime)
  {
    this.fragment = fragment;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public void run()
  {
    try
    {
      WebServiceClient webServiceClient = WebServiceClient.getInstance();
      String serialnumber = ManbuConfig.getCurDeviceSerialnumber();
      // An empty serial is treated like null, meaning no device is chosen, so only a toast is
      // shown and nothing is fetched.
      if ((serialnumber == null) || ("".equals(serialnumber)))
      {
        this.fragment.activity.runOnUiThread(new NoDeviceToast(this));
      }
      else
      {
        // The queue is created only once; points an earlier load left unplayed are dropped, so the
        // replay starts with this trace.
        if (this.fragment.pointQueue == null)
          this.fragment.pointQueue = new ConcurrentLinkedQueue<>();
        else
          this.fragment.pointQueue.clear();
        String trace = webServiceClient.getDeviceTraceData(serialnumber, this.startTime, this.endTime, this.fragment.activity);
        // A null or empty reply skips to the no-trace toast below.
        if ((trace != null) && (!trace.equals("")))
        {
          // Records are split on ';' and fields on ','. For example,
          // "a,b,22.5,114.0;a,b,22.6,114.1" queues two points: (22.5, 114.0), then (22.6, 114.1).
          String[] points = trace.split(";");
          for (int i = 0; i < points.length; i++)
          {
            // fields 2 and 3 of each point hold latitude and longitude
            String[] fields = points[i].split(",");
            double latitude = Double.parseDouble(fields[2]);
            double longitude = Double.parseDouble(fields[3]);
            LatLng latLng = new LatLng(latitude, longitude);
            this.fragment.pointQueue.offer(latLng);
          }
          // stopTimer is called before the fields are replaced, because the old Timer and
          // TimerTask references are overwritten next.
          this.fragment.stopTimer();
          // true makes the Timer thread a daemon, so it does not keep the process alive.
          this.fragment.timer = new Timer(true);
          final TraceReplayStep replay = new TraceReplayStep(this);
          // The map may only be changed on the UI thread, so each tick hands the replay step there.
          this.fragment.timerTask = new TimerTask()
          {
            @Override
            public void run()
            {
              fragment.activity.runOnUiThread(replay);
            }
          };
          // The first tick comes at once, then one every 200 ms. With 10 queued points the replay
          // takes about 2 seconds, and the eleventh tick finds the queue empty and cancels the
          // timer.
          this.fragment.timer.schedule(this.fragment.timerTask, 0L, 200L);
          return;
        }
        this.fragment.activity.runOnUiThread(new NoTraceToast(this));
      }
    }
    catch (Exception exception)
    {
      this.fragment.logger.error("StartTrace()", exception);
      // A record that cannot be read ends the load, and the user is told there is no trace.
      this.fragment.activity.runOnUiThread(new NoTraceToast(this));
      return;
    }
    finally
    {
      // Runs on every exit: after the timer is scheduled, after either toast and after an
      // exception. The progress dialog therefore closes even while the replay is still going.
      this.fragment.activity.runOnUiThread(new DismissTraceProgress(this));
    }
  }

  /**
   * Dismisses the fragment's progress dialog; a null dialog is skipped.
   */
  static class DismissTraceProgress
    implements Runnable
  {
    final GoogleMapFragment$TraceLoader traceTask;

    DismissTraceProgress(GoogleMapFragment$TraceLoader traceTask)
    {
      this.traceTask = traceTask;
    }

    @Override
    public void run()
    {
      if (this.traceTask.fragment.progressDialog != null)
        this.traceTask.fragment.progressDialog.dismiss();
    }
  }

  /**
   * Though it is a TimerTask, it is only run through runOnUiThread, and each call consumes at most
   * one queued point.
   */
  static class TraceReplayStep extends TimerTask
  {
    final GoogleMapFragment$TraceLoader traceTask;

    TraceReplayStep(GoogleMapFragment$TraceLoader traceTask)
    {
      this.traceTask = traceTask;
    }

    @Override
    public void run()
    {
      if (this.traceTask.fragment.pointQueue.size() != 0)
      {
        // pendingCount takes the queue size before the poll, but only while it is still zero, so
        // it holds the number of points queued at that first step.
        if (this.traceTask.fragment.pendingCount == 0)
          this.traceTask.fragment.pendingCount = this.traceTask.fragment.pointQueue.size();
        this.traceTask.fragment.lastLatLng = this.traceTask.fragment.pointQueue.poll();
        // The history marker goes on the first path point once the path holds one. With an empty
        // path at the start, this happens on the second step, since step one adds the first point.
        if ((this.traceTask.fragment.historyMarker == null) && (this.traceTask.fragment.pathPoints != null) && (this.traceTask.fragment.pathPoints.size() > 0))
        {
          LatLng firstPoint = this.traceTask.fragment.pathPoints.get(0);
          this.traceTask.fragment.historyMarker = this.traceTask.fragment.addMarker(firstPoint);
        }
        if (this.traceTask.fragment.deviceMarker == null)
        {
          // Created at the first point with a centred anchor, the device name as title and a
          // default pin of hue 210, and made draggable.
          MarkerOptions markerOptions = new MarkerOptions().position(this.traceTask.fragment.lastLatLng).anchor(0.5F, 0.5F).title(ManbuConfig.CurDevice.getDeviecName()).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).draggable(true);
          this.traceTask.fragment.deviceMarker = this.traceTask.fragment.googleMap.addMarker(markerOptions);
        }
        else
        {
          this.traceTask.fragment.deviceMarker.setPosition(this.traceTask.fragment.lastLatLng);
        }
        // With 0 or 1 path points, the new point is always appended. From 2 points on, a point
        // equal to the last one is not appended but gets a marker instead. For example, A, B, B
        // gives [A], then [A,B], then a marker at B with the path still [A,B].
        if (this.traceTask.fragment.pathPoints.size() > 1)
        {
          LatLng lastPoint = this.traceTask.fragment.pathPoints.get(-1 + this.traceTask.fragment.pathPoints.size());
          if (!this.traceTask.fragment.lastLatLng.equals(lastPoint))
            this.traceTask.fragment.pathPoints.add(this.traceTask.fragment.lastLatLng);
          else
            this.traceTask.fragment.addMarker(lastPoint);
        }
        else
        {
          this.traceTask.fragment.pathPoints.add(this.traceTask.fragment.lastLatLng);
        }
        // The polyline is created only once the path has two points, the fewest a line needs.
        if ((this.traceTask.fragment.trackLine == null) && (this.traceTask.fragment.pathPoints.size() > 1))
        {
          PolylineOptions polylineOptions = new PolylineOptions();
          polylineOptions.color(Color.RED).width(6.0F).addAll(this.traceTask.fragment.pathPoints);
          this.traceTask.fragment.trackLine = this.traceTask.fragment.googleMap.addPolyline(polylineOptions);
        }
        // From three points on, the existing line is given the whole list again; at exactly two,
        // it was just built with those points.
        if (this.traceTask.fragment.pathPoints.size() > 2)
          this.traceTask.fragment.trackLine.setPoints(this.traceTask.fragment.pathPoints);
        // The camera jumps, without animation, to each new point at the fragment's zoomLevel.
        this.traceTask.fragment.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(this.traceTask.fragment.lastLatLng, this.traceTask.fragment.zoomLevel));
      }
      else
      {
        try
        {
          // An empty queue means the replay is over, so the timer is cancelled; an error here is
          // only logged.
          this.traceTask.fragment.timer.cancel();
        }
        catch (Exception exception)
        {
          this.traceTask.fragment.logger.error("StartTrace()", exception);
        }
      }
    }
  }

  /**
   * Shown when the reply is empty or when any record fails to parse.
   */
  static class NoTraceToast
    implements Runnable
  {
    final GoogleMapFragment$TraceLoader traceTask;

    NoTraceToast(GoogleMapFragment$TraceLoader traceTask)
    {
      this.traceTask = traceTask;
    }

    @Override
    public void run()
    {
      ToastUtil.show(this.traceTask.fragment.activity, this.traceTask.fragment.activity.getResources().getString(R.string.no_track_data));
    }
  }

  /**
   * Shown when no serial number is set for the current device.
   */
  static class NoDeviceToast
    implements Runnable
  {
    final GoogleMapFragment$TraceLoader traceTask;

    NoDeviceToast(GoogleMapFragment$TraceLoader traceTask)
    {
      this.traceTask = traceTask;
    }

    @Override
    public void run()
    {
      ToastUtil.show(this.traceTask.fragment.activity, this.traceTask.fragment.activity.getResources().getString(R.string.please_choice_device));
    }
  }
}
