/*
 * Shows one watch on a Google map and drives its remote features, in two modes read from the
 * "model" argument: mode 1 is live tracking with bottom tabs, a shortcut-number menu, a locate
 * button and remote recording, and mode 3 is history playback over a chosen time range. MapView is
 * created in onCreateView and delivers the map to onMapReady, which sets googleMap, places the
 * device marker and starts a 15-second Timer. Each tick posts message 0 to the main-thread
 * handler, which calls queryDeviceDetail; that request reads ManbuConfig.CurDevice and passes it
 * to GoogleMapFragment$DeviceDetailAction. The handler is rebuilt in each onResume, and onPause
 * and onStop stop the timer and drop pending messages. The locate and record requests use delayed
 * timeout messages, and both can be cancelled through the same buttons.
 */
package cn.dalridex.safewatch.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.network.DeviceListAdapter;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.activity.VoicePushActivity;
import cn.dalridex.safewatch.bluetooth.BluetoothPairer;
import cn.dalridex.safewatch.bluetooth.BluetoothService;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ActivityTracker;
import cn.dalridex.safewatch.database.DensityUtils;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.Device;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.entity.SHX520Device_Config;
import cn.dalridex.safewatch.view.ComposerLayout;
import cn.dalridex.safewatch.view.ProgressTextView;
import cn.dalridex.safewatch.view.date.JudgeDate;
import cn.dalridex.safewatch.view.date.ScreenInfo;
import cn.dalridex.safewatch.view.date.WheelMain;

import com.lidroid.xutils.HttpUtils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own info-window adapter and marker click listener, so every marker uses
 * getInfoContents and the default click behaviour. Its GoogleApiClient callbacks are empty.
 */
