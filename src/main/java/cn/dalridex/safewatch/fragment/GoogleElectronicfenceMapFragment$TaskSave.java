package cn.dalridex.safewatch.fragment;

import android.os.AsyncTask;

import cn.dalridex.safewatch.entity.Device_Geography;

/**
 * doInBackground runs off the UI thread and onPostExecute on it. As shown, saveInBackground
 * returns null, so postResult receives null.
 */
class GoogleElectronicfenceMapFragment$TaskSave extends AsyncTask<Device_Geography, Object, String> {
	@Override
	protected String doInBackground(Device_Geography ... params) {
		return this.saveInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		this.postResult(result);
	}

	protected void postResult(String result) {
		super.onPostExecute(result);
	}

	protected String saveInBackground(Device_Geography ... params) {
		return null;
	}
}
