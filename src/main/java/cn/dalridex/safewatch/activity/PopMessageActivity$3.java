package cn.dalridex.safewatch.activity;

import android.view.View;

class PopMessageActivity$3 implements View.OnClickListener {
	final PopMessageActivity activity;

	PopMessageActivity$3(PopMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
			// The back button only closes this screen.
			activity.finish();

	}
}
