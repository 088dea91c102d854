/*
 * Drives the isLocating flag that PlaybackDismissListener also clears. Each click flips the flag
 * and swaps the button icon to match.
 */
package cn.dalridex.safewatch.fragment;

import android.view.View;

import cn.dalridex.safewatch.R;

/**
 * Toggles the playback button between two icons and opens the playback window when it becomes active.
 */
class GoogleMapFragment$PlaybackButtonListener implements View.OnClickListener {
    final GoogleMapFragment fragment;

    GoogleMapFragment$PlaybackButtonListener(GoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // isLocating is true when the previous click opened the playback window, so this branch
        // turns it off and restores the menu icon.
        if (this.fragment.isLocating) {
            this.fragment.playbackButton.setImageResource(R.drawable.trace_menu);

           this.fragment.isLocating = false;
            this.fragment.logger.error("btn_more", "这段代码永远不会执行!");

        } else {
            this.fragment.playbackButton.setImageResource(R.drawable.gj_close);

            this.fragment.isLocating = true;
            // The flag and icon are set before the window opens; PlaybackDismissListener resets
            // the same flag and icon when a window it is attached to closes.
            this.fragment.showPlaybackWindow(this.fragment.playbackButton);
        }
    }
}
