package cn.dalridex.safewatch.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

class GoogleElectronicfenceMapFragment$2$1
implements Runnable {
    final GoogleElectronicfenceMapFragment$2 listener;

    GoogleElectronicfenceMapFragment$2$1(GoogleElectronicfenceMapFragment$2 listener) {
        this.listener = listener;
    }

    /**
     * Runs 100 ms after the map view is hidden, or at once for a stored fence. It replaces the
     * container with the setting fragment, passing savedGeography under "geography" and this class
     * under "ComeFrom".
     */
    @Override
    public void run() {
        ElectronicfenceSettingFragment settingFragment = new ElectronicfenceSettingFragment();
        FragmentTransaction transaction = this.listener.fragment.getActivity().getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putSerializable("geography", this.listener.fragment.savedGeography);
        args.putSerializable("ComeFrom", GoogleElectronicfenceMapFragment.class);
        settingFragment.setArguments(args);
        transaction.replace(2131558453, settingFragment);
        transaction.commit();
    }
}