public class GoogleMapFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, GoogleMap.InfoWindowAdapter,
		GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	// 超时消息的标记对象，removeCallbacksAndMessages 按引用比较
	static final Integer LOCATE_TIMEOUT_TOKEN = 2131558655;
	/**
	 * Used as msg.obj on toggleRecord's five-minute timeout so that a cancel removes only that
	 * message. Matching is by reference, so the same boxed object held in this field must be used
	 * when posting and when removing.
	 */
	static final Integer RECORD_TIMEOUT_TOKEN = 2131558571;

	/**
	 * Created in onCreateView, acquired in each onResume and released in each onPause.
	 * PowerManager wake locks are reference-counted by default, so every acquire needs a matching
	 * release.
	 */
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	/**
	 * onActivityResult reads devices from this popup's deviceMap under keys 204 and 255, and uses
	 * its progress view while a bond is being made.
	 */
	GoogleMapFragment$BluetoothPopupWindow bluetoothPopup;
	
	/**
	 * Inflated only once and reused across view recreations; onDestroyView detaches it from its
	 * parent so the next onCreateView can return it again.
	 */
	private View rootView; // 缓存Fragment view
	private FrameLayout overlayFrame;
	private LinearLayout mapContainer;
	
	private LinearLayout titleContainer;
	TextView titleText;
	ImageView titleIcon;
	
	/**
	 * Built in code on the first onCreateView and added to mapContainer. The fragment forwards
	 * onCreate, onResume, onPause, onDestroy and onSaveInstanceState to it. Its gps_view tag stays
	 * false until initDeviceMarker has centred the camera on the device.
	 */
	MapView mapView;
	/**
	 * Null until onMapReady runs. addMarker, drawCircle and clearMap check for null; initMap and
	 * initDeviceMarker expect the map to be set.
	 */
	GoogleMap googleMap;
	/**
	 * clearMap resets this to null because GoogleMap.clear removes the marker from the map. The
	 * next initDeviceMarker call then adds a fresh marker instead of moving one that is gone.
	 */
	Marker deviceMarker;
	Marker historyMarker;
	LatLng lastLatLng;
	float zoomLevel = 16; // 地图缩放比例

	PopupWindow inputPopup; // 号码输入框
	EditText inputEdit;

	/**
	 * Set in onCreateView from saved state or arguments and saved again under "model". The code
	 * acts on 1 for live tracking and 3 for history; -1 means not read yet.
	 */
	public int mode = -1;
	protected long lastQueryTime = 0;
	int pendingCount = 0;
	Polyline trackLine = null;
	PopupWindow listPopup;
	PopupWindow playbackWindow; // 轨迹回放窗口
	PullableListView deviceListView;
	PullToRefreshLayout refreshLayout;
	WheelMain timeWheel;
	ImageButton bluetoothButton;
	ImageView locateDoneImage;
	ProgressDialog progressDialog;
	ProgressTextView progressText; // 进度提示
	private View activityRoot;
	private LayoutInflater layoutInflater;
	RelativeLayout bottomLayout;
	private View popupAnchor;
	ComposerLayout menuLayout; // 功能菜单
	Animation locateAnimation;
	AnimationDrawable recordAnimation;
	HttpUtils downloader;
	/**
	 * Cleared by clearMap and before a history query, so a new trace never adds to the points of
	 * an older one.
	 */
	protected List<LatLng> pathPoints = new ArrayList<LatLng>();
	private boolean isPaused = false;
	/**
	 * A daemon Timer created only by startTimer and set back to null by stopTimer or stopTrace, so
	 * a non-null value means a refresh is scheduled.
	 */
	public Timer timer;
	TimerTask timerTask;
	/**
	 * The format used by the start and end time fields and by the picker that parses them.
	 * initDefaultDate uses a separate parser that includes seconds.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Button startTimeButton;
	EditText startTimeEdit;
	private Button endTimeButton;
	EditText endTimeEdit;
	Button queryButton;
	protected String startTimeText;
	protected String endTimeText;
	protected Queue<LatLng> pointQueue;
	private FragmentManager fragmentManager;
	DeviceListAdapter listAdapter;
	
	boolean isLocating = false;
	/**
	 * handleLocateMessage locates as soon as this thread has terminated. onDestroy and that method
	 * set it back to null.
	 */
	Thread pollThread;
	/**
	 * Rebuilt on the main looper in every onResume. Timer ticks, delayed runnables and the locate
	 * retry loop all post to it. Messages built with Message.obtain(handler, Runnable) run their
	 * runnable and never reach handleMessage.
	 */
	Handler handler;
	private TextView deviceTypeText;
	private View inputView;
	private TextView inputTitle;
	Button inputOkButton;
	/**
	 * The number shown in the input popup for the slot being edited, taken from the device's
	 * SHX520 config.
	 */
	String dialNumber;
	private Button inputCancelButton;
	private String pendingAddress = null;
	ImageButton recordButton;
	ImageButton playbackButton;
	ImageButton findButton;
	ImageButton temperatureButton;
	ImageButton interactionButton;
	/**
	 * startPlaying does nothing while this is false. It turns false when playback starts and true
	 * again on completion or in stopVoicePlayback.
	 */
	boolean canPlayVoice = false;
	boolean recordDownloaded = false;
	private MediaPlayer mediaPlayer;
	String recordPath;
	ImageView locateImage;
	ImageView locateRingImage;
	ImageView locateHaloImage;
	/**
	 * Four entries, one for each shortcut slot index from 0 to 3 that showInputDialog assigns.
	 */
	final String[] phoneNumbers = new String[] { "", "", "", "" };
	/**
	 * Set by initBluetooth. onDetach unbinds the service and unregisters the receiver only when
	 * this is true.
	 */
	private boolean bluetoothSupported = false;
	BluetoothAdapter bluetoothAdapter;
	private List<String> deviceNames = new ArrayList<String>();
	private List<String> deviceAddresses = new ArrayList<String>();
	boolean unbondRequested = false;
	List<MobileDevicAndLocation> deviceLocations = null;
	Device device;
	private boolean autoLocate = true;
	Boolean loadingMore = false;
	int pageNumber = 1;
	/**
	 * While false, initBluetooth starts and binds BluetoothService. toggleBluetooth sets it to
	 * true, and request code 3822 in onActivityResult sets it back to false.
	 */
	boolean bluetoothStarted = false;
	/**
	 * Boxed and loaded from the "systemSet" config in initProgressText. Once it reads true it
	 * stays true, so the first-login locate is triggered at most once per fragment.
	 */
	Boolean isFirstLogin = false;
	boolean autoStart = true;
	int retryTimes = 0;
	private GoogleApiClient googleApiClient;

	/**
	 * Bound in initBluetooth and unbound in onDetach when Bluetooth is supported.
	 */
	ServiceConnection bluetoothConnection = new GoogleMapFragment$BluetoothServiceConnection(this);
	/**
	 * onActivityResult sends MSG_CONNECT through this only when it is not null. Until it is set,
	 * the connect step for request 204 is skipped.
	 */
	Messenger messenger;

	// 按钮点击事件
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Builds the progress view on the first click, because findDevice, toggleLocate and
			// toggleRecord all write to progressText without a null check.
			initProgressText();
			// In the default branch, the clicked view's id goes to showInputDialog, which compares
			// it with the drawable ids passed to menuLayout.init. A click whose id matches none of
			// them still opens the popup, but with no title.
			switch (v.getId()) {
			case R.id.tab_track:
				selectTab((ImageButton) v);
				toggleBluetooth();
				break;
			case R.id.tab_history:
				selectTab((ImageButton) v);
				findDevice();
				break;
			case R.id.tab_sos:
			case R.id.tab_listen:
				selectTab((ImageButton) v);
				break;
			case R.id.overlay_frame:
				toggleLocate();
				break;
			case R.id.record_btn:
				toggleRecord();
				break;
			default:
				showInputDialog(v.getId());
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initTitleBar(View view) {
		// The playback button is set up only in history mode, and only once.
		if (mode == 3 && playbackButton == null) {
			((TextView) view.findViewById(R.id.title_text)).setText(activity
					.getResources().getStringArray(R.array.title_names)[4]);
			// Reuses the activity's title-bar right button as the playback trigger. The background
			// is cleared so that only the trace_menu icon shows.
			playbackButton = (ImageButton) view.findViewById(R.id.title_right_button);
			playbackButton.setBackgroundDrawable(null);
			playbackButton.setImageResource(R.drawable.trace_menu);
			playbackButton.setVisibility(View.VISIBLE);
			playbackButton.setOnClickListener(new GoogleMapFragment$PlaybackButtonListener(this));
		}
	}

	// 初始化
	private void initBluetooth() {
		// getDefaultAdapter returns null on hardware without Bluetooth. That null result is the
		// only test of support here.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothSupported = (bluetoothAdapter != null);// 判断设备是否支持蓝牙
		if (bluetoothSupported) {// 只有支持蓝牙的时候才向广播注册它
			// The service is started and bound only before the tab has been switched on.
			// toggleBluetooth calls this method only while bluetoothAdapter is null, so on a
			// supported device the receiver is registered once.
			if (!bluetoothStarted) {
				Intent serviceIntent = new Intent(activity,
						BluetoothService.class);
				activity.startService(serviceIntent);
				activity.bindService(serviceIntent, bluetoothConnection,
						Context.BIND_AUTO_CREATE);
			}
			// One filter collects both system Bluetooth events (discovery, ACL links, bonding,
			// adapter state) and BluetoothService's own broadcasts, all handled by
			// bluetoothReceiver.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction(BluetoothDevice.ACTION_FOUND);
			intentFilter
					.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter
					.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter
					.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			intentFilter
					.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter
					.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			intentFilter
					.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

			intentFilter.addAction(BluetoothService.ACTION_STATE_CHANGED);
			intentFilter.addAction(BluetoothService.ACTION_CONNECTED);
			intentFilter.addAction(BluetoothService.ACTION_DISCONNECTING);
			intentFilter.addAction(BluetoothService.ACTION_DISCONNECTED);
			intentFilter.addAction(BluetoothService.ACTION_PAIRED);
			intentFilter.addAction(BluetoothService.ACTION_UNPAIRED);
			intentFilter.addAction(BluetoothService.ACTION_WAIT_PAIR);
			activity.registerReceiver(bluetoothReceiver, intentFilter);
		}
	}

	void loadDeviceList(int page, final int pageSize) {
		// The page to load is stored in pageNumber; the loader fetches that page of the
		// account's watches.
		pageNumber = page;
		new GoogleMapFragment$DeviceListLoader(this, pageSize).start();
	}

	/**
	 * Device type 27 shows the watch label and 36 the voice label. Any other type, or no current
	 * device, leaves the text unchanged. toggleRecord also treats type 36 separately.
	 */
	final void updateDeviceTypeText() {
		if (ManbuConfig.CurDevice != null) {
			switch (ManbuConfig.CurDevice.getDeviceTypeID()) {
			case 27:
				deviceTypeText.setText(R.string.device_type_watch);
				break;
			case 36:
				deviceTypeText.setText(R.string.device_type_voice);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Google Play services availability is checked through getErrorDialog, and a location
		// client is built with this fragment as both of its listeners.
		initServices();
		GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity), activity, 0);
		googleApiClient = new GoogleApiClient.Builder(
				activity).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.build();

		// A saved "model" wins. A missing or -1 saved value falls back to the arguments, with 1 as
		// the default. getArguments() must not be null, because it is read without a check
		// whenever no saved mode is found.
		Bundle bundle = getArguments();
		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt("model", -1);
			if (mode == -1) {
				mode = bundle.getInt("model", 1);
			}
		} else {
			mode = bundle.getInt("model", 1);
		}

		// The views below are looked up again on each call, even when the cached rootView is
		// reused, so the fields always point into the view that is returned.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sliding_map, null);
		}
		// These views come from the host activity's layout, not from rootView. The activity must
		// provide these ids, or the fields end up null.
		activityRoot = activity.findViewById(R.id.linearlayout_activity_main);
		layoutInflater = inflater;
		popupAnchor = activity.findViewById(R.id.container);
		deviceTypeText = (TextView) rootView
				.findViewById(R.id.textview_device_type);
		mapContainer = (LinearLayout) rootView
				.findViewById(R.id.map_container);
		menuLayout = (ComposerLayout) rootView.findViewById(R.id.composer);
		bluetoothButton = (ImageButton) rootView.findViewById(R.id.tab_track);
		findButton = (ImageButton) rootView.findViewById(R.id.tab_history);
		temperatureButton = (ImageButton) rootView.findViewById(R.id.tab_sos);
		interactionButton = (ImageButton) rootView.findViewById(R.id.tab_listen);
		overlayFrame = (FrameLayout) rootView.findViewById(R.id.overlay_frame);
		locateImage = (ImageView) rootView.findViewById(R.id.locate_btn);
		// The locate_btn tag holds the locating state as a Boolean. toggleLocate, the animation
		// listener and the locate timeout unbox it, so it must be set before any of them runs.
		locateImage.setTag(R.id.locate_btn, false);
		locateRingImage = (ImageView) rootView
				.findViewById(R.id.locate_btn_ring);
		locateDoneImage = (ImageView) rootView
				.findViewById(R.id.locate_btn_done);
		locateHaloImage = (ImageView) rootView.findViewById(R.id.locate_halo);
		recordButton = (ImageButton) rootView
				.findViewById(R.id.record_btn);
		// The record_btn tag holds the recording state as a Boolean and is unboxed in toggleRecord
		// and in its timeout runnable.
		recordButton.setTag(R.id.record_btn, false);
		bottomLayout = (RelativeLayout) rootView
				.findViewById(R.id.bottom_layout);
		titleContainer = (LinearLayout) activity
				.findViewById(R.id.top_bar);
		titleText = (TextView) activity
				.findViewById(R.id.device_title);
		titleIcon = (ImageView) activity.findViewById(R.id.imageview_title_icon);

		updateDeviceTypeText(); // 设置设备类型文本信息

		if (mode == 1) { // 位置跟踪
			// The Bluetooth tab's tag holds its on/off state. toggleBluetooth hands this state to
			// GoogleMapFragment$BluetoothToggleAction.
			bluetoothButton.setTag(R.id.tab_track, false);
			bluetoothButton.setOnClickListener(buttonClickListener);
			findButton.setOnClickListener(buttonClickListener);
			// The temperature and interaction tabs get their own listener; the tab_sos and
			// tab_listen cases in buttonClickListener are not wired to these buttons in this mode.
			temperatureButton.setOnClickListener(new GoogleMapFragment$TabClickListener(this));
			interactionButton.setOnClickListener(new GoogleMapFragment$TabClickListener(this));
			overlayFrame.setOnClickListener(buttonClickListener);
			recordButton.setOnClickListener(buttonClickListener);

			if (ManbuConfig.CurDevice != null) {
				titleText.setText(ManbuConfig.CurDevice.getDeviecName());
			}

			final RelativeLayout namesLayout = (RelativeLayout) activity
					.findViewById(R.id.fragment_names_container);
			// Tapping the title bar hands the device-name container to
			// GoogleMapFragment$DeviceListToggle.
			titleContainer.setOnClickListener(new GoogleMapFragment$DeviceListToggle(this, namesLayout));

			// The order of the four drawables sets the menu's buttons, and showInputDialog maps
			// each of these drawable ids to a fixed slot. The radius is 120 dp converted to pixels
			// for the screen density.
			menuLayout
					.init(new int[] { R.drawable.recycle,
							R.drawable.call,
							R.drawable.sos,
							R.drawable.listen },
							R.drawable.composer_button,
							R.drawable.composer_button_pressed,
							ComposerLayout.RIGHT_BOTTOM,
							DensityUtils.dip2px(
									activity, 120), 400);

			menuLayout.setTag(false);
			menuLayout.setButtonsOnClickListener(buttonClickListener);
			// The listener returns true, so no frame is ever skipped.
			menuLayout.getViewTreeObserver().addOnPreDrawListener(
					new android.view.ViewTreeObserver.OnPreDrawListener() {
						public boolean onPreDraw() {
							return true;
						}
					});

			// The ripple animation plays on locateImage while a locate is in progress. Its end
			// handler decides, from the locate_btn tag, whether to show the done mark.
			locateAnimation = AnimationUtils.loadAnimation(activity, R.anim.ripple);
			recordAnimation = (AnimationDrawable) recordButton.getBackground();

			locateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					locateDoneImage.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The done mark is shown only when the animation ends after the locating flag
					// has been cleared. The mark is then hidden by a runnable three seconds later.
					boolean isLocating = (Boolean) locateImage
							.getTag(R.id.locate_btn);
					if (!isLocating) {
						locateImage.setVisibility(View.GONE);
						locateRingImage.setVisibility(View.GONE);
						locateHaloImage.setVisibility(View.GONE);
						locateDoneImage.setVisibility(View.VISIBLE);
						// The handler is created in onResume, so this posts to whichever handler
						// exists when the animation ends.
						handler.sendMessageDelayed(Message.obtain(handler,
								new Runnable() {
									public void run() {
										locateDoneImage
												.setVisibility(View.GONE);
									}
								}), 3000);
					}
				}
			});
		}

		// History mode hides the menu, the bottom bar and all four tabs, leaving only the map and
		// the playback button.
		if (mode == 3) {// 历史
			menuLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.GONE);
			findButton.setVisibility(View.GONE);
			temperatureButton.setVisibility(View.GONE);
			interactionButton.setVisibility(View.GONE);
		}

		fragmentManager = getFragmentManager();

		// The map view is created only once. Later calls reuse it within mapContainer, which is
		// part of the cached rootView.
		if (mapView == null) {
			mapView = new MapView(activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			mapContainer.addView(mapView, params);
			mapView.setTag(R.id.gps_view, false);
		}
		// The temperature and interaction tabs hide the map; coming back shows it again.
		mapView.setVisibility(View.VISIBLE);

		try {
			// The MapView needs onCreate before getMapAsync. getMapAsync later calls onMapReady on
			// this fragment.
			mapView.onCreate(savedInstanceState);
			MapsInitializer.initialize(activity);
			mapView.getMapAsync(this);
			// Device details are requested here and again in onMapReady, so the title and the
			// device type can update before the map is ready.
			if (ManbuConfig.curUser != null) { // 已登录
				queryDeviceDetail();
			} else {
				Toast.makeText(activity, R.string.please_choice_device, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			AppLogger.error("onCreate()", e);
		}

		powerManager = (PowerManager) activity
				.getSystemService(Context.POWER_SERVICE);
		// The SCREEN_DIM lock keeps the screen on (dimmed) while the fragment is resumed.
		wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Tag");

		return rootView;
	}

	@Override
	public void onLowMemory() {
		AppLogger.info("onLowMemory()", "释放资源");
		super.onLowMemory();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The event handlers need the activity's event bus, so they are registered here. With no
		// current device, the activity is told through EVENT_NO_DEVICE.
		super.onActivityCreated(savedInstanceState);
		registerMessageHandlers();
		if (ManbuConfig.CurDevice == null) {
			eventBus.send(MainActivity.EVENT_NO_DEVICE, null);
		}
	}

	// Can be used to intercept the back button accross all fragments.
	@Override
	protected boolean handleBackPressed() {

		// Mode 1 always consumes Back: it closes the progress message and any open Bluetooth or
		// device-list popup. In other modes Back is passed on only when there is no current
		// device.
		if (mode == 1) {// 位置跟踪
			if (progressText != null && progressText.isShowing()) {
				progressText.showMessage(null, 0L, null, true);
				// Puts the find tab back to its unselected background, because the message being
				// closed may have come from findDevice.
				findButton
						.setBackgroundResource(R.drawable.find_btn_0);
			}
			if (bluetoothPopup != null && bluetoothPopup.isShowing()) {
				bluetoothPopup.dismiss();
			}
			if (listPopup != null && listPopup.isShowing()) {
				listPopup.dismiss();
			}
		} else {
			if (ManbuConfig.CurDevice != null) {
				if (mode == 3) {// 历史
					if (playbackWindow != null && playbackWindow.isShowing()) {
						playbackWindow.dismiss();
					}
					// Leaving history also cancels any playback timer.
					stopTrace();
				}
			} else {
				return false;
			}
		}
		return true;
	}

	// 注册各种消息处理器
	private void registerMessageHandlers() {
		// Each registration is keyed by an event id and owned by this fragment. A device-loaded
		// event re-runs initDeviceMarker, which moves the existing marker or adds a new one.
		eventBus.register(MainActivity.EVENT_GOOGLE_DEVICE_LOADED, this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				initDeviceMarker();
			}
		});
		eventBus.register(16777220, this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Shows whatever object came with the event as a short toast.
				Toast.makeText(activity, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
			}
		});
		eventBus.register(MainActivity.EVENT_REFRESH_DEVICE, this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				queryDeviceDetail();
			}
		});
		// 推送消息：蓝牙丢失提示、下载并播放设备录音
		eventBus.register(MainActivity.EVENT_POP_MESSAGE, this, new GoogleMapFragment$PushMessageCallback(this));
		eventBus.register(MainActivity.EVENT_DEVICE_TYPE, this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateDeviceTypeText();
			}
		});
	}

	// 切换底部按钮的选中背景
	void selectTab(ImageButton button) {
		// Exactly one tab gets its selected background, and the other three are reset. An unknown
		// id changes nothing.
		switch (button.getId()) {
		case R.id.tab_track:
			bluetoothButton.setBackgroundResource(R.drawable.tab_track_selected_bg);
			findButton.setBackgroundResource(R.drawable.find_btn_0);
			temperatureButton.setBackgroundResource(R.drawable.tem_btn_0);
			interactionButton.setBackgroundResource(R.drawable.walk_btn_0);
			break;
		case R.id.tab_history:
			bluetoothButton.setBackgroundResource(R.drawable.tab_track_bg);
			findButton.setBackgroundResource(R.drawable.find_btn_1);
			temperatureButton.setBackgroundResource(R.drawable.tem_btn_0);
			interactionButton.setBackgroundResource(R.drawable.walk_btn_0);
			break;
		case R.id.tab_sos:
			bluetoothButton.setBackgroundResource(R.drawable.tab_track_bg);
			findButton.setBackgroundResource(R.drawable.find_btn_0);
			temperatureButton.setBackgroundResource(R.drawable.tem_btn_1);
			interactionButton.setBackgroundResource(R.drawable.walk_btn_0);
			break;
		case R.id.tab_listen:
			bluetoothButton.setBackgroundResource(R.drawable.tab_track_bg);
			findButton.setBackgroundResource(R.drawable.find_btn_0);
			temperatureButton.setBackgroundResource(R.drawable.tem_btn_0);
			interactionButton.setBackgroundResource(R.drawable.walk_btn_1);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing while the popup is already showing. hasConfig records whether the device has an
	 * SHX520 config to read numbers from.
	 */
	void showInputDialog(int imageResId) {
		if (inputPopup == null || !inputPopup.isShowing()) {
			SHX520Device_Config config = null;
			int hasConfig = 0;

			// The detail request is asynchronous, so this dialog opens with empty numbers and
			// GoogleMapFragment$DeviceDetailAction fills the number in when the details arrive.
			if (device == null) {
				// With no device loaded yet, a details request is sent and the dialog opens with
				// an empty number.
				queryDeviceDetail();
			} else {
				config = device.getSHX520Device_Config();
				if (config != null) {
					hasConfig = 1;
				}
			}

			String title = null;
			int index = 0;

			// Maps the menu drawable to its slot: call is index 0 (button 1), recycle is index 1
			// (button 2), sos is index 2 (SOS) and listen is index 3 (listen number). An id that
			// matches none of these leaves title null, index 0 and dialNumber at its last value.
			switch (imageResId) {
			case R.drawable.call:
				title = activity.getResources().getString(
						R.string.shortcut_slot_1);
				index = 0;
				dialNumber = hasConfig != 0 ? config.getButtonNo1() : "";
				break;
			case R.drawable.recycle:
				title = activity.getResources().getString(
						R.string.shortcut_slot_2);
				index = 1;
				dialNumber = hasConfig != 0 ? config.getButtonNo2() : "";
				break;
			case R.drawable.sos:
				title = activity.getResources().getString(
						R.string.shortcut_slot_3);
				index = 2;
				dialNumber = hasConfig != 0 ? config.getSOSNo() : "";
				break;
			case R.drawable.listen:
				title = activity.getResources().getString(
						R.string.shortcut_slot_4);
				index = 3;
				dialNumber = hasConfig != 0 ? config.getListenNo() : "";
				break;
			}

			// The popup is built once and reused. It measures two thirds of the screen width by
			// two fifths of the height; for example, 1080×1920 gives 720×768.
			if (inputPopup == null) {
				inputView = layoutInflater.inflate(
						R.layout.popwindow_parent_phone, null);
				inputTitle = (TextView) inputView
						.findViewById(R.id.textview_dialog_input_title);
				inputEdit = (EditText) inputView
						.findViewById(R.id.edittext_dialog_input);
				inputPopup = new PopupWindow(inputView,
						(activity.getScreenWidth() * 2) / 3,
						(activity.getScreenHeight() * 2) / 5);
						
				inputPopup.setFocusable(true);
				inputPopup.setOutsideTouchable(false);

				inputCancelButton = (Button) inputView
						.findViewById(R.id.button_dialog_input_cancel);
				inputOkButton = (Button) inputView
						.findViewById(R.id.button_dialog_input_ok);
				inputOkButton.setOnClickListener(new GoogleMapFragment$PhoneNumberSaveListener(this));
				inputCancelButton.setOnClickListener(new GoogleMapFragment$PhoneInputCancelListener(this));
			}

			// The tags carry context to the listeners: the edit field holds the menu drawable id,
			// and the OK button holds the slot index.
			inputTitle.setText(title);
			inputEdit.setTag(imageResId);
			inputOkButton.setTag(index);
			inputEdit.setText(dialNumber);
			inputPopup.showAtLocation(rootView,
					Gravity.CENTER, 0, 0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void prepareResume() {
	}

	/**
	 * Called only from onMapReady. Returning false from onMarkerClick keeps the default behaviour,
	 * so a tap centres the marker and opens the info window built by getInfoContents.
	 */
	void initMap() {
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.setOnMarkerClickListener(this);
		googleMap.setInfoWindowAdapter(this);
		googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latlng) {
			}
		});
		googleMap.setOnMapClickListener(new GoogleMapFragment$MapClickListener(this));
		googleMap.setOnCameraChangeListener(new GoogleMapFragment$CameraChangeListener(this));

		initDeviceMarker(); // 初始化设备标记
	}

	/**
	 * Places the watch at its offset coordinates, using hue 210 (azure). Without a current device
	 * nothing happens, and any exception from the map calls is logged.
	 */
	final void initDeviceMarker() {
		AppLogger.debug("initDeviceInMap()", "生成地图");
		if (ManbuConfig.CurDevice != null) { // 当前设备存在
			try {
				LatLng latLng = new LatLng(ManbuConfig.CurDevice.getOffsetLat(), ManbuConfig.CurDevice.getOffsetLng());
				MarkerOptions markerOptions = new MarkerOptions().position(latLng)
						.anchor(0.5f, 0.5f).title(ManbuConfig.CurDevice.getDeviecName())
						.icon(BitmapDescriptorFactory.defaultMarker(210.0F));

				markerOptions.draggable(true);

				// One marker for the watch: a later call (the device-loaded event) moves it.
				if (deviceMarker == null)
					deviceMarker = googleMap.addMarker(markerOptions);
				// The position and title are written on every call, so a reused marker follows the
				// current device after a refresh or a device switch.
				deviceMarker.setPosition(latLng);
				deviceMarker.setTitle(ManbuConfig.CurDevice.getDeviecName());
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						latLng, zoomLevel)); // 调至当前设备
				// The gps_view tag turns true once the camera has moved to the device at
				// zoomLevel.
				mapView.setTag(R.id.gps_view, true);
			} catch (Exception e) {
				AppLogger.error("initDeviceInMap()", e);
			}
		}
	}

	// 获取设备参数
	void queryDeviceDetail() {
		// The reply's content is not read. Success means the reply is not null and
		// ManbuConfig.CurDevice is set, and that device is cached in the device field for
		// showInputDialog.
		DeviceListAdapter.request(Api.GetDeviceDetial,
				new OpsListener() {
					@Override
					public void onReceiveData(int command, Response response,
							String description) {
						device = ManbuConfig.CurDevice;
						ReturnValue value = new ReturnValue();
						value.result = device;
						value.isSuccess = response != null && device != null;
						new GoogleMapFragment$DeviceDetailAction(GoogleMapFragment.this).response(value);
						if (device != null) {
							titleText.setText(device.getDeviecName());
							updateDeviceTypeText();
						}
					}
				}, null);
	}

	// 显示轨迹回放小窗口
	public void showPlaybackWindow(View v) {
		// clearMap removes every marker and stops the refresh timer before playback. The popup
		// opens only while this fragment's activity is the current one, 10 dp from the right and
		// 60 dp from the top of the container.
		if (ManbuConfig.CurDevice == null) {
			ToastUtil.show(activity,
					R.string.please_choice_device);
		} else {
			clearMap();
			if (activity == ActivityTracker.getCurrentActivity()) {
				playbackWindow = createPlaybackPopup(activity);
				playbackWindow.showAtLocation(popupAnchor,
						Gravity.RIGHT | Gravity.TOP,
						DensityUtils.dip2px(activity, 10),
						DensityUtils.dip2px(activity, 60));
			} else {
				AppLogger.info("doPlayBack()", "当前Activity不是宿主Activity!");
			}
		}
	}

	/**
	 * A new popup is built on each call. The time fields and buttons are fragment fields, so they
	 * always refer to the most recently built popup.
	 */
	public PopupWindow createPlaybackPopup(Context context) {
		PopupWindow popupWindow = new PopupWindow(rootView);
		View view = layoutInflater.inflate(
				R.layout.pop_view, null);
		popupWindow.setContentView(view);
		popupWindow.setAnimationStyle(R.style.route_popup);
		TextView deviceNameText = (TextView) view
				.findViewById(R.id.textview_offset_device_name);
		if (ManbuConfig.CurDevice != null) {
			deviceNameText.setText(ManbuConfig.CurDevice.getDeviecName());
		} else {
			deviceNameText.setText(context.getResources().getString(
					R.string.no_device));
		}
		startTimeEdit = (EditText) view.findViewById(R.id.edittext_start_time);
		endTimeEdit = (EditText) view.findViewById(R.id.edittext_end_time);
		GoogleMapFragment$TimeSelectListener timeSelectListener = new GoogleMapFragment$TimeSelectListener(this);
		startTimeEdit.setOnClickListener(timeSelectListener);
		endTimeEdit.setOnClickListener(timeSelectListener);
		// TYPE_NULL keeps the soft keyboard closed, so times are entered only through the picker
		// opened by a click.
		startTimeEdit.setInputType(InputType.TYPE_NULL);
		endTimeEdit.setInputType(InputType.TYPE_NULL);
		startTimeButton = (Button) view.findViewById(R.id.button_start_time);
		startTimeButton.setOnClickListener(timeSelectListener);
		endTimeButton = (Button) view.findViewById(R.id.button_end_time);
		endTimeButton.setOnClickListener(timeSelectListener);
		queryButton = (Button) view.findViewById(R.id.button_offline_query);
		queryButton.setOnClickListener(new GoogleMapFragment$PlaybackQueryClickListener(this));
		popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		initDefaultDate();// 初始化起始时间
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that touches outside can dismiss the popup. Dismissing
		// it stops the trace timer before GoogleMapFragment$PlaybackDismissListener runs.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				stopTrace();
				new GoogleMapFragment$PlaybackDismissListener(GoogleMapFragment.this).onDismiss();
			}
		});
		return popupWindow;
	}

	/**
	 * The default range ends at the device's last GPS time and starts 300 minutes (18,000,000 ms)
	 * earlier. For example, a GPS time of 14:30:45 gives an end of 14:30 and a start of 09:30. No
	 * device or an unparsable time is logged, and the fields are left as they were.
	 */
	private void initDefaultDate() { // 初始化起始时间
		try {
			String currentTimeString = ManbuConfig.CurDevice.getGpsTime();
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			Date currentDate = dateFormat.parse(currentTimeString);
			Date startDate = new Date(currentDate.getTime() - 1000 * 60 * 300);

			// Written in the picker's own format, so the picker opens on these times.
			endTimeText = GoogleMapFragment.this.dateFormat.format(currentDate);
			startTimeText = GoogleMapFragment.this.dateFormat.format(startDate);
			endTimeEdit.setText(endTimeText);
			startTimeEdit.setText(startTimeText);

		} catch (Exception e) {
			AppLogger.error("initDefaultDate()", e);
		}
	}

	// 查询按钮点击事件
	private View.OnClickListener queryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ManbuConfig.CurDevice == null) {
				ToastUtil.show(activity,
						R.string.please_choice_device);
			} else {
				startTimeText = startTimeEdit.getText().toString();
				endTimeText = endTimeEdit.getText().toString();
				if (mode == 3) {
					if (pathPoints != null) {
						pathPoints.clear();
					}
					showProgressAndRun(startTimeText, endTimeText);
				}
			}
		}
	};

	/**
	 * The picker opens at the field's current value when it matches "yyyy-MM-dd HH:mm", and at the
	 * current time otherwise. Calendar.MONTH is zero-based and is passed on as it is. OK hands the
	 * wheel and the field to GoogleMapFragment$DateTimePickedListener.
	 */
	void showDateTimePicker(final EditText timeEdit) {
		View timePicker = layoutInflater.inflate(R.layout.timepicker,
				null);
		ScreenInfo screenInfo = new ScreenInfo(activity);
		final WheelMain wheelMain = new WheelMain(timePicker, true);
		wheelMain.screenHeight = screenInfo.getHeight();
		String timeString = timeEdit.getText().toString();
		Calendar calendar = Calendar.getInstance();
		if (JudgeDate.isDate(timeString, "yyyy-MM-dd HH:mm")) {
			try {
				calendar.setTime(dateFormat.parse(timeString));
			} catch (ParseException e) {
				AppLogger.error("TimeSelectListener onClick()", e);
			}
		}
		wheelMain.initDateTimePicker(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
		new AlertDialog.Builder(activity)
				.setTitle(R.string.select_time)
				.setView(timePicker)
				.setPositiveButton(R.string.ok,
						new GoogleMapFragment$DateTimePickedListener(this, wheelMain, timeEdit))
				.setNegativeButton(R.string.cancel, new GoogleMapFragment$DateTimePickerCancelListener(this)).show();
	}

	/**
	 * Returns null when the map is not ready yet. The icon bitmap is decoded from resources on
	 * each call.
	 */
	Marker addMarker(LatLng latLng) {
		Marker marker = null;
		if (googleMap != null) {
			String title = activity.getResources().getString(
					R.string.my_position);
			MarkerOptions markerOptions = new MarkerOptions()
					.position(latLng).title(title)
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
							activity.getResources(), R.drawable.position_point)));
			marker = googleMap.addMarker(markerOptions);
		}
		return marker;
	}

	/**
	 * The Maps API takes the radius in metres. An alpha of 127 makes the orange fill about half
	 * transparent, inside a 3-pixel red outline.
	 */
	void drawCircle(LatLng point, double radius) { // 画圈
		if (googleMap != null) {
			CircleOptions circleOptions = new CircleOptions();
			circleOptions.center(point);
			circleOptions.radius(radius);
			circleOptions.strokeColor(Color.RED);
			circleOptions.fillColor(Color.argb(127, 255, 204, 153));
			circleOptions.strokeWidth(3.0F);
			googleMap.addCircle(circleOptions);
		}
	}

	// 移除地图定位标记
	void clearMap() {
		// GoogleMap.clear removes every marker, circle and polyline, so the matching fields are
		// reset, the points are cleared and the refresh timer is stopped.
		if (googleMap != null) {
			googleMap.clear();
		}
		deviceMarker = null;
		historyMarker = null;
		trackLine = null;
		pathPoints.clear();
		stopTimer();
	}

	// 停止定时任务
	final void stopTimer() {
		// Both references are checked for null, so calling this with nothing scheduled only logs.
		// After it returns, startTimer can schedule a new task.
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			AppLogger.info("stopTimer()", "*******************stopTimer*********************");
		} catch (Exception e) {
			AppLogger.error("ClearMap()", e);
		}
	}

	// 启动定时任务，离线模式不用
	void startTimer() {
		AppLogger.debug("StartTime()", "定时任务开始");
		// A running timer is stopped first, so only one refresh runs. History mode (3) never
		// refreshes on a timer.
		stopTimer();
		if (mode != 3) {
			// The timer runs as a daemon thread. The task does no view work itself: it posts
			// message 0 so that queryDeviceDetail runs on the main thread. The first run happens
			// right away, then every 15,000 ms.
			timer = new Timer(true);
			timerTask = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			};
			timer.schedule(timerTask, 0, 15 * 1000);// 15秒运行一次
			// The live position poll moves the marker on the same timer.
			timer.schedule(new GoogleMapFragment$PositionPollTask(this), 0, 15 * 1000);
		}
	}

	/**
	 * Shows an indeterminate, cancelable progress dialog, then fetches the trace on a new thread.
	 */
	void showProgressAndRun(String start, String end) {
		String title = activity.getResources().getString(
				R.string.GetLocations);
		String message = activity.getResources().getString(
				R.string.Connectting);
		progressDialog = ProgressDialog.show(activity, title, message, true);
		progressDialog.setCancelable(true);
		// The trace loader fetches the points and dismisses the dialog when it is done.
		new Thread(new GoogleMapFragment$TraceLoader(this, start, end)).start();
	}

	/**
	 * Cancels the timer and task in the same way as stopTimer, without its log line.
	 */
	private void stopTrace() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		} catch (Exception e) {
			AppLogger.error("stopTrace()", e);
		}
	}

	@Override
	public void onPause() {
		// Releases the lock taken in onResume, and clears the map so the timer is stopped while
		// paused. The map view is paused after the fragment.
		wakeLock.release();
		clearMap();
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onStop() {
		stopTimer();
		// Removes every pending message and runnable, including the locate and record timeouts and
		// the first-login retry loop.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	@Override
	public void onResume() {
		// A new handler is made on every resume: message 0 from the timer refreshes details, and
		// any other message goes to handleLocateMessage. The timer restarts only once the map
		// exists; the first start comes from onMapReady.
		handler = new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					queryDeviceDetail();
				} else {
					handleLocateMessage(msg);
				}
			}
		};
		prepareResume();
		wakeLock.acquire();
		if (googleMap != null) {
			startTimer();
		}
		super.onResume();
		mapView.onResume();
	}

	/**
	 * After the view is destroyed, the cached rootView is detached from its parent; re-adding a
	 * view that still has a parent throws IllegalStateException.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((ViewGroup) rootView.getParent()).removeView(rootView);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreateView reads the mode back from here. The map view saves its own state into the
		// same bundle.
		outState.putInt("model", mode);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroy() {
		AppLogger.debug("onDestroy()", "GaodeMapActivity has been destoryed");
		pollThread = null;
		super.onDestroy();
		mapView.onDestroy();
	}
	

	// 定位标记弹出框
	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the default window frame and fills it with getInfoContents.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// The contents always describe ManbuConfig.CurDevice, whichever marker was tapped.
		// Location type 1 is GPS, 2 is LBS and 3 is Wi-Fi; other types keep the layout's default
		// icon.
		View infoView = layoutInflater.inflate(
				R.layout.popupwindow_deviceinfo, null);
		TextView addressText = (TextView) infoView
				.findViewById(R.id.popup_tv_place_name);
		TextView chargeText = (TextView) infoView
				.findViewById(R.id.popup_tv_charge);
		TextView dateText = (TextView) infoView
				.findViewById(R.id.popup_tv_data);
		ImageView batteryImage = (ImageView) infoView
				.findViewById(R.id.imageview_battery);// 电池状态
		ImageView locateTypeImage = (ImageView) infoView
				.findViewById(R.id.imageview_locate_type);
		if (ManbuConfig.CurDevice != null) {
			addressText.setText(ManbuConfig.CurDevice.getAddress());

			AppLogger.info(logTag, "定位类型:" + ManbuConfig.CurDevice.getLty());

			switch (ManbuConfig.CurDevice.getLty()) {
			case 1:
				locateTypeImage.setImageResource(R.drawable.map_info_gps);
				break;
			case 2:
				locateTypeImage.setImageResource(R.drawable.map_info_lbs);
				break;
			case 3:
				locateTypeImage.setImageResource(R.drawable.map_info_wifi);
				break;
			}

			dateText.setText(ManbuConfig.CurDevice.getGpsTime());
			short charge = ManbuConfig.CurDevice.getElectricity();
			chargeText.setText(charge + "%");
			// Battery bands: 0 is empty, 1–10 red, 11–20 orange, 21–40 yellow, 41–60 light yellow,
			// 61–80 light blue and 81–100 blue. For example, 35 shows yellow. A value below 0 or
			// above 100 sets no image.
			if (charge == 0) {
				batteryImage
						.setBackgroundResource(R.drawable.info_window_battery_empty);
			} else if (0 < charge && charge <= 10) {
				batteryImage
						.setBackgroundResource(R.drawable.info_window_battery_red);
			} else if (10 < charge && charge <= 20) {
				batteryImage
						.setBackgroundResource(R.drawable.info_window_battery_orange);
			} else if (20 < charge && charge <= 40) {
				batteryImage
						.setBackgroundResource(R.drawable.info_window_battery_yellow);
			} else if (40 < charge && charge <= 60) {
				batteryImage
						.setBackgroundResource(R.drawable.info_window_battery_light_yellow);
			} else if (60 < charge && charge <= 80) {
				batteryImage
						.setBackgroundResource(R.drawable.info_window_battery_light_blue);
			} else if (80 < charge && charge <= 100) {
				batteryImage
						.setBackgroundResource(R.drawable.info_window_battery_blue);
			}
		}
		return infoView;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the default marker handling in place.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result of handleBackPressed is ignored here, and the key is always passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The progress view is created and added to rootView only once, positioned from the Bluetooth
	 * tab's size and screen location.
	 */
	final void initProgressText() {
		if (progressText == null) {
			progressText = new ProgressTextView(activity);
			// Example: a 1080 px wide screen gives an 864 px wide progress view, with a height of
			// 80% of the Bluetooth tab's height.
			int width = (int) (activity.getScreenWidth() * 0.8);
			int height = (int) (bluetoothButton.getHeight() * 0.8);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					width, height);
			int[] location = new int[2];
			bluetoothButton.getLocationOnScreen(location);
			// The left margin is half the gap between the Bluetooth tab's screen x and the view width.
			// It is negative when the tab sits left of that width.
			params.leftMargin = (location[0] - width) / 2;
			params.topMargin = DensityUtils.dip2px(activity, 10);
			progressText.setTextColor(Color.WHITE);
			((FrameLayout) rootView).addView(
					progressText, params);
		}
		// 用户第一次登录时，获取位置信息
		if (mode != 3) {
			// On the first login only, the config flag is cleared, the refresh timer is stopped,
			// and message 1 starts handleLocateMessage's one-second retry loop.
			if (!isFirstLogin) {
				isFirstLogin = (Boolean) activity.getConfig("systemSet",
						"isFirstLogin");
				if (isFirstLogin) {
					activity.putConfig("systemSet",
							"isFirstLogin", false);
					stopTimer();
					handler.sendEmptyMessageDelayed(1, 1000);
				}
			}
		}
	}

	/**
	 * findDevice relies on progressText already existing, which buttonClickListener ensures.
	 */
	final void findDevice() {
		progressText.setText(R.string.find_device_ready);
		progressText.showProgress(true);
		final long start = System.currentTimeMillis();
		DeviceListAdapter.request(Api.SHX520FindDevice,
				new OpsListener() {
					@Override
					public void onReceiveData(int command, final Response response,
							final String description) {
						// The reply is shown no sooner than three seconds after the request, so
						// the progress state stays visible. A null reply shows the request's
						// description instead.
						runWithMinDelay(start, 3000, new Runnable() {
							@Override
							public void run() {
								if (response == null) {
									progressText.showMessage(description, 0L,
											null, true);
									return;
								}
								progressText.showMessage(response.m_szDesc, 3000L, null, false);
							}
						});
					}
				}, null);
	}

	/**
	 * For example, a reply after 1,200 ms with a 3,000 ms minimum is posted 1,800 ms later; a
	 * reply after 3,500 ms runs at once.
	 */
	final void runWithMinDelay(long startTime, long delay, Runnable action) {
		long elapse = System.currentTimeMillis() - startTime;
		if (elapse < delay) {
			handler.postDelayed(action, delay - elapse);
		} else {
			action.run();
		}
	}

	// 实时定位
	final void toggleLocate() {
		// A second tap while locating clears the flag, cancels the pending query, restarts the
		// refresh timer, stops the animation and removes the timeout.
		if ((Boolean) locateImage.getTag(R.id.locate_btn)) {
			locateImage.setTag(R.id.locate_btn, false);
			progressText.showMessage(R.string.cancelling_request, 0L, null, true);
			DeviceListAdapter.cancel(Api.SHX520SigleAddressQuery);
			stopTimer();
			startTimer();
			locateAnimation.cancel();
			handler.removeCallbacksAndMessages(LOCATE_TIMEOUT_TOKEN);
		} else {
			// Starts a locate: shows the animated rings and sets the locating flag. The start time
			// is stored under the overlay_frame tag key.
			locateHaloImage.setVisibility(View.VISIBLE);
			locateImage.setVisibility(View.VISIBLE);
			locateRingImage.setVisibility(View.VISIBLE);
			locateDoneImage.setVisibility(View.GONE);
			locateImage.startAnimation(locateAnimation);
			locateImage.setTag(R.id.locate_btn, true);
			locateImage.setTag(R.id.locate_btn_ring, false);
			locateImage.setTag(R.id.overlay_frame,
					System.currentTimeMillis());
			// After 120 seconds, if the locate is still flagged, it is ended, the done mark is
			// shown and the refresh timer is restarted.
			Message message = Message.obtain(handler, new Runnable() { // 定时置定位状态为未定位
						@Override
						public void run() {
							isLocating = false;
							if ((Boolean) locateImage
									.getTag(R.id.locate_btn)) {
								locateImage.setVisibility(View.GONE);
								locateRingImage.setVisibility(View.GONE);
								locateHaloImage.setVisibility(View.GONE);
								locateDoneImage.setVisibility(View.VISIBLE);
								locateImage.setTag(R.id.locate_btn, false);
								startTimer();
							}
						}
					});
			// The token lets a cancelling tap remove this timeout without touching other messages.
			message.obj = LOCATE_TIMEOUT_TOKEN;
			handler.sendMessageDelayed(message, 1000 * 120);
			DeviceListAdapter.request(Api.SHX520SigleAddressQuery,
					new OpsListener() {
						@Override
						public void onReceiveData(int command,
								Response response, String description) {
							// The locate action handles the reply too: a failure ends the locate,
							// and the first-login locate restarts the refresh that finds the fix.
							ReturnValue value = new ReturnValue();
							// The result is the reply's code as a string, and success requires a
							// code of 0.
							value.result = response == null ? null : String.valueOf(response.m_iResult);
							value.isSuccess = response != null && response.m_iResult == 0;
							new GoogleMapFragment$LocateAction(GoogleMapFragment.this).response(value);
							if (response == null) {
								progressText.showMessage(description, 0L,
										null, true);
								return;
							}
							progressText.setText(response.m_szDesc);
							progressText.showProgress(true);
						}
					}, null);
		}
	}

	/**
	 * A type 36 device opens VoicePushActivity for a local message instead of recording remotely.
	 * Otherwise the button toggles between starting and cancelling a remote recording.
	 */
	final void toggleRecord() {
		if (ManbuConfig.CurDevice != null
				&& ManbuConfig.CurDevice
						.getDeviceTypeID() == 36) {
			Intent intent = new Intent(
					activity, VoicePushActivity.class);
			intent.putExtra("isLocalMessage", true);
			activity.openActivity(intent);
		} else if ((Boolean) recordButton.getTag(R.id.record_btn)) {
			// 远程录音
			progressText.showMessage(R.string.cancelling_request, 0L, null,
					true);
			DeviceListAdapter.cancel(
					Api.SHX520StartRecord);
			recordAnimation.stop();
			recordAnimation.selectDrawable(0);
			recordButton.setTag(R.id.record_btn, false);
			handler.removeCallbacksAndMessages(RECORD_TIMEOUT_TOKEN);
		} else {
			// Starts a recording: the button animates, the start time is stored under the
			// record_ready key, and a 300,000 ms (five-minute) timeout resets the button if it is
			// still flagged.
			recordAnimation.start();
			recordButton.setTag(R.id.record_btn, true);
			progressText.setText(R.string.record_ready);
			progressText.showProgress(true);
			recordButton.setTag(
					R.string.record_ready, System
							.currentTimeMillis());
			Message msg = Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
					if ((Boolean) recordButton
							.getTag(R.id.record_btn)) {
						recordAnimation.stop();
						recordAnimation.selectDrawable(0);
						recordButton.setTag(R.id.record_btn, false);
					}
				}
			});
			msg.obj = RECORD_TIMEOUT_TOKEN;
			handler.sendMessageDelayed(msg, 300000);
			// 远程录音
			DeviceListAdapter.request(
					Api.SHX520StartRecord,
					new OpsListener() {
						@Override
						public void onReceiveData(int command,
								Response response, String description) {
							// The record action handles the reply too: a failure ends the recording.
							ReturnValue value = new ReturnValue();
							// As with locating, the result is the reply code as a string, and
							// success requires a code of 0.
							value.result = response == null ? null : String.valueOf(response.m_iResult);
							value.isSuccess = response != null && response.m_iResult == 0;
							new GoogleMapFragment$RecordAction(GoogleMapFragment.this).response(value);
							if (response == null) {
								progressText.showMessage(
										description, 0L,
										null, true);
								return;
							}
							progressText.showMessage(
									response.m_szDesc, 0L,
									null, false);
						}
					}, null);
		}
	}

	/**
	 * Preparation is synchronous, so start follows right away. On any failure an error is shown
	 * and the file at mediaPath is deleted.
	 */
	void startPlaying(String mediaPath) {
		if (canPlayVoice) {
			canPlayVoice = false;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(playPreparedListener);
			mediaPlayer.setOnCompletionListener(playCompletionListener);
			try {
				mediaPlayer.setDataSource(mediaPath);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				progressText.showMessage(R.string.play_recording_error, 0L, null,
						true);// 播放失败
				AppLogger.error("startPlaying()", e.getMessage());
				File f = new File(mediaPath);
				if (f.exists()) {
					f.delete();
				}
			}
		}
	}

	private MediaPlayer.OnPreparedListener playPreparedListener = new GoogleMapFragment$RecordingPreparedListener(this);
	/**
	 * After GoogleMapFragment$RecordingCompletionListener runs, playback is allowed again and the
	 * player is released and cleared.
	 */
	private MediaPlayer.OnCompletionListener playCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			new GoogleMapFragment$RecordingCompletionListener(GoogleMapFragment.this).onCompletion(mp);
			setUserVisibleHint(true);
			canPlayVoice = true;
			if (mp != null) {
				mp.release();
			}
			mediaPlayer = null;
		}
	};

	/**
	 * Shows the finished message only when a player was actually running; either way, playback
	 * becomes allowed again.
	 */
	public void stopVoicePlayback() {
		setUserVisibleHint(true);
		canPlayVoice = true;
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			progressText.showMessage(R.string.record_play_done,
					0L, null, true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The service is bound and the receiver registered whenever Bluetooth is supported.
		if (bluetoothSupported) {
			// The unbind and unregister match the bind and registration done in initBluetooth.
			activity.unbindService(bluetoothConnection);
			activity.unregisterReceiver(bluetoothReceiver);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 204:
			// Only proceeds when the service is connected (messenger not null) and a device is
			// stored under key 204. It sends MSG_CONNECT with the device in the EXTRA_DEVICE extra.
			if (resultCode != Activity.RESULT_CANCELED) {
				BluetoothDevice device = bluetoothPopup.deviceMap.get(204,
						null);
				if (device != null && messenger != null) {
					Message msg = Message.obtain();
					msg.what = BluetoothService.MSG_CONNECT;
					Bundle bundle = new Bundle();
					bundle.putParcelable(BluetoothService.EXTRA_DEVICE, device);
					msg.setData(bundle);
					try {
						messenger.send(msg);
						ProgressTextView progressText = bluetoothPopup
								.getProgressText();
						progressText.setText(R.string.binding_device_now);
						progressText.showProgress(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case 255:
			if (resultCode != Activity.RESULT_CANCELED) {
				try {
					BluetoothDevice device = bluetoothPopup.deviceMap.get(255,
							null);
					// The found device stored under key 255 is paired. Any reflection failure is
					// caught and printed.
					if (device != null) {
						BluetoothPairer.createBond(device.getClass(), device);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// On return from request 3822, details are refreshed, the service start is allowed again,
		// and a Bluetooth control request is sent to GoogleMapFragment$OpenPairingPopupAction.
		case 3822:
			queryDeviceDetail();
			bluetoothStarted = false;
			apiRequester.execute(Api.SHX520BluetoothControl, new GoogleMapFragment$OpenPairingPopupAction(this), null);
			break;
		}
	}

	void handleLocateMessage(Message msg) {
		if (msg.what == 1) {
			// Each tick counts one attempt. While the poll thread is still running, the message is
			// re-posted every second, so the locate starts at the fifth attempt, about five
			// seconds in.
			locateAttempts++;
			AppLogger.info(
					"登录成功后尝试第" + locateAttempts + "次定位",
					"The state of mTimerThread:"
							+ (pollThread == null ? "TERMINATED"
									: pollThread.getState()));
			// A finished poll thread triggers the locate right away instead of waiting for the
			// fifth attempt.
			if (pollThread != null
					&& pollThread.getState().equals(Thread.State.TERMINATED)) {
				pollThread = null;
				toggleLocate();
			} else if (locateAttempts == 5) {
				pollThread = null;
				toggleLocate();
			} else {
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	}

	/**
	 * Counts ticks of the first-login locate loop in handleLocateMessage.
	 */
	private int locateAttempts = 0;

	final void toggleBluetooth() {
		// The first use starts and binds the Bluetooth service; after that the tab works in
		// started mode, until the pairing popup takes over.
		if (bluetoothAdapter == null) {
			// initBluetooth runs only while no adapter is held. Without Bluetooth hardware the tab
			// reports unsupported and sends nothing.
			initBluetooth();
			if (!bluetoothSupported) {
				progressText.showMessage(R.string.unsupport_bluetooth,
						0L, null, true);
				return;
			}
		}
		bluetoothStarted = true;

		// The tab's Boolean tag, set to false in onCreateView, is read here and handed to the
		// toggle action.
		final boolean started = (Boolean) bluetoothButton.getTag(R.id.tab_track);
		// The tab sends the opposite of its state; switching on also opens the system's Bluetooth
		// settings, and the pairing popup follows on return.
		apiRequester.execute(Api.SHX520BluetoothControl, new GoogleMapFragment$BluetoothToggleAction(this, started), null);
	}

	/**
	 * Registered in initBluetooth with both system and BluetoothService actions, and unregistered
	 * in onDetach.
	 */
	private final BroadcastReceiver bluetoothReceiver = new GoogleMapFragment$BluetoothReceiver(this);

	/**
	 * These three location-client callbacks are empty.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Every map call in this class depends on googleMap being set here; initMap must not run
		// before this. The refresh starts as soon as the map shows, and a first login locates.
		this.googleMap = googleMap;
		// initMap places the device marker, startTimer begins the 15-second refresh, and
		// initProgressText may start the first-login locate loop.
		initMap();
		startTimer();
		initProgressText();
		if (ManbuConfig.curUser != null) { // 已登录
			// Details are asked for again now that the map exists.
			queryDeviceDetail();
		} else {
			Toast.makeText(activity, R.string.please_choice_device, Toast.LENGTH_LONG).show();
		}
	}


}
