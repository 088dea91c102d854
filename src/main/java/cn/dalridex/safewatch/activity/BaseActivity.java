package cn.dalridex.safewatch.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;

/** 所有界面的基类：登记界面，并提供配置、网络请求和提示的公共方法 **/
public class BaseActivity extends FragmentActivity {
	protected BaseActivity context;
	protected Logger logger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		logger = LoggerFactory.getLogger(this);
		ManbuApplication.activityList.add(this);
	}

	@Override
	protected void onDestroy() {
		ManbuApplication.activityList.remove(this);
		super.onDestroy();
	}

	protected void initViews() {
	}

	protected void bindListeners() {
	}

	protected void initData() {
	}
}
