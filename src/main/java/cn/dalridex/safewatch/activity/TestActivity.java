/*
 * Shows a ProgressTextView added from code into a FrameLayout, sized to 80% of the screen in each
 * direction, and fills it with fixed text when the button is pressed.
 */
package cn.dalridex.safewatch.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.view.ProgressTextView;

/**
 * ProgressTextView类的测试Activity
 */
public class TestActivity extends BaseActivity {
	ProgressTextView progressView;
	FrameLayout fl;

	// 动态添加一个ProgressTextView
	void addProgressView() {

		progressView = new ProgressTextView(this);
		int w = (int) (context.getScreenWidth() * 0.8);
		int h = (int) (context.getScreenHeight() * 0.8);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
		// These fixed margins place the view 500 px from the left and 200 px from the top of the
		// frame, whatever the screen size.
		layoutParams.leftMargin = 500;
		layoutParams.topMargin = 200;
		progressView.setTextColor(Color.WHITE);

		fl.addView(progressView, layoutParams);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_progress);

		Button bt = (Button) this.findViewById(R.id.input_type_bt);
		fl = (FrameLayout) this.findViewById(R.id.fl);
		// fl must be looked up first, since addProgressView adds the view to it.
		addProgressView();
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressView.setText("Test!!!!!!!!!");
				progressView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
