package cn.dalridex.safewatch.fragment;

import android.view.View;

class GoogleElectronicfenceMapFragment$7
implements View.OnClickListener {
    final GoogleElectronicfenceMapFragment fragment;

    GoogleElectronicfenceMapFragment$7(GoogleElectronicfenceMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only closes the dialog; mode stays 1.
     */
    @Override
    public void onClick(View view) {
        this.fragment.dialog.dismiss();
    }
}
