package cn.dalridex.safewatch.fragment;

import android.view.View;

class GoogleElectronicfenceMapFragment$1
implements View.OnClickListener {
    final GoogleElectronicfenceMapFragment fragment;

    GoogleElectronicfenceMapFragment$1(GoogleElectronicfenceMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Does nothing when there are no points.
     */
    @Override
    public void onClick(View v) {
        if (this.fragment.points.size() > 0) {
            this.fragment.doClear(v);
        }
    }
}
