package cn.dalridex.safewatch.fragment;

import android.media.MediaPlayer;

/**
 * Shows a loading message once audio playback is prepared.
 */
class GoogleMapFragment$RecordingPreparedListener implements MediaPlayer.OnPreparedListener {
    final GoogleMapFragment fragment;

    GoogleMapFragment$RecordingPreparedListener(GoogleMapFragment param) {
        this.fragment = param;
    }

    @Override
    public void onPrepared(MediaPlayer paramMediaPlayer) {
        this.fragment.progressText.setText(2131230914);
        this.fragment.progressText.showProgress(true);
    }
}
