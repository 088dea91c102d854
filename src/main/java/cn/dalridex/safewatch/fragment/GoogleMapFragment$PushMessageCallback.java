/*
 * Reacts to real-time pushed messages while the map fragment is visible. execute() reads the last
 * message from the fragment's pop data, and only in mode 1 does it act. It shows a
 * Bluetooth-disconnect alarm and logs a location message. A voice message is handled only when a
 * record request is pending; it builds a download URL and a local path from the message content.
 * The path is accepted only if it resolves under the recording directory, and
 * RecordingDownloadCallback then fetches the file. On success the callback plays the file; on
 * failure it deletes the file and reports the error. Both outcomes reset the record button state.
 */
package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.MG_UserMsgM;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.List;

class GoogleMapFragment$PushMessageCallback
  implements BaseFragment.ActionCallBack
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$PushMessageCallback(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  // Reacts to the latest pushed message; a finished device recording gets downloaded.
  @Override
  public boolean execute()
  {
    // The result is false only when the fragment is visible and has no message list; a hidden
    // fragment reports true.
    boolean handled = true;
    if (!this.fragment.isHidden())
    {
      List messages = (List)this.fragment.getPopData().get("RealTimeUpdatePopMessages");
      if (messages != null)
      {
        // Only the newest entry is read, so the list must be non-empty here.
        MG_UserMsgM message = (MG_UserMsgM)messages.get(-1 + messages.size());
        if (this.fragment.mode == 1)
        {
          // Message kinds are matched by their exact description string.
          if ("[SHX520_0088_Bluetooth_disconnect]".equals(message.getDesc())) {
            this.fragment.progressText.showMessage(R.string.bluetooth_disconnect_alarm, 0L, null, true);
          }
          if ("[SHX520_004_Location]".equals(message.getDesc()))
          {
            this.fragment.logger.info(this.fragment.logTag, "宝贝定位成功!");
          }
          else if ("[SHX520_434B_Voice]".equals(message.getDesc()))
          {
            this.fragment.logger.info(this.fragment.logTag, "设备录音成功!");
            // This tag marks a recording that RecordAction started successfully; voice pushes
            // without it are ignored.
            if ((Boolean)this.fragment.recordButton.getTag(R.id.record_btn))
            {
              this.fragment.progressText.showMessage(R.string.located, 0L, null, false);
              // One HttpUtils is created lazily and reused for later downloads.
              if (this.fragment.downloader == null) {
                this.fragment.downloader = new HttpUtils();
              }
              // The message content names both the remote and the local file. For content X, the
              // URL is RECORED_URL_BEFORE+X and the local path is RECORED_DIR+X.awr.
              String recordUrl = ManbuConfig.RECORED_URL_BEFORE + message.getContext();
              String localPath = ManbuConfig.RECORED_DIR + message.getContext() + ".awr";
              // Content with path segments such as ../ can resolve outside the directory. Such
              // names are refused, and the record state is reset the same way as after a failed
              // download.
              if (!isInsideDir(ManbuConfig.RECORED_DIR, localPath))
              {
                this.fragment.logger.error(this.fragment.logTag, "invalid record name: " + message.getContext());
                this.fragment.progressText.showMessage(R.string.cancelling_request, 1000L, null, false);
                this.fragment.progressText.showMessage(R.string.play_recording_error, 0L, null, true);
                this.fragment.recordAnimation.stop();
                this.fragment.recordAnimation.selectDrawable(0);
                this.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.RECORD_TIMEOUT_TOKEN);
                this.fragment.recordButton.setTag(R.id.record_btn, false);
                this.fragment.recordDownloaded = false;
                return handled;
              }
              // recordPath is set before the download starts so the failure callback can delete
              // the file at that path.
              this.fragment.recordPath = localPath;
              this.fragment.downloader.download(recordUrl, this.fragment.recordPath, true, true, new RecordingDownloadCallback(this));
            }
          }
        }
      }
      else
      {
        handled = false;
      }
    }
    return handled;
  }

  /**
   * Canonicalises both paths and walks the target's parents upward, returning true only if one of
   * them equals the directory. A path equal to the directory itself fails, because the walk starts
   * at its parent.
   */
  private static boolean isInsideDir(String dir, String path)
  {
    try
    {
      File base = new File(dir == null ? "" : dir).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
        if (f.equals(base)) {
          return true;
        }
      }
      return false;
    }
    catch (IOException e)
    {
      // Any I/O error during canonicalisation rejects the path.
      return false;
    }
  }

  static class RecordingDownloadCallback extends RequestCallBack<File>
  {
    final GoogleMapFragment$PushMessageCallback owner;

    RecordingDownloadCallback(GoogleMapFragment$PushMessageCallback owner)
    {
      this.owner = owner;
    }

    // Download failed: remove the partial file and reset the record state.
    @Override
    public void onFailure(HttpException error, String msg)
    {
      this.owner.fragment.logger.error("onFailure()", error.getMessage());
      File file = new File(this.owner.fragment.recordPath);
      if (file.exists()) {
        file.delete();
      }
      this.owner.fragment.progressText.showMessage(R.string.cancelling_request, 1000L, null, false);
      this.owner.fragment.progressText.showMessage(R.string.play_recording_error, 0L, null, true);
      this.owner.fragment.recordAnimation.stop();
      this.owner.fragment.recordAnimation.selectDrawable(0);
      // Callbacks posted under the record-timeout token are dropped, because this attempt has
      // already ended.
      this.owner.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.RECORD_TIMEOUT_TOKEN);
      this.owner.fragment.recordButton.setTag(R.id.record_btn, false);
      this.owner.fragment.recordDownloaded = false;
    }

    @Override
    public void onLoading(long total, long current, boolean isUploading)
    {
    }

    @Override
    public void onSuccess(ResponseInfo<File> responseInfo)
    {
      this.owner.fragment.recordDownloaded = true;
      // recordPath is replaced with the absolute path of the file actually written, and that path
      // is then played.
      this.owner.fragment.recordPath = responseInfo.result.getAbsolutePath();
      this.owner.fragment.handler.removeCallbacksAndMessages(GoogleMapFragment.RECORD_TIMEOUT_TOKEN);
      this.owner.fragment.progressText.showMessage(R.string.located, 1000L, null, false);
      this.owner.fragment.progressText.showMessage(R.string.record_downloaded, 1000L, null, false);
      this.owner.fragment.recordAnimation.stop();
      this.owner.fragment.recordAnimation.selectDrawable(0);
      this.owner.fragment.recordButton.setTag(R.id.record_btn, false);
      // Any current voice playback is stopped before the downloaded file is played.
      this.owner.fragment.stopVoicePlayback();
      this.owner.fragment.startPlaying(this.owner.fragment.recordPath);
    }
  }
}
