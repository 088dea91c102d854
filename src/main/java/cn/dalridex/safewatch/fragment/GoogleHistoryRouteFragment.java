/*
 * Replays a watch device's recorded route on a Google map, one point per step. The title-bar
 * setting button opens a popup where the user picks a start and end time, which default to the
 * five hours before the device's last GPS time. Confirming fetches track text for the current
 * device on a worker thread, parses it into coordinates and hands them to the UI thread. There one
 * shared runnable walks pointIndex through historyPoints, moves the device marker, grows
 * drawnPoints and the red polyline, and schedules its next step through a short sleeping thread.
 * The playing flag, pointIndex and the map objects are shared by the popup, the playback buttons
 * and the lifecycle callbacks, and clearMap resets the drawn state between runs.
 */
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
 * Map-dependent work waits for onMapReady, which stores googleMap and registers this fragment as
 * marker-click listener and info-window adapter.
 */
public class GoogleHistoryRouteFragment extends BaseFragment implements GoogleMap.InfoWindowAdapter,
		GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	/**
	 * Handles clicks on the title-bar setting button and reaches all state through the fragment
	 * passed in; initTitleBar binds one instance and showSettingOnFirstRun binds another.
	 */
	public static class SettingButtonListener implements View.OnClickListener {
		final GoogleHistoryRouteFragment fragment;

		public SettingButtonListener(GoogleHistoryRouteFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			// When the popup already counts as open, only the flag and icon switch back. The
			// popup's dismiss listener does the same, so both paths leave the button looking
			// closed.
			if (fragment.menuOpen) {
				fragment.settingButton
						.setImageResource(R.drawable.btn_donghua_kaiguan);
				fragment.menuOpen = false;
				fragment.logger.info("btn_more", "这段代码永远不会执行!");
			} else {
				fragment.settingButton
						.setImageResource(R.drawable.btn_donghua_open);
				fragment.menuOpen = true;
				// Nothing is shown unless the hosting activity is the one ActivityTracker reports
				// as current, yet the flag and icon have already switched to open.
				if (fragment.activity != ActivityTracker.getCurrentActivity()) {
					fragment.logger.info("doPlayBack()", "当前Activity不是宿主Activity!");
				} else {
					// 做存在GPS信息界面可用性的判断
					if (ManbuConfig.CurDevice == null) {
						// 给出当前不可用的提示
						ToastUtil.show(fragment.activity,
								R.string.please_choice_device);
					} else {
						// 构建弹出窗口细节
						View settingPopView = fragment.inflater.inflate(R.layout.google_history_route, null);
						// The popup is inflated anew on every opening, so the time fields, buttons
						// and confirm button held in the fragment are replaced by the views of the
						// newest popup.
						TextView titleTxt = (TextView) settingPopView
								.findViewById(R.id.google_hiRoute_title_txt);
						titleTxt.setText(ManbuConfig.CurDevice
								.getDeviecName());
						// The constructor takes rootView as content view, and the next line
						// replaces it with the inflated popup layout.
						fragment.settingPopup = new PopupWindow(fragment.rootView);
						fragment.settingPopup.setContentView(settingPopView);
						fragment.settingPopup
								.setAnimationStyle(R.style.route_popup);
						fragment.settingPopup
								.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
						fragment.settingPopup
								.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
						// Focusable and outside-touchable with a non-null background lets an
						// outside touch or the back key close the popup, which fires the dismiss
						// listener below.
						fragment.settingPopup.setFocusable(true);
						fragment.settingPopup.setTouchable(true);
						fragment.settingPopup.setOutsideTouchable(true);
						fragment.settingPopup.setBackgroundDrawable(new BitmapDrawable());
						fragment.settingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								fragment.menuOpen = false;
								fragment.settingButton
										.setImageResource(R.drawable.btn_donghua_kaiguan);
							}
						});

						fragment.startTimeEdit = (EditText) settingPopView
								.findViewById(R.id.google_hiRoute_startTime);
						fragment.endTimeEdit = (EditText) settingPopView
								.findViewById(R.id.google_hiRoute_endTime);

						// One listener serves both fields and both buttons. A field opens the
						// picker for itself, a button opens it for its paired field, and any other
						// view id does nothing.
						View.OnClickListener timeListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 选择时间
								if (v instanceof EditText) {
									fragment.showTimePicker((EditText) v);
								} else {
									if (v.getId() == R.id.google_hiRoute_startTime_btn) {
										fragment.showTimePicker(fragment.startTimeEdit);
									} else if (v.getId() == R.id.google_hiRoute_endTime_btn) {
										fragment.showTimePicker(fragment.endTimeEdit);
									}
								}
							}

						};

						// EditText只允许点击弹出时间框, 输入框维持内设值
						fragment.startTimeEdit.setOnClickListener(timeListener);
						fragment.endTimeEdit.setOnClickListener(timeListener);
						// TYPE_NULL keeps the soft keyboard closed, so a field's text only changes
						// through the picker or the default set below.
						fragment.startTimeEdit.setInputType(InputType.TYPE_NULL);
						fragment.endTimeEdit.setInputType(InputType.TYPE_NULL);

						// 构建时间选择按钮

						fragment.startTimeButton = (Button) settingPopView
								.findViewById(R.id.google_hiRoute_startTime_btn);
						fragment.startTimeButton.setOnClickListener(timeListener);

						fragment.endTimeButton = (Button) settingPopView
								.findViewById(R.id.google_hiRoute_endTime_btn);
						fragment.endTimeButton.setOnClickListener(timeListener);

						// 初始化默认时间框
						try {
							// 获取默认的时间
							String currentGPSTime = ManbuConfig.CurDevice
									.getGpsTime();
							// The GPS time is read as yyyy-MM-dd HH:mm:ss and shown as MMM d, yyyy
							// HH:mm:ss, the same pattern the worker thread parses back before
							// sending the request.
							SimpleDateFormat gpsTimeFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							SimpleDateFormat displayTimeFormat = new SimpleDateFormat(
									"MMM d, yyyy HH:mm:ss");

							// A null, empty or differently shaped GPS time makes this parse throw.
							// The exception is logged and both fields stay empty until the user
							// picks times.
							Date endTime = gpsTimeFormat.parse(currentGPSTime);
							// 默认开始时间为结束时间前5小时
							long calendarMS = endTime.getTime()
									- (5 * 3600 * 1000);
							// 5 * 3600 * 1000 = 18,000,000 ms, five hours. A GPS time of 14:30:00
							// yields a start of 09:30:00 the same day, and 03:00:00 rolls back to
							// 22:00:00 of the previous day.
							Date startTime = new Date(calendarMS);

							fragment.endTime = displayTimeFormat.format(endTime);
							fragment.startTime = displayTimeFormat
									.format(startTime);

							// 设置输入框
							fragment.endTimeEdit.setText(fragment.endTime);
							fragment.startTimeEdit.setText(fragment.startTime);

						} catch (Exception ex) {
							fragment.logger.error("initDefaultDate()", ex);
						}

						// 确认按钮触发事件
						fragment.confirmButton = (Button) settingPopView
								.findViewById(R.id.google_hiRoute_startTrace);
						fragment.confirmButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(final View v) {
										if (v.getId() == R.id.google_hiRoute_startTime_btn
												|| v.getId() == R.id.google_hiRoute_endTime_btn) {
											fragment.wheelMain = new WheelMain(v);
											new AlertDialog.Builder(fragment.activity)
													.setTitle(R.string.select_time)
													.setPositiveButton(R.string.ok,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dlg, int which) {
																	if (v.getId() == R.id.google_hiRoute_startTime_btn) {
																		fragment.startTimeEdit.setText(fragment.wheelMain.getTime());
																	} else if (v.getId() == R.id.google_hiRoute_endTime_btn) {
																		fragment.endTimeEdit.setText(fragment.wheelMain.getTime());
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
											// Dismissing also runs the dismiss listener, which
											// resets menuOpen and the icon. The range is then read
											// back from the two fields, so picker choices made
											// since opening are used.
											fragment.settingPopup.dismiss();// 取消弹出窗口
											fragment.startTime = fragment.startTimeEdit
													.getText().toString();
											fragment.endTime = fragment.endTimeEdit
													.getText().toString();

											String refresh = fragment.getResources()
													.getString(
															R.string.GetLocations);
											String dataLoading = fragment.getResources()
													.getString(
															R.string.Connectting);
											// The dialog is indeterminate and cancelable. The
											// worker's finally block dismisses it whether the
											// request succeeded, returned nothing or threw.
											fragment.progressDialog = ProgressDialog
													.show(fragment.activity, refresh,
															dataLoading, true);
											fragment.progressDialog
													.setCancelable(true);
											// 新建线程进行耗时操作
											new Thread(new Runnable() {

												@Override
												public void run() {
													try {
														// The request and all parsing run off the UI thread;
														// every view change from here on is posted back with
														// runOnUiThread.
														WebServiceClient client = WebServiceClient
																.getInstance();

														// 获取要地图的相关要素
														String serialNo = ManbuConfig
																.getCurDeviceSerialnumber();
														// An unset or empty serial number stops here with
														// only a toast. Otherwise both field texts are
														// parsed with displayTimeFormat and reformatted as
														// yyyy-MM-dd HH:mm:ss under Locale.US for the
														// request; text of another shape throws
														// ParseException, which the outer catch logs.
														if (serialNo == null
																|| "".equals(serialNo)) {
															// 给出错误提示
															fragment.activity
																	.runOnUiThread(new Runnable() {

																		@Override
																		public void run() {
																			ToastUtil
																					.show(fragment.activity,
																							fragment.getResources().getString(R.string.please_choice_device));
																		}
																	});
														} else {
															// 获取设备轨迹数据
															String trackData = client
																	.getDeviceTraceData(
																			serialNo,
																			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(fragment.displayTimeFormat.parse(fragment.startTime)),
																			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(fragment.displayTimeFormat.parse(fragment.endTime)),
																			fragment.activity);
															// A null or empty reply means there is no track for
															// the range and shows a toast; the map and any
															// replay already running are left as they are.
															if (trackData == null
																	|| trackData
																			.equals("")) {
																// 给出错误
																fragment.activity
																		.runOnUiThread(new Runnable() {

																			@Override
																			public void run() {
																				ToastUtil
																						.show(fragment.activity,
																								fragment.getResources().getString(R.string.no_track_data));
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
																	// Records are split on ';' and fields on ','. Only
																	// the third and fourth fields are read, as latitude
																	// and longitude, so 'a,b,1.5,2.5' becomes
																	// LatLng(1.5, 2.5). A record with fewer than four
																	// fields or a non-numeric value throws, the outer
																	// catch logs it and no replay starts.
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
																fragment.playRunnable = new Runnable() {

																	// Each run is one replay step on the UI thread. It
																	// does nothing while playing is false, which is how
																	// pause, stop, close and onPause end the chain of
																	// steps.
																	@Override
																	public void run() {
																		if (fragment.playing) {
																			// Once pointIndex has passed the last point, the
																			// replay ends. Both panels hide and the label slides
																			// down and back up, but no further step is
																			// scheduled, so the chain stops while playing stays
																			// true.
																			if (fragment.pointIndex > fragment.historyPoints
																					.size() - 1) {
																				// 结束当前回放
																				fragment.controlLayout
																						.setVisibility(View.GONE);
																				fragment.playbackLayout
																						.setVisibility(View.GONE);
																				// 按Label自身高度下滑
																				final int animHeight = fragment.trackLabel
																						.getHeight();
																				// The label moves down by its own height over 500 ms
																				// and stays there because of fillAfter.
																				// onAnimationEnd then waits 1000 ms and slides it
																				// back up over another 500 ms.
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
																									Animation animation) {
																							}

																							@Override
																							public void onAnimationRepeat(
																									Animation animation) {
																							}

																							@Override
																							public void onAnimationEnd(
																									Animation animation) {
																								// 延时1s后上滑Label
																								new Handler().postDelayed(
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
																												fragment.trackLabel
																														.startAnimation(trackUpAnim);
																											}
																										},
																										1000);
																							}
																						});
																				fragment.trackLabel
																						.startAnimation(trackLabelDownAnim);

																			} else {
																				// Progress counts the point about to be shown. With
																				// 4 points, index 0 gives (0+1)*100/4 = 25 and the
																				// last index gives 100; the value is truncated to an
																				// int, so 3 points show 33, 66 and 100.
																				double percent = (double) ((fragment.pointIndex + 1) * 100)
																						/ (double) fragment.historyPoints
																								.size();
																				fragment.progressText
																						.setText(fragment
																								.getString(R.string.tip_play_progress)
																								+ (int) percent
																								+ "%");
																				fragment.progressBar
																						.setProgress((int) percent);

																				// currentPoint is the position shared by the marker
																				// move, the line and the camera below.
																				fragment.currentPoint = fragment.historyPoints
																						.get(fragment.pointIndex);

																				// pointIndex now names the next point to show. The
																				// start marker appears on the step after the first,
																				// from drawnPoints[0], because right after clearMap
																				// drawnPoints is still empty on the first step.
																				fragment.pointIndex++;

																				// 初始化起点Maker
																				if (fragment.startMarker == null
																						&& fragment.drawnPoints != null
																						&& fragment.drawnPoints
																								.size() > 0) {
																					// 生成points的起点
																					fragment.startMarker = fragment
																							.addStartMarker(fragment.drawnPoints.get(0));
																				}

																				// 移动设备Marker
																				if (fragment.deviceMarker == null) {
																					// 绘制, 使用默认的Maker
																					MarkerOptions devMarkerOption = new MarkerOptions()
																							.position(fragment.currentPoint)
																							.title(ManbuConfig.CurDevice
																									.getDeviecName())
																							.icon(BitmapDescriptorFactory.defaultMarker(210))
																							.draggable(true)
																							.anchor(0.5f, 0.5f);

																					// The device marker is created on the first step
																					// after clearMap and only moved after that. It uses
																					// the same hue and centre anchor as
																					// drawDeviceMarker.
																					fragment.deviceMarker = fragment.googleMap
																							.addMarker(devMarkerOption);
																				} else {
																					fragment.deviceMarker
																							.setPosition(fragment.currentPoint);
																				}

																				// 画线动画(回放过程)
																				if (fragment.drawnPoints
																						.size() > 1) {
																					// The last-point comparison only applies once two
																					// points are drawn, so right after clearMap the
																					// first two steps add their points without any
																					// check.
																					LatLng lastPoint = fragment.drawnPoints
																							.get(fragment.drawnPoints
																									.size() - 1);
																					// A point equal to the last drawn one is not
																					// appended again, so repeated positions add no
																					// zero-length segments, nor a second start marker.
																					if (!fragment.currentPoint
																							.equals(lastPoint)) {
																						fragment.drawnPoints
																								.add(fragment.currentPoint);
																					} else if (fragment.startMarker == null) {
																						// 变更轨迹起点
																						fragment.startMarker = fragment.addStartMarker(lastPoint);
																					}
																				} else {
																					fragment.drawnPoints
																							.add(fragment.currentPoint);
																				}
																				// 更新Polyline
																				if (fragment.routeLine == null
																						&& fragment.drawnPoints
																								.size() > 1) {
																					// 首次添加route
																					PolylineOptions polylineOptions = new PolylineOptions();
																					// The polyline is created once, when drawnPoints
																					// first holds two points. From three points on,
																					// setPoints pushes the whole list to it again on
																					// each step.
																					polylineOptions
																							.color(Color.RED)
																							.width(20f)
																							.addAll(fragment.drawnPoints);
																					fragment.routeLine = fragment.googleMap
																							.addPolyline(polylineOptions);
																				}
																				if (fragment.drawnPoints
																						.size() > 2) {
																					fragment.routeLine
																							.setPoints(fragment.drawnPoints);
																				}

																				// Move camera.
																				fragment.googleMap
																						.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
																								.newLatLngZoom(
																										fragment.currentPoint,
																										fragment.zoomLevel));

																				// The camera follows each point at zoomLevel, which
																				// tracks the user's last zoom. A pacing thread is
																				// started only when playThread is null, so at most
																				// one sleeps between steps.
																				if (fragment.playThread == null) {
																					// 新建线程控制播放间隔，再回到UI线程继续播放
																					fragment.playThread = new Thread(
																							new Runnable() {

																								@Override
																								public void run() {

																									try {
																										// The delay drops by 10 ms per unit of the speed
																										// bar: progress 0 waits 1200 ms and progress 50
																										// waits 700 ms.
																										Thread.sleep(1200 - fragment.speedBar
																												.getProgress()
																												* 10);
																									} catch (InterruptedException e) {
																										e.printStackTrace();
																									}
																									// playThread is cleared before the next step is
																									// posted, so that step can start the following
																									// pacing thread.
																									fragment.playThread = null;
																									fragment.activity
																											.runOnUiThread(new Runnable() {

																												@Override
																												public void run() {
																													// The control panel is shown again only while
																													// playing, and playRunnable returns at once if
																													// playing turned false during the sleep.
																													if (fragment.playing) {
																														fragment.controlLayout
																																.setVisibility(View.VISIBLE);
																													}
																													fragment.playRunnable
																															.run();
																												}
																											});
																								}
																							});
																					fragment.playThread
																							.start();

																				}

																			}
																		}
																	}
																};

																// 初始化轨迹播放工具条
																fragment.activity
																		.runOnUiThread(new Runnable() {

																			@Override
																			public void run() {
																				// Listeners are attached again after each successful
																				// query; the buttons are fragment fields and keep
																				// the newest listeners.
																				fragment.playbackLayout
																						.setVisibility(View.VISIBLE);
																				// 初始化相关的按钮点击事件
																				fragment.playButton
																						.setOnClickListener(new View.OnClickListener() {

																							@Override
																							public void onClick(
																									View view) {
																								// Play toggles the flag. Resuming runs a step
																								// directly, and while a pacing thread still sleeps
																								// no second one is started.
																								if (fragment.playing) {
																									fragment.playing = false;
																									fragment.playButton
																											.setBackgroundResource(R.drawable.btn_game_start);
																								} else {
																									fragment.playing = true;
																									fragment.playRunnable
																											.run();
																									fragment.playButton
																											.setBackgroundResource(R.drawable.btn_game_pause);
																								}

																							}
																						});

																				// Replay restarts from point 0 on an empty map and
																				// keeps historyPoints from the last query.
																				fragment.replayButton
																						.setOnClickListener(new View.OnClickListener() {

																							@Override
																							public void onClick(
																									View view) {
																								// 从头重新回放轨迹
																								fragment.playing = true;
																								fragment.pointIndex = 0;
																								fragment.clearMap();
																								fragment.playRunnable
																										.run();
																							}
																						});

																				// Stop keeps historyPoints and pointIndex and
																				// redraws only the current device marker on a
																				// cleared map.
																				fragment.stopButton
																						.setOnClickListener(new View.OnClickListener() {

																							@Override
																							public void onClick(
																									View view) {
																								// 隐藏轨迹播放控制面板
																								fragment.playbackLayout
																										.setVisibility(View.GONE);
																								fragment.controlLayout
																										.setVisibility(View.GONE);
																								fragment.playing = false;
																								// 清空地图，初始化当前设备Maker
																								fragment.clearMap();
																								fragment.drawDeviceMarker();
																							}
																						});

																				// State is reset here, between two steps of any replay
																				// still running, so a new query never mixes with points
																				// from a previous one.
																				fragment.historyPoints.clear();
																				fragment.historyPoints.addAll(newPoints);
																				fragment.pointIndex = 0;
																				fragment.playing = true;
																				// 清除当前标识并开始回历史轨迹播放
																				fragment.clearMap();
																				fragment.playRunnable
																						.run();
																			}
																		});

															}
														}

													} catch (Exception ex) {
														// Any exception from the request, the date parsing
														// or the coordinate parsing ends here and is only
														// logged.
														fragment.logger
																.error("StartTrace()",
																		ex);
													} finally {
														// 关闭加载对话框
														fragment.activity
																.runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		// Dismissal is posted so it runs on the UI thread;
																		// the null check covers a dialog that was never
																		// created.
																		if (fragment.progressDialog != null) {
																			fragment.progressDialog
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
						fragment.settingPopup.showAtLocation(v, Gravity.CENTER,
								DensityUtils.dip2px(fragment.activity, 10),
								DensityUtils.dip2px(fragment.activity, 10));
					}
				}
			}
		}

	}

	private LinearLayout mapContainer;
	/**
	 * The MapView is created in code and added to mapContainer, and the lifecycle callbacks below
	 * forward to it.
	 */
	MapView mapView;

	private PowerManager powerManager;
	/**
	 * A screen-dim wake lock keeps the screen on while the fragment is resumed; onResume acquires
	 * it and onPause releases it.
	 */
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
	/**
	 * Tracks whether the setting popup counts as open and picks the title-button icon in
	 * SettingButtonListener.
	 */
	boolean menuOpen = false;
	ProgressDialog progressDialog;
	GoogleMap googleMap;

	ProgressBar progressBar;
	LinearLayout controlLayout;
	TextView trackLabel;

	/**
	 * True from onCreate until the first resume has opened the setting popup.
	 */
	private boolean firstResume;

	/**
	 * On the first resume after onCreate this clicks the title-bar button to open the popup, then
	 * binds a new listener; later resumes do nothing. initTitleBar must already have set
	 * settingButton.
	 */
	public void showSettingOnFirstRun() {
		if (this.firstResume) {
			settingButton.performClick();
			settingButton.setOnClickListener(new SettingButtonListener(this)); // 绑定Setting按钮事件
			this.firstResume = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that the first onResume sees it.
		this.firstResume = true; // 首次加载以后
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.initServices();
		rootView = inflater.inflate(R.layout.google_mapview, null);

		// 检查Google Play服务是否可用
		com.google.android.gms.common.GooglePlayServicesUtil
				.getErrorDialog(com.google.android.gms.common.GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(activity), activity, 0);

		// The inflater is kept because the popup, the time picker and the info window are all
		// inflated later.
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

		// The Maps API needs its lifecycle forwarded, so onCreate gets the saved state right after
		// the view is added.
		mapView.onCreate(savedInstanceState);

		// 初始化地图组件
		MapsInitializer.initialize(activity);

		// 注册地图就绪回调
		mapView.getMapAsync(this);

		// 初始化供电工具
		powerManager = (PowerManager) activity
				.getSystemService(Context.POWER_SERVICE);
		// Created once per view creation; onResume and onPause acquire and release it as a pair.
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		// The callback registered under this event id hides the map view while the fragment is not
		// hidden, and returns true.
		eventBus.register(-286327039, this,
				new BaseFragment.ActionCallBack() {
					@Override
					public boolean execute() {
						if (!isHidden())
							mapView.setVisibility(View.INVISIBLE);
						return true;
					}
				});

		// 初始化控件
		speedBar = (SeekBar) rootView.findViewById(R.id.skbRampage);

		// The playback panel starts hidden and is shown only when a query returns track data.
		playbackLayout = (LinearLayout) rootView
				.findViewById(R.id.playbackcontrol);
		playbackLayout.setVisibility(View.GONE);
		playButton = (Button) rootView.findViewById(R.id.btnAnimPlay);
		replayButton = (Button) rootView.findViewById(R.id.btnAnimPause);
		stopButton = (Button) rootView.findViewById(R.id.btnAnimStop);
		progressText = (TextView) rootView.findViewById(R.id.pro_text);
		// The close button stops the replay and clears the map, like stop, but does not redraw the
		// device marker.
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
		// Setup runs only while settingButton is null, so repeated calls keep the first button and
		// listener; the title is the fourth entry of title_names.
		if (this.settingButton == null) {
			((TextView) v.findViewById(R.id.title_text)).setText(this
					.getResources().getStringArray(R.array.title_names)[3]);
			this.settingButton = (ImageButton) v
					.findViewById(R.id.title_right_button);
			this.settingButton.setBackgroundDrawable(null); // 初始化为空
			this.settingButton.setImageResource(R.drawable.btn_donghua_kaiguan);
			this.settingButton.setVisibility(View.VISIBLE);
			this.settingButton
					.setOnClickListener(new SettingButtonListener(this)); // 绑定Setting按钮事件
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Stored before setupMapListeners runs, which registers listeners on it and draws the
		// device marker.
		this.googleMap = googleMap;

		setupMapListeners(); // 设置地图监听
	}

	@Override
	public void onPause() {
		// This release pairs with the acquire in onResume.
		wakeLock.release();

		// Stopping playback and clearing here means a resumed fragment starts with only the device
		// marker, which setupMapListeners redraws once the map exists.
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
		// The guard covers state saved before onCreateView has created the map view.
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
		// Returning false lets the map run its default marker-click behaviour, centring on the
		// marker and opening its info window.
		return false;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null makes the map call getInfoContents and place that view in the default
		// window frame.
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
	Button replayButton;
	Button stopButton;
	TextView progressText;
	private ImageButton closeButton;
	/**
	 * playRunnable is replaced after each successful query; playThread is non-null only while a
	 * pacing thread sleeps.
	 */
	Runnable playRunnable;
	Thread playThread;

	protected String startTime;
	protected String endTime;
	/**
	 * Reads field text only in the yyyy-MM-dd HH:mm form inside showTimePicker; the fields
	 * normally hold the display form below.
	 */
	private DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private DateFormat displayTimeFormat = new SimpleDateFormat(
			"MMM d, yyyy HH:mm:ss");
	Polyline routeLine = null;

	/**
	 * Holds every point of the last query and is replaced only on the UI thread, between replay
	 * steps.
	 */
	protected List<LatLng> historyPoints = new ArrayList<LatLng>();
	/**
	 * Updated by the camera listener, so every camera move in a replay keeps the user's zoom.
	 */
	float zoomLevel = 14f;
	/**
	 * Holds what the route line shows so far; clearMap empties it and each step appends to it.
	 */
	protected List<LatLng> drawnPoints = new ArrayList<LatLng>();
	/**
	 * Index of the next historyPoints entry; a value past the end finishes the replay on the next
	 * step.
	 */
	int pointIndex = 0;
	/**
	 * Starts true; a replay step only advances while it is true.
	 */
	boolean playing = true;

	/**
	 * 重新设置当前地图的当前最新的状态(当在Activity非活动状态重置过)
	 */
	private void setupMapListeners() {
		// Listeners are registered again on every resume because the map may have been reset while
		// the activity was inactive.
		// 重新注册基本的OnClick消息回调
		googleMap.setOnMarkerClickListener(this);
		googleMap.setInfoWindowAdapter(this);

		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				// A tap on the map closes the device marker's info window if it is open.
				if (deviceMarker != null && deviceMarker.isInfoWindowShown()) {
					deviceMarker.hideInfoWindow();
				}

			}
		});

		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				// Both user gestures and the replay's own moveCamera calls update zoomLevel here.
				zoomLevel = position.zoom;

			}
		});

		// Redraws the device marker each time listeners are set: on map ready and on every resume
		// once the map exists.
		drawDeviceMarker();
	}

	Marker deviceMarker;

	/**
	 * 绘制当前默认焦点设备
	 */
	final void drawDeviceMarker() {
		logger.debug("initDeviceInMap()", "生成地图");
		// Nothing is drawn when no device is selected. The marker uses the device's offset
		// coordinates, and any exception, including a map not yet ready, is only logged.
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
				// setPosition and setTitle repeat what the marker options already set.
				deviceMarker
						.setTitle(ManbuConfig.CurDevice.getDeviecName());
				// 更改地图焦点
				googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
						devicePoint, zoomLevel));

				// Tags the map view under gps_view as true once the device marker exists.
				mapView.setTag(R.id.gps_view, true);

			} catch (Exception ex) {
				logger.error("initDeviceInMap()", ex);
			}
		}
	}

	/**
	 * 清除当前地图内容
	 */
	void clearMap() {
		if (googleMap != null) {
			googleMap.clear();
		}
		// The map objects are nulled so the next step or draw creates them again. historyPoints
		// and pointIndex are kept, so code that restarts a replay resets the index itself.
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
	 * Returns null when the map is not ready; startMarker then stays null and the next replay step
	 * tries again.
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

	/**
	 * The contents come from the selected device, not from the marker passed in, so the start
	 * marker shows the same device details.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		View infoWindowView = inflater.inflate(
				R.layout.google_menu_beneath, null);
		// 设置内容
		TextView addressText = (TextView) infoWindowView
				.findViewById(R.id.menu_txtAddress);
		TextView electTxt = (TextView) infoWindowView
				.findViewById(R.id.menu_txtElectricity);
		TextView timeTxt = (TextView) infoWindowView.findViewById(R.id.menu_txtTime);
		ImageView electricityImg = (ImageView) infoWindowView
				.findViewById(R.id.ivElectricity);

		ImageView statusImage = (ImageView) infoWindowView
				.findViewById(R.id.menu_device_status);

		// With no device selected, the layout is returned with its fields unfilled.
		if (ManbuConfig.CurDevice != null) {
			addressText.setText(ManbuConfig.CurDevice
					.getAddress());

			// Lty equal to 1 picks one status image, and any other value picks the other.
			if (ManbuConfig.CurDevice.getLty() == 1) // 在线
			{
				statusImage.setImageResource(R.drawable.point6);
			} else {
				statusImage.setImageResource(R.drawable.point7);
			}

			timeTxt.setText(ManbuConfig.CurDevice.getGpsTime());

			short charge = ManbuConfig.CurDevice.getElectricity();
			electTxt.setText(charge + "%");

			// Exactly 0 has its own image; each further bucket is upper-inclusive, e.g. 10 maps to
			// info_window_battery_red and 11 to info_window_battery_orange. Values above 100 or below 0
			// leave the image unset.
			if (charge == 0) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_empty);
			} else if (0 < charge && charge <= 10) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_red);
			} else if (10 < charge && charge <= 20) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_orange);
			} else if (20 < charge && charge <= 40) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_yellow);
			} else if (40 < charge && charge <= 60) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_light_yellow);
			} else if (60 < charge && charge <= 80) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_light_blue);
			} else if (80 < charge && charge <= 100) {
				electricityImg.setBackgroundResource(R.drawable.info_window_battery_blue);
			}

		}
		return infoWindowView;
	}

	/**
	 * Opens a date-time wheel dialog seeded from the field's text and writes the choice back into
	 * that same field.
	 */
	private void showTimePicker(final EditText editText) {
		View timepickerView = inflater.inflate(R.layout.timepicker,
				null);
		ScreenInfo screenInfo = new ScreenInfo(activity);
		final WheelMain main = new WheelMain(timepickerView, true);
		main.screenHeight = screenInfo.getHeight();
		String timeStr = editText.getText().toString();
		Calendar tmpCal = Calendar.getInstance();
		// The text is tried first in the display form and then in the yyyy-MM-dd HH:mm form. If
		// neither matches, the picker starts from the current time given by Calendar.getInstance.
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

		boolean isStyle2 = JudgeDate.isDate(timeStr, "yyyy-MM-dd HH:mm");
		if (isStyle2) {
			try {
				Date tmpDate = timeFormat.parse(timeStr); // 构建默认时间
				tmpCal.setTime(tmpDate);
			} catch (ParseException e1) {
				logger.error("TimeSelectListener onClick()", e1);
			}
		}
		// Calendar.MONTH is zero-based and is passed on as it is.
		main.initDateTimePicker(tmpCal.get(tmpCal.YEAR),
				tmpCal.get(tmpCal.MONTH), tmpCal.get(tmpCal.DATE),
				tmpCal.get(tmpCal.HOUR_OF_DAY), tmpCal.get(tmpCal.MINUTE));
		new AlertDialog.Builder(activity)
				.setTitle(R.string.select_time)
				.setView(timepickerView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								String time = main.getTime();
								String timeStr = "";
								// getTime is split at the space into date and time, and each of
								// those on '-' or ':'. Values 0 to 9 get a leading zero, so parts
								// 3, 5 and 9, 7 become 03-05 and 09:07, while 12 stays 12.
								String dateTimeParts[] = time.split(" ");
								// year - month - day
								String dateParts[] = dateTimeParts[0].split("-");
								for (int i = 0; i < dateParts.length; i++) {// 取日期
									int value = Integer.valueOf(dateParts[i]);
									if (value >= 0 && value <= 9) {
										dateParts[i] = "0" + value;
									} else {
										dateParts[i] = String.valueOf(value);
									}
									timeStr += dateParts[i] + "-";
								}
								// Drops the trailing '-' that the loop adds after the last date
								// part.
								timeStr = timeStr.substring(0,
										timeStr.length() - 1);
								timeStr += " ";

								String timeParts[] = dateTimeParts[1].split(":");
								for (int i = 0; i < timeParts.length; i++) {// 取时间
									int value = Integer.valueOf(timeParts[i]);
									if (value >= 0 && value <= 9) {
										timeParts[i] = "0" + value;
									} else {
										timeParts[i] = String.valueOf(value);
									}
									timeStr += timeParts[i] + ":";
								}

								try {
									// Drops the trailing ':'. Parsing with yyyy-MM-dd HH:mm
									// ignores any text after the minutes, and a parse failure
									// leaves the field with its old text.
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
									Date pickedDate = simpleDateFormat
											.parse(timeStr);
									// endTime serves only as scratch here and is nulled
									// afterwards. The confirm button reads both ends of the range
									// from the fields, so the picked value still reaches the
									// request.
									endTime = displayTimeFormat
											.format(pickedDate);
									editText.setText(endTime);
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
