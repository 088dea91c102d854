package cn.dalridex.safewatch.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ActivityTracker;
import cn.dalridex.safewatch.database.DensityUtils;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.view.date.JudgeDate;
import cn.dalridex.safewatch.view.date.ScreenInfo;
import cn.dalridex.safewatch.view.date.WheelMain;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polyline;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment that replays a device's historical track on a map: a settings popup picks the time
 * range, a background thread loads the points, and a self-rescheduling runnable steps through them
 * on the UI thread.
 */
public class GoogleHistoryRouteFragment extends BaseFragment implements GoogleMap.InfoWindowAdapter,
		GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	/**
	 * Click handler for the title-bar setting button; it toggles the popup state and builds the
	 * time-range popup each time it opens.
	 */
	public static class IMG_btn_setting implements View.OnClickListener {
		final GoogleHistoryRouteFragment mapCtrl;

		public IMG_btn_setting(GoogleHistoryRouteFragment mapCtrl) {
			this.mapCtrl = mapCtrl;
		}

		@Override
		public void onClick(View v) {
			if (mapCtrl.menuOpen) {
				mapCtrl.settingButton
						.setImageResource(R.drawable.btn_donghua_kaiguan);
				mapCtrl.menuOpen = false;
				mapCtrl.logger.info("btn_more", "这段代码永远不会执行!");
			} else {
				mapCtrl.settingButton
						.setImageResource(R.drawable.btn_donghua_open);
				mapCtrl.menuOpen = true;
				// The popup is built only when this fragment's activity is the foreground one, so
				// a click arriving for a background host does nothing beyond logging.
				if (mapCtrl.activity != ActivityTracker.getCurrentActivity()) {
					mapCtrl.logger.info("doPlayBack()", "当前Activity不是宿主Activity!");
				} else {
					// 做存在GPS信息界面可用性的判断
					if (ManbuConfig.CurDevice == null) {
						// 给出当前不可用的提示
						ToastUtil.show(mapCtrl.activity,
								R.string.please_choice_device);
					} else {
						// 构建弹出窗口细节
						View settingPopView = mapCtrl.inflater.inflate(R.layout.google_history_route, null);
						TextView titleTxt = (TextView) settingPopView
								.findViewById(R.id.google_hiRoute_title_txt);
						titleTxt.setText(ManbuConfig.CurDevice
								.getDeviecName());
						mapCtrl.settingPopup = new PopupWindow(mapCtrl.rootView);
						mapCtrl.settingPopup.setContentView(settingPopView);
						mapCtrl.settingPopup
								.setAnimationStyle(R.style.route_popup);
						mapCtrl.settingPopup
								.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
						mapCtrl.settingPopup
								.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
						mapCtrl.settingPopup.setFocusable(true);
						mapCtrl.settingPopup.setTouchable(true);
						mapCtrl.settingPopup.setOutsideTouchable(true);
						// A PopupWindow needs a background drawable for outside touches to dismiss
						// it; without it setOutsideTouchable has no visible effect.
						mapCtrl.settingPopup.setBackgroundDrawable(new BitmapDrawable());
						// Every dismissal path, including outside taps, resets menuOpen and the
						// button image so the next click opens the popup again.
						mapCtrl.settingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								mapCtrl.menuOpen = false;
								mapCtrl.settingButton
										.setImageResource(R.drawable.btn_donghua_kaiguan);
							}
						});

						mapCtrl.startTimeEdit = (EditText) settingPopView
								.findViewById(R.id.google_hiRoute_startTime);
						mapCtrl.endTimeEdit = (EditText) settingPopView
								.findViewById(R.id.google_hiRoute_endTime);

						View.OnClickListener timeListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 选择时间
								if (v instanceof EditText) {
									mapCtrl.showTimePicker((EditText) v);
								} else {
									if (v.getId() == R.id.google_hiRoute_startTime_btn) {
										mapCtrl.showTimePicker(mapCtrl.startTimeEdit);
									} else if (v.getId() == R.id.google_hiRoute_endTime_btn) {
										mapCtrl.showTimePicker(mapCtrl.endTimeEdit);
									}
								}
							}

						};

						// EditText只允许点击弹出时间框, 输入框维持内设值
						mapCtrl.startTimeEdit.setOnClickListener(timeListener);
						mapCtrl.endTimeEdit.setOnClickListener(timeListener);
						// TYPE_NULL keeps the soft keyboard away, so the fields change only
						// through the time picker.
						mapCtrl.startTimeEdit.setInputType(InputType.TYPE_NULL);
						mapCtrl.endTimeEdit.setInputType(InputType.TYPE_NULL);

						// 构建时间选择按钮

						mapCtrl.startTimeButton = (Button) settingPopView
								.findViewById(R.id.google_hiRoute_startTime_btn);
						mapCtrl.startTimeButton.setOnClickListener(timeListener);

						mapCtrl.endTimeButton = (Button) settingPopView
								.findViewById(R.id.google_hiRoute_endTime_btn);
						mapCtrl.endTimeButton.setOnClickListener(timeListener);

						// 初始化默认时间框
						try {
							// 获取默认的时间
							String currentGPSTime = ManbuConfig.CurDevice
									.getGpsTime();
							SimpleDateFormat gpsTimeFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							SimpleDateFormat displayTimeFormat = new SimpleDateFormat(
									"MMM d, yyyy HH:mm:ss");

							// If the device GPS time is missing or not in "yyyy-MM-dd HH:mm:ss"
							// form, the exception is logged below and the fields keep their
							// earlier values.
							Date endTime = gpsTimeFormat.parse(currentGPSTime);
							// 默认开始时间为结束时间前5小时
							long calendarMS = endTime.getTime()
									- (5 * 3600 * 1000);
							Date startTime = new Date(calendarMS);

							mapCtrl.endTime = displayTimeFormat.format(endTime);
							mapCtrl.startTime = displayTimeFormat
									.format(startTime);

							// 设置输入框
							mapCtrl.endTimeEdit.setText(mapCtrl.endTime);
							mapCtrl.startTimeEdit.setText(mapCtrl.startTime);

						} catch (Exception ex) {
							mapCtrl.logger.error("initDefaultDate()", ex);
						}

						// 确认按钮触发事件
						mapCtrl.confirmButton = (Button) settingPopView
								.findViewById(R.id.google_hiRoute_startTrace);
						mapCtrl.confirmButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(final View v) {
										if (v.getId() == R.id.google_hiRoute_startTime_btn
												|| v.getId() == R.id.google_hiRoute_endTime_btn) {
											mapCtrl.wheelMain = new WheelMain(v);
											new AlertDialog.Builder(mapCtrl.activity)
													.setTitle(R.string.select_time)
													.setPositiveButton(R.string.ok,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dlg, int which) {
																	if (v.getId() == R.id.google_hiRoute_startTime_btn) {
																		mapCtrl.startTimeEdit.setText(mapCtrl.wheelMain.getTime());
																	} else if (v.getId() == R.id.google_hiRoute_endTime_btn) {
																		mapCtrl.endTimeEdit.setText(mapCtrl.wheelMain.getTime());
																	}
																}
															})
													.setNegativeButton(R.string.cancel,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dlg, int which) {
																}
															}).show();
										} else {
											// The time strings are read from the fields at confirm
											// time, so edits made through the picker are what gets
											// sent.
											mapCtrl.settingPopup.dismiss();// 取消弹出窗口
											mapCtrl.startTime = mapCtrl.startTimeEdit
													.getText().toString();
											mapCtrl.endTime = mapCtrl.endTimeEdit
													.getText().toString();

											String refresh = mapCtrl.getResources()
													.getString(
															R.string.GetLocations);
											String dataLoading = mapCtrl.getResources()
													.getString(
															R.string.Connectting);
											// The dialog is cancelable, but cancelling it does not
											// stop the loading thread; the finally block dismisses
											// it in every case.
											mapCtrl.progressDialog = ProgressDialog
													.show(mapCtrl.activity, refresh,
															dataLoading, true);
											mapCtrl.progressDialog
													.setCancelable(true);
											// 新建线程进行耗时操作
											new Thread(new Runnable() {

												@Override
												public void run() {
													try {
														WebServiceClient client = WebServiceClient
																.getInstance();

														// 获取要地图的相关要素
														String serialNo = ManbuConfig
																.getCurDeviceSerialnumber();
														// A null or empty serial number means there is
														// nothing to query, so the request is skipped and a
														// toast is posted to the UI thread.
														if (serialNo == null
																|| "".equals(serialNo)) {
															// 给出错误提示
															mapCtrl.activity
																	.runOnUiThread(new Runnable() {

																		@Override
																		public void run() {
																			String info = mapCtrl.getResources()
																					.getString(
																							R.string.please_choice_device);
																			ToastUtil
																					.show(mapCtrl.activity,
																							info);
																		}
																	});
														} else {
															// 获取设备轨迹数据
															String trackData = client
																	.getDeviceTraceData(
																			serialNo,
																			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(mapCtrl.displayTimeFormat.parse(mapCtrl.startTime)),
																			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(mapCtrl.displayTimeFormat.parse(mapCtrl.endTime)),
																			mapCtrl.activity);
															// A null or empty reply is treated as "no track",
															// and playback state is left untouched.
															if (trackData == null
																	|| trackData
																			.equals("")) {
																// 给出错误
																mapCtrl.activity
																		.runOnUiThread(new Runnable() {

																			@Override
																			public void run() {
																				String noTrackData = mapCtrl.getResources()
																						.getString(
																								R.string.no_track_data);
																				ToastUtil
																						.show(mapCtrl.activity,
																								noTrackData);
																			}
																		});

															} else {

																// The points are parsed into a list of their own; the
																// UI thread, which steps the replay, takes them over.
																final List<LatLng> newPoints = new ArrayList<LatLng>();

																// 有轨迹数据，开始回放轨迹
																String[] pointsStr = trackData
																		.split(";");

																// 初始化轨迹点
																for (int i = 0; i < pointsStr.length; i++) {
																	String point = pointsStr[i];
																	String[] latLngStr = point
																			.split(",");
																	// 提取坐标经纬度
																	double lat = Double
																			.parseDouble(latLngStr[2]);
																	double lng = Double
																			.parseDouble(latLngStr[3]);
																	LatLng latLng = new LatLng(
																			lat,
																			lng);
																	newPoints
																			.add(latLng);
																}

																// 运行点的坐标
																mapCtrl.playRunnable = new Runnable() {

																	@Override
																	public void run() {
																		if (mapCtrl.playing) {
																			// pointIndex past the last point ends the replay:
																			// controls are hidden and the track label slides
																			// down by its own height, then back up after one
																			// second.
																			if (mapCtrl.pointIndex > mapCtrl.historyPoints
																					.size() - 1) {
																				// 结束当前回放
																				mapCtrl.controlLayout
																						.setVisibility(View.GONE);
																				mapCtrl.playbackLayout
																						.setVisibility(View.GONE);
																				// 按Label自身高度下滑
																				final int animHeight = mapCtrl.trackLabel
																						.getHeight();
																				TranslateAnimation trackLabelDownAnim = new TranslateAnimation(
																						0,
																						0,
																						0,
																						animHeight);
																				trackLabelDownAnim
																						.setDuration(500);
																				trackLabelDownAnim
																						.setFillAfter(true);
																				trackLabelDownAnim
																						.setAnimationListener(new Animation.AnimationListener() {

																							@Override
																							public void onAnimationStart(
																									Animation arg0) {
																							}

																							@Override
																							public void onAnimationRepeat(
																									Animation arg0) {
																							}

																							@Override
																							public void onAnimationEnd(
																									Animation arg0) {
																								// 延时1s后上滑Label
																								Handler handler = new Handler();
																								handler.postDelayed(
																										new Runnable() {

																											@Override
																											public void run() {
																												TranslateAnimation trackUpAnim = new TranslateAnimation(
																														0,
																														0,
																														animHeight,
																														0);
																												trackUpAnim
																														.setDuration(500);
																												mapCtrl.trackLabel
																														.startAnimation(trackUpAnim);
																											}
																										},
																										1000);
																							}
																						});
																				mapCtrl.trackLabel
																						.startAnimation(trackLabelDownAnim);

																			} else {
																				// Progress counts the point being drawn, e.g. index
																				// 0 of 4 points gives (0 + 1) * 100 / 4 = 25%, and
																				// the last point gives 100%.
																				double percent = (double) ((mapCtrl.pointIndex + 1) * 100)
																						/ (double) mapCtrl.historyPoints
																								.size();
																				mapCtrl.progressText
																						.setText(mapCtrl
																								.getString(R.string.tip_play_progress)
																								+ (int) percent
																								+ "%");
																				mapCtrl.progressBar
																						.setProgress((int) percent);

																				mapCtrl.currentPoint = mapCtrl.historyPoints
																						.get(mapCtrl.pointIndex);

																				mapCtrl.pointIndex++;

																				// 初始化起点Maker
																				if (mapCtrl.startMarker == null
																						&& mapCtrl.drawnPoints != null
																						&& mapCtrl.drawnPoints
																								.size() > 0) {
																					LatLng markerPoint = mapCtrl.drawnPoints
																							.get(0);
																					// 生成points的起点
																					mapCtrl.startMarker = mapCtrl
																							.addStartMarker(markerPoint);
																				}

																				// 移动设备Marker
																				if (mapCtrl.deviceMarker == null) {
																					// 绘制, 使用默认的Maker
																					MarkerOptions devMarkerOption = new MarkerOptions()
																							.position(mapCtrl.currentPoint)
																							.title(ManbuConfig.CurDevice
																									.getDeviecName())
																							.icon(BitmapDescriptorFactory.defaultMarker(210))
																							.draggable(true)
																							.anchor(0.5f, 0.5f);

																					mapCtrl.deviceMarker = mapCtrl.googleMap
																							.addMarker(devMarkerOption);
																				} else {
																					mapCtrl.deviceMarker
																							.setPosition(mapCtrl.currentPoint);
																				}

																				// 画线动画(回放过程)
																				if (mapCtrl.drawnPoints
																						.size() > 1) {
																					LatLng lastPoint = mapCtrl.drawnPoints
																							.get(mapCtrl.drawnPoints
																									.size() - 1);
																					// A point equal to the last drawn one is not
																					// appended again, so repeated positions add no
																					// zero-length segments, nor a second start marker.
																					if (!mapCtrl.currentPoint
																							.equals(lastPoint)) {
																						mapCtrl.drawnPoints
																								.add(mapCtrl.currentPoint);
																					} else if (mapCtrl.startMarker == null) {
																						// 变更轨迹起点
																						mapCtrl.startMarker = mapCtrl.addStartMarker(lastPoint);
																					}
																				} else {
																					mapCtrl.drawnPoints
																							.add(mapCtrl.currentPoint);
																				}
																				// 更新Polyline
																				if (mapCtrl.routeLine == null
																						&& mapCtrl.drawnPoints
																								.size() > 1) {
																					// 首次添加route
																					PolylineOptions polylineOptions = new PolylineOptions();
																					polylineOptions
																							.color(Color.RED)
																							.width(20f)
																							.addAll(mapCtrl.drawnPoints);
																					mapCtrl.routeLine = mapCtrl.googleMap
																							.addPolyline(polylineOptions);
																				}
																				if (mapCtrl.drawnPoints
																						.size() > 2) {
																					mapCtrl.routeLine
																							.setPoints(mapCtrl.drawnPoints);
																				}

																				// Move camera.
																				mapCtrl.googleMap
																						.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
																								.newLatLngZoom(
																										mapCtrl.currentPoint,
																										mapCtrl.zoomLevel));

																				// At most one timer thread is pending; a step that
																				// finds one already sleeping does not schedule
																				// another.
																				if (mapCtrl.playThread == null) {
																					// 新建线程控制播放间隔，再回到UI线程继续播放
																					mapCtrl.playThread = new Thread(
																							new Runnable() {

																								@Override
																								public void run() {

																									try {
																										// The delay shrinks as the speed bar rises: progress
																										// 0 waits 1200 ms, progress 50 waits 1200 - 500 =
																										// 700 ms.
																										Thread.sleep(1200 - mapCtrl.speedBar
																												.getProgress()
																												* 10);
																									} catch (InterruptedException e) {
																										e.printStackTrace();
																									}
																									// The field is cleared before posting back so the
																									// next step is able to schedule a fresh timer
																									// thread.
																									mapCtrl.playThread = null;
																									mapCtrl.activity
																											.runOnUiThread(new Runnable() {

																												@Override
																												public void run() {
																													// When paused, the control layout stays as it is,
																													// and the runnable itself does nothing because
																													// playing is false.
																													if (mapCtrl.playing) {
																														mapCtrl.controlLayout
																																.setVisibility(View.VISIBLE);
																													}
																													mapCtrl.playRunnable
																															.run();
																												}
																											});
																								}
																							});
																					mapCtrl.playThread
																							.start();

																				}

																			}
																		}
																	}
																};

																// 初始化轨迹播放工具条
																mapCtrl.activity
																		.runOnUiThread(new Runnable() {

																			@Override
																			public void run() {
																				mapCtrl.playbackLayout
																						.setVisibility(View.VISIBLE);
																				// 初始化相关的按钮点击事件
																				mapCtrl.playButton
																						.setOnClickListener(new View.OnClickListener() {

																							@Override
																							public void onClick(
																									View arg0) {
																								// Toggles pause and resume; resuming calls the
																								// runnable directly to restart the chain.
																								if (mapCtrl.playing) {
																									mapCtrl.playing = false;
																									mapCtrl.playButton
																											.setBackgroundResource(R.drawable.btn_game_start);
																								} else {
																									mapCtrl.playing = true;
																									mapCtrl.playRunnable
																											.run();
																									mapCtrl.playButton
																											.setBackgroundResource(R.drawable.btn_game_pause);
																								}

																							}
																						});

																				mapCtrl.pauseButton
																						.setOnClickListener(new View.OnClickListener() {

																							@Override
																							public void onClick(
																									View arg0) {
																								// 从头重新回放轨迹
																								mapCtrl.playing = true;
																								mapCtrl.pointIndex = 0;
																								mapCtrl.clearMap();
																								mapCtrl.playRunnable
																										.run();
																							}
																						});

																				mapCtrl.stopButton
																						.setOnClickListener(new View.OnClickListener() {

																							@Override
																							public void onClick(
																									View arg0) {
																								// 隐藏轨迹播放控制面板
																								mapCtrl.playbackLayout
																										.setVisibility(View.GONE);
																								mapCtrl.controlLayout
																										.setVisibility(View.GONE);
																								mapCtrl.playing = false;
																								// 清空地图，初始化当前设备Maker
																								mapCtrl.clearMap();
																								mapCtrl.drawDeviceMarker();
																							}
																						});

																				// State is reset here, between two steps of any replay
																				// still running, so a new query never mixes with points
																				// from a previous one.
																				mapCtrl.historyPoints.clear();
																				mapCtrl.historyPoints.addAll(newPoints);
																				mapCtrl.pointIndex = 0;
																				mapCtrl.playing = true;
																				// 清除当前标识并开始回历史轨迹播放
																				mapCtrl.clearMap();
																				mapCtrl.playRunnable
																						.run();
																			}
																		});

															}
														}

													} catch (Exception ex) {
														mapCtrl.logger
																.error("StartTrace()",
																		ex);
													} finally {
														// 关闭加载对话框
														mapCtrl.activity
																.runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		// Dismissed in finally so the dialog closes on
																		// success, on empty data and on parse errors alike.
																		if (mapCtrl.progressDialog != null) {
																			mapCtrl.progressDialog
																					.dismiss();
																		}
																	}
																});
													}

												}
											}).start();

										}

									}
								});

						// 显示SettingPop
						mapCtrl.settingPopup.showAtLocation(v, Gravity.CENTER,
								DensityUtils.dip2px(mapCtrl.activity, 10),
								DensityUtils.dip2px(mapCtrl.activity, 10));
					}
				}
			}
		}

	}

	private LinearLayout mapContainer;
	MapView mapView;

	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	ImageButton settingButton;
	PopupWindow settingPopup;
	LayoutInflater inflater;

	EditText startTimeEdit;
	EditText endTimeEdit;
	Button startTimeButton;
	Button endTimeButton;
	Button confirmButton;
	WheelMain wheelMain;
	boolean menuOpen = false;
	ProgressDialog progressDialog;
	GoogleMap googleMap;

	ProgressBar progressBar;
	LinearLayout controlLayout;
	TextView trackLabel;

	private boolean firstResume;

	/**
	 * On the first resume the popup is opened by simulating a click, then a fresh handler is
	 * bound; later resumes skip this.
	 */
	public void showSettingOnFirstRun() {
		if (this.firstResume) {
			settingButton.performClick();
			settingButton.setOnClickListener(new IMG_btn_setting(this)); // 绑定Setting按钮事件
			this.firstResume = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already true when the first onResume runs.
		this.firstResume = true; // 首次加载以后
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.initServices();
		rootView = inflater.inflate(R.layout.google_mapview, null);

		// 检查Google Play服务是否可用
		int isGoogleServerAlible = com.google.android.gms.common.GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		com.google.android.gms.common.GooglePlayServicesUtil
				.getErrorDialog(isGoogleServerAlible, activity, 0);

		this.inflater = inflater;
		mapContainer = (LinearLayout) rootView
				.findViewById(R.id.google_map_container);

		progressBar = (ProgressBar) rootView.findViewById(R.id.pb_animProgress);
		controlLayout = (LinearLayout) rootView
				.findViewById(R.id.animGameControlLayout);
		trackLabel = (TextView) rootView.findViewById(R.id.trackLabel);

		mapView = new MapView(activity);

		mapContainer.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// The MapView receives the saved state before the maps initialisation call and the
		// ready-callback registration below.
		mapView.onCreate(savedInstanceState);

		// 初始化地图组件
		MapsInitializer.initialize(activity);

		// 注册地图就绪回调
		mapView.getMapAsync(this);

		// 初始化供电工具
		powerManager = (PowerManager) activity
				.getSystemService(Context.POWER_SERVICE);
		// The wake lock is acquired in onResume and released in onPause, keeping the screen
		// dim-lit only while the fragment is in front.
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		eventBus.register(-286327039, this,
				new BaseFragment.ActionCallBack() {
					@Override
					public boolean execute() {
						// When this action fires and the fragment is visible, the map view is made
						// invisible; the callback always reports the action as handled.
						if (!isHidden())
							mapView.setVisibility(View.INVISIBLE);
						return true;
					}
				});

		// 初始化控件
		speedBar = (SeekBar) rootView.findViewById(R.id.skbRampage);

		playbackLayout = (LinearLayout) rootView
				.findViewById(R.id.playbackcontrol);
		playbackLayout.setVisibility(View.GONE);
		playButton = (Button) rootView.findViewById(R.id.btnAnimPlay);
		pauseButton = (Button) rootView.findViewById(R.id.btnAnimPause);
		stopButton = (Button) rootView.findViewById(R.id.btnAnimStop);
		progressText = (TextView) rootView.findViewById(R.id.pro_text);
		closeButton = (ImageButton) rootView.findViewById(R.id.sliding_close);
		// 绑定事件
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 重置当前的轨迹动画即可
				playing = false;
				clearMap();

				playbackLayout.setVisibility(View.GONE);
				controlLayout.setVisibility(View.GONE);

			}
		});

		return rootView;

	}

	@Override
	public void initTitleBar(final View v) {
		// The title bar is set up once; a later call with settingButton already set changes
		// nothing.
		if (this.settingButton == null) {
			((TextView) v.findViewById(R.id.title_text)).setText(this
					.getResources().getStringArray(R.array.title_names)[3]);
			this.settingButton = (ImageButton) v
					.findViewById(R.id.title_right_button);
			this.settingButton.setBackgroundDrawable(null); // 初始化为空
			this.settingButton.setImageResource(R.drawable.btn_donghua_kaiguan);
			this.settingButton.setVisibility(View.VISIBLE);
			this.settingButton
					.setOnClickListener(new IMG_btn_setting(this)); // 绑定Setting按钮事件
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Listeners and the device marker need the map, so they are set up only once the map is
		// ready.
		this.googleMap = googleMap;

		setupMapListeners(); // 设置地图监听
	}

	@Override
	public void onPause() {
		// Playback is stopped and the map cleared on pause, so a resumed fragment shows the live
		// device rather than a half-finished replay.
		wakeLock.release();

		this.playing = false;
		clearMap();

		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {

		wakeLock.acquire();

		super.onResume();
		mapView.onResume();

		// Before the map is ready this is skipped; the ready callback does the same setup later.
		if (googleMap != null)// 重新设置
		{
			// 地图轨迹更新模块
			setupMapListeners();
		}

		showSettingOnFirstRun(); // 第一次运行....

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/***
	 * 关闭设置弹出窗口
	 */
	@Override
	protected boolean handleBackPressed() {
		// Returns true whether or not a popup was showing.
		if (settingPopup != null && settingPopup.isShowing()) {
			settingPopup.dismiss();
		}
		return true;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onLowMemory() {
		logger.info("onLowMemory()", "释放资源");
		super.onLowMemory();
	}

	/*
	 * ================================轨迹控制=============================
	 */
	LatLng currentPoint;
	LinearLayout playbackLayout;
	SeekBar speedBar;
	Button playButton;
	Button pauseButton;
	Button stopButton;
	TextView progressText;
	private ImageButton closeButton;
	Runnable playRunnable;
	Thread playThread;

	protected String startTime;
	protected String endTime;
	private DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private DateFormat displayTimeFormat = new SimpleDateFormat(
			"MMM d, yyyy HH:mm:ss");
	Polyline routeLine = null;

	protected List<LatLng> historyPoints = new ArrayList<LatLng>();
	float zoomLevel = 14f;
	protected List<LatLng> drawnPoints = new ArrayList<LatLng>();
	int pointIndex = 0;
	boolean playing = true;

	/**
	 * 重新设置当前地图的当前最新的状态(当在Activity非活动状态重置过)
	 */
	private void setupMapListeners() {
		// Listeners are registered again on every resume because the map may have been reset while
		// the activity was inactive.
		final GoogleHistoryRouteFragment mapCtrl = this;

		// 重新注册基本的OnClick消息回调
		googleMap.setOnMarkerClickListener(mapCtrl);
		googleMap.setInfoWindowAdapter(mapCtrl);

		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				if (deviceMarker != null && deviceMarker.isInfoWindowShown()) {
					deviceMarker.hideInfoWindow();
				}

			}
		});

		GoogleMap.OnCameraChangeListener changer = new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				// Stores the user's zoom so later camera moves keep it instead of resetting to 14.
				mapCtrl.zoomLevel = position.zoom;

			}
		};

		googleMap.setOnCameraChangeListener(changer);

		drawDeviceMarker();
	}

	Marker deviceMarker;

	/**
	 * 绘制当前默认焦点设备
	 */
	final void drawDeviceMarker() {
		logger.debug("initDeviceInMap()", "生成地图");
		if (ManbuConfig.CurDevice != null) {
			try {

				/* 收集设备详细数据 */

				LatLng devicePoint = new LatLng(
						ManbuConfig.CurDevice.getOffsetLat(),
						ManbuConfig.CurDevice.getOffsetLng());
				// 设置Markder的属性
				MarkerOptions devMarkerOption = new MarkerOptions()
						.position(devicePoint)
						.anchor(0.5f, 0.5f)
						.title(ManbuConfig.CurDevice.getDeviecName())
						.icon(BitmapDescriptorFactory.defaultMarker(210))
						.draggable(true);

				// 开始绘画
				deviceMarker = googleMap.addMarker(devMarkerOption);
				// 进行相关的互动操作

				deviceMarker.setPosition(devicePoint);
				deviceMarker
						.setTitle(ManbuConfig.CurDevice.getDeviecName());
				// 更改地图焦点
				googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
						devicePoint, zoomLevel));

				mapView.setTag(2131558776,
						Boolean.valueOf(true));

			} catch (Exception ex) {
				logger.error("initDeviceInMap()", ex);
			}
		}
	}

	/**
	 * 清除当前地图内容
	 */
	void clearMap() {
		// References are nulled even when the map is not yet available, so the next replay step
		// recreates marker, start marker and line.
		if (googleMap != null) {
			googleMap.clear();
		}
		deviceMarker = null;
		startMarker = null;
		routeLine = null;
		this.drawnPoints.clear(); // 初始化画点序列
		logger.info("ClearMap()", "**************Clear Map!*****************");
	}

	/*
	 * ================================轨迹控制=============================
	 */

	/**
	 * 轨迹回放起点标注
	 */
	Marker startMarker;

	/**
	 * Returns null when the map is not ready; the caller stores that as "no start marker yet".
	 */
	private Marker addStartMarker(LatLng pointLoc) {
		Marker startMarkerNew = null;
		if (googleMap != null) {
			String startStr = this.getResources().getString(
					R.string.my_position);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.position_point);
			startMarkerNew = googleMap.addMarker(new MarkerOptions()
					.position(pointLoc)
					.title(startStr)
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromBitmap(bmp)));
		}
		return startMarkerNew;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View infoWindowView = inflater.inflate(
				R.layout.google_menu_beneath, null);
		// 设置内容
		TextView addressStr = (TextView) infoWindowView
				.findViewById(R.id.menu_txtAddress);
		TextView electTxt = (TextView) infoWindowView
				.findViewById(R.id.menu_txtElectricity);
		TextView timeTxt = (TextView) infoWindowView.findViewById(R.id.menu_txtTime);
		ImageView electricityImg = (ImageView) infoWindowView
				.findViewById(R.id.ivElectricity);

		ImageView lty = (ImageView) infoWindowView
				.findViewById(R.id.menu_device_status);

		if (ManbuConfig.CurDevice != null) {
			addressStr.setText(ManbuConfig.CurDevice
					.getAddress());

			// Status 1 shows the online image; every other value shows the other one.
			if (ManbuConfig.CurDevice.getLty() == 1) // 在线
			{
				lty.setImageResource(R.drawable.point6);
			} else {
				lty.setImageResource(R.drawable.point7);
			}

			timeTxt.setText(ManbuConfig.CurDevice.getGpsTime());

			short elict = ManbuConfig.CurDevice.getElectricity();
			electTxt.setText(elict + "%");

			// Exactly 0 has its own image; each further bucket is upper-inclusive, e.g. 10 maps to
			// qd_1 and 11 to qd_2. Values above 100 or below 0 leave the image unset.
			if (elict == 0) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_empty);
			} else if (0 < elict && elict <= 10) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_red);
			} else if (10 < elict && elict <= 20) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_orange);
			} else if (20 < elict && elict <= 40) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_yellow);
			} else if (40 < elict && elict <= 60) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_light_yellow);
			} else if (60 < elict && elict <= 80) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_light_blue);
			} else if (80 < elict && elict <= 100) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_blue);
			}

		}
		return infoWindowView;
	}

	private void showTimePicker(final EditText editText) {
		View timepickerView = inflater.inflate(R.layout.timepicker,
				null);
		ScreenInfo screenInfo = new ScreenInfo(activity);
		final WheelMain main = new WheelMain(timepickerView, true);
		main.screenHeight = screenInfo.getHeight();
		String timeStr = editText.getText().toString();
		// If the text matches neither format the picker starts at the current time.
		Calendar tmpCal = Calendar.getInstance();
		boolean isStyle1 = JudgeDate.isDate(timeStr,
				"MMM d, yyyy HH:mm:ss");
		if (isStyle1) {
			try {
				Date tmpDate = displayTimeFormat.parse(timeStr); // 构建默认时间
				tmpCal.setTime(tmpDate);
			} catch (ParseException e1) {
				logger.error("TimeSelectListener onClick()", e1);
			}
		}

		// Both display formats are accepted; if text matches both, this later parse wins.
		boolean isStyle2 = JudgeDate.isDate(timeStr, "yyyy-MM-dd HH:mm");
		if (isStyle2) {
			try {
				Date tmpDate = timeFormat.parse(timeStr); // 构建默认时间
				tmpCal.setTime(tmpDate);
			} catch (ParseException e1) {
				logger.error("TimeSelectListener onClick()", e1);
			}
		}
		main.initDateTimePicker(tmpCal.get(tmpCal.YEAR),
				tmpCal.get(tmpCal.MONTH), tmpCal.get(tmpCal.DATE),
				tmpCal.get(tmpCal.HOUR_OF_DAY), tmpCal.get(tmpCal.MINUTE));
		new AlertDialog.Builder(activity)
				.setTitle(R.string.select_time)
				.setView(timepickerView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int i) {
								String time = main.getTime();
								String timeStr = "";
								String temp[] = time.split(" ");
								// year - month - day
								String rq[] = temp[0].split("-");
								// Each date part is zero-padded to two digits, e.g. 7 becomes 07
								// and 12 stays 12; the trailing "-" is cut afterwards.
								for (int br1 = 0; br1 < rq.length; br1++) {// 取日期
									int xem = Integer.valueOf(rq[br1]);
									if (xem >= 0 && xem <= 9) {
										rq[br1] = "0" + xem;
									} else {
										rq[br1] = String.valueOf(xem);
									}
									timeStr += rq[br1] + "-";
								}
								timeStr = timeStr.substring(0,
										timeStr.length() - 1);
								timeStr += " ";

								String hms[] = temp[1].split(":");
								// Time parts are padded the same way; the trailing ":" is cut in
								// the try block.
								for (int br1 = 0; br1 < hms.length; br1++) {// 取时间
									int xem = Integer.valueOf(hms[br1]);
									if (xem >= 0 && xem <= 9) {
										hms[br1] = "0" + xem;
									} else {
										hms[br1] = String.valueOf(xem);
									}
									timeStr += hms[br1] + ":";
								}

								try {
									timeStr = timeStr.substring(0,
											timeStr.length() - 1);
									// 尝试转换格式
									SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm");

									SimpleDateFormat displayTimeFormat = new SimpleDateFormat(
											"MMM d, yyyy HH:mm:ss");

									// The padded text is reformatted to the fields' display form;
									// any parse failure is ignored and the field keeps its old
									// text.
									Date newStartDate = simpleDateFormat
											.parse(timeStr);
									endTime = displayTimeFormat
											.format(newStartDate);
									editText.setText(endTime);
									// endTime is only a temporary here; the confirm button
									// re-reads both fields before querying.
									endTime = null; // 需要重置闲杂时间
								} catch (Exception e) {
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

}
