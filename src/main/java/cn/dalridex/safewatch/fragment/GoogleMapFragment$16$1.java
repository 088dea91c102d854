package cn.dalridex.safewatch.fragment;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

class GoogleMapFragment$16$1 extends RequestCallBack<File>
{
  final GoogleMapFragment$PushMessageCallback owner;

  GoogleMapFragment$16$1(GoogleMapFragment$PushMessageCallback paramGoogleMapFragment)
  {
    this.owner = paramGoogleMapFragment;
  }

  // Download failed: remove the partial file and reset the record state.
  @Override
  public void onFailure(HttpException error, String msg)
  {
    this.owner.fragment.logger.error("onFailure()", error.getMessage());
    File localFile = new File(this.owner.fragment.recordPath);
    // Drops the partial download so a stale file is not reused or played.
    if (localFile.exists()) {
      localFile.delete();
    }
    this.owner.fragment.progressText.showMessage(2131230908, 1000L, null, false);
    this.owner.fragment.progressText.showMessage(2131230917, 0L, null, true);
    this.owner.fragment.recordAnimation.stop();
    this.owner.fragment.recordAnimation.selectDrawable(0);
    // Removes pending handler work for the record button before clearing its busy tag.
    this.owner.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.RECORD_TIMEOUT_TOKEN);
    this.owner.fragment.recordButton.setTag(2131558571, Boolean.valueOf(false));
    // Marks the record as not downloaded so playback is not offered.
    this.owner.fragment.recordDownloaded = false;
  }

  @Override
  public void onLoading(long total, long current, boolean isUploading)
  {
  }

  @Override
  public void onSuccess(ResponseInfo<File> responseInfo)
  {
    // Takes the path from the finished download, then resets the record UI before it is played.
    this.owner.fragment.recordDownloaded = true;
    File localFile = responseInfo.result;
    this.owner.fragment.recordPath = localFile.getAbsolutePath();
    this.owner.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.RECORD_TIMEOUT_TOKEN);
    this.owner.fragment.progressText.showMessage(2131230907, 1000L, null, false);
    this.owner.fragment.progressText.showMessage(2131230912, 1000L, null, false);
    this.owner.fragment.recordAnimation.stop();
    this.owner.fragment.recordAnimation.selectDrawable(0);
    this.owner.fragment.recordButton.setTag(2131558571, Boolean.valueOf(false));
    this.owner.fragment.stopVoicePlayback();
    // Playback uses the path just stored, not the one set before the download.
    this.owner.fragment.startPlaying(this.owner.fragment.recordPath);
  }
}
