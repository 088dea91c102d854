package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.DeviceSearchOpt;
import cn.dalridex.safewatch.entity.MobileDevicAndLocationSet;
import cn.dalridex.safewatch.database.WebServiceClient;

/**
 * Background thread that fetches one page of the user's devices, with pageSize rows per page.
 */
class GoogleMapFragment$DeviceListLoader extends Thread {
	private final int pageSize;
	final GoogleMapFragment fragment;
	GoogleMapFragment$DeviceListLoader(GoogleMapFragment fragment,int pageSize)
	{
		
		this.fragment=fragment;
		this.pageSize = pageSize;
	}

	@Override
	public void run() {
		WebServiceClient webClient = WebServiceClient.getInstance();
		DeviceSearchOpt searchOpt = new DeviceSearchOpt();
		searchOpt.setLoginName( ManbuConfig.curUser.getLoginName());
		searchOpt.setIncludLow( true );
		searchOpt.setPageIndex( this.fragment.pageNumber );
		searchOpt.setPageSize( pageSize );
		MobileDevicAndLocationSet deviceSet = webClient.getDeviceList(searchOpt, this.fragment.activity);
		// A null result means the fetch failed; after a load more the page number is rolled back
		// so it can be tried again.
		if (deviceSet == null) {
			// The refresh is ended on the UI thread too, like the result below.
			this.fragment.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( fragment.autoRefresh != null ) {
						if (fragment.autoRefresh) {
							fragment.pageNumber--;
							fragment.refreshLayout.loadmoreFinish(0);
						}
						else fragment.refreshLayout.refreshFinish(0);
					}
				}
			});
		} else {
			// Views may only be changed on the UI thread, so the result is handed over there.
			this.fragment.activity.runOnUiThread(new GoogleMapFragment$8$1(this, deviceSet));
		}
	}
}
