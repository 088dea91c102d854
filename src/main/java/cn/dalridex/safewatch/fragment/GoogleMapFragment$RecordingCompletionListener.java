/*
 * Called by MediaPlayer when a recording plays to its end; it shows the playback-finished string
 * on the fragment's progress text, passing 0L, null and true to showMessage.
 */
package cn.dalridex.safewatch.fragment;

import android.media.MediaPlayer;

import cn.dalridex.safewatch.R;

class GoogleMapFragment$RecordingCompletionListener implements MediaPlayer.OnCompletionListener {
    final GoogleMapFragment fragment;

    GoogleMapFragment$RecordingCompletionListener(GoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        this.fragment.progressText.showMessage(R.string.playback_finished, 0L,null,true);
    }
}
