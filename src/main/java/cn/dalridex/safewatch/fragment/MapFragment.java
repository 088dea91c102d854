/*
 * Shows the current watch on an AMap map and runs the device actions around it. onCreateView picks
 * the mode from saved state or arguments: mode 1 wires the map-type buttons, the shortcut
 * composer, the bottom tabs and the device-list popup, and mode 3 hides them. fetchDeviceDetail
 * loads the current device, and its callback clears the map, adds the device marker and starts a
 * 15-second timer that moves the marker to ManbuConfig.CurDevice's offset position. Timer tasks,
 * worker threads and delayed timeouts all post to a Handler that each onResume creates anew and
 * onStop empties. Track playback, address query, recording, find-device, shortcut numbers and
 * Bluetooth all send their requests through DeviceListAdapter.request and report progress in one
 * ProgressTextView.
 */
package cn.dalridex.safewatch.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.activity.VoicePushActivity;
import cn.dalridex.safewatch.network.DeviceListAdapter;
import cn.dalridex.safewatch.bluetooth.BluetoothPairer;
import cn.dalridex.safewatch.bluetooth.BluetoothService;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ActivityTracker;
import cn.dalridex.safewatch.database.DensityUtils;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.Device;
import cn.dalridex.safewatch.entity.DeviceSearchOpt;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;
import cn.dalridex.safewatch.entity.MobileDevicAndLocationSet;
import cn.dalridex.safewatch.entity.SHX520Device_Config;
import cn.dalridex.safewatch.gaode.Constants;
import cn.dalridex.safewatch.view.ComposerLayout;
import cn.dalridex.safewatch.view.ProgressTextView;
import cn.dalridex.safewatch.view.date.JudgeDate;
import cn.dalridex.safewatch.view.date.ScreenInfo;
import cn.dalridex.safewatch.view.date.WheelMain;

