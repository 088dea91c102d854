package cn.dalridex.safewatch.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.entity.ReturnValue;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 执行接口请求：在后台线程调用 action.request，再回到界面线程调用 action.response（失败也会回调）。
 * 接口名是 ApiAction 中的本地命令（同名私有方法 (Context, Map)）时，改为执行它，结果交给 action.response；
 * 没有 action 时用 ApiAction.defaultAction。
 */
public class ApiRequester {
	private static final Logger logger = LoggerFactory.getLogger(ApiRequester.class);
	private final Context context;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private ApiRequester(Context context) {
		this.context = context;
	}

	public static ApiRequester getInstance(Context context) {
		// Not a singleton: every call returns a new requester bound to the given context.
		return new ApiRequester(context);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(final int apiId, final ApiAction action, final Map<String, Object> params) {
		final ApiAction task = action != null ? action : ApiAction.defaultAction;
		Runnable pass = new Runnable() {
			@Override
			public void run() {
				Object result = null;
				try {
					Method local = localCommand(apiId);
					// A local command is invoked with (context, params) instead of request(apiId).
					// Any exception leaves result null.
					result = local != null ? local.invoke(task, context, params) : task.request(apiId);
				} catch (Exception e) {
					logger.error(Api.getApi(apiId), e);
				}
				final ReturnValue returnValue = new ReturnValue();
				returnValue.result = result;
				// isSuccessed decides success. response still runs on the main thread when the
				// call fails.
				returnValue.isSuccess = task.isSuccessed(result);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						task.response(returnValue);
					}
				});
			}
		};
		// CleanableThread starts stopped, so the task runs once. onDestroy(apiId) then runs on
		// this background thread, possibly before response runs.
		new CleanableThread(pass) {
			@Override
			public void run() {
				super.run();
				task.onDestroy(apiId);
			}
		}.start();
	}

	/** ApiAction 中名为接口名的私有方法 (Context, Map)，即本地命令；没有时为 null **/
	private static Method localCommand(int apiId) {
		try {
			// Looked up on every call. Any exception, such as no such method, means apiId is an
			// ordinary API.
			Method method = ApiAction.class.getDeclaredMethod(Api.getApi(apiId), Context.class, Map.class);
			method.setAccessible(true);
			return method;
		} catch (Exception e) {
			return null;
		}
	}
}
