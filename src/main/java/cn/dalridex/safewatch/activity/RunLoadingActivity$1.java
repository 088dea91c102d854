package cn.dalridex.safewatch.activity;

import android.content.Intent;

class RunLoadingActivity$1 implements Runnable {
	final RunLoadingActivity activity;
	
	RunLoadingActivity$1(RunLoadingActivity runLoadingActivity) {
		this.activity=runLoadingActivity;
	}

	@Override
	public void run() {
		// Always goes to AddWatchActivity; isFirstRun is not used.
		Intent intent;
		 intent = new Intent(activity, AddWatchActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