import com.lidroid.xutils.HttpUtils;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends BaseFragment implements AMapLocationListener,
		AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
		RouteSearch.OnRouteSearchListener {
	/**
	 * Start and end fields of the playback popup; createPlaybackPopup finds them, initDefaultDate
	 * fills them as yyyy-MM-dd HH:mm, and queryClickListener passes their text to queryTrack.
	 */
	EditText startTimeInput;
	EditText endTimeInput;
	/**
	 * Task behind the 15-second marker refresh; startTimer creates it, and stopTimer and stopTrace
	 * cancel it and set it to null.
	 */
	TimerTask refreshTask;
	PopupWindow playbackPopup;
	private GeocodeSearch geocodeSearch;
	/**
	 * Reference to ManbuConfig.CurDevice as of the last fetchDeviceDetail callback; showPhonePopup
	 * reads its SHX520Device_Config and starts a fetch while it is still null.
	 */
	Device device;
	private LayoutInflater inflater;
	private Button startTimeButton;
	private Button endTimeButton;
	private Button queryButton;
	ProgressDialog progressDialog;
	private PowerManager powerManager;
	/**
	 * Screen-dim wake lock created in onCreateView, acquired in onResume and released in onPause,
	 * so the screen stays on only while the map is in front.
	 */
	private PowerManager.WakeLock wakeLock;
	private View rootView;
	TextView titleTextView;
	private FragmentManager fragmentManager;
	MapView mapView;
	private LinearLayout mapContainer;
	ImageButton normalModeButton;
	ImageButton playbackButton;
	ImageButton satelliteButton;
	ImageButton trafficButton;
	ImageButton recordButton;
	private FrameLayout controlPanel;
	ImageView queryIcon;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * onActivityResult reads the chosen device from its deviceMap, keyed by request code 204 or
	 * 255.
	 */
	GoogleMapFragment$BluetoothPopupWindow bluetoothPopup;
	/**
	 * Messenger to the bound BluetoothService; onServiceConnected sets it, a disconnect sets it
	 * back to null, and onActivityResult uses it to send MSG_CONNECT.
	 */
	Messenger serviceMessenger;
	PullableListView listView;
	ImageView backIcon;
	PopupWindow menuPopup;
	TextView deviceNameTextView;
	private LinearLayout topBar;
	DeviceListAdapter listAdapter;
	PullToRefreshLayout refreshLayout;
	private View titleBar;
	/**
	 * Checked by handleLocateMessage: a thread in TERMINATED state ends the first-login retry loop
	 * early; the retries and onDestroy set it to null.
	 */
	Thread timerThread;
	private TextView deviceTypeTextView;
	ImageView loadingIcon;
	ImageView doneIcon;
	ImageView radarIcon;
	ComposerLayout composerLayout;
	/**
	 * Ripple on the query icon; its listener makes the icon unclickable while it runs and shows
	 * the radar image only until the first repeat.
	 */
	Animation rippleAnimation;
	AnimationDrawable recordAnimation;
	/**
	 * Tip and progress bar over the map, created once in showFirstLoginTip; find-device, address
	 * query, recording, playback and Bluetooth messages all write to this one view.
	 */
	ProgressTextView progressText;
	Handler handler;
	PopupWindow phonePopup;
	private View phonePopupView;
	EditText phoneEditText;
	Button phoneConfirmButton;
	private Button phoneCancelButton;
	/**
	 * Number shown when the phone popup last opened; the confirm button sends a request only when
	 * the edited text differs from it.
	 */
	String phoneNumber;
	private TextView phonePopupTitle;
	ImageButton titleRightButton;
	private View anchorView;
	RelativeLayout bottomBar;
	WheelMain timeWheel;
	private MediaPlayer mediaPlayer;
	String locationString;
	HttpUtils downloader;
	protected String startTime;
	protected String endTime;
	public Timer timer;
	LatLng currentLatLng;
	protected Queue<LatLng> pathQueue;
	AMap aMap;
	Marker deviceMarker;
	Marker selectedMarker;
	/**
	 * Zoom used for each camera move to the device; the camera listener copies the user's zoom
	 * into it once showDeviceMarker has tagged the map view true.
	 */
	float zoomLevel = 16.0f;
	/**
	 * Stays -1 until onCreateView; 1 wires every map control, 3 hides them and skips the refresh
	 * timer. onSaveInstanceState stores it under the key model.
	 */
	public int mode = -1;
	protected long lastUpdateTime = 0;
	int counter = 0;
	private LocationManagerProxy locationManager = null;
	Polyline pathLine = null;
	protected List<LatLng> pathPoints = new ArrayList<LatLng>();
	private boolean locationPending = false;
	/**
	 * Minute-precision format shared by initDefaultDate, which writes the default range, and
	 * showTimePicker, which parses a field back.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	boolean optionChecked = false;
	private String selectedAddress = null;
	boolean canPlayVoice = true;
	/**
	 * Shortcut numbers indexed by slot: 0 is ButtonNo1, 1 ButtonNo2, 2 SOSNo, 3 ListenNo. The
	 * phone popup's confirm button sends all four together after replacing one.
	 */
	final String[] phoneNumbers = { "", "", "", "" };
	private boolean hasBluetooth = false;
	/**
	 * Parallel to deviceAddresses: index i of both lists describes the same discovered device,
	 * because the receiver appends to both or to neither.
	 */
	private List<String> deviceNames = new ArrayList<String>();
	private List<String> deviceAddresses = new ArrayList<String>();
	boolean serviceConnected = false;
	/**
	 * Rows shown in the device-list popup; page 1 replaces the list and each later page is
	 * appended to it.
	 */
	List<MobileDevicAndLocation> deviceLocations = null;
	private boolean firstShow = true;
	Boolean traceLoaded = false;
	/**
	 * Last page requested; onLoadMore asks for the page after it, and loadDeviceList steps it back
	 * when that page comes back empty.
	 */
	int pageIndex = 1;
	boolean serviceBound = false;
	/**
	 * Marker icons in the order guardian, SOS, fence in, fence out; showDeviceMarker passes the
	 * whole list to MarkerOptions.icons.
	 */
	ArrayList<BitmapDescriptor> iconList = new ArrayList<BitmapDescriptor>();
	/**
	 * Filled from the systemSet/isFirstLogin config; once it reads true, showFirstLoginTip stops
	 * reading the config again.
	 */
	Boolean firstLogin = false;
	boolean autoRefresh = true;
	int selectedIndex = 0;
	// 延时消息的标识，Handler按对象引用匹配
	private final Object addressQueryToken = new Object();
	/**
	 * Marks the five-minute recording timeout, so cancelling a recording removes that message
	 * alone.
	 */
	private final Object recordToken = new Object();

	/**
	 * Keeps serviceMessenger and serviceConnected in step with the BluetoothService binding that
	 * initBluetooth starts.
	 */
	ServiceConnection bluetoothConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
			serviceConnected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
			serviceConnected = false;
		}
	};

	/**
	 * Shared by the map-type buttons, the control panel, the record button, both bottom tabs and
	 * the composer buttons; each map-type branch first repaints the four button backgrounds
	 * through updateModeButtons.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.normal_mode:
				updateModeButtons((ImageButton) v);
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				break;
			case R.id.playback:
				updateModeButtons((ImageButton) v);
				onPlaybackClick(v);
				break;
			case R.id.satellite:
				updateModeButtons((ImageButton) v);
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				break;
			case R.id.traffic:
				updateModeButtons((ImageButton) v);
				// Traffic is layered over whichever map type is active; each click flips it on or
				// off without changing the type.
				aMap.setTrafficEnabled(!aMap.isTrafficEnabled());
				break;
			case R.id.control_panel:
				toggleAddressQuery();
				break;
			case R.id.record:
				toggleRecording();
				break;
			case R.id.tab_history:
				findDeviceRemote();
				break;
			case R.id.tab_track:
				toggleBluetoothControl();
				break;
			default:
				// 快捷按钮的id即其图标资源id
				showPhonePopup(v.getId());
				break;
			}
		}
	};

	/**
	 * Registered on each GeocodeSearch that initGeocodeSearch builds; both results are received
	 * and ignored.
	 */
	private GeocodeSearch.OnGeocodeSearchListener geocodeListener = new GeocodeSearch.OnGeocodeSearchListener() {
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		}

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
		}
	};

	private View.OnClickListener queryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			queryTrack(startTimeInput.getText().toString(), endTimeInput
					.getText().toString());
		}
	};

	/**
	 * startPlaying calls prepare() synchronously and then start() itself, so the prepared event
	 * needs no action.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
		}
	};

	/**
	 * When a recording finishes, resetPlayback releases the player and sets canPlayVoice again for
	 * the next pushed recording.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			resetPlayback();
		}
	};

	/**
	 * Counts the one-second retries that handleLocateMessage makes after a first login; the fifth
	 * retry starts the address query without waiting any longer.
	 */
	private int loginRetryCount = 0;

	/**
	 * Registered for many Bluetooth and service actions but acts only on ACTION_FOUND, appending
	 * each newly seen device's name and address; an address already listed is skipped.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent
					.getAction())) {
				BluetoothDevice found = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (found != null
						&& !deviceAddresses.contains(found.getAddress())) {
					deviceNames.add(found.getName());
					deviceAddresses.add(found.getAddress());
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initTitleBar(View view) {
		// Runs only in mode 3 and only while titleRightButton is still null, so the title becomes
		// the fifth title_names entry just once and the right button then opens the playback
		// popup.
		if (mode == 3 && titleRightButton == null) {
			((TextView) view.findViewById(R.id.title_text)).setText(activity
					.getResources().getStringArray(R.array.title_names)[4]);
			titleRightButton = (ImageButton) view
					.findViewById(R.id.title_right_button);
			titleRightButton.setBackgroundDrawable(null);
			titleRightButton.setImageResource(R.drawable.trace_menu);
			titleRightButton.setVisibility(View.VISIBLE);
			titleRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPlaybackClick(v);
				}
			});
		}
	}

	/**
	 * Runs lazily from toggleBluetoothControl. Without an adapter, hasBluetooth stays false and
	 * nothing is bound or registered, which is the flag onDetach checks before unbinding and
	 * unregistering.
	 */
	private void initBluetooth() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		hasBluetooth = bluetoothAdapter != null;
		if (hasBluetooth) {
			if (!serviceBound) {
				Intent intent = new Intent(activity, BluetoothService.class);
				// The service is started and then bound, so it is already running when
				// BIND_AUTO_CREATE connects; serviceBound keeps a second call from binding again.
				activity.startService(intent);
				activity.bindService(intent, bluetoothConnection,
						Context.BIND_AUTO_CREATE);
				serviceBound = true;
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothService.ACTION_CONNECTED);
			filter.addAction(BluetoothService.ACTION_DISCONNECTED);
			filter.addAction(BluetoothService.ACTION_DATA_RECEIVED);
			activity.registerReceiver(bluetoothReceiver, filter);
		}
	}

	/**
	 * Loads one page of the account's devices on a new thread and applies it on the handler's
	 * thread; refreshResult goes unchanged to the pull-to-refresh layout. For example, after page
	 * 2 a pull-up asks for page 3; if page 3 is empty, pageIndex goes back to 2 and the next pull
	 * asks for page 3 again.
	 */
	private void loadDeviceList(final int pageIndex, final int refreshResult) {
		// Set before the request starts, so a pull-up during the load already counts from the page
		// being fetched.
		this.pageIndex = pageIndex;
		new Thread() {
			@Override
			public void run() {
				// 取账户下的一页设备（每页10个）：第1页替换列表，后面的页接在列表后
				DeviceSearchOpt opt = new DeviceSearchOpt();
				opt.setLoginName(ManbuConfig.curUser.getLoginName());
				opt.setIncludLow(true);
				opt.setPageIndex(pageIndex);
				opt.setPageSize(10);
				final MobileDevicAndLocationSet set = webService.getDeviceList(opt, activity);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null set leaves deviceLocations as it was; only the refresh indicator
						// is closed.
						if (set != null) {
							if (pageIndex == 1 || deviceLocations == null) {
								deviceLocations = set.getRows();
							} else {
								deviceLocations.addAll(set.getRows());
							}
						}
						// 没取到下一页时，下次上拉还取这一页
						if (pageIndex > 1 && (set == null || set.getRows().isEmpty())) {
							MapFragment.this.pageIndex = pageIndex - 1;
						}
						// The adapter is created on the first result, even when deviceLocations is
						// still null after a failed first page, and later results only swap its
						// rows.
						if (listAdapter == null) {
							listAdapter = new DeviceListAdapter(deviceLocations, activity);
							listView.setAdapter(listAdapter);
						} else {
							listAdapter.setRows(deviceLocations);
							listAdapter.notifyDataSetChanged();
						}
						// Closes whichever gesture started the load: page 1 ends a pull-down
						// refresh and later pages end a load-more.
						if (pageIndex == 1) {
							refreshLayout.refreshFinish(refreshResult);
						} else {
							refreshLayout.loadmoreFinish(refreshResult);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Sets the type label for device type ids 27 and 36; any other id, or no current device,
	 * leaves the label as it is.
	 */
	final void updateDeviceType() {
		if (ManbuConfig.CurDevice != null) {
			switch (ManbuConfig.CurDevice.getDeviceTypeID()) {
			case 27:
				deviceTypeTextView.setText(R.string.device_type_watch);
				break;
			case 36:
				deviceTypeTextView.setText(R.string.device_type_voice);
				break;
			}
		}
	}

	// 创建页面，也包括Fragment
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		initServices();
		Bundle arguments = getArguments();
		// A saved mode wins; a missing or -1 saved mode falls back to the argument, and a missing
		// argument means mode 1.
		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt("model", -1);
			if (mode == -1) {
				mode = arguments.getInt("model", 1);
			}
		} else {
			mode = arguments.getInt("model", 1);
		}

		// The root view is inflated only once and reused when the fragment's view is created
		// again; onDestroyView detaches it from its old parent so it can be returned here.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.main_map_fragment, null);
		}
		// These views belong to the host activity's layout, not to rootView.
		titleBar = activity.findViewById(R.id.title_bar);
		this.inflater = inflater;
		anchorView = activity.findViewById(R.id.container);
		deviceTypeTextView = (TextView) rootView.findViewById(R.id.device_type);
		mapContainer = (LinearLayout) rootView
				.findViewById(R.id.Gaode_map_container);
		this.composerLayout = (ComposerLayout) rootView
				.findViewById(R.id.composer);
		normalModeButton = (ImageButton) rootView
				.findViewById(R.id.normal_mode);
		playbackButton = (ImageButton) rootView.findViewById(R.id.playback);
		satelliteButton = (ImageButton) rootView.findViewById(R.id.satellite);
		trafficButton = (ImageButton) rootView.findViewById(R.id.traffic);
		controlPanel = (FrameLayout) rootView.findViewById(R.id.control_panel);
		queryIcon = (ImageView) rootView.findViewById(R.id.query);
		// View tags under id keys act as state flags: query is true while an address query is
		// pending, record while recording, and normal_mode holds the Bluetooth state.
		queryIcon.setTag(R.id.query, false);
		loadingIcon = (ImageView) rootView.findViewById(R.id.loading);
		doneIcon = (ImageView) rootView.findViewById(R.id.done);
		radarIcon = (ImageView) rootView.findViewById(R.id.radar);
		recordButton = (ImageButton) rootView.findViewById(R.id.record);
		recordButton.setTag(R.id.record, false);
		bottomBar = (RelativeLayout) rootView.findViewById(R.id.tab_menu);
		topBar = (LinearLayout) activity.findViewById(R.id.top_bar);
		deviceNameTextView = (TextView) activity
				.findViewById(R.id.device_title);
		backIcon = (ImageView) activity.findViewById(R.id.back);
		updateDeviceType();
		if (mode == 1) {
			// Bluetooth starts as off; the callback in toggleBluetoothControl flips this tag after
			// each request.
			normalModeButton.setTag(R.id.normal_mode, false);
			normalModeButton.setOnClickListener(clickListener);
			playbackButton.setOnClickListener(clickListener);
			satelliteButton.setOnClickListener(clickListener);
			trafficButton.setOnClickListener(clickListener);
			controlPanel.setOnClickListener(clickListener);
			recordButton.setOnClickListener(clickListener);
			bottomBar.findViewById(R.id.tab_history).setOnClickListener(clickListener);
			bottomBar.findViewById(R.id.tab_track).setOnClickListener(clickListener);

			if (ManbuConfig.CurDevice != null) {
				deviceNameTextView.setText(ManbuConfig.CurDevice
						.getDeviecName());
			}

			final RelativeLayout titleContainer = (RelativeLayout) activity
					.findViewById(R.id.main_wrapper);
			// Tapping the device title toggles the device-list popup and builds it, with its
			// refresh and item listeners, the first time.
			this.topBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (menuPopup == null) {
						View content = inflater.inflate(
								R.layout.select_device_popup, null);
						refreshLayout = (PullToRefreshLayout) content
								.findViewById(R.id.refresh_view);
						listView = (PullableListView) content
								.findViewById(R.id.menu_select_device);
						menuPopup = new PopupWindow(content,
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						menuPopup.setFocusable(true);
						menuPopup.setOutsideTouchable(false);
						menuPopup
								.setBackgroundDrawable(new BitmapDrawable());
						// 下拉刷新第1页，上拉取下一页
						refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
							@Override
							public void onRefresh(PullToRefreshLayout layout) {
								loadDeviceList(1, 0);
							}

							@Override
							public void onLoadMore(PullToRefreshLayout layout) {
								loadDeviceList(pageIndex + 1, 0);
							}
						});
						// 点中的设备成为当前设备，取它的详情后地图改画它
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								ManbuConfig.switchDevice(activity,
										(MobileDevicAndLocation) parent.getItemAtPosition(position));
								fetchDeviceDetail();
							}
						});
					}
					if (menuPopup.isShowing()) {
						menuPopup.dismiss();
					} else {
						// Every time the popup opens it reloads page 1, so the list reflects the
						// server on each opening.
						menuPopup.showAtLocation(titleContainer,
								Gravity.TOP, 0, 0);
						loadDeviceList(1, 0);
					}
				}
			});
			// The four drawable ids also serve as the buttons' view ids, which is what
			// clickListener's default branch and the cases in showPhonePopup switch on.
			composerLayout.init(new int[] {
					R.drawable.recycle, R.drawable.call,
					R.drawable.sos, R.drawable.listen },
					R.drawable.composer_button,
					R.drawable.composer_button_pressed,
					ComposerLayout.RIGHT_BOTTOM,
					DensityUtils.dip2px(activity, 120), 400);
			composerLayout.setTag(false);
			composerLayout.setButtonsOnClickListener(clickListener);
			// The listener removes itself on its first call, so showFirstLoginTip runs once for
			// each view created in mode 1.
			ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// 按钮尺寸确定后再创建提示条
					composerLayout.getViewTreeObserver()
							.removeOnPreDrawListener(this);
					showFirstLoginTip();
					return true;
				}
			};
			composerLayout.getViewTreeObserver()
					.addOnPreDrawListener(listener);
			// The ripple blocks clicks on the query icon while it plays, so an address query can't
			// be toggled again mid-animation.
			rippleAnimation = AnimationUtils.loadAnimation(activity, R.anim.ripple);
			recordAnimation = (AnimationDrawable) recordButton
					.getBackground();
			rippleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					radarIcon.setVisibility(View.VISIBLE);
					queryIcon.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					radarIcon.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					queryIcon.setClickable(true);
					radarIcon.setVisibility(View.INVISIBLE);
				}
			});
		}
		// Mode 3 shows only the map, so the composer, bottom bar and all four map-type buttons are
		// hidden.
		if (mode == 3) {
			composerLayout.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			normalModeButton.setVisibility(View.GONE);
			playbackButton.setVisibility(View.GONE);
			satelliteButton.setVisibility(View.GONE);
			trafficButton.setVisibility(View.GONE);
		}

		fragmentManager = getFragmentManager();
		// The MapView is built and added only once; its tag stays false until showDeviceMarker
		// first moves the camera, which keeps zoomLevel unchanged until then.
		if (mapView == null) {
			mapView = new MapView(activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mapContainer.addView(mapView, params);
			mapView.setTag(R.id.gaode_map_view, false);
		}
		// Marker icons are loaded only in mode 1 and only when the list is empty, for example
		// after onLowMemory or onDestroyView has cleared it.
		if (iconList.size() == 0 && mode == 1) {
			iconList.add(BitmapDescriptorFactory
					.fromResource(R.drawable.icon_guardian));
			iconList.add(BitmapDescriptorFactory
					.fromResource(R.drawable.icon_sos));
			iconList.add(BitmapDescriptorFactory
					.fromResource(R.drawable.icon_fence_in));
			iconList.add(BitmapDescriptorFactory
					.fromResource(R.drawable.icon_fence_out));
		}

		//必须重写重写地图的onCreate()方法,在初始化地图时执行
		mapView.onCreate(savedInstanceState);
		// With no logged-in user the detail fetch is skipped and only a prompt is shown; an
		// exception from either step is logged and not rethrown.
		try {
			if (ManbuConfig.curUser != null) {
				fetchDeviceDetail();
			} else {
				Toast.makeText(activity, R.string.please_choice_device,
						Toast.LENGTH_LONG).show();
			}
			//初始化高德api
			locationManager = LocationManagerProxy.getInstance(activity);
		} catch (Exception e) {
			AppLogger.error("onCreate()", e);
		}
		powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
		// Created here but held only between onResume and onPause.
		wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		return rootView;
	}
	
	@Override
	public void onLowMemory() {
		// Recycles the marker bitmaps and empties the list, so the next onCreateView in mode 1
		// loads them again.
		AppLogger.debug("onLowMemory()", "释放资源");
		for (int i = 0; i < iconList.size(); i++) {
			iconList.get(i).recycle();
		}
		iconList.clear();
		super.onLowMemory();
	}

	// Activity完成的时候调用
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerPushListeners();
		if (ManbuConfig.CurDevice == null) {
			// 未有设备信息
			eventBus.send(MainActivity.EVENT_NO_DEVICE, null);
		}
	}

	@Override
	protected boolean handleBackPressed() {
		// Returns true when this fragment handled back. Mode 1 always does, closing any shown tip,
		// Bluetooth popup or device menu; other modes do so only with a current device, and mode 3
		// then also closes the playback popup and stops the timer.
		boolean consumed = true;
		if (mode == 1) {
			if (progressText != null && progressText.isShowing()) {
				progressText.showMessage(null, 0, null, true);
				playbackButton
						.setBackgroundResource(R.drawable.route_normal);
			}
			if (bluetoothPopup != null && bluetoothPopup.isShowing()) {
				bluetoothPopup.dismiss();
			}
			if (menuPopup != null && menuPopup.isShowing()) {
				menuPopup.dismiss();
			}
		} else {
			if (ManbuConfig.CurDevice != null) {
				if (mode == 3) {
					if (playbackPopup != null && playbackPopup.isShowing()) {
						playbackPopup.dismiss();
					}
					stopTrace();
				}
			} else {
				consumed = false;
			}
		}
		return consumed;
	}

	// 注册推送消息接口
	private void registerPushListeners() {
		// Each push event leads to one action: a recording path to play, a device refetch, a
		// redraw of the loaded device, or a new type label.
		eventBus.register(MainActivity.EVENT_AMAP_PLAY_RECORD, this, new Callback() {
			@Override
			public void run(Object data) {
				startPlaying((String) data);
			}
		});

		eventBus.register(MainActivity.EVENT_REFRESH_DEVICE, this, new Callback() {
			@Override
			public void run(Object data) {
				fetchDeviceDetail();
			}
		});

		// Same redraw as the fetchDeviceDetail callback, skipped until initMap has set aMap.
		eventBus.register(MainActivity.EVENT_AMAP_DEVICE_LOADED, this, new Callback() {
			@Override
			public void run(Object data) {
				if (aMap != null) {
					clearMap();
					showDeviceMarker();
					startTimer();
				}
			}
		});

		eventBus.register(MainActivity.EVENT_DEVICE_TYPE, this, new Callback() {
			@Override
			public void run(Object data) {
				updateDeviceType();
			}
		});
	}

	/**
	 * Gives exactly one of the four buttons its selected drawable and resets the other three; the
	 * traffic button is shown selected even when the click has turned traffic off.
	 */
	private void updateModeButtons(ImageButton checkedButton) {
		// 更新地图模式按钮
		switch (checkedButton.getId()) {
		case R.id.normal_mode:
			normalModeButton.setBackgroundResource(R.drawable.map_normal_selected);
			playbackButton.setBackgroundResource(R.drawable.route_normal);
			satelliteButton.setBackgroundResource(R.drawable.map_satellite);
			trafficButton.setBackgroundResource(R.drawable.map_traffic);
			break;
		case R.id.playback:
			normalModeButton.setBackgroundResource(R.drawable.map_normal);
			playbackButton.setBackgroundResource(R.drawable.route_selected);
			satelliteButton.setBackgroundResource(R.drawable.map_satellite);
			trafficButton.setBackgroundResource(R.drawable.map_traffic);
			break;
		case R.id.satellite:
			normalModeButton.setBackgroundResource(R.drawable.map_normal);
			playbackButton.setBackgroundResource(R.drawable.route_normal);
			satelliteButton
					.setBackgroundResource(R.drawable.map_satellite_selected);
			trafficButton.setBackgroundResource(R.drawable.map_traffic);
			break;
		case R.id.traffic:
			normalModeButton.setBackgroundResource(R.drawable.map_normal);
			playbackButton.setBackgroundResource(R.drawable.route_normal);
			satelliteButton.setBackgroundResource(R.drawable.map_satellite);
			trafficButton.setBackgroundResource(R.drawable.map_traffic_selected);
			break;
		}
	}

	/**
	 * Opens the number popup for one composer button id. With no device yet it starts
	 * fetchDeviceDetail and opens with an empty number; the fetched config is used the next time
	 * it opens. For example, R.drawable.sos shows shortcut_slot_3 with getSOSNo() and tags the
	 * confirm button with slot 2.
	 */
	private void showPhonePopup(int id) {
		// A click while the popup is already showing does nothing.
		if (phonePopup == null || !phonePopup.isShowing()) {
			SHX520Device_Config config = null;
			String title = null;
			int slot = 0;
			boolean hasConfig = false;
			if (device == null) {
				fetchDeviceDetail();
			} else {
				config = device.getSHX520Device_Config();
				hasConfig = config != null;
			}
			// phoneNumbers is refilled from the config on each opening; without a config it keeps
			// the numbers from an earlier opening or an earlier edit.
			if (hasConfig) {
				phoneNumbers[0] = config.getButtonNo1();
				phoneNumbers[1] = config.getButtonNo2();
				phoneNumbers[2] = config.getSOSNo();
				phoneNumbers[3] = config.getListenNo();
			}
			// call maps to slot 0, recycle to slot 1, sos to slot 2 and listen to slot 3; any
			// other id leaves the title null and the slot at 0.
			switch (id) {
			case R.drawable.call:
				title = activity.getResources().getString(
						R.string.shortcut_slot_1);
				if (hasConfig) {
					phoneNumber = config.getButtonNo1();
				} else {
					phoneNumber = "";
				}
				slot = 0;
				break;

			case R.drawable.recycle:
				title = activity.getResources().getString(
						R.string.shortcut_slot_2);
				if (hasConfig) {
					phoneNumber = config.getButtonNo2();
				} else {
					phoneNumber = "";
				}
				slot = 1;
				break;

			case R.drawable.sos:
				title = activity.getResources().getString(
						R.string.shortcut_slot_3);
				if (hasConfig) {
					phoneNumber = config.getSOSNo();
				} else {
					phoneNumber = "";
				}
				slot = 2;
				break;

			case R.drawable.listen:
				title = activity.getResources().getString(
						R.string.shortcut_slot_4);
				if (hasConfig) {
					phoneNumber = config.getListenNo();
				} else {
					phoneNumber = "";
				}
				slot = 3;
				break;
			}
			// The popup and its listeners are built on the first opening only; later openings
			// change just the title, number and tags below.
			if (phonePopup == null) {
				phonePopupView = inflater
						.inflate(R.layout.shortcut_satting_popup, null);
				phonePopupTitle = (TextView) phonePopupView
						.findViewById(R.id.shortcut_title);
				phoneEditText = (EditText) phonePopupView
						.findViewById(R.id.shortcut_phone);
				// Sized to two thirds of the screen width and two fifths of its height, for
				// example 720 by 768 pixels on a 1080 by 1920 screen.
				phonePopup = new PopupWindow(phonePopupView,
						activity.getScreenWidth() * 2 / 3,
						activity.getScreenHeight() * 2 / 5);
				phonePopup.setFocusable(true);
				phonePopup.setOutsideTouchable(false);
				phoneCancelButton = (Button) phonePopupView
						.findViewById(R.id.shortcut_cancel);
				phoneConfirmButton = (Button) phonePopupView
						.findViewById(R.id.shortcut_submit);
				phoneConfirmButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String newPhone = phoneEditText
										.getText().toString();
								// 改过的号码放进它的位置，四个号码一起发给手表（监听号码用它自己的接口）
								if (!newPhone.equals(phoneNumber)) {
									phoneNumber = newPhone;
									// The slot is read from the tag set at opening time rather
									// than from the enclosing local, because this listener is
									// created only on the first opening and would otherwise keep
									// that first slot.
									int slot = (Integer) phoneConfirmButton.getTag();
									phoneNumbers[slot] = phoneNumber;
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("ButtonNo1", phoneNumbers[0]);
									params.put("ButtonNo2", phoneNumbers[1]);
									params.put("SOSNo", phoneNumbers[2]);
									params.put("ListenNo", phoneNumbers[3]);
									// The callback refetches the device, so the next opening shows
									// the config as the server now has it.
									DeviceListAdapter.request(slot == 3 ? Api.SHX520SetListenNo
											: Api.SHX520SetManyPhoneConfig, new Callback() {
										@Override
										public void run(Object data) {
											fetchDeviceDetail();
										}
									}, params);
								}
								phonePopup.dismiss();
							}
						});
				phoneCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						phonePopup.dismiss();
					}
				});
			}
			phonePopupTitle.setText(title);
			phoneEditText.setTag(id);
			phoneConfirmButton.setTag(slot);
			phoneEditText.setText(phoneNumber);
			phonePopup.showAtLocation(rootView,
					Gravity.CENTER, 0, 0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// 初始化地理编码搜索
	private void initGeocodeSearch() {
		try {
			// Runs on every onResume and replaces the previous GeocodeSearch; if construction
			// throws, the error is logged and the old instance stays.
			geocodeSearch = new GeocodeSearch(activity);
			geocodeSearch.setOnGeocodeSearchListener(geocodeListener);
		} catch (Exception e) {
			AppLogger
					.error("initAddressSearch()", e);
		}
	}

	/**
	 * Runs on every onResume after mapView.onResume: it reads the map again, registers the
	 * listeners again and adds the device marker.
	 */
	private void initMap() {
		// 初始化地图
		aMap = mapView.getMap();
		aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setOnMarkerClickListener(this);
		// 设置Info开窗口
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// A tap on the map closes the info window of the marker tapped last.
				if (selectedMarker != null) {
	                selectedMarker.hideInfoWindow();
	            }
			}
		});
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			// 地图发生了变换
			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// Only after showDeviceMarker has set the tag to true does a finished camera move
				// overwrite zoomLevel, so later redraws keep the user's zoom.
				if ((Boolean) mapView.getTag(R.id.gaode_map_view)) {
					zoomLevel = cameraPosition.zoom;
				}
			}

			@Override
			public void onCameraChange(CameraPosition position) {
			}
		});
		showDeviceMarker();
	}

	// 在地图上显示设备
	final void showDeviceMarker() {
		AppLogger.info("initDeviceInMap()", "生成地图");
		if (ManbuConfig.CurDevice != null) {
			try {
				LatLng target = new LatLng(ManbuConfig.CurDevice.getOffsetLat(),
						ManbuConfig.CurDevice.getOffsetLng());
				MarkerOptions options = new MarkerOptions().position(target)
						.anchor(0.5f, 0.5f)
						.title(ManbuConfig.CurDevice.getDeviecName()).icons(iconList)
						.draggable(true).period(24);
				deviceMarker = aMap.addMarker(options);
				deviceMarker.setPosition(target);
				deviceMarker.setTitle(ManbuConfig.CurDevice.getDeviecName());
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						target, zoomLevel));
				// Marks the map as showing the device, which lets the camera listener start
				// recording zoom changes.
				mapView.setTag(R.id.gaode_map_view, true);
			} catch (Exception e) {
				AppLogger.error("initDeviceInMap()", e);
			}
		}
	}

	/**
	 * Requests the current device's details; the callback reads ManbuConfig.CurDevice again,
	 * redraws the marker and restarts the timer only once aMap exists, then updates the title and
	 * type label.
	 */
	void fetchDeviceDetail() {
		DeviceListAdapter.request(Api.GetDeviceDetial,
				new Callback() {
					@Override
					public void run(Object data) {
						device = ManbuConfig.CurDevice;
						// 重新拉去过设备详情时，清空地图上的轨迹
						if (aMap != null) {
							clearMap();
							showDeviceMarker();
							startTimer();
						}
						// 更新菜单栏
						if (ManbuConfig.CurDevice != null) {
							deviceNameTextView.setText(ManbuConfig.CurDevice
									.getDeviecName());
						}
						updateDeviceType();
					}
				}, null);
	}

	// 显示轨迹回放查询窗口
	public void onPlaybackClick(View view) {
		// Clears the map, which also stops the refresh timer, then builds a new playback popup on
		// every click; the popup is shown only when ActivityTracker reports the host activity as
		// current.
		if (ManbuConfig.CurDevice == null) {
			ToastUtil.show(activity, R.string.please_choice_device);
		} else {
			clearMap();
			if (activity == ActivityTracker.getCurrentActivity()) {
				playbackPopup = createPlaybackPopup(activity);
				playbackPopup.showAtLocation(anchorView,Gravity.TOP
						| Gravity.RIGHT, DensityUtils
						.dip2px(activity, 10), DensityUtils.dip2px(activity, 60));
			} else {
				AppLogger.debug("doPlayBack()",
						"当前Activity不是宿主Activity!");
			}
		}
	}
	
	/*************************************************************************************
	 * 创建弹出式菜单
	 * 
	 * @return 弹出式菜单对象
	 */
	public PopupWindow createPlaybackPopup(Context context) {
		// Builds the range popup: both time fields take no keyboard input, so the fields and their
		// set buttons share one listener that handles clicks, and the query button reads the
		// fields.
		PopupWindow pop = new PopupWindow(rootView);
		View view = inflater.inflate(R.layout.route_popup, null);
		pop.setContentView(view);
		pop.setAnimationStyle(R.style.route_popup);
		TextView nameTextView = (TextView) view
				.findViewById(R.id.route_device_name);
		if (ManbuConfig.CurDevice != null) {
			nameTextView.setText(ManbuConfig.CurDevice.getDeviecName());
		} else {
			nameTextView.setText(context.getResources().getString(
					R.string.no_device));
		}
		startTimeInput = (EditText) view.findViewById(R.id.route_start_time);
		endTimeInput = (EditText) view.findViewById(R.id.route_end_time);
		GoogleMapFragment$TimeSelectListener listener = new GoogleMapFragment$TimeSelectListener(this);
		startTimeInput.setOnClickListener(listener);
		endTimeInput.setOnClickListener(listener);
		startTimeInput.setInputType(InputType.TYPE_NULL);
		endTimeInput.setInputType(InputType.TYPE_NULL);
		startTimeButton = (Button) view.findViewById(R.id.route_start_time_set);
		startTimeButton.setOnClickListener(listener);
		endTimeButton = (Button) view.findViewById(R.id.route_end_time_set);
		endTimeButton.setOnClickListener(listener);
		queryButton = (Button) view.findViewById(R.id.route_query_btn);
		queryButton.setOnClickListener(queryClickListener);
		pop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Runs after the two fields are found, because it writes the default range into them.
		initDefaultDate();// 初始化弹出的开始时间和结束时间
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		// Any dismissal clears the map and restores the live marker and timer, so a drawn track
		// stays visible only while the popup is open.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				clearMap();
				showDeviceMarker();
				startTimer();
			}
		});
		return pop;
	}

	/********************************************************************************************
	 * 以设备最后定位时间为结束时间，前5小时为开始时间
	 */
	private void initDefaultDate() {
		// Uses the device's last GPS time as the end and five hours earlier as the start; a
		// missing or unparsable time is logged and leaves both fields unchanged.
		try {
			String gpsTime = ManbuConfig.CurDevice.getGpsTime();
			DateFormat sm = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			Date gpsTimeDate = sm.parse(gpsTime);
			// 300 * 60 * 1000 is 18,000,000 ms, so a GPS time of 14:30:00 gives a range from 09:30
			// to 14:30.
			Date startTimeDate = new Date(gpsTimeDate.getTime() - 300 * 60
					* 1000);
			endTime = dateFormat.format(gpsTimeDate);
			startTime = dateFormat.format(startTimeDate);
			endTimeInput.setText(endTime);
			startTimeInput.setText(startTime);
		} catch (Exception e) {
			AppLogger.error("initDefaultDate()", e);
		}
	}

	// 显示时间选择器对话框
	void showTimePicker(final EditText input) {
		View timePicker = inflater.inflate(R.layout.timepicker,
				null);
		ScreenInfo screenInfo = new ScreenInfo(activity);
		final WheelMain wheelMain = new WheelMain(timePicker, true);
		wheelMain.screenHeight = screenInfo.getHeight();
		String inputTime = input.getText().toString();
		Calendar calendar = Calendar.getInstance();
		if (JudgeDate.isDate(inputTime, "yyyy-MM-dd HH:mm")) {
			try {
				calendar.setTime(dateFormat.parse(inputTime));
			} catch (ParseException e) {
				AppLogger.error("TimeSelectListener onClick()", e);
			}
		}
		wheelMain.initDateTimePicker(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
		new AlertDialog.Builder(activity).setTitle(R.string.select_time)
				.setView(timePicker)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								input.setText(wheelMain.getTime());
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Returns null when aMap isn't set yet; otherwise it decodes the position_point bitmap on each
	 * call.
	 */
	private Marker addStartMarker(LatLng latlng) {
		Marker marker = null;
		if (aMap != null) {
			String title = activity.getResources().getString(
					R.string.my_position);
			marker = aMap.addMarker(new MarkerOptions().position(latlng).title(
					title).anchor(0.5f, 0.5f).icon(
					BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(activity.getResources(),
									R.drawable.position_point))));
		}
		return marker;
	}

	// 清楚地图上的点
	void clearMap() {
		aMap.clear();
		deviceMarker = null;
		selectedMarker = null;
		pathLine = null;
		pathPoints.clear();
		stopTimer();
	}

	// 停止定时器
	final void stopTimer() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
			AppLogger.debug("stopTimer()", "*******************stopTimer*********************");
		} catch (Exception e) {
			AppLogger.error("ClearMap()", e);
		}
	}

	// 开启定时器
	void startTimer() {
		AppLogger.info("StartTime()", "定时任务开始");
		if (mode != 3) {
			timer = new Timer(true);
			refreshTask = new TimerTask() {
				public void run() {
					// 刷新设备在地图上的位置
					handler.post(new Runnable() {
						@Override
						public void run() {
							// deviceMarker is null between clearMap and the next showDeviceMarker,
							// for example when onResume starts the timer before initMap runs.
							if (deviceMarker != null
									&& ManbuConfig.CurDevice != null) {
								deviceMarker.setPosition(new LatLng(
										ManbuConfig.CurDevice.getOffsetLat(),
										ManbuConfig.CurDevice.getOffsetLng()));
							}
						}
					});
				}
			};
			timer.schedule(refreshTask, 0, 15000);
		}
	}

	/**
	 * Shows a cancelable spinner, fetches the track on a new thread, stores the range in startTime
	 * and endTime, and posts showTrace to the handler before dismissing the spinner.
	 */
	void queryTrack(final String startTime, final String endTime) {
		String title = activity.getResources().getString(R.string.GetLocations);
		String message = activity.getResources().getString(R.string.Connectting);
		progressDialog = ProgressDialog.show(activity, title, message, true);
		progressDialog.setCancelable(true);
		// 开启一个Thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				MapFragment.this.startTime = startTime;
				MapFragment.this.endTime = endTime;
				// 取这段时间的轨迹，在界面线程画出
				final String trace = webService.getDeviceTraceData(
						ManbuConfig.getCurDeviceSerialnumber(), startTime, endTime, activity);
				handler.post(new Runnable() {
					@Override
					public void run() {
						showTrace(trace);
					}
				});
				progressDialog.dismiss();
				setUserVisibleHint(true);
			}
		}).start();
	}

	// 轨迹 "id,时间,纬度,经度;..." 画成一条线，起点放一个标记，镜头移到终点
	void showTrace(String trace) {
		// Clearing first also stops the refresh timer, so the live marker doesn't come back over
		// the track.
		clearMap();
		if (trace == null || trace.length() == 0) {
			ToastUtil.show(activity, R.string.no_track_data);
			return;
		}
		// For example, "7,t,22.5,113.9;8,t,22.6,114.0" gives two points: the start marker at 22.5,
		// 113.9 and the camera at 22.6, 114.0; latitude is the third field and longitude the
		// fourth.
		for (String point : trace.split(";")) {
			String[] fields = point.split(",");
			pathPoints.add(new LatLng(Double.parseDouble(fields[2]), Double.parseDouble(fields[3])));
		}
		addStartMarker(pathPoints.get(0));
		pathLine = aMap.addPolyline(new PolylineOptions().addAll(pathPoints)
				.color(Color.RED).width(6));
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				pathPoints.get(pathPoints.size() - 1), zoomLevel));
	}

	// 在地图上画圆
	private void drawCircle(LatLng location, double radius) {
		if (aMap != null) {
			CircleOptions options = new CircleOptions();
			options.center(location);
			options.radius(radius);
			options.strokeColor(Color.RED);
			options.fillColor(Color.argb(127, 255, 204, 153));
			options.strokeWidth(3);
			aMap.addCircle(options);
		}
	}

	/**
	 * Asks the location proxy for lbs updates at most every 5000 ms or 10 m, delivered to
	 * onLocationChanged(Location).
	 */
	public void enableMyLocation() {
		try {
			if (locationManager != null) {
				locationManager.requestLocationUpdates("lbs", 5000,
						10, this);
			}
		} catch (Exception e) {
			AppLogger.error("enableMyLocation()", e);
		}
	}

	/**
	 * Same cancellation as stopTimer, without its log line; mode 3 calls it when back is pressed.
	 */
	private void stopTrace() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
		} catch (Exception e) {
			AppLogger.error("stopTrace()", e);
		}
	}

	public void disableMyLocation() {
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
			AppLogger.error("disableMyLocation()", e);
		}
	}

	// 在onPause()时 调用mapView.onPause()， 实现地图生命周期管理
	@Override
	public void onPause() {
		// Each step here is redone by onResume: the wake lock, the map content with the timer, and
		// location updates.
		wakeLock.release();
		clearMap();
		disableMyLocation();
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onStop() {
		stopTimer();
		// Drops every pending post and delayed message, including the address and recording
		// timeouts and the first-login retries; onResume then creates a new handler.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	// 在onResume()时 调用mMapView.onResume()， 实现地图生命周期管理
	@Override
	public void onResume() {
		// A new handler on each resume; handleMessage serves only the what == 1 first-login
		// retries, since messages built with a Runnable run that Runnable instead.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleLocateMessage(msg);
			}
		};
		initGeocodeSearch();
		wakeLock.acquire();
		// The timer starts before initMap; its task skips the update while deviceMarker is null,
		// and initMap then adds the marker.
		startTimer();
		super.onResume();
		mapView.onResume();
		initMap();
		enableMyLocation();
	}

	@Override
	public void onDestroyView() {
		// rootView is kept across view recreation, so it is removed from its old parent here
		// before onCreateView returns it again.
		super.onDestroyView();
		((ViewGroup) rootView.getParent()).removeView(rootView);
		// Recycles the icons and clears the list, so onCreateView loads them again.
		for (int i = 0; i < iconList.size(); i++) {
			iconList.get(i).recycle();
		}
		iconList.clear();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under model, the key onCreateView reads first when restoring.
		outState.putInt("model", mode);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroy() {
		AppLogger.info("onDestroy()",
				"GaodeMapActivity has been destoryed");
		timerThread = null;
		try {
			// Stops updates and then destroys the location proxy; any exception is logged and the
			// reference is set to null only if both calls succeed.
			if (locationManager != null) {
				locationManager.removeUpdates(this);
				locationManager.destory();
			}
			locationManager = null;
		} catch (Exception e) {
			AppLogger.error("onDestroy()", e);
		}
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Publishes the phone's own fix and city code through Constants; the AMapLocation overload
		// below does nothing, so only this one has any effect.
		if (location != null) {
			try {
				Constants.myLocation = new LatLng(location.getLatitude(),
						location.getLongitude());
				Bundle extras = location.getExtras();
				if (extras != null) {
					Constants.cityCode = extras.getString("citycode");
				}
				if (locationPending) {
					locationPending = !locationPending;
				}
			} catch (Exception e) {
				AppLogger.error("onLocationChanged()", e);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View window = inflater.inflate(R.layout.map_bottom_info, null);
		TextView infoTextView = (TextView) window.findViewById(R.id.map_info_message);
		TextView batteryTextView = (TextView) window.findViewById(R.id.battery_volume);
		TextView timeTextView = (TextView) window.findViewById(R.id.sign_text);
		ImageView batteryImageView = (ImageView) window
				.findViewById(R.id.battery_image_view);
		ImageView lctTypeImageView = (ImageView) window
				.findViewById(R.id.lab_loc_image_view);
		if (ManbuConfig.CurDevice != null) {
			infoTextView.setText(ManbuConfig.CurDevice.getAddress());
			AppLogger.debug(logTag,"定位类型:"+ManbuConfig.CurDevice.getLty());
			switch (ManbuConfig.CurDevice.getLty()) {
			case 1:
				lctTypeImageView.setImageResource(R.drawable.map_info_gps);
				break;
			case 2:
				lctTypeImageView.setImageResource(R.drawable.map_info_lbs);
				break;
			case 3:
				lctTypeImageView.setImageResource(R.drawable.map_info_wifi);
				break;
			}
			
			timeTextView.setText(ManbuConfig.CurDevice.getGpsTime());
			
			short battery = ManbuConfig.CurDevice.getElectricity();
			batteryTextView.setText(battery + "%");
					
			// Battery bands: 0 is empty, then up to 10, 20, 40, 60, 80 and 100; for example 15
			// falls in the band from 11 to 20 and shows orange, while a negative value or one
			// above 100 keeps the layout's background.
			if (battery == 0) {
				batteryImageView
						.setBackgroundResource(R.drawable.info_window_battery_empty);
			} else if (battery > 0 && battery <= 10) {
				batteryImageView
						.setBackgroundResource(R.drawable.info_window_battery_red);
			} else if (10 < battery && battery <= 20) {
				batteryImageView
						.setBackgroundResource(R.drawable.info_window_battery_orange);
			} else if (20 < battery && battery <= 40) {
				batteryImageView
						.setBackgroundResource(R.drawable.info_window_battery_yellow);
			} else if (40 < battery && battery <= 60) {
				batteryImageView
						.setBackgroundResource(R.drawable.info_window_battery_light_yellow);
			} else if (60 < battery && battery <= 80) {
				batteryImageView
						.setBackgroundResource(R.drawable.info_window_battery_light_blue);
			} else if (80 < battery && battery <= 100) {
				batteryImageView
						.setBackgroundResource(R.drawable.info_window_battery_blue);
			}
		}
		return window;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves AMap's default handling in place, which shows this marker's info
		// window.
		selectedMarker = marker;
		return false;
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates the tip once, 80 percent of the screen wide and 80 percent of the normal-mode button
	 * high, placed from the button's x on screen; rootView must be a FrameLayout for the cast.
	 * Outside mode 3 it then reads the first-login flag, and on a first login it clears the flag,
	 * stops the timer and starts the retry loop.
	 */
	final void showFirstLoginTip() {
		if (progressText == null) {
			progressText = new ProgressTextView(activity);
			int tipWidth = (int) (activity
					.getScreenWidth() * 0.8);
			// The button's height is known here because this runs from the pre-draw listener,
			// after layout.
			int tipHeight = (int) (normalModeButton.getHeight() * 0.8);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					tipWidth, tipHeight);
			int[] location = new int[2];
			normalModeButton.getLocationOnScreen(location);
			int modeX = location[0];
			// Example: button at x = 900 and tipWidth = 864 gives a left margin of (900 - 864) / 2
			// = 18; a button left of tipWidth gives a negative margin.
			layoutParams.leftMargin = (modeX - tipWidth) / 2;
			layoutParams.topMargin = DensityUtils.dip2px(activity, 10);
			progressText.setTextColor(Color.WHITE);
			((FrameLayout) rootView).addView(progressText,
					layoutParams);
		}
		if (mode != 3 && !firstLogin) {
			firstLogin = (Boolean) activity.getConfig(
					"systemSet", "isFirstLogin");
			if (firstLogin) {
				activity.putConfig(
						"systemSet", "isFirstLogin", false);
				stopTimer();
				// handleLocateMessage handles this message and repeats it every 1000 ms until it
				// starts the address query.
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	}

	/**
	 * 找设备
	 */
	final void findDeviceRemote() {
		progressText.setText(R.string.find_device_ready);
		progressText.showProgress(true);
		final long sendTime = System.currentTimeMillis();
		DeviceListAdapter.request(Api.SHX520FindDevice,
				new Callback() {
					@Override
					public void run(Object data) {
						runAfterMinDelay(sendTime, 2000,
								new Runnable() {
									@Override
									public void run() {
										progressText.showProgress(false);
									}
								});
					}
				}, null);
	}

	/**
	 * Runs the runnable once at least minDelay ms have passed since startTime: with minDelay 2000,
	 * a reply after 500 ms is posted 1500 ms later, and one after 3000 ms runs at once.
	 */
	final void runAfterMinDelay(long startTime, long minDelay, Runnable runnable) {
		long elapse = System.currentTimeMillis() - startTime;
		if (elapse < minDelay) {
			handler.postDelayed(runnable, minDelay - elapse);
		} else {
			runnable.run();
		}
	}

	/**
	 * The query tag decides the direction. A second call cancels the pending request, hides the
	 * loading icon, restarts the timer, stops the ripple and removes the timeout; otherwise the
	 * ripple starts, the query is marked pending, a timeout is posted and the request is sent.
	 */
	final void toggleAddressQuery() {
		if ((Boolean) queryIcon.getTag(R.id.query)) {
			progressText.showMessage(R.string.cancelling_request, 0, null, true);
			DeviceListAdapter
					.cancel(Api.SHX520SigleAddressQuery);
			queryIcon.setTag(R.id.query, false);
			loadingIcon.setVisibility(View.INVISIBLE);
			stopTimer();
			// Stopping first means the restart gets a new timer instead of a second one running
			// beside the old.
			startTimer();
			rippleAnimation.cancel();
			handler.removeCallbacksAndMessages(addressQueryToken);
		} else {
			radarIcon.setVisibility(View.VISIBLE);
			queryIcon.setVisibility(View.VISIBLE);
			loadingIcon.setVisibility(View.VISIBLE);
			doneIcon.setVisibility(View.GONE);
			queryIcon.startAnimation(rippleAnimation);
			queryIcon.setTag(R.id.query, true);
			queryIcon.setTag(R.id.loading, false);
			queryIcon.setTag(R.id.control_panel,
					System.currentTimeMillis());
			Message message = Message.obtain(handler,
					new Runnable() {
						@Override
						public void run() {
							doneIcon.setVisibility(View.VISIBLE);
							loadingIcon.setVisibility(View.INVISIBLE);
							queryIcon.clearAnimation();
							queryIcon.setTag(R.id.query, false);
						}
					});
			message.obj = addressQueryToken;
			// 1000 * 120 ms is two minutes; if no reply comes by then, the done icon is shown and
			// the query is no longer marked pending.
			handler.sendMessageDelayed(message, 1000 * 120);
			DeviceListAdapter
					.request(Api.SHX520SigleAddressQuery,
							new Callback() {
								@Override
								public void run(Object data) {
									// A reply first removes the two-minute timeout, so the done
									// state isn't set a second time, then refetches the device so
									// its new position is drawn.
									handler.removeCallbacksAndMessages(addressQueryToken);
									doneIcon.setVisibility(View.VISIBLE);
									loadingIcon.setVisibility(View.INVISIBLE);
									queryIcon.clearAnimation();
									queryIcon.setTag(R.id.query, false);
									fetchDeviceDetail();
								}
							}, null);
		}
	}

	/**
	 * Type 36 devices open VoicePushActivity for a local message instead. Other devices toggle
	 * remote recording by the record tag: starting plays the button animation, shows progress,
	 * posts a timeout and sends the start request with an empty callback, and a second call
	 * cancels the request and resets the button.
	 */
	final void toggleRecording() {
		if (ManbuConfig.CurDevice != null
				&& ManbuConfig.CurDevice.getDeviceTypeID() == 36) {
			Intent intent = new Intent(activity,
					VoicePushActivity.class);
			intent.putExtra("isLocalMessage", true);
			activity.openActivity(intent);
		} else {
			if ((Boolean) recordButton.getTag(R.id.record)) {
				progressText.showMessage(R.string.cancelling_request, 0, null, true);
				DeviceListAdapter
						.cancel(Api.SHX520StartRecord);
				recordAnimation.stop();
				recordAnimation.selectDrawable(0);
				recordButton.setTag(R.id.record, false);
				handler.removeCallbacksAndMessages(recordToken);
			} else {
				recordAnimation.start();
				recordButton.setTag(R.id.record, true);
				progressText.setText(R.string.record_ready);
				progressText.showProgress(true);
				recordButton.setTag(R.string.record_ready,
						System.currentTimeMillis());
				Message message = Message.obtain(handler,
						new Runnable() {
							@Override
							public void run() {
								recordAnimation.stop();
								recordAnimation.selectDrawable(0);
								recordButton.setTag(R.id.record, false);
								progressText.showProgress(false);
							}
						});
				message.obj = recordToken;
				// 1000 * 60 * 5 ms is 300,000 ms, or five minutes, after which the button
				// animation and progress reset even if nothing was cancelled.
				handler.sendMessageDelayed(message, 1000 * 60 * 5);
				DeviceListAdapter
						.request(Api.SHX520StartRecord,
								new Callback() {
									@Override
									public void run(Object data) {
									}
								}, null);
			}
		}
	}

	private void startPlaying(String path) {
		// Plays only when canPlayVoice is set: it starts set, and resetPlayback sets it again when a
		// playback ends. A failed file is deleted after the error message, and its player released
		// with canPlayVoice set again.
		if (canPlayVoice) {
			canPlayVoice = false;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			try {
				// prepare() is synchronous, so start() can follow at once; a failure in any of the
				// three calls goes to the catch block.
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				progressText.showMessage(R.string.play_recording_error, 0, null,
						true);
				AppLogger.error("startPlaying()", e.getMessage());
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				mediaPlayer.release();
				mediaPlayer = null;
				canPlayVoice = true;
			}
		}
	}

	public void resetPlayback() {
		// Sets canPlayVoice before releasing the player so the next pushed recording can play.
		setUserVisibleHint(true);
		canPlayVoice = true;
		// With no player, as when nothing is playing, only the visibility hint and the flag change
		// and no message is shown.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			progressText.showMessage(R.string.record_play_done, 0, null,
					true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// initBluetooth sets serviceBound once it has bound the service, so only then is it unbound.
		if (hasBluetooth) {
			if (serviceBound) {
				activity.unbindService(bluetoothConnection);
			}
			// initBluetooth registers the receiver whenever an adapter exists, so hasBluetooth
			// alone decides whether to unregister.
			activity.unregisterReceiver(bluetoothReceiver);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_CANCELED counts as acceptance; 3822 only refetches the
		// device details.
		switch (requestCode) {
		case 204:
			if (resultCode != Activity.RESULT_CANCELED) {
				// Request codes 204 and 255 read the device the popup stored under the same key;
				// 204 sends it to the service as MSG_CONNECT when connected, and 255 starts
				// pairing.
				BluetoothDevice device = bluetoothPopup.deviceMap.get(
						204, null);
				// Without a connected service messenger, the chosen device is dropped and no
				// progress is shown.
				if (device != null && serviceMessenger != null) {
					Message message = Message.obtain();
					message.what = BluetoothService.MSG_CONNECT;
					Bundle bundle = new Bundle();
					bundle.putParcelable(BluetoothService.EXTRA_DEVICE, device);
					message.setData(bundle);
					try {
						serviceMessenger.send(message);
						ProgressTextView progressTextView = bluetoothPopup.getProgressText();
						progressTextView.setText(R.string.binding_device_now);
						progressTextView.showProgress(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case 255:
			if (resultCode != Activity.RESULT_CANCELED) {
				try {
					BluetoothDevice device = bluetoothPopup.deviceMap.get(
							255, null);
					if (device != null) {
						BluetoothPairer.createBond(device.getClass(),
								device);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 3822:
			fetchDeviceDetail();
			break;
		}
	}

	// 登录后定位重试，最多5次
	private void handleLocateMessage(Message msg) {
		if (msg.what == 1) {
			loginRetryCount++;
			AppLogger.debug("登录成功后尝试第" + loginRetryCount + "次定位",
					"The state of mTimerThread:"
							+ (timerThread == null ? "TERMINATED"
									: timerThread.getState()));
			if (timerThread != null
					&& timerThread.getState().equals(Thread.State.TERMINATED)) {
				timerThread = null;
				toggleAddressQuery();
			} else {
				if (loginRetryCount == 5) {
					timerThread = null;
					toggleAddressQuery();
				} else {
					handler.sendEmptyMessageDelayed(1, 1000);
				}
			}
		}
	}

	/**
	 * On first use it runs initBluetooth and shows a message when the phone has no adapter. The
	 * request carries no parameters; its callback flips the normal_mode tag, which holds the
	 * assumed remote Bluetooth state.
	 */
	final void toggleBluetoothControl() {
		if (bluetoothAdapter == null) {
			initBluetooth();
			if (!hasBluetooth) {
				progressText.showMessage(R.string.unsupport_bluetooth,
						0, null, true);
				return;
			}
		}
		// The state is read before sending, so the callback sets the opposite of the value seen
		// when the request left, even if the tag changed in between.
		final boolean bluetoothOn = (Boolean) normalModeButton
				.getTag(R.id.normal_mode);
		DeviceListAdapter.request(
				Api.SHX520BluetoothControl,
				new Callback() {
					@Override
					public void run(Object data) {
						normalModeButton.setTag(R.id.normal_mode, !bluetoothOn);
					}
				}, null
		);
	}
}
