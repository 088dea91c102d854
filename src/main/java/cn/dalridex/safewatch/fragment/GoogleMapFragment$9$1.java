package cn.dalridex.safewatch.fragment;

import com.jingchen.pulltorefresh.PullToRefreshLayout;

class GoogleMapFragment$9$1 implements PullToRefreshLayout.OnRefreshListener {
    final GoogleMapFragment$DeviceListToggle outer;

    GoogleMapFragment$9$1(GoogleMapFragment$DeviceListToggle param9) {
        this.outer = param9;
    }

    /**
     * Pull down reloads from page 1, with enough rows to cover everything loaded so far and never
     * fewer than 10. For example, 27 loaded rows reload as 27.
     */
    @Override
    public void onRefresh(PullToRefreshLayout paramPullToRefreshLayout) {
        this.outer.fragment.autoRefresh = false;
        int i = 10;
        if (this.outer.fragment.deviceLocations != null) {
            i = this.outer.fragment.deviceLocations.size();
        }
        if (i <= 10) {
            i = 10;
        }
        this.outer.fragment.startLocateTask(1, i);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout paramPullToRefreshLayout) {
         this.outer.fragment.autoRefresh = true;
         this.outer.fragment.pageNumber =  this.outer.fragment.pageNumber+1;
         this.outer.fragment.startLocateTask(this.outer.fragment.pageNumber, 10);
    }
}
