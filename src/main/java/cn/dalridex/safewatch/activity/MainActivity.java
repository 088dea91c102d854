package cn.dalridex.safewatch.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.callback.FragmentCallback;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.Device_Geography;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.fragment.BaseFragment;
import cn.dalridex.safewatch.fragment.BaseFragment.ActionCallBack;
import cn.dalridex.safewatch.fragment.EventBus;
import cn.dalridex.safewatch.fragment.GoogleElectronicfenceMapFragment;
import cn.dalridex.safewatch.fragment.GoogleHistoryRouteFragment;
import cn.dalridex.safewatch.fragment.GoogleMapFragment;
import cn.dalridex.safewatch.fragment.MapFragment;
import cn.dalridex.safewatch.fragment.OpsListener;
import cn.dalridex.safewatch.fragment.Response;
import cn.dalridex.safewatch.network.DeviceListAdapter;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 主界面：标题栏显示当前手表，下面显示地图页面。手机语言为中文时用高德地图页面，否则用谷歌地图页面；
 * 左上角菜单列出可切换的页面（title_names）。
 */
public class MainActivity extends BaseActivity implements FragmentCallback {
	/** 页面请求宿主加载设备 **/
	public static final int EVENT_NO_DEVICE = 16777217;
	/** 设备已加载，高德页面重画设备 **/
	public static final int EVENT_AMAP_DEVICE_LOADED = 16777221;
	/** 设备已加载，谷歌页面重画设备 **/
	public static final int EVENT_GOOGLE_DEVICE_LOADED = 181335381;
	/** 高德页面播放手表录音，数据是下载到本地的文件路径 **/
	public static final int EVENT_AMAP_PLAY_RECORD = 181335381;
	/** 设备类型变化 **/
	public static final int EVENT_DEVICE_TYPE = 16777219;
	/** 刷新设备详情 **/
	public static final int EVENT_REFRESH_DEVICE = 16777218;
	/** 推送消息到达，数据是 {"RealTimeUpdatePopMessages": 消息列表, "type": 类别} **/
	public static final int EVENT_POP_MESSAGE = 16777222;

