package cn.dalridex.safewatch.fragment;

/**
 * Closes the progress dialog once trace loading ends, whatever the outcome.
 */
class GoogleMapFragment$26$1
  implements Runnable
{
  final GoogleMapFragment$26 traceTask;

  GoogleMapFragment$26$1(GoogleMapFragment$26 traceTask)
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
