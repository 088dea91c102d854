/*
 * Shows a full-screen splash and, after the delay, opens AddWatchActivity and closes itself. If
 * the first activity in ManbuApplication.activityList is another screen, it closes at once
 * instead. Pressing back and onDestroy both remove the pending task.
 */
package cn.dalridex.safewatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;

/** 闭屏页 **/
public class RunLoadingActivity extends BaseActivity {
	/**
	 * Delay in milliseconds before the jump, so 6000 means six seconds.
	 */
	private final int splashDelay = 6000;
	private Boolean isFirstRun = false;
	private Handler handler = new Handler();
	Runnable jumpTask = new OpenAddWatchTask(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
			
		if (ManbuApplication.activityList.get(0) != null
				&& !(ManbuApplication.activityList.get(0) instanceof RunLoadingActivity)) {
			finish();
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.main_runloading);
			this.isFirstRun = ManbuConfig.getFromConfig(context,
					"isFirstRunApplication", Boolean.class);
			handler.postDelayed(jumpTask, splashDelay);
		}
	
	}


	@Override
	public void onBackPressed() {
		// The task is removed before finishing, so a back press never opens the next screen.
		handler.removeCallbacks(jumpTask);
		finish();
	}

	@Override
	protected void onDestroy() {
		// A splash closed or recreated before the delay opens no screen.
		handler.removeCallbacks(jumpTask);
		super.onDestroy();
	}

	static class OpenAddWatchTask implements Runnable {
		final RunLoadingActivity activity;

		OpenAddWatchTask(RunLoadingActivity runLoadingActivity) {
			this.activity=runLoadingActivity;
		}

		@Override
		public void run() {
			activity.startActivity(new Intent(activity, AddWatchActivity.class));
			activity.finish();
		}
	}
}
