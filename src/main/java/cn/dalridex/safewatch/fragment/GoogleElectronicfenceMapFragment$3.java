package cn.dalridex.safewatch.fragment;

import android.view.View;

class GoogleElectronicfenceMapFragment$3
implements View.OnClickListener {
    final GoogleElectronicfenceMapFragment fragment;

    GoogleElectronicfenceMapFragment$3(GoogleElectronicfenceMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Saves, then sets the back button to GONE (8).
     */
    @Override
    public void onClick(View v) {
        this.fragment.saveGeography(v);
        this.fragment.backButton.setVisibility(8);
    }
}
