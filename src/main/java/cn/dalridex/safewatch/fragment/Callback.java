/*
 * Routes both entry points to run: handleMessage passes the message's obj, and onReceiveData
 * passes the Response and ignores command and description.
 */
package cn.dalridex.safewatch.fragment;

import android.os.Handler;
import android.os.Message;

/** 一个参数的回调：既可登记为事件监听（收到事件的数据），也可作为命令结果回调（收到 Response） **/
abstract class Callback extends Handler implements OpsListener {
	public abstract void run(Object data);

	@Override
	public void handleMessage(Message msg) {
		run(msg.obj);
	}

	@Override
	public void onReceiveData(int command, Response response, String description) {
		run(response);
	}
}
