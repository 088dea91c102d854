package cn.dalridex.safewatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dalridex.safewatch.R;

/** 添加手表：扫描手表上的二维码或直接登录 **/
public class AddWatchActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
	}
}
