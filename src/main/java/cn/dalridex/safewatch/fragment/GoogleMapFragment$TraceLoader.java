package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.WebServiceClient;

import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Background job that loads a device trace between the given bounds and starts replaying it on a
 * timer.
 */
class GoogleMapFragment$TraceLoader
  implements Runnable
{
  final GoogleMapFragment fragment;
  private final String prefixWhere;
  private final String suffixWhere;

  GoogleMapFragment$TraceLoader(GoogleMapFragment fragment, String prefixWhere, String suffixWhere)
  {
    this.fragment = fragment;
    this.prefixWhere = prefixWhere;
    this.suffixWhere = suffixWhere;
  }

  @Override
  public void run()
  {
    try
    {
      WebServiceClient webServiceClient = WebServiceClient.getInstance();
      String serialnumber = ManbuConfig.getCurDeviceSerialnumber();
      if ((serialnumber == null) || ("".equals(serialnumber)))
      {
        this.fragment.activity.runOnUiThread(new GoogleMapFragment$26$4(this));
      }
      else
      {
        // The queue is created only once; points an earlier load left unplayed are dropped, so the
        // replay starts with this trace.
        if (this.fragment.pointQueue == null)
          this.fragment.pointQueue = new ConcurrentLinkedQueue<>();
        else
          this.fragment.pointQueue.clear();
        String trace = webServiceClient.getDeviceTraceData(serialnumber, this.prefixWhere, this.suffixWhere, this.fragment.activity);
        if ((trace != null) && (!trace.equals("")))
        {
          // The trace is ";"-separated records with comma-separated fields; a record with fewer
          // than four fields throws and aborts the load.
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
          // Any running timer is stopped before replacing it, so two replays never draw at once.
          this.fragment.stopTimer();
          this.fragment.timer = new Timer(true);
          final GoogleMapFragment$26$2 replay = new GoogleMapFragment$26$2(this);
          // The map may only be changed on the UI thread, so each tick hands the replay step there.
          this.fragment.timerTask = new TimerTask()
          {
            @Override
            public void run()
            {
              fragment.activity.runOnUiThread(replay);
            }
          };
          // Daemon timer, first point drawn at once, then one every 200 ms.
          this.fragment.timer.schedule(this.fragment.timerTask, 0L, 200L);
          return;
        }
        this.fragment.activity.runOnUiThread(new GoogleMapFragment$26$3(this));
      }
    }
    catch (Exception exception)
    {
      this.fragment.logger.error("StartTrace()", exception);
      // A record that cannot be read ends the load, and the user is told there is no trace.
      this.fragment.activity.runOnUiThread(new GoogleMapFragment$26$3(this));
      return;
    }
    finally
    {
      // Runs on every path, including the early return and the exception path, so the dialog never
      // stays open.
      this.fragment.activity.runOnUiThread(new GoogleMapFragment$26$1(this));
    }
  }
}
