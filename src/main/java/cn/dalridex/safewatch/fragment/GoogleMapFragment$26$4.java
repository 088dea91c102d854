package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.database.ToastUtil;

/**
 * Toast shown when no current device serial number is available.
 */
class GoogleMapFragment$26$4
  implements Runnable
{
  final GoogleMapFragment$TraceLoader traceTask;

  GoogleMapFragment$26$4(GoogleMapFragment$TraceLoader traceTask)
  {
    this.traceTask = traceTask;
  }

  @Override
  public void run()
  {
    String message = this.traceTask.fragment.activity.getResources().getString(2131230808);
    ToastUtil.show(this.traceTask.fragment.activity, message);
  }
}
