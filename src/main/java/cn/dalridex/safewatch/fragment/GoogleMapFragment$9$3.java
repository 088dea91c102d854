package cn.dalridex.safewatch.fragment;

import android.view.View;
import android.widget.AdapterView;

import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;

/**
 * Switches the current device to the tapped row, updates the title, and restarts the timer for the
 * new device.
 */
class GoogleMapFragment$9$3 implements AdapterView.OnItemClickListener {
    final GoogleMapFragment$DeviceListToggle outer;

    GoogleMapFragment$9$3(GoogleMapFragment$DeviceListToggle param9) {
        this.outer = param9;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int value, long i) {
        MobileDevicAndLocation mobileDevicAndLocation = (MobileDevicAndLocation) this.outer.fragment.listAdapter.getItem(value);
        ManbuConfig.switchDevice(this.outer.fragment.activity, mobileDevicAndLocation);
        this.outer.fragment.updateDeviceTypeText();
        this.outer.fragment.titleText.setText(ManbuConfig.CurDevice.getDeviecName());
        this.outer.fragment.listAdapter.notifyDataSetChanged();
        // The old timer is stopped before the new one starts, so only one timer runs at a time.
        this.outer.fragment.stopTimer();
        this.outer.fragment.startTimer();
    }
}
