/*
 * Handles clicks on the title bar that show and hide a drop-down list of the user's devices. The
 * first click builds the popup, wires its pull-to-refresh, dismiss and item listeners, asks for
 * page 1 with 10 rows and shows the popup; later clicks only toggle it. The refresh listener
 * writes loadingMore and pageNumber on the fragment, and the list loader reads them to decide
 * between appending rows and replacing them. Picking a row switches the current device and
 * restarts the fragment's timer.
 */
package cn.dalridex.safewatch.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;

class GoogleMapFragment$DeviceListToggle implements View.OnClickListener {
    final GoogleMapFragment fragment;
    private final RelativeLayout anchor;

    GoogleMapFragment$DeviceListToggle(GoogleMapFragment fragment,RelativeLayout anchor) {
        this.fragment = fragment;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View v) {
        // RELATIVE_TO_SELF with 0.5F makes the icon rotate about its own center.
        RotateAnimation rotation = new RotateAnimation(0.0F, 540.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // This 540-degree turn, one and a half turns over one second, is undone by the -540 turn
        // in DeviceListDismissListener.
        rotation.setDuration(1000L);
        this.fragment.titleIcon.startAnimation(rotation);
        // The popup is built lazily and only once. A non-null listPopup is what separates the
        // first click from the toggling ones.
        if (this.fragment.listPopup == null) {
            View view = ((LayoutInflater) this.fragment.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popwindow_device, null);
            this.fragment.deviceListView = ((PullableListView)view.findViewById(R.id.pullabel_lv_main));
            this.fragment.deviceListView.setFocusable(true);
            this.fragment.deviceListView.setFocusableInTouchMode(true);


            // The popup is full width and a quarter of the screen height tall.
            this.fragment.listPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, this.fragment.activity.getScreenHeight() / 4);
            this.fragment.listPopup.setAnimationStyle(R.style.route_popup);
            // A non-null background drawable lets the focusable popup close on outside touches and
            // the back key.
            this.fragment.listPopup.setBackgroundDrawable(new BitmapDrawable());
            this.fragment.refreshLayout = ((PullToRefreshLayout)view.findViewById(R.id.refresh_view));

            this.fragment.listPopup.setFocusable(true);


            this.fragment.refreshLayout.setOnRefreshListener(new DeviceListRefreshListener(this));
            // The first page is requested before the popup is shown and before any refresh gesture
            // has set loadingMore.
            this.fragment.loadDeviceList(1, 10);


            this.fragment.listPopup.showAsDropDown(this.anchor, 0, 0);

            this.fragment.listPopup.setOnDismissListener(new DeviceListDismissListener(this));

            this.fragment.deviceListView.setOnItemClickListener(new DeviceItemClickListener(this));


            this.fragment.titleIcon.setBackgroundResource(R.drawable.select_btn_1);
            return;
        }

        // Later clicks toggle visibility, switching the icon between select_btn_0 for hidden and
        // select_btn_1 for shown.
        if (this.fragment.listPopup.isShowing()) {
            this.fragment.listPopup.dismiss();

            this.fragment.titleIcon.setBackgroundResource(R.drawable.select_btn_0);

            return;
        }
        this.fragment.listPopup.showAsDropDown(this.anchor, 0, 0);
        this.fragment.titleIcon.setBackgroundResource(R.drawable.select_btn_1);


    }

    static class DeviceListRefreshListener implements PullToRefreshLayout.OnRefreshListener {
        final GoogleMapFragment$DeviceListToggle outer;

        DeviceListRefreshListener(GoogleMapFragment$DeviceListToggle outer) {
            this.outer = outer;
        }

        @Override
        public void onRefresh(PullToRefreshLayout layout) {
            // A pull-down refresh reloads from page 1 with as many rows as are loaded, but at
            // least 10. With 23 rows loaded it asks for page 1 of size 23, and with 4 loaded it
            // asks for 10, so one request covers everything already shown.
            this.outer.fragment.loadingMore = false;
            int pageSize = 10;
            if (this.outer.fragment.deviceLocations != null) {
                pageSize = this.outer.fragment.deviceLocations.size();
            }
            if (pageSize <= 10) {
                pageSize = 10;
            }
            this.outer.fragment.loadDeviceList(1, pageSize);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout layout) {
             this.outer.fragment.loadingMore = true;
             // pageNumber is raised before the request. The list loader lowers it again when the
             // page comes back empty or the load fails, so the next pull asks for the same page.
             this.outer.fragment.pageNumber =  this.outer.fragment.pageNumber+1;
             this.outer.fragment.loadDeviceList(this.outer.fragment.pageNumber, 10);
        }
    }

    static class DeviceListDismissListener implements PopupWindow.OnDismissListener {
        final GoogleMapFragment$DeviceListToggle outer;

        DeviceListDismissListener(GoogleMapFragment$DeviceListToggle outer) {
            this.outer = outer;
        }

        @Override
        public void onDismiss() {
            RotateAnimation rotation = new RotateAnimation(0.0F, -540.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            rotation.setDuration(1000L);
            this.outer.fragment.titleIcon.startAnimation(rotation);
        }
    }

    static class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        final GoogleMapFragment$DeviceListToggle outer;

        DeviceItemClickListener(GoogleMapFragment$DeviceListToggle outer) {
            this.outer = outer;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row at the clicked position becomes the current device. The device type text,
            // the title and the list are refreshed from it before the timer is stopped and started
            // again.
            MobileDevicAndLocation mobileDevicAndLocation = (MobileDevicAndLocation) this.outer.fragment.listAdapter.getItem(position);
            ManbuConfig.switchDevice(this.outer.fragment.activity, mobileDevicAndLocation);
            this.outer.fragment.updateDeviceTypeText();
            this.outer.fragment.titleText.setText(ManbuConfig.CurDevice.getDeviecName());
            this.outer.fragment.listAdapter.notifyDataSetChanged();
            this.outer.fragment.stopTimer();
            this.outer.fragment.startTimer();
        }
    }
}
