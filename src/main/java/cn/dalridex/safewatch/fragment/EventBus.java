/*
 * getInstance returns the one shared bus. register, unregister and send all lock the bus, and
 * listeners are grouped by event id in a SparseArray of [owner, listener] pairs.
 */
package cn.dalridex.safewatch.fragment;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 按事件号在宿主和页面之间传递消息。监听者是 Handler（收到 what 为事件号、obj 为数据的 Message）
 * 或 BaseFragment.ActionCallBack（在界面线程执行 execute）。
 */
public class EventBus {
	private static final EventBus instance = new EventBus();
	private final SparseArray<List<Object[]>> listeners = new SparseArray<List<Object[]>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static EventBus getInstance() {
		return instance;
	}

	public synchronized void register(int id, Object owner, Object listener) {
		List<Object[]> list = listeners.get(id);
		if (list == null) {
			list = new ArrayList<Object[]>();
			listeners.put(id, list);
		}
		// There is no duplicate check, so a listener registered twice receives each event twice.
		list.add(new Object[] { owner, listener });
	}

	/** 移除某个对象登记的全部监听 **/
	public synchronized void unregister(Object owner) {
		for (int i = 0; i < listeners.size(); i++) {
			List<Object[]> list = listeners.valueAt(i);
			// The loop walks backwards so that removing an entry does not skip the next one. Lists
			// that become empty stay in the map.
			for (int j = list.size() - 1; j >= 0; j--) {
				if (list.get(j)[0] == owner) {
					list.remove(j);
				}
			}
		}
	}

	public synchronized void send(int id, Object data) {
		List<Object[]> list = listeners.get(id);
		if (list == null) {
			return;
		}
		// Delivery runs over a copy of the list. A Handler gets the message on its own thread, and
		// an ActionCallBack is posted to the main thread with its return value dropped. Any other
		// listener type receives nothing.
		for (Object[] entry : new ArrayList<Object[]>(list)) {
			Object listener = entry[1];
			if (listener instanceof Handler) {
				((Handler) listener).obtainMessage(id, data).sendToTarget();
			} else if (listener instanceof BaseFragment.ActionCallBack) {
				final BaseFragment.ActionCallBack callBack = (BaseFragment.ActionCallBack) listener;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callBack.execute();
					}
				});
			}
		}
	}
}
