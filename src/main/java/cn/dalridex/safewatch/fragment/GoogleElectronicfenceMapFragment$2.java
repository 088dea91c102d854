package cn.dalridex.safewatch.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import cn.dalridex.safewatch.config.ManbuConfig;

class GoogleElectronicfenceMapFragment$2
implements View.OnClickListener {
    final GoogleElectronicfenceMapFragment fragment;

    GoogleElectronicfenceMapFragment$2(GoogleElectronicfenceMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A stored fence opens its settings at once. Without one, no points show a short toast;
     * otherwise it saves, makes the root view INVISIBLE (4) and navigates after a delay.
     */
    @Override
    public void onClick(View v) {
        this.fragment.savedGeography = ManbuConfig.CurGeography;
        if (this.fragment.savedGeography == null) {
            if (this.fragment.points.size() == 0) {
                Toast.makeText(this.fragment.getActivity(), 2131231084, 0).show();
            } else {
                this.fragment.saveGeography(v);
                this.fragment.rootView.setVisibility(4);
                new Handler().postDelayed(new GoogleElectronicfenceMapFragment$2$1(this), 100);
            }
        } else {
            new GoogleElectronicfenceMapFragment$2$1(this).run();
        }
    }
}
