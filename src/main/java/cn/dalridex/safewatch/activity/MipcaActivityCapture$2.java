package cn.dalridex.safewatch.activity;

import android.view.View;

class MipcaActivityCapture$2
  implements View.OnClickListener
{
  final MipcaActivityCapture capture;

  MipcaActivityCapture$2(MipcaActivityCapture capture)
  {
    this.capture = capture;
  }
  
  public void onClick(View view)
  {
    capture.finish();
  }
}
