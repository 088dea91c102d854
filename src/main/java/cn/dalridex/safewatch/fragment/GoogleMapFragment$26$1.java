package cn.dalridex.safewatch.fragment;

/**
 * Closes the progress dialog once trace loading ends, whatever the outcome.
 */
class GoogleMapFragment$26$1
  implements Runnable
{
  final GoogleMapFragment$TraceLoader traceTask;

  GoogleMapFragment$26$1(GoogleMapFragment$TraceLoader traceTask)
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
