/*
 * Camera screen that scans a barcode and returns its text to the caller. The camera opens through
 * the CameraManager singleton, from onResume when the preview surface exists or else from
 * surfaceCreated, and a CaptureActivityHandler is then created that calls handleDecode with each
 * result. handleDecode beeps, vibrates and finishes with the text under "Code". onPause stops the
 * handler and closes the camera, and each resume sets up the beep player only when the ringer is
 * in normal mode.
 */
package cn.dalridex.safewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.zxing.camera.CameraManager;
import cn.dalridex.safewatch.zxing.decoding.CaptureActivityHandler;
import cn.dalridex.safewatch.zxing.decoding.InactivityTimer;
import cn.dalridex.safewatch.zxing.view.ViewfinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class MipcaActivityCapture
  extends Activity
  implements SurfaceHolder.Callback
{
  /**
   * Notified on each decode and shut down in onDestroy.
   */
  private InactivityTimer inactivityTimer;
  private MediaPlayer mediaPlayer;
  private boolean playBeep;
  private boolean vibrate;
  private CaptureActivityHandler handler;
  /**
   * Whether the preview surface exists, so the camera opens in onResume or in surfaceCreated, not
   * in both.
   */
  private boolean hasSurface;
  private Vector<BarcodeFormat> decodeFormats;
  private String characterSet;
  private ViewfinderView viewfinderView;
  private final MediaPlayer.OnCompletionListener beepListener = new BeepCompletionListener(this);
  
  public ViewfinderView getViewfinderView()
  {
    return this.viewfinderView;
  }
  
  public Handler getHandler()
  {
    return this.handler;
  }
  
  public void drawViewfinder()
  {
    this.viewfinderView.drawViewfinder();
  }
  
  /**
   * Empty text shows a toast and finishes without setting a result, so the caller gets the default
   * canceled result; otherwise it returns RESULT_OK with the text under "Code".
   */
  public void handleDecode(Result result, Bitmap barcode)
  {
    this.inactivityTimer.onActivity();
    playBeepAndVibrate();
    String text = result.getText();
    if (text.equals("")) {
      Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
    }
    else
    {
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putString("Code", text);
      intent.putExtras(bundle);
      setResult(RESULT_OK, intent);
    }
    finish();
  }
  
  /**
   * A camera failure shows a toast and returns before any handler is made, so no decoding starts;
   * an existing handler is kept until onPause clears it.
   */
  private void initCamera(SurfaceHolder surfaceHolder)
  {
    try
    {
      CameraManager.get().openDriver(surfaceHolder);
    }
    catch (IOException e)
    {
      Toast.makeText(this, R.string.scan_camera_error, Toast.LENGTH_SHORT).show();
      return;
    }
    catch (RuntimeException e)
    {
      Toast.makeText(this, R.string.scan_camera_error, Toast.LENGTH_SHORT).show();
      return;
    }
    if (this.handler == null) {
      this.handler = new CaptureActivityHandler(this, this.decodeFormats, this.characterSet);
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camera);
    CameraManager.init(getApplication());
    this.viewfinderView = ((ViewfinderView)findViewById(R.id.viewfinder_view));
    ((Button)findViewById(R.id.close_btn)).setOnClickListener(new CloseClickListener(this));
    this.hasSurface = false;
    this.inactivityTimer = new InactivityTimer(this);
  }
  
  protected void onResume()
  {
    super.onResume();
    SurfaceView surfaceView = (SurfaceView)findViewById(R.id.preview_view);
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    if (this.hasSurface)
    {
      initCamera(surfaceHolder);
    }
    else
    {
      surfaceHolder.addCallback(this);
      // Push buffers are required for a camera preview surface on older Android versions.
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    this.decodeFormats = null;
    this.characterSet = null;
    this.playBeep = true;
    // No beep in silent or vibrate mode.
    if (((AudioManager)getSystemService(AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
      this.playBeep = false;
    }
    initBeepSound();
    this.vibrate = true;
  }
  
  protected void onPause()
  {
    super.onPause();
    if (this.handler != null)
    {
      // The handler is stopped and dropped before the camera closes, so the next initCamera
      // creates a new one.
      this.handler.quitSynchronously();
      this.handler = null;
    }
    CameraManager.get().closeDriver();
  }
  
  protected void onDestroy()
  {
    this.inactivityTimer.shutdown();
    super.onDestroy();
  }
  
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
  
  public void surfaceCreated(SurfaceHolder holder)
  {
    if (!this.hasSurface)
    {
      this.hasSurface = true;
      initCamera(holder);
    }
  }
  
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    this.hasSurface = false;
  }
  
  /**
   * Creates the player once and only while beeping is on; a failed load leaves it null, so
   * playBeepAndVibrate skips the sound.
   */
  private void initBeepSound()
  {
    if ((this.playBeep) && (this.mediaPlayer == null))
    {
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      this.mediaPlayer = new MediaPlayer();
      this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      this.mediaPlayer.setOnCompletionListener(this.beepListener);
      AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
      try
      {
        this.mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        // A quiet beep at a tenth of full volume on both channels.
        this.mediaPlayer.setVolume(0.1F, 0.1F);
        this.mediaPlayer.prepare();
        return;
      }
      catch (IOException e)
      {
        this.mediaPlayer = null;
      }
    }
  }
  
  private void playBeepAndVibrate()
  {
    if ((this.playBeep) && (this.mediaPlayer != null)) {
      this.mediaPlayer.start();
    }
    if (this.vibrate) {
      ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(200L);
    }
  }

  static class BeepCompletionListener
    implements MediaPlayer.OnCompletionListener
  {
    final MipcaActivityCapture capture;

    BeepCompletionListener(MipcaActivityCapture capture)
    {
      this.capture = capture;
    }

    /**
     * Rewinds after each play, so the next decode starts the beep from the beginning.
     */
    public void onCompletion(MediaPlayer mediaPlayer)
    {
      mediaPlayer.seekTo(0);
    }
  }

  static class CloseClickListener
    implements View.OnClickListener
  {
    final MipcaActivityCapture capture;

    CloseClickListener(MipcaActivityCapture capture)
    {
      this.capture = capture;
    }

    /**
     * Finishes without setting a result, so the caller sees it as canceled.
     */
    public void onClick(View view)
    {
      capture.finish();
    }
  }
}
