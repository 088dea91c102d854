package cn.dalridex.safewatch.activity;

import android.os.Bundle;

import cn.dalridex.safewatch.R;

/** 添加手表：扫描手表上的二维码或直接登录 **/
public class AddWatchActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addwatch);
	}
}
