package cn.dalridex.safewatch.fragment;

import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.DeviceSearchOpt;
import cn.dalridex.safewatch.entity.MobileDevicAndLocationSet;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.network.DeviceListAdapter;

/**
 * Background thread that fetches one page of the user's devices, with pageSize rows per page.
 */
class GoogleMapFragment$DeviceListLoader extends Thread {
	/**
	 * Rows per page; a pull-down refresh passes more than 10 so that one page covers every row
	 * already shown.
	 */
	private final int pageSize;
	final GoogleMapFragment fragment;
	GoogleMapFragment$DeviceListLoader(GoogleMapFragment fragment,int pageSize)
	{
		
		this.fragment=fragment;
		this.pageSize = pageSize;
	}

	/**
	 * Only the network call runs on this thread; every view change is posted through
	 * runOnUiThread.
	 */
	@Override
	public void run() {
		WebServiceClient webClient = WebServiceClient.getInstance();
		DeviceSearchOpt searchOpt = new DeviceSearchOpt();
		// ManbuConfig.curUser must be set before the thread starts, or this throws
		// NullPointerException.
		searchOpt.setLoginName( ManbuConfig.curUser.getLoginName());
		searchOpt.setIncludLow( true );
		// The page index is read from fragment.pageNumber when the thread runs, not passed in with
		// the page size.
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
					// A null loadingMore leaves both spinners alone and the page number unchanged.
					if( fragment.loadingMore != null ) {
						if (fragment.loadingMore) {
							fragment.pageNumber--;
							fragment.refreshLayout.loadmoreFinish(0);
						}
						else fragment.refreshLayout.refreshFinish(0);
					}
				}
			});
		} else {
			// Views may only be changed on the UI thread, so the result is handed over there.
			this.fragment.activity.runOnUiThread(new ShowDevicePage(this, deviceSet));
		}
	}

	/**
	 * Applies a fetched page on the UI thread; a load more appends to the list and a pull to refresh
	 * replaces it.
	 */
	static class ShowDevicePage implements Runnable {
		final GoogleMapFragment$DeviceListLoader outer;
		private final MobileDevicAndLocationSet deviceSet;

		ShowDevicePage(GoogleMapFragment$DeviceListLoader outer, MobileDevicAndLocationSet deviceSet) {
			this.outer = outer;
			this.deviceSet = deviceSet;
		}

		@Override
		public void run() {
			if (this.outer.fragment.loadingMore) {
				// Appending requires deviceLocations to be non-null, which holds only after an earlier
				// load has run.
				this.outer.fragment.deviceLocations.addAll(this.deviceSet.getRows());
			} else {
				this.outer.fragment.deviceLocations = this.deviceSet.getRows();
			}
			// An empty page after a load more undoes the page increment, so the next pull asks for
			// the same page again. An empty pull-down refresh goes on below and empties the list.
			if ((this.deviceSet.getRows() == null) || (this.deviceSet.getRows().size() == 0)) {
				if ((this.outer.fragment.loadingMore != null) && (this.outer.fragment.loadingMore)) {
					this.outer.fragment.pageNumber = this.outer.fragment.pageNumber - 1;
					this.outer.fragment.refreshLayout.loadmoreFinish(0);
					return;
				}
			}
			// When loadingMore is null, no refresh gesture is in progress and there is nothing to
			// finish.
			if (this.outer.fragment.loadingMore != null) {
				if (this.outer.fragment.loadingMore) {
					this.outer.fragment.refreshLayout.loadmoreFinish(0);
				} else {
					this.outer.fragment.refreshLayout.refreshFinish(0);
				}
			}
			if (this.outer.fragment.listAdapter == null) {
				// The adapter is created on the first result and reused after that, being given the
				// new rows each time.
				this.outer.fragment.listAdapter = new DeviceListAdapter(this.outer.fragment.deviceLocations, this.outer.fragment.activity);
				this.outer.fragment.deviceListView.setAdapter(this.outer.fragment.listAdapter);
			} else {
				this.outer.fragment.listAdapter.setRows(this.outer.fragment.deviceLocations);
				// setRows alone does not redraw the list, so the adapter is told its data changed.
				this.outer.fragment.listAdapter.notifyDataSetChanged();
			}
		}
	}
}