	private final EventBus eventBus = EventBus.getInstance();
	private BaseFragment currentFragment;
	private boolean googleMaps;
	private TextView deviceTitle;
	private View namesContainer;
	private ListView namesList;
	/** 菜单中每一行对应的页面序号（title_names 的下标） **/
	private final List<Integer> screens = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Only the language code is compared, so zh_CN and zh_TW both get AMap pages and every
		// other language gets Google pages.
		googleMaps = !Locale.CHINESE.getLanguage()
				.equals(getResources().getConfiguration().locale.getLanguage());
		// googleMaps must be set before initViews, because the menu is filtered by it.
		initViews();
		bindListeners();
		// Pages send EVENT_NO_DEVICE when they have no device. The host then loads it and answers
		// with a device-loaded event.
		eventBus.register(EVENT_NO_DEVICE, this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loadDevice();
			}
		});
		// Index 0 opens the location page in whichever map family was chosen.
		showScreen(0);
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the bus from holding this activity and its handler after
		// destruction.
		eventBus.unregister(this);
		super.onDestroy();
	}

	/** 推送服务送来的实时消息（RealTimeUpdatePopMessages）交给正在显示的页面；定位消息还要刷新设备详情 **/
	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("RealTimeUpdatePopMessages")) {
			Map<String, Object> data = new java.util.HashMap<String, Object>();
			data.put("RealTimeUpdatePopMessages", intent.getSerializableExtra("RealTimeUpdatePopMessages"));
			data.put("type", intent.getSerializableExtra("type"));
			// With no page shown, dispatchAction returns false and sends nothing, but the location
			// refresh and the recording download below still run.
			dispatchAction(EVENT_POP_MESSAGE, data);
			if ("[SHX520_004_Location]".equals(data.get("type"))) {
				eventBus.send(EVENT_REFRESH_DEVICE, null);
			}
			if (!googleMaps && "[SHX520_434B_Voice]".equals(data.get("type"))) {
				downloadRecording((List<?>) data.get("RealTimeUpdatePopMessages"));
			}
		}
	}

	/** 高德页面：下载手表录音（最新一条消息的 Context 是文件名），再把本地文件交给页面播放 **/
	private void downloadRecording(List<?> messages) {
		// The last message is taken as the newest. An empty list throws IndexOutOfBoundsException.
		String name = ((MG_UserMsgM) messages.get(messages.size() - 1)).getContext();
		// The remote and local paths use the same file name.
		new HttpUtils().download(ManbuConfig.RECORED_URL_BEFORE + name, ManbuConfig.RECORED_DIR + name, true, true,
				new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> response) {
						eventBus.send(EVENT_AMAP_PLAY_RECORD, response.result.getAbsolutePath());
					}

					@Override
					public void onFailure(HttpException error, String message) {
						logger.error("downloadRecording()", message);
						showToast(false, R.string.play_recording_error);
					}
				});
	}

	@Override
	protected void initViews() {
		deviceTitle = (TextView) findViewById(R.id.device_title);
		namesContainer = findViewById(R.id.fragment_names_container);
		namesList = (ListView) findViewById(R.id.fragment_names);
		String[] titles = getResources().getStringArray(R.array.title_names);
		List<String> names = new ArrayList<String>();
		// screens maps a menu row to its title_names index. With AMap only indexes 0 and 4 are
		// kept, so row 1 opens index 4.
		for (int i = 0; i < titles.length; i++) {
			// 高德地图只有位置页面（模式1）和历史页面（模式3）
			if (googleMaps || i == 0 || i == 4) {
				screens.add(i);
				names.add(titles[i]);
			}
		}
		namesList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		// CurDevice can be null here, for example on first launch. The title is then set when
		// loadDevice succeeds.
		if (ManbuConfig.CurDevice != null) {
			deviceTitle.setText(ManbuConfig.CurDevice.getDeviecName());
		}
	}

	@Override
	protected void bindListeners() {
		findViewById(R.id.function_left_menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				namesContainer.setVisibility(namesContainer.isShown() ? View.GONE : View.VISIBLE);
			}
		});
		namesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is translated through screens; it is not used as the index
				// directly.
				showScreen(screens.get(position));
			}
		});
		findViewById(R.id.imageButton_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(new android.content.Intent(context, DeviceActivity.class));
			}
		});
	}

	/** 按 title_names 的下标显示页面 **/
	void showScreen(int index) {
		namesContainer.setVisibility(View.GONE);
		// 标题栏右侧由新页面重新设置
		((TextView) findViewById(R.id.title_text)).setText("");
		ImageButton titleButton = (ImageButton) findViewById(R.id.title_right_button);
		titleButton.setVisibility(View.GONE);
		titleButton.setOnClickListener(null);
		// Google index 2 is the fence page. It first needs the stored fence from the server, so
		// the page is added later, when the reply arrives.
		if (googleMaps && index == 2) {
			showFence();
			return;
		}
		// AMap uses one MapFragment for every index. Google uses the history-route page for index
		// 3 and the plain map page otherwise.
		BaseFragment fragment = !googleMaps ? new MapFragment()
				: index == 3 ? new GoogleHistoryRouteFragment() : new GoogleMapFragment();
		Bundle args = new Bundle();
		// Index 4 gives model 3, index 1 gives model 2, and every other index gives model 1. For
		// example, AMap menu row 1 (index 4) opens model 3.
		args.putInt("model", index == 4 ? 3 : index == 1 ? 2 : 1);
		fragment.setArguments(args);
		addFragment(R.id.layout_fragment_listitem, fragment, null);
	}

	/** 安全区域：先取手表存着的围栏（ManbuConfig.CurGeography，没有为 null），再显示围栏页面 **/
	private void showFence() {
		apiRequester.execute(Api.SearchDevice_Geography, new ApiAction<Device_Geography>() {
			@Override
			public Device_Geography request(int api) {
				Map<String, String> params = new java.util.HashMap<String, String>();
				params.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
				return webService.callWithMap(Api.getApi(api), params, Device_Geography.class, context);
			}

			@Override
			public void response(ReturnValue ret) {
				// The result is null when the request fails or no fence is stored. The fence page
				// opens either way.
				ManbuConfig.CurGeography = (Device_Geography) ret.result;
				addFragment(R.id.layout_fragment_listitem, new GoogleElectronicfenceMapFragment(), null);
			}
		}, null);
	}

	/** 取当前登录手表的详情，再通知地图页面 **/
	private void loadDevice() {
		DeviceListAdapter.request(Api.GetDeviceDetial, new OpsListener() {
			@Override
			public void onReceiveData(int command, Response response, String description) {
				// A null response means failure, and description carries the message to show.
				if (response == null) {
					showToast(false, description);
					return;
				}
				deviceTitle.setText(ManbuConfig.CurDevice.getDeviecName());
				// Only the map family in use is told to redraw. EVENT_DEVICE_TYPE is sent in both
				// cases.
				eventBus.send(googleMaps ? EVENT_GOOGLE_DEVICE_LOADED : EVENT_AMAP_DEVICE_LOADED, null);
				eventBus.send(EVENT_DEVICE_TYPE, null);
			}
		}, null);
	}

	public BaseFragment getCurrentFragment() {
		return currentFragment;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The shown page handles keys first; returning true consumes the key.
		if (currentFragment != null && currentFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void addFragment(int containerId, BaseFragment tobeAddedFragment, ActionCallBack action) {
		// replace drops the previous page, so the container holds at most one. commit is
		// asynchronous, but currentFragment changes at once.
		getSupportFragmentManager().beginTransaction().replace(containerId, tobeAddedFragment).commit();
		currentFragment = tobeAddedFragment;
		if (action != null) {
			action.execute();
		}
	}

	@Override
	public void removeFragment(BaseFragment fragment) {
		getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		// currentFragment is cleared only if it was the removed page, so removing an older page
		// keeps the current one.
		if (fragment == currentFragment) {
			currentFragment = null;
		}
	}

	@Override
	public boolean dispatchAction(int actionId, Map<String, Object> data) {
		if (currentFragment == null) {
			return false;
		}
		// The page gets the data directly, then every handler registered for actionId gets it
		// through the bus.
		currentFragment.setPopData(data);
		eventBus.send(actionId, data);
		return true;
	}

	@Override
	public void sendAction(int actionId, Map<String, Object> data) {
		// Unlike dispatchAction, this sends even when no page is shown and does not set the page's
		// pop data.
		eventBus.send(actionId, data);
	}
}
