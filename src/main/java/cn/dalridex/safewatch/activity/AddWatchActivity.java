package cn.dalridex.safewatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dalridex.safewatch.R;

/** 添加手表：扫描手表上的二维码或直接登录 **/
public class AddWatchActivity extends BaseActivity {
	/** 扫码界面的请求码 **/
	private static final int REQUEST_SCAN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before bindListeners looks up its buttons.
		setContentView(R.layout.activity_addwatch);
		bindListeners();
	}

	@Override
	protected void bindListeners() {
		findViewById(R.id.Button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(new Intent(context, LoginActivity.class));
			}
		});
		findViewById(R.id.Button_scanlogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanner must return RESULT_OK with the scanned text in the "Code" extra,
				// because onActivityResult relies on both.
				startActivityForResult(new Intent(context, MipcaActivityCapture.class), REQUEST_SCAN);
			}
		});
	}

	/** 扫到的码（"Code"）交给登录界面，填进用户名 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan or any other request code opens nothing.
		if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("Code", data.getStringExtra("Code"));
			openActivity(intent);
		}
	}
}
