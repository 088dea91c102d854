package cn.dalridex.safewatch.activity;

import android.media.MediaPlayer;

class MipcaActivityCapture$1
  implements MediaPlayer.OnCompletionListener
{
  final MipcaActivityCapture capture;

  MipcaActivityCapture$1(MipcaActivityCapture capture)
  {
    this.capture = capture;
  }
  
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    mediaPlayer.seekTo(0);
  }
}
