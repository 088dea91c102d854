/*
 * Robolectric tests of MapFragment, driven through an AppHost that logs in against the stub
 * WatchServer and moves the scheduler clock with runFor and waitFor. Most tests go through showMap
 * or showHistory, which set the shared fields main and map. They then click views, send EventBus
 * events or have the server push messages. They check both the fragment's views and the requests
 * the server recorded through lastRequest, which gives each request's JSON body by command name.
 * The players helper installs static ShadowMediaPlayer hooks so that playback tests can see the
 * players the app creates.
 */
package cn.dalridex.safewatch.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.activity.DeviceActivity;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.activity.VoicePushActivity;
import cn.dalridex.safewatch.bluetooth.BluetoothService;
import cn.dalridex.safewatch.broadcastreceiver.XSKSystemBroadcastReceiver;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.gaode.Constants;
import cn.dalridex.safewatch.network.DeviceListAdapter;
import stubs.server.WatchServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The AMap (Gaode) map screen that MainActivity shows when the phone's language is Chinese. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class MapFragmentTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own AppHost and stub
	 * server.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Set by showMap, showHistory or a test that logs in itself; it stays null until one of them
	 * runs.
	 */
	private MainActivity main;
	private MapFragment map;

	/**
	 * Logs in and waits until the map shows the watch and the first-login locate, which starts by
	 * itself about five seconds later, has been answered and has redrawn the watch. The server is
	 * left as it is, so a later fetch finds the watch where the map shows it.
	 */
	private void showMap() {
		main = host.logIn();
		map = (MapFragment) main.getCurrentFragment();
		// The marker and the title come from the first device fetch, so both must be there before
		// the automatic locate is waited for.
		host.waitFor(() -> map.deviceMarker != null && title().length() > 0);
		// Moves the clock past the roughly five-second delay before the first-login locate starts.
		host.runFor(6000);
		// The query must have reached the server and the fragment must have cleared its querying
		// flag, or a test's own locate could overlap this one.
		host.waitFor(() -> host.server.lastRequest("SHX520SigleAddressQuery") != null && !querying());
		// This is the latitude the server holds once the locate has been answered, and the marker
		// must end up there.
		double moved = serverLat();
		// The latitudes are compared exactly, so the marker must get the same double the server
		// holds, with no rounding on the way.
		host.waitFor(() -> map.deviceMarker != null && map.deviceMarker.getPosition().latitude == moved);
	}

	private String title() {
		return ((TextView) main.findViewById(R.id.device_title)).getText().toString();
	}

	private boolean querying() {
		// The querying state is a Boolean tag under R.id.query on queryIcon; unboxing it throws
		// NullPointerException if the tag was never set.
		return (Boolean) map.queryIcon.getTag(R.id.query);
	}

	private double serverLat() {
		// optDouble gives NaN if the field is missing, and NaN never equals any latitude, so a
		// wait on it would time out.
		return host.server.device(WatchServer.FIRST_SERIAL).optDouble("OffsetLat");
	}

	private void click(int id) {
		// The id is looked up in the fragment's own view tree; an id that is not there gives null,
		// and the click then throws.
		map.getView().findViewById(id).performClick();
	}

	/** The info window the map view shows, or null. */
	private View infoWindow() {
		// ViewGroup.getChildAt gives null for an index out of range, so an empty map view gives
		// null here instead of throwing.
		View last = map.mapView.getChildAt(map.mapView.getChildCount() - 1);
		// The last child counts as the info window only if it holds R.id.map_info_message, so
		// other children of the map view are not taken for it.
		return last != null && last.findViewById(R.id.map_info_message) != null ? last : null;
	}

	private static int drawableRes(ImageView view) {
		// Robolectric records which resource each drawable was inflated from, so the tests can
		// compare icons by their R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static int backgroundRes(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Starts the push loop as the settings screen's alarm does, so the watch's pushes reach the app. */
	private void startPushes() {
		// setPackage keeps the broadcast inside the app; OPTION 1 is the value the receiver is
		// sent here to start the loop.
		host.app.sendBroadcast(new Intent(XSKSystemBroadcastReceiver.receiverName)
				.setPackage(host.app.getPackageName()).putExtra("OPTION", 1));
		// Gives the receiver and the first push poll time to run.
		host.runFor(200);
	}

	/** The media players the app makes from now on, each playing for the given milliseconds. */
	private static List<ShadowMediaPlayer> players(int duration) {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every data source then reports the given duration, so a player finishes once the clock
		// has passed that many milliseconds after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
		// The shadows are added in creation order, so players.get(0) is the first player the app
		// made after this call.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	@Test
	public void showsTheWatchOnTheMapWithItsInfoWindow() throws Exception {
		showMap();
		// The marker is held so the test can check later that this same object reports its info
		// window closed.
		Marker marker = map.deviceMarker;
		assertEquals("Lily", marker.getTitle());
		assertEquals("Lily", title());
		// The marker's latitude must match the shared current device within 1e-9.
		assertEquals(ManbuConfig.CurDevice.getOffsetLat(), marker.getPosition().latitude, 1e-9);
		// The camera is centred on the marker at zoom 16, which is why a tap in the middle of the
		// map view lands on it.
		assertEquals(marker.getPosition(), map.aMap.getCameraPosition().target);
		assertEquals(16f, map.aMap.getCameraPosition().zoom, 0);
		assertEquals(map.getString(R.string.device_type_voice),
				((TextView) map.getView().findViewById(R.id.device_type)).getText().toString());

		// a tap on the marker (in the middle of the map) opens its window, a tap elsewhere closes it
		AppHost.tap(map.mapView, map.mapView.getWidth() / 2f, map.mapView.getHeight() / 2f);
		host.runFor(100);
		View info = infoWindow();
		assertNotNull(info);
		assertEquals(ManbuConfig.CurDevice.getAddress(),
				((TextView) info.findViewById(R.id.map_info_message)).getText().toString());
		assertEquals(ManbuConfig.CurDevice.getGpsTime(), ((TextView) info.findViewById(R.id.sign_text)).getText().toString());
		assertEquals("78%", ((TextView) info.findViewById(R.id.battery_volume)).getText().toString());
		assertEquals(R.drawable.info_window_battery_light_blue, backgroundRes(info.findViewById(R.id.battery_image_view)));
		assertEquals(R.drawable.map_info_gps, drawableRes((ImageView) info.findViewById(R.id.lab_loc_image_view)));
		// (5, 5) is near the corner, away from the centred marker, so it counts as a tap
		// elsewhere.
		AppHost.tap(map.mapView, 5, 5);
		host.runFor(100);
		assertNull(infoWindow());
		assertFalse(marker.isInfoWindowShown());
	}

	@Test
	public void infoWindowShowsTheBatteryBandAndTheLocationType() throws Exception {
		// Both fields are set before login, so the first device fetch already carries them.
		host.server.device(WatchServer.FIRST_SERIAL).put("Electricity", 0);
		host.server.device(WatchServer.FIRST_SERIAL).put("Lty", 3);
		main = host.logIn();
		map = (MapFragment) main.getCurrentFragment();
		// showMap is not used here, so no wait for the automatic locate; getInfoWindow then builds
		// the window view directly, without a tap.
		host.waitFor(() -> map.deviceMarker != null);
		View info = map.getInfoWindow(map.deviceMarker);
		assertEquals("0%", ((TextView) info.findViewById(R.id.battery_volume)).getText().toString());
		assertEquals(R.drawable.info_window_battery_empty, backgroundRes(info.findViewById(R.id.battery_image_view)));
		assertEquals(R.drawable.map_info_wifi, drawableRes((ImageView) info.findViewById(R.id.lab_loc_image_view)));
	}

	@Test
	public void refreshMovesTheMarkerToTheWatchsLatestKnownPlaceEveryFifteenSeconds() throws Exception {
		showMap();
		Marker marker = map.deviceMarker;
		LatLng before = marker.getPosition();
		// the watch moved and something else in the app fetched it meanwhile
		host.server.device(WatchServer.FIRST_SERIAL).put("OffsetLat", 22.6);
		// Fetches the device detail outside the fragment; the callback does nothing, so the only
		// effect is the update of ManbuConfig.CurDevice.
		DeviceListAdapter.request(Api.GetDeviceDetial, (command, response, description) -> {
		}, null);
		host.waitFor(() -> ManbuConfig.CurDevice.getOffsetLat() == 22.6);
		// A second after the shared device changed, the marker has not moved, so the fragment does
		// not redraw on the fetch itself.
		host.runFor(1000);
		assertEquals(before, marker.getPosition());
		// Both the Robolectric clock and the wall clock are advanced, so the loop ends on
		// whichever one the fifteen-second refresh follows, with twenty seconds as the limit.
		long end = System.currentTimeMillis() + 20000;
		while (marker.getPosition().latitude != 22.6 && System.currentTimeMillis() < end) {
			host.runFor(100);
			Thread.sleep(100);
		}
		assertEquals(22.6, marker.getPosition().latitude, 0);
		// the same marker moved: the map was not fetched and drawn again
		assertSame(marker, map.deviceMarker);
	}

	@Test
	public void mapTypeButtonsSwitchNormalSatelliteAndTraffic() throws Exception {
		showMap();
		// Satellite selects its own button and puts the normal button back to its unselected
		// drawable.
		click(R.id.satellite);
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.aMap.getMapType());
		assertEquals(R.drawable.map_satellite_selected, backgroundRes(map.satelliteButton));
		assertEquals(R.drawable.map_normal, backgroundRes(map.normalModeButton));
		// Traffic is a separate switch: it turns on without changing the satellite map type, and a
		// second click turns it off.
		click(R.id.traffic);
		assertTrue(map.aMap.isTrafficEnabled());
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.aMap.getMapType());
		click(R.id.traffic);
		assertFalse(map.aMap.isTrafficEnabled());
		// Normal mode brings the map type back and swaps which button shows the selected drawable.
		click(R.id.normal_mode);
		assertEquals(AMap.MAP_TYPE_NORMAL, map.aMap.getMapType());
		assertEquals(R.drawable.map_normal_selected, backgroundRes(map.normalModeButton));
	}

	@Test
	public void locateNowAsksTheWatchAndShowsItsNewPlace() throws Exception {
		showMap();
		// The first tap starts a locate at once: the radar and loading icons show and the done
		// icon stays hidden until an answer comes.
		click(R.id.control_panel);
		assertTrue(querying());
		assertEquals(View.VISIBLE, map.radarIcon.getVisibility());
		assertEquals(View.VISIBLE, map.loadingIcon.getVisibility());
		assertEquals(View.GONE, map.doneIcon.getVisibility());
		// Once the answer is in, done replaces loading and the query icon's animation is cleared.
		host.waitFor(() -> !querying());
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("SHX520SigleAddressQuery").getString("Serialnumber"));
		assertEquals(View.VISIBLE, map.doneIcon.getVisibility());
		assertEquals(View.INVISIBLE, map.loadingIcon.getVisibility());
		assertNull(map.queryIcon.getAnimation());
		// the watch moved; the app fetched it and draws it there
		double moved = serverLat();
		// The locate itself does not move the marker; the fetch that follows does, and the camera
		// follows the marker.
		host.waitFor(() -> map.deviceMarker != null && map.deviceMarker.getPosition().latitude == moved);
		assertEquals(moved, map.aMap.getCameraPosition().target.latitude, 0);
	}

	@Test
	public void aSecondTapCancelsTheLocateAndTheNextTapLocatesAgain() throws Exception {
		showMap();
		// The request from the first-login locate; later requests are told apart from it by object
		// identity.
		JSONObject earlier = host.server.lastRequest("SHX520SigleAddressQuery");
		click(R.id.control_panel);
		// The second tap comes before any answer, so the locate is cancelled and the progress text
		// says so.
		click(R.id.control_panel);
		assertFalse(querying());
		assertEquals(map.getString(R.string.cancelling_request), map.progressText.getText().toString());
		assertEquals(View.INVISIBLE, map.loadingIcon.getVisibility());
		// the watch's answer to the cancelled query is not shown
		host.waitFor(() -> host.server.lastRequest("SHX520SigleAddressQuery") != earlier);
		host.runFor(1000);
		assertEquals(View.GONE, map.doneIcon.getVisibility());
		JSONObject cancelled = host.server.lastRequest("SHX520SigleAddressQuery");
		click(R.id.control_panel);
		assertTrue(querying());
		host.waitFor(() -> !querying());
		// assertNotSame checks by identity that the third tap sent a new request instead of
		// reusing the cancelled one.
		assertNotSame(cancelled, host.server.lastRequest("SHX520SigleAddressQuery"));
		assertEquals(View.VISIBLE, map.doneIcon.getVisibility());
	}

	@Test
	public void locateGivesUpAfterTwoMinutesWithoutAnAnswer() throws Exception {
		showMap();
		JSONObject earlier = host.server.lastRequest("SHX520SigleAddressQuery");
		// the server is slow: it takes the request but answers only after the two minutes
		synchronized (host.server) {
			click(R.id.control_panel);
			// (Robolectric's clock moves on a little when the ripple starts, so the first check is
			// made well before the two minutes)
			host.runFor(110000);
			// At 110 s the locate is still running; after 11 s more, 121 s in all, it has passed
			// the two-minute limit and has been given up.
			assertTrue(querying());
			host.runFor(11000);
			assertFalse(querying());
			assertEquals(View.VISIBLE, map.doneIcon.getVisibility());
			assertEquals(View.INVISIBLE, map.loadingIcon.getVisibility());
			assertNull(map.queryIcon.getAnimation());
		}
		// Once the block has ended, the test waits for the server to record the held request.
		host.waitFor(() -> host.server.lastRequest("SHX520SigleAddressQuery") != earlier);
	}

	@Test
	public void remoteRecordingIsDownloadedByTheHostAndPlayed() throws Exception {
		// Each player made from here on runs for 500 ms, which runFor(600) below outlasts.
		List<ShadowMediaPlayer> players = players(500);
		// Without this DeviceTypeID the record button opens VoicePushActivity, as
		// voiceWatchRecordButtonOpensTheVoiceThread shows, instead of starting a remote recording.
		host.server.device(WatchServer.FIRST_SERIAL).put("DeviceTypeID", 27);
		showMap();
		// The recording reaches the app through the push loop, so the loop must be running before
		// the record button is tapped.
		startPushes();
		click(R.id.record);
		assertTrue(map.recordAnimation.isRunning());
		assertEquals(map.getString(R.string.record_ready), map.progressText.getText().toString());
		host.waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("SHX520StartRecord").getString("Serialnumber"));
		// the file the watch recorded, downloaded into the record folder under its own name
		File[] saved = new File(ManbuConfig.RECORED_DIR).listFiles((dir, name) -> host.server.file(name) != null);
		assertEquals(1, saved.length);
		assertEquals(DataSource.toDataSource(saved[0].getAbsolutePath()), players.get(0).getDataSource());
		// The downloaded bytes must match the server's file exactly.
		assertTrue(Arrays.equals(host.server.file(saved[0].getName()), Files.readAllBytes(saved[0].toPath())));
		// played to the end: the screen says so
		host.runFor(600);
		assertEquals(map.getString(R.string.record_play_done), map.progressText.getText().toString());
	}

	@Test
	public void aRecordingArrivingWhileAnotherPlaysIsNotPlayed() throws Exception {
		// Each player runs for 1000 ms, so the second event, 100 ms after the first, comes while
		// the first is still playing.
		List<ShadowMediaPlayer> players = players(1000);
		showMap();
		File first = new File(host.app.getCacheDir(), "first.wav");
		File second = new File(host.app.getCacheDir(), "second.wav");
		Files.write(first.toPath(), new byte[] { 1 });
		Files.write(second.toPath(), new byte[] { 2 });
		EventBus.getInstance().send(MainActivity.EVENT_AMAP_PLAY_RECORD, first.getAbsolutePath());
		host.runFor(100);
		EventBus.getInstance().send(MainActivity.EVENT_AMAP_PLAY_RECORD, second.getAbsolutePath());
		host.runFor(100);
		// The second path made no player.
		assertEquals(1, players.size());
		// After 1000 ms more, 1100 ms in all, the first playback has ended, so sending the second
		// path again creates a player for it.
		host.runFor(1000);
		EventBus.getInstance().send(MainActivity.EVENT_AMAP_PLAY_RECORD, second.getAbsolutePath());
		host.runFor(100);
		assertEquals(2, players.size());
		assertEquals(DataSource.toDataSource(second.getAbsolutePath()), players.get(1).getDataSource());
	}

	@Test
	public void aRecordingThatCannotBePlayedIsDeletedAndTheNextOneIsPlayed() throws Exception {
		List<ShadowMediaPlayer> players = players(1000);
		showMap();
		File broken = new File(host.app.getCacheDir(), "broken.wav");
		Files.write(broken.toPath(), new byte[] { 1 });
		// Robolectric makes setting this data source throw the IOException, which stands for a
		// file that cannot be played.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new java.io.IOException("bad file"));
		EventBus.getInstance().send(MainActivity.EVENT_AMAP_PLAY_RECORD, broken.getAbsolutePath());
		host.runFor(100);
		// The failed file is deleted, the error text is shown and the player is released to its
		// END state.
		assertFalse(broken.exists());
		assertEquals(map.getString(R.string.play_recording_error), map.progressText.getText().toString());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		File next = new File(host.app.getCacheDir(), "next.wav");
		Files.write(next.toPath(), new byte[] { 2 });
		// A good file after the failure plays normally, so the failure left nothing blocking later
		// recordings.
		EventBus.getInstance().send(MainActivity.EVENT_AMAP_PLAY_RECORD, next.getAbsolutePath());
		host.runFor(100);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
	}

	@Test
	public void recordingCanBeCancelledAndEndsAfterFiveMinutes() throws Exception {
		host.server.device(WatchServer.FIRST_SERIAL).put("DeviceTypeID", 27);
		showMap();
		// The second click cancels the recording at once: the record tag goes false, the animation
		// stops and the cancelling message shows.
		click(R.id.record);
		click(R.id.record);
		assertFalse((Boolean) map.recordButton.getTag(R.id.record));
		assertFalse(map.recordAnimation.isRunning());
		assertEquals(map.getString(R.string.cancelling_request), map.progressText.getText().toString());
		// A fresh recording still runs at 290 s and has ended by 301 s, past the five-minute limit
		// of 300 s.
		click(R.id.record);
		host.runFor(290000);
		assertTrue((Boolean) map.recordButton.getTag(R.id.record));
		host.runFor(11000);
		assertFalse((Boolean) map.recordButton.getTag(R.id.record));
		assertFalse(map.recordAnimation.isRunning());
	}

	@Test
	public void ringButtonRingsTheWatchAndShowsItsProgress() throws Exception {
		showMap();
		// R.id.tab_history is the button that sends the ring request here; the ready text shows
		// before the request reaches the server.
		click(R.id.tab_history);
		assertEquals(map.getString(R.string.find_device_ready), map.progressText.getText().toString());
		host.waitFor(() -> host.server.lastRequest("SHX520FindDevice") != null);
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("SHX520FindDevice").getString("Serialnumber"));
	}

	@Test
	public void bluetoothButtonSwitchesTheWatchsBluetoothOnAndOff() throws Exception {
		showMap();
		// The nested config object is read before the clicks, and org.json returns the same object
		// on each read, so the asserts below see the server's changes to it in place.
		JSONObject config = host.server.device(WatchServer.FIRST_SERIAL).getJSONObject("SHX520Device_Config");
		click(R.id.tab_track);
		// The fragment keeps the watch's Bluetooth state as a Boolean tag under R.id.normal_mode
		// on normalModeButton.
		host.waitFor(() -> (Boolean) map.normalModeButton.getTag(R.id.normal_mode));
		assertEquals("true", config.optString("BluetoothState"));
		// the app's Bluetooth service runs and the screen is bound to it
		assertNotNull(host.service(BluetoothService.class));
		assertNotNull(map.serviceMessenger);
		click(R.id.tab_track);
		host.waitFor(() -> !(Boolean) map.normalModeButton.getTag(R.id.normal_mode));
		assertEquals("false", config.optString("BluetoothState"));
	}

	@Test
	public void voiceWatchRecordButtonOpensTheVoiceThread() throws Exception {
		showMap();
		click(R.id.record);
		// follow starts the activity the app asked for, so host.current() is the new screen.
		host.follow();
		assertTrue(host.current() instanceof VoicePushActivity);
		// On this watch the button opens the voice thread only; no remote recording is asked for.
		assertNull(host.server.lastRequest("SHX520StartRecord"));
	}

	@Test
	public void shortcutNumberIsSavedWithTheOthersAndTheListenNumberAlone() throws Exception {
		showMap();
		// The composer's items are looked up by drawable resource ids, which serve as their view
		// ids.
		map.composerLayout.findViewById(R.drawable.call).performClick();
		assertTrue(map.phonePopup.isShowing());
		View popup = map.phonePopup.getContentView();
		assertEquals(map.getString(R.string.shortcut_slot_1), ((TextView) popup.findViewById(R.id.shortcut_title)).getText().toString());
		// The popup opens with the number the fixture holds for slot 1.
		assertEquals("13800138001", map.phoneEditText.getText().toString());
		map.phoneEditText.setText("13911112222");
		popup.findViewById(R.id.shortcut_submit).performClick();
		assertFalse(map.phonePopup.isShowing());
		// Changing one shortcut sends all three in one request, each untouched number with its
		// stored value, and ListenNo unchanged.
		host.waitFor(() -> host.server.lastRequest("SHX520SetManyPhoneConfig") != null);
		JSONObject sent = host.server.lastRequest("SHX520SetManyPhoneConfig");
		assertEquals(WatchServer.FIRST_SERIAL, sent.getString("Serialnumber"));
		assertEquals("13911112222", sent.getString("ButtonNo1"));
		assertEquals("13800138002", sent.getString("ButtonNo2"));
		assertEquals("13800138003", sent.getString("SOSNo"));
		assertEquals("13800138001", sent.getString("ListenNo"));
		// the app fetches the watch again, so the popup opens with the saved number
		host.waitFor(() -> "13911112222".equals(map.device.getSHX520Device_Config().getButtonNo1()));
		map.composerLayout.findViewById(R.drawable.call).performClick();
		assertEquals("13911112222", map.phoneEditText.getText().toString());
		map.phonePopup.getContentView().findViewById(R.id.shortcut_cancel).performClick();

		// The listen slot is saved on its own request, and the server stores the number in the
		// watch's config.
		map.composerLayout.findViewById(R.drawable.listen).performClick();
		assertEquals(map.getString(R.string.shortcut_slot_4),
				((TextView) map.phonePopup.getContentView().findViewById(R.id.shortcut_title)).getText().toString());
		map.phoneEditText.setText("13733334444");
		map.phonePopup.getContentView().findViewById(R.id.shortcut_submit).performClick();
		host.waitFor(() -> host.server.lastRequest("SHX520SetListenNo") != null);
		assertEquals("13733334444", host.server.lastRequest("SHX520SetListenNo").getString("ListenNo"));
		assertEquals("13733334444", host.server.device(WatchServer.FIRST_SERIAL).getJSONObject("SHX520Device_Config").getString("ListenNo"));
	}

	@Test
	public void anUnchangedOrCancelledNumberIsNotSent() throws Exception {
		showMap();
		map.composerLayout.findViewById(R.drawable.sos).performClick();
		assertEquals("13800138003", map.phoneEditText.getText().toString());
		// Submitting the number unchanged sends nothing; cancel after an edit also sends nothing,
		// checked after 500 ms.
		map.phonePopup.getContentView().findViewById(R.id.shortcut_submit).performClick();
		map.composerLayout.findViewById(R.drawable.recycle).performClick();
		map.phoneEditText.setText("13000000000");
		map.phonePopup.getContentView().findViewById(R.id.shortcut_cancel).performClick();
		assertFalse(map.phonePopup.isShowing());
		host.runFor(500);
		assertNull(host.server.lastRequest("SHX520SetManyPhoneConfig"));
		assertNull(host.server.lastRequest("SHX520SetListenNo"));
	}

	@Test
	public void titleOpensTheWatchListAndATapSwitchesTheMapToThatWatch() throws Exception {
		showMap();
		// The title bar opens the list popup, and the same click closes it again.
		main.findViewById(R.id.top_bar).performClick();
		assertTrue(map.menuPopup.isShowing());
		// The list fills from GetDeviceList page 1, and the fixture has two watches.
		host.waitFor(() -> map.listView.getAdapter() != null && map.listView.getAdapter().getCount() == 2);
		JSONObject opt = host.server.lastRequest("GetDeviceList").getJSONObject("Opt");
		assertEquals(WatchServer.LOGIN_NAME, opt.getString("LoginName"));
		assertEquals(1, opt.getInt("PageIndex"));
		// The row is built straight from the adapter, since the list view does not lay its rows
		// out here.
		View row = map.listView.getAdapter().getView(1, null, map.listView);
		assertEquals("Tom", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		map.listView.performItemClick(row, 1, 1);
		// Picking a row switches the current serial at once; the marker, title and type follow
		// when GetDeviceDetial for that watch is answered.
		assertEquals(WatchServer.SECOND_SERIAL, ManbuConfig.getCurDeviceSerialnumber());
		host.waitFor(() -> map.deviceMarker != null && "Tom".equals(map.deviceMarker.getTitle()));
		assertEquals(WatchServer.SECOND_SERIAL, host.server.lastRequest("GetDeviceDetial").getString("SerialNumber"));
		assertEquals("Tom", title());
		assertEquals(map.getString(R.string.device_type_watch),
				((TextView) map.getView().findViewById(R.id.device_type)).getText().toString());
		assertEquals(host.server.device(WatchServer.SECOND_SERIAL).getDouble("OffsetLat"), map.deviceMarker.getPosition().latitude, 0);
		// Only one marker is left, so the first watch's marker was removed when the map switched.
		assertEquals(1, map.aMap.getMarkers().size());
		// the title closes the list again
		main.findViewById(R.id.top_bar).performClick();
		assertFalse(map.menuPopup.isShowing());
	}

	/** Pulls the watch list by dy pixels and lets go. */
	private void pull(float dy) {
		View layout = map.refreshLayout;
		// The gesture starts in the middle of the refresh layout.
		float x = layout.getWidth() / 2f;
		float y = layout.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 20 ms apart each add a tenth of dy: for dy = -300 the finger goes up 30 px
			// a step and lets go 300 px above where it started, 220 ms after touching down.
			layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	@Test
	public void pullingUpAsksForTheNextPageAndAnEmptyPageIsAskedAgain() throws Exception {
		showMap();
		main.findViewById(R.id.top_bar).performClick();
		host.waitFor(() -> map.listView.getAdapter() != null && map.listView.getAdapter().getCount() == 2);
		// A short wait after the list fills, before the first pull.
		host.runFor(100);
		// A pull up asks for page 2; the wait on translationY lets the list settle back before the
		// next pull.
		pull(-300);
		host.waitFor(() -> host.server.lastRequest("GetDeviceList").optJSONObject("Opt").optInt("PageIndex") == 2);
		host.waitFor(() -> map.refreshLayout.getChildAt(0).getTranslationY() == 0);
		// The fixture's second page is empty, so the list still holds two rows.
		assertEquals(2, map.listView.getAdapter().getCount());
		JSONObject first = host.server.lastRequest("GetDeviceList");
		// After an empty page the next pull up asks for page 2 again instead of moving on to page
		// 3.
		pull(-300);
		host.waitFor(() -> host.server.lastRequest("GetDeviceList") != first);
		assertEquals(2, host.server.lastRequest("GetDeviceList").getJSONObject("Opt").getInt("PageIndex"));
		host.waitFor(() -> map.refreshLayout.getChildAt(0).getTranslationY() == 0);
		JSONObject second = host.server.lastRequest("GetDeviceList");
		// A pull down asks for page 1 again.
		pull(300);
		host.waitFor(() -> host.server.lastRequest("GetDeviceList") != second);
		assertEquals(1, host.server.lastRequest("GetDeviceList").getJSONObject("Opt").getInt("PageIndex"));
	}

	/** Opens the history screen (mode 3) from the screen list. */
	private void showHistory() {
		main = host.logIn();
		main.findViewById(R.id.function_left_menu_button).performClick();
		ListView screens = (ListView) main.findViewById(R.id.fragment_names);
		// The screen list holds two entries, and the one at position 1 opens the map in mode 3.
		assertEquals(2, screens.getAdapter().getCount());
		screens.performItemClick(null, 1, 1);
		// Gives the fragment swap time to finish before getCurrentFragment is read.
		host.runFor(500);
		map = (MapFragment) main.getCurrentFragment();
		assertEquals(3, map.mode);
		host.waitFor(() -> map.deviceMarker != null);
	}

	@Test
	public void routeWindowQueriesTheTraceAndDrawsIt() throws Exception {
		showHistory();
		// On this screen the playback button is hidden and the route window opens from the title's
		// right button.
		assertEquals(View.GONE, map.getView().findViewById(R.id.playback).getVisibility());
		assertEquals(map.getResources().getStringArray(R.array.title_names)[4],
				((TextView) main.findViewById(R.id.title_text)).getText().toString());
		main.findViewById(R.id.title_right_button).performClick();
		assertTrue(map.playbackPopup.isShowing());
		// The watch's marker is removed while the route window is open.
		assertEquals(0, map.aMap.getMarkers().size());
		View popup = map.playbackPopup.getContentView();
		assertEquals("Lily", ((TextView) popup.findViewById(R.id.route_device_name)).getText().toString());
		// The window opens with an end time and a start time five hours before it.
		assertEquals("2024-05-20 08:30", map.endTimeInput.getText().toString());
		assertEquals("2024-05-20 03:30", map.startTimeInput.getText().toString());

		// the picker opens on the field's time
		popup.findViewById(R.id.route_start_time_set).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the picker without changes leaves the start field as it was.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("2024-05-20 03:30", map.startTimeInput.getText().toString());

		popup.findViewById(R.id.route_query_btn).performClick();
		host.waitFor(() -> !map.aMap.getPolylines().isEmpty());
		JSONObject sent = host.server.lastRequest("GetDeviceTraceDataStr");
		// The trace request carries the serial under the key Sreialnumber and the two field times
		// unchanged.
		assertEquals(WatchServer.FIRST_SERIAL, sent.getString("Sreialnumber"));
		assertEquals("2024-05-20 03:30", sent.getString("StartTime"));
		assertEquals("2024-05-20 08:30", sent.getString("EndTime"));
		Polyline line = map.aMap.getPolylines().get(0);
		// The fixture's trace has six points: the start marker sits on the first and the camera
		// ends on the last.
		assertEquals(6, line.getPoints().size());
		Marker start = map.aMap.getMarkers().get(0);
		assertEquals(map.getString(R.string.my_position), start.getTitle());
		assertEquals(line.getPoints().get(0), start.getPosition());
		assertEquals(line.getPoints().get(5), map.aMap.getCameraPosition().target);

		// closing the window brings the watch back
		map.playbackPopup.dismiss();
		// Dismissing the window clears the line and puts back the single marker for the watch.
		assertTrue(map.aMap.getPolylines().isEmpty());
		assertEquals(1, map.aMap.getMarkers().size());
		assertEquals("Lily", map.aMap.getMarkers().get(0).getTitle());
	}

	@Test
	public void aTimeWithoutTraceDrawsNothingAndSaysSo() throws Exception {
		showHistory();
		main.findViewById(R.id.title_right_button).performClick();
		// The fixture holds no trace for this range, so the query draws nothing and a toast says
		// so.
		map.startTimeInput.setText("2020-01-01 00:00");
		map.endTimeInput.setText("2020-01-01 01:00");
		map.playbackPopup.getContentView().findViewById(R.id.route_query_btn).performClick();
		host.waitFor(() -> host.server.lastRequest("GetDeviceTraceDataStr") != null);
		// A short wait after the request reaches the server, so the answer is handled before the
		// map is checked.
		host.runFor(200);
		assertTrue(map.aMap.getPolylines().isEmpty());
		assertEquals(0, map.aMap.getMarkers().size());
		assertEquals(map.getString(R.string.no_track_data), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routeButtonOnTheMainMapOpensTheWindowAndClosingItShowsTheWatchAgain() throws Exception {
		showMap();
		click(R.id.playback);
		assertTrue(map.playbackPopup.isShowing());
		// Opening the window marks the route button selected and removes the watch's marker;
		// dismissing it puts the marker back.
		assertEquals(R.drawable.route_selected, backgroundRes(map.playbackButton));
		assertEquals(0, map.aMap.getMarkers().size());
		map.playbackPopup.dismiss();
		assertEquals(1, map.aMap.getMarkers().size());
		assertEquals("Lily", map.deviceMarker.getTitle());
		// the refresh runs again
		assertNotNull(map.timer);
	}

	@Test
	public void phonesOwnPositionIsKeptWhileTheMapShows() throws Exception {
		// The permissions are granted before showMap, so the fragment can start location updates
		// when it opens.
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		showMap();
		LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(22.55);
		fix.setLongitude(113.95);
		Bundle extras = new Bundle();
		extras.putString("citycode", "0755");
		fix.setExtras(extras);
		// Constants.myLocation takes the fix's latitude and longitude, and Constants.cityCode
		// takes the fix's citycode extra.
		shadowOf(locations).simulateLocation(fix);
		host.runFor(100);
		assertEquals(new LatLng(22.55, 113.95), Constants.myLocation);
		assertEquals("0755", Constants.cityCode);

		// the settings screen covers the map: the map no longer listens
		main.findViewById(R.id.imageButton_setting).performClick();
		host.follow();
		assertTrue(host.current() instanceof DeviceActivity);
		Location later = new Location(LocationManager.NETWORK_PROVIDER);
		later.setLatitude(23.1);
		later.setLongitude(113.3);
		shadowOf(locations).simulateLocation(later);
		host.runFor(100);
		assertEquals(new LatLng(22.55, 113.95), Constants.myLocation);
	}

	@Test
	public void locationPushRedrawsTheWatchWhereItNowIs() throws Exception {
		showMap();
		startPushes();
		// The server is changed before the push, so the fetch the push triggers returns the new
		// latitude and DeviceTypeID.
		host.server.device(WatchServer.FIRST_SERIAL).put("OffsetLat", 22.6);
		host.server.device(WatchServer.FIRST_SERIAL).put("DeviceTypeID", 27);
		JSONObject row = new JSONObject();
		// The Desc value is the push's type; getPopData keeps it under type.
		row.put("Desc", "[SHX520_004_Location]");
		row.put("Context", "Lily: here");
		host.server.push(WatchServer.FIRST_SERIAL, row);
		host.waitFor(() -> map.deviceMarker != null && map.deviceMarker.getPosition().latitude == 22.6);
		assertEquals(22.6, map.aMap.getCameraPosition().target.latitude, 0);
		// With DeviceTypeID 27 the type label shows device_type_watch instead of the voice label.
		assertEquals(map.getString(R.string.device_type_watch),
				((TextView) map.getView().findViewById(R.id.device_type)).getText().toString());
		assertEquals("[SHX520_004_Location]", map.getPopData().get("type"));
	}

	@Test
	public void backKeyHidesTheMessage() throws Exception {
		showMap();
		// Locate and then cancel, so the progress text is showing when back is pressed.
		click(R.id.control_panel);
		click(R.id.control_panel);
		assertTrue(map.progressText.isShowing());
		// Back hides the message and leaves the route button with its normal drawable.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(map.progressText.isShowing());
		assertEquals(R.drawable.route_normal, backgroundRes(map.playbackButton));
	}

	@Test
	public void backKeyOnTheHistoryScreenClosesTheRouteWindow() throws Exception {
		showHistory();
		// On the history screen back closes the open route window.
		main.findViewById(R.id.title_right_button).performClick();
		assertTrue(map.playbackPopup.isShowing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(map.playbackPopup.isShowing());
	}
}
