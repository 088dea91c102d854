/*
 * Covers the main map screen: the watch marker and its info window, the live position poll,
 * locate, ringing, the record button, the phone-number menu, the watch drop-down, push handling
 * and the route window of its route mode. The static showMap helper is also used by the Bluetooth
 * tests. It logs in, lets the first-login locate finish, and then resets the stub server's request
 * log so that each test's lastRequest checks only see the requests it caused. Time-dependent
 * behaviour runs with host.runFor on the scheduler clock, and background answers are awaited with
 * waitFor.
 */
package cn.dalridex.safewatch.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.activity.VoicePushActivity;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.broadcastreceiver.XSKSystemBroadcastReceiver;
import stubs.server.WatchServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapFragmentTest {
	private final AppHost host = new AppHost();
	private MainActivity main;
	private GoogleMapFragment map;

	private void showMap() {
		map = showMap(host);
		main = (MainActivity) map.getActivity();
	}

	/**
	 * Logs in and waits until the map shows the watch and the first-login locate, which starts by
	 * itself about five seconds later, has been answered and found by the position poll.
	 */
	static GoogleMapFragment showMap(AppHost host) {
		MainActivity main = host.logIn();
		GoogleMapFragment map = (GoogleMapFragment) main.getCurrentFragment();
		TextView title = (TextView) main.findViewById(R.id.device_title);
		host.waitFor(() -> map.deviceMarker != null && title.length() > 0);
		// Six seconds of scheduler time cover the roughly five-second delay before the automatic
		// locate starts.
		host.runFor(6000);
		// The locate is done once the address query has been sent and the locate tag has dropped
		// back to false.
		host.waitFor(() -> host.server.lastRequest("SHX520SigleAddressQuery") != null
				&& !(Boolean) map.locateImage.getTag(R.id.locate_btn));
		// Clears the recorded requests, so callers only see the ones they cause.
		host.server.reset();
		return map;
	}

	private boolean locating() {
		// The locate state is a Boolean tag keyed by R.id.locate_btn on the locate image.
		return (Boolean) map.locateImage.getTag(R.id.locate_btn);
	}

	private void click(int id) {
		map.getView().findViewById(id).performClick();
	}

	@Test
	public void showsTheWatchOnTheMapWithItsInfoWindow() throws Exception {
		showMap();
		Marker marker = map.deviceMarker;
		assertEquals("Lily", marker.getTitle());
		// The marker sits on the device's offset latitude, and the camera is centred on it.
		assertEquals(ManbuConfig.CurDevice.getOffsetLat(), marker.getPosition().latitude, 1e-9);
		assertEquals(marker.getPosition(), map.googleMap.getCameraPosition().target);
		assertEquals("Lily", ((TextView) main.findViewById(R.id.device_title)).getText().toString());
		// getInfoContents is called directly to build the window view without a tap. Battery is
		// shown as a percentage.
		View info = map.getInfoContents(marker);
		assertEquals(ManbuConfig.CurDevice.getAddress(),
				((TextView) info.findViewById(R.id.popup_tv_place_name)).getText().toString());
		assertEquals("78%", ((TextView) info.findViewById(R.id.popup_tv_charge)).getText().toString());
	}

	@Test
	public void livePositionPollMovesTheWatchsOneMarker() throws Exception {
		showMap();
		// The next poll picks up the stub's new latitude. The marker moves, the camera follows,
		// and the count stays at one, so the poll moves the marker rather than adding one.
		host.server.device(WatchServer.FIRST_SERIAL).put("OffsetLat", 22.6);
		host.waitFor(() -> map.deviceMarker != null && map.deviceMarker.getPosition().latitude == 22.6);
		assertEquals(22.6, map.googleMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(1, map.googleMap.getMarkers().size());
	}

	@Test
	public void locateShowsTheRadarAndATapCancelsThenLocatesAgainUntilTheTimeout() {
		showMap();
		// The first tap starts locating and shows the halo, and the second tap cancels.
		click(R.id.overlay_frame);
		assertTrue(locating());
		assertEquals(View.VISIBLE, map.locateHaloImage.getVisibility());
		// Kept by reference: a different lastLatLng object shows that a fresh poll has landed.
		Object polled = map.lastLatLng;
		click(R.id.overlay_frame);
		assertFalse(locating());
		// the cancel restarts the refresh, whose first position poll comes at once
		host.waitFor(() -> map.lastLatLng != polled);
		host.server.reset();
		click(R.id.overlay_frame);
		assertTrue(locating());
		host.waitFor(() -> host.server.lastRequest("SHX520SigleAddressQuery") != null);
		// Half a second of wall-clock time passes after the request before the scheduler clock
		// jumps two minutes, past the locate timeout, which must end locating.
		long asked = System.currentTimeMillis();
		host.waitFor(() -> System.currentTimeMillis() - asked > 500);
		host.runFor(120000);
		assertFalse(locating());
	}

	@Test
	public void ringingShowsTheAnswerAfterAtLeastThreeSeconds() {
		showMap();
		// tab_history sends the find-device request.
		click(R.id.tab_history);
		host.waitFor(() -> host.server.lastRequest("SHX520FindDevice") != null);
		// At 2500 ms the ready text is still shown, and by 3100 ms it reads command sent, so the
		// answer is held back until about three seconds.
		host.runFor(2500);
		assertEquals(map.getString(R.string.find_device_ready), map.progressText.getText().toString());
		host.runFor(600);
		assertEquals(map.getString(R.string.command_sent), map.progressText.getText().toString());
	}

	@Test
	public void voiceWatchRecordButtonOpensTheVoiceThread() {
		showMap();
		// With the default device type, the record button opens the voice thread screen; type 27
		// in later tests makes it record instead.
		click(R.id.record_btn);
		host.follow();
		assertTrue(host.current() instanceof VoicePushActivity);
	}

	/** A finger tap in the middle of the map, passed on by the window as the screen would. */
	private void tapMapCentre() {
		// The map view's window position plus half its size gives the centre. Tapping the decor
		// view sends the touch through the whole view tree.
		int[] at = new int[2];
		map.mapView.getLocationInWindow(at);
		AppHost.tap(main.getWindow().getDecorView(), at[0] + map.mapView.getWidth() / 2f,
				at[1] + map.mapView.getHeight() / 2f);
	}

	@Test
	public void temperatureAndInteractionTabsOpenTheirScreensAndBackShowsTheMap() {
		showMap();
		// tab_sos opens the temperature screen in the list-item container. Back returns to the
		// map, and the wait lets its marker be present again.
		click(R.id.tab_sos);
		host.runFor(200);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_listitem) instanceof TemperatureFragment);
		main.onBackPressed();
		host.runFor(200);
		host.waitFor(() -> map.deviceMarker != null);
		assertTrue(map.mapView.isShown());
		tapMapCentre();
		// A tap on the centre hits the watch marker, because the camera is centred on it.
		assertTrue(map.deviceMarker.isInfoWindowShown());
		click(R.id.tab_listen);
		host.runFor(200);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_listitem) instanceof ParentChildrenInteractionFragment);
	}

	@Test
	public void phoneNumberFromTheComposerMenuIsSavedWithTheOthers() throws Exception {
		showMap();
		// Menu items are found by their drawable id used as a view id. The popup opens prefilled
		// with the watch's first button number.
		map.menuLayout.findViewById(R.drawable.call).performClick();
		assertTrue(map.inputPopup.isShowing());
		assertEquals("13800138001", map.inputEdit.getText().toString());
		map.inputEdit.setText("13911112222");
		map.inputOkButton.performClick();
		host.waitFor(() -> !map.inputPopup.isShowing());
		JSONObject sent = host.server.lastRequest("SHX520SetManyPhoneConfig");
		assertEquals("13911112222", sent.getString("ButtonNo1"));
		// The save sends every button number, the untouched second one included. The stub stores
		// the new first one, and the device config reloaded afterwards catches up.
		assertEquals("13800138002", sent.getString("ButtonNo2"));
		assertEquals("13911112222", host.server.device(WatchServer.FIRST_SERIAL).getJSONObject("SHX520Device_Config").getString("ButtonNo1"));
		// the save reloads the watch's numbers
		host.waitFor(() -> "13911112222".equals(map.device.getSHX520Device_Config().getButtonNo1()));

		// The listen item reuses the same input popup but sends its own request.
		map.menuLayout.findViewById(R.drawable.listen).performClick();
		map.inputEdit.setText("13733334444");
		map.inputOkButton.performClick();
		host.waitFor(() -> host.server.lastRequest("SHX520SetListenNo") != null);
		assertEquals("13733334444", host.server.lastRequest("SHX520SetListenNo").getString("ListenNo"));
	}

	@Test
	public void titleDropDownListsTheWatchesAndATapSwitchesToIt() {
		showMap();
		main.findViewById(R.id.top_bar).performClick();
		// The drop-down adapter fills in the background, and the stub holds two watches.
		host.waitFor(() -> map.listAdapter != null && map.listAdapter.getCount() == 2);
		View row = map.listAdapter.getView(1, null, map.deviceListView);
		// Picking row 1 switches the current serial and the title at once; the marker title
		// follows later, hence the wait.
		map.deviceListView.performItemClick(row, 1, 1);
		assertEquals(WatchServer.SECOND_SERIAL, ManbuConfig.getCurDeviceSerialnumber());
		assertEquals("Tom", ((TextView) main.findViewById(R.id.device_title)).getText().toString());
		host.waitFor(() -> "Tom".equals(map.deviceMarker.getTitle()));
	}

	@Test
	public void anEmptyPullDownRefreshEndsTheSpinnerAndEmptiesTheList() {
		showMap();
		main.findViewById(R.id.top_bar).performClick();
		host.waitFor(() -> map.listAdapter != null && map.listAdapter.getCount() == 2);
		// the account has no watches any more
		((Map<?, ?>) ReflectionHelpers.getField(host.server, "devices")).clear();
		long now = SystemClock.uptimeMillis();
		// A down at y 10, then a move and an up at y 400, all at x 100, makes a pull long enough
		// to start the refresh.
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			map.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], 100, move[1], 0));
		}
		host.waitFor(() -> map.listAdapter.getCount() == 0);
		// The list's translation returns to 0 after the empty result, so the pulled-down spinner
		// does not stay open.
		assertEquals(0f, map.deviceListView.getTranslationY(), 0f);
	}

	@Test
	public void routeWindowLoadsTheTraceAndReplaysIt() throws Exception {
		main = host.logIn();
		main.findViewById(R.id.function_left_menu_button).performClick();
		ListView screens = (ListView) main.findViewById(R.id.fragment_names);
		// Position 4 opens the map fragment in mode 3, whose time fields use the short format
		// without seconds.
		screens.performItemClick(null, 4, 4);
		host.runFor(500);
		map = (GoogleMapFragment) main.getCurrentFragment();
		assertEquals(3, map.mode);
		host.waitFor(() -> map.googleMap != null && ManbuConfig.CurDevice != null);
		main.findViewById(R.id.title_right_button).performClick();
		assertTrue(map.playbackWindow.isShowing());
		assertEquals("2024-05-20 08:30", map.endTimeEdit.getText().toString());
		assertEquals("2024-05-20 03:30", map.startTimeEdit.getText().toString());

		map.startTimeEdit.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the picker unchanged keeps the same text.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("2024-05-20 03:30", map.startTimeEdit.getText().toString());

		map.playbackWindow.getContentView().findViewById(R.id.button_offline_query).performClick();
		// A drawn line with an empty pointQueue means the replay has consumed every point.
		host.waitFor(() -> map.trackLine != null && map.pointQueue.isEmpty());
		JSONObject sent = host.server.lastRequest("GetDeviceTraceDataStr");
		assertEquals("2024-05-20 03:30", sent.getString("StartTime"));
		assertEquals(6, map.trackLine.getPoints().size());
		assertEquals(map.getString(R.string.my_position), map.historyMarker.getTitle());
	}

	@Test
	public void remoteRecordingIsDownloadedAndPlayedWhenItsPushArrives() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every media source reports a 500 ms duration so that prepare and start succeed, and the
		// listener collects each player's shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// DeviceTypeID 27 makes the record button start a remote recording instead of opening the
		// voice screen.
		host.server.device(WatchServer.FIRST_SERIAL).put("DeviceTypeID", 27);
		showMap();
		// Sent to the app's own receiver with OPTION 1; both push tests send it before they expect
		// a push to be handled.
		host.app.sendBroadcast(new Intent(XSKSystemBroadcastReceiver.receiverName)
				.setPackage(host.app.getPackageName()).putExtra("OPTION", 1));
		click(R.id.record_btn);
		assertTrue(map.recordAnimation.isRunning());
		// When the push arrives, the recording is downloaded to recordPath and played, and the
		// animation has stopped by then.
		host.waitFor(() -> !players.isEmpty());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(map.recordPath), players.get(0).getDataSource());
		assertTrue(new File(map.recordPath).length() > 0);
		assertFalse(map.recordAnimation.isRunning());
	}

	@Test
	public void recordingCanBeCancelledAndEndsAfterFiveMinutes() throws Exception {
		host.server.device(WatchServer.FIRST_SERIAL).put("DeviceTypeID", 27);
		showMap();
		click(R.id.record_btn);
		// A second tap cancels, turning both the tag and the animation off.
		click(R.id.record_btn);
		assertFalse((Boolean) map.recordButton.getTag(R.id.record_btn));
		assertFalse(map.recordAnimation.isRunning());
		click(R.id.record_btn);
		// Still recording at 290 s and ended by 305 s, so the limit lies in between, at about five
		// minutes.
		host.runFor(290000);
		assertTrue((Boolean) map.recordButton.getTag(R.id.record_btn));
		host.runFor(15000);
		assertFalse((Boolean) map.recordButton.getTag(R.id.record_btn));
	}

	@Test
	public void bluetoothLossPushShowsTheAlarmAndBackClosesTheWatchList() throws Exception {
		showMap();
		host.app.sendBroadcast(new Intent(XSKSystemBroadcastReceiver.receiverName)
				.setPackage(host.app.getPackageName()).putExtra("OPTION", 1));
		host.follow();
		// A push with MsgType 3 and this context is shown as the Bluetooth disconnect alarm text.
		host.server.push(WatchServer.FIRST_SERIAL, new JSONObject().put("MsgType", 3).put("Context", "蓝牙丢失报警"));
		String alarm = map.getString(R.string.bluetooth_disconnect_alarm);
		host.waitFor(() -> alarm.equals(map.progressText.getText().toString()));

		main.findViewById(R.id.top_bar).performClick();
		assertTrue(map.listPopup.isShowing());
		// The back key closes the open watch-list popup.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(map.listPopup.isShowing());
	}
}
