package cn.dalridex.safewatch.fragment;

/** 手表命令的结果回调，在界面线程执行；请求失败时 response 为 null，description 说明原因 **/
public interface OpsListener {
	/**
	 * command is the api given to DeviceListAdapter.request; description is null whenever response
	 * is set.
	 */
	void onReceiveData(int command, Response response, String description);
}
