package cn.dalridex.safewatch.fragment;

import android.media.MediaPlayer;

/**
 * Shows a loading message once audio playback is prepared.
 */
class GoogleMapFragment$RecordingPreparedListener implements MediaPlayer.OnPreparedListener {
    final GoogleMapFragment fragment;

    GoogleMapFragment$RecordingPreparedListener(GoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.fragment.progressText.setText(2131230914);
        this.fragment.progressText.showProgress(true);
    }
}
