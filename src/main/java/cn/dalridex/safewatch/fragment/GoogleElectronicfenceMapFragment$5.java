package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

class GoogleElectronicfenceMapFragment$5
extends TimerTask {
    final GoogleElectronicfenceMapFragment fragment;

    GoogleElectronicfenceMapFragment$5(GoogleElectronicfenceMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs on the timer thread, so the network call does not block the UI. It also refreshes user,
     * which decides which path saveGeography takes. A null response leaves CurDevice unchanged and
     * waits for the next tick. A detached fragment has no activity, so the UI update is skipped.
     */
    @Override
    public void run() {
        this.fragment.user = ManbuConfig.curUser;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
        MobileDevicAndLocation mobileDevicAndLocation = this.fragment.webService.callWithMap(Api.getApi(Api.GetMobileDevicAndLocation), parameters, MobileDevicAndLocation.class, this.fragment.activity);
        if (mobileDevicAndLocation != null) {
            ManbuConfig.CurDevice = mobileDevicAndLocation;
            if (this.fragment.getActivity() != null) {
                this.fragment.getActivity().runOnUiThread(new GoogleElectronicfenceMapFragment$5$1(this));
            }
        }
    }
}
