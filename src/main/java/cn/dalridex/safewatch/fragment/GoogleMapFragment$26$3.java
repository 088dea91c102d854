package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.database.ToastUtil;

/**
 * Toast shown when the trace query returns null or an empty string.
 */
class GoogleMapFragment$26$3
  implements Runnable
{
  final GoogleMapFragment$TraceLoader traceTask;

  GoogleMapFragment$26$3(GoogleMapFragment$TraceLoader traceTask)
  {
    this.traceTask = traceTask;
  }

  @Override
  public void run()
  {
    String message = this.traceTask.fragment.activity.getResources().getString(2131230836);
    ToastUtil.show(this.traceTask.fragment.activity, message);
  }
}
