/*
 * Common base for the app's pages. onAttach stores the host as a BaseActivity and fills in the
 * logger, event bus, web client and API requester, so these are ready before onCreateView runs.
 * onActivityCreated hands the host's title bar to initTitleBar, and onDestroy removes every event
 * listener whose owner is this page. The host passes popData and backFragment in through the
 * setters.
 */
package cn.dalridex.safewatch.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.activity.BaseActivity;
import cn.dalridex.safewatch.database.ApiRequester;
import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;
import cn.dalridex.safewatch.database.WebServiceClient;

import java.util.Map;

/** 所有页面的基类：宿主界面、日志、事件和网络请求的公共成员 **/
public class BaseFragment extends Fragment {
	protected BaseActivity activity;
	protected View rootView;
	protected Logger logger;
	protected String logTag;
	protected EventBus eventBus;
	protected WebServiceClient webService;
	protected ApiRequester apiRequester;
	/** 宿主转来的推送数据 **/
	Map<String, Object> popData;
	/** 返回时要回到的页面 **/
	Class<?> backFragment;

	/** 宿主发来事件时执行，返回是否处理完 **/
	public interface ActionCallBack {
		boolean execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a BaseActivity, or this cast throws ClassCastException.
		this.activity = (BaseActivity) activity;
		initServices();
	}

	/** 视图建好后由页面设置宿主标题栏的按钮区 **/
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the host layout has no title_item view, initTitleBar is not called.
		View titleView = activity.findViewById(R.id.title_item);
		if (titleView != null) {
			initTitleBar(titleView);
		}
	}

	@Override
	public void onDestroy() {
		// Only listeners registered with this fragment as owner are removed; listeners registered
		// under any other owner outlive the page.
		eventBus.unregister(this);
		super.onDestroy();
	}

	/** 准备日志、事件和网络请求 **/
	void initServices() {
		logger = LoggerFactory.getLogger(this);
		// logTag is the simple name of the runtime class, so each subclass logs under its own
		// name.
		logTag = getClass().getSimpleName();
		eventBus = EventBus.getInstance();
		webService = WebServiceClient.getInstance();
		apiRequester = ApiRequester.getInstance(activity);
	}

	/** 宿主把标题栏的按钮区交给页面设置 **/
	public void initTitleBar(View titleView) {
	}

	/** 返回键：返回 true 表示页面已处理 **/
	protected boolean handleBackPressed() {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public Map<String, Object> getPopData() {
		return popData;
	}

	public void setPopData(Map<String, Object> popData) {
		this.popData = popData;
	}

	public Class<?> getBackFragment() {
		return backFragment;
	}

	public void setBackFragment(Class<?> backFragment) {
		this.backFragment = backFragment;
	}
}
