/*
 * Runs once MediaPlayer has prepared a recording. It switches the fragment's progress text to the
 * playing-record string and turns on that text's progress indicator.
 */
package cn.dalridex.safewatch.fragment;

import android.media.MediaPlayer;

import cn.dalridex.safewatch.R;

class GoogleMapFragment$RecordingPreparedListener implements MediaPlayer.OnPreparedListener {
    final GoogleMapFragment fragment;

    GoogleMapFragment$RecordingPreparedListener(GoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.fragment.progressText.setText(R.string.playing_record);
        this.fragment.progressText.showProgress(true);
    }
}
