/*
 * Drives the route-replay screen end to end, with Robolectric running the main activity logged in
 * against a stub watch server. Each test opens the screen from the side menu and waits for the
 * map. It then works the time-window popup, the time pickers and the query button, and checks both
 * the request the stub server recorded and what the fragment drew. The speed bar is set before
 * each query: full speed lets a replay reach its end before the assertions, and zero keeps it
 * running so pause, stop and replay can act mid-route.
 */
package cn.dalridex.safewatch.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.config.ManbuConfig;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleHistoryRouteFragmentTest {
	/**
	 * A fresh host for each test gives access to the app, the clock helpers and the stub server
	 * whose recorded requests the tests read back.
	 */
	private final AppHost host = new AppHost();
	private MainActivity main;
	private GoogleHistoryRouteFragment route;

	/** Logs in, waits for the watch, and opens "Route replay" from the screen list. */
	private void openRouteReplay() {
		main = host.logIn();
		// The wait for a current watch comes before the menu click, because the screen's time
		// window needs a watch to open.
		host.waitFor(() -> ManbuConfig.CurDevice != null);
		main.findViewById(R.id.function_left_menu_button).performClick();
		ListView screens = (ListView) main.findViewById(R.id.fragment_names);
		// Position 3 of the screen list is the route-replay entry.
		screens.performItemClick(null, 3, 3);
		// Runs the fragment transaction and its start-up work on the scheduler clock before the
		// current fragment is read.
		host.runFor(500);
		route = (GoogleHistoryRouteFragment) main.getCurrentFragment();
		// The map arrives in the background, and every test touches it.
		host.waitFor(() -> route.googleMap != null);
	}

	/** Opens the time picker of a field and answers it with OK, after setting the wheels given (id, value). */
	private void pick(View field, int... wheels) {
		field.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The wheels come as (id, value) pairs, so the loop steps by two.
		for (int i = 0; i < wheels.length; i += 2) {
			((NumberPicker) picker.findViewById(wheels[i])).setValue(wheels[i + 1]);
		}
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Processes what the OK click posted, so the field text is updated before the caller reads
		// it.
		host.follow();
	}

	private void query() {
		// The query button lives in the popup's content view, not in the fragment layout, so it is
		// found from there.
		route.settingPopup.getContentView().findViewById(R.id.google_hiRoute_startTrace).performClick();
	}

	@Test
	public void timeWindowOpensByItselfAndTheRouteIsReplayed() throws Exception {
		openRouteReplay();
		assertEquals("Route replay", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
		assertTrue(route.settingPopup.isShowing());
		assertEquals("Lily", ((TextView) route.settingPopup.getContentView()
				.findViewById(R.id.google_hiRoute_title_txt)).getText().toString());
		// The window opens on a five-hour span, 03:30 to 08:30, shown in the long month-name
		// format with seconds.
		assertEquals("May 20, 2024 08:30:00", route.endTimeEdit.getText().toString());
		assertEquals("May 20, 2024 03:30:00", route.startTimeEdit.getText().toString());
		// the live watch on the map
		assertEquals(1, route.googleMap.getMarkers().size());
		assertEquals("Lily", route.deviceMarker.getTitle());

		// the watch stood still at its last place: that point is stored twice
		Map<String, JSONArray> tracks = ReflectionHelpers.getField(host.server, "tracks");
		tracks.get(WatchServer.FIRST_SERIAL).put(new JSONArray("[\"2024-05-20 08:30:00\", 22.540503, 113.934528]"));
		route.speedBar.setProgress(100);
		query();
		// The controls hiding together with a line existing means the full-speed replay has
		// reached its end.
		host.waitFor(() -> route.playbackLayout.getVisibility() == View.GONE && route.routeLine != null);
		JSONObject sent = host.server.lastRequest("GetDeviceTraceDataStr");
		// Sreialnumber is the key under which the request carries the serial.
		assertEquals(WatchServer.FIRST_SERIAL, sent.getString("Sreialnumber"));
		// The request carries the window in the numeric server format, not the long display text
		// shown in the fields.
		assertEquals("2024-05-20 03:30:00", sent.getString("StartTime"));
		assertEquals("2024-05-20 08:30:00", sent.getString("EndTime"));

		// the red line through the six places, the start marker on the first, the watch on the last
		List<LatLng> line = route.googleMap.getPolylines().get(0).getPoints();
		assertEquals(6, line.size());
		assertEquals(new LatLng(22.533812, 113.928904), line.get(0));
		assertEquals(new LatLng(22.540503, 113.934528), route.deviceMarker.getPosition());
		assertEquals(route.getString(R.string.my_position), route.startMarker.getTitle());
		assertEquals(line.get(0), route.startMarker.getPosition());
		assertEquals(2, route.googleMap.getMarkers().size());
		assertEquals(route.getString(R.string.tip_play_progress) + "100%", route.progressText.getText().toString());
		assertEquals(100, route.progressBar.getProgress());
	}

	@Test
	public void timePickerReadsBackItsOwnTextAndTheQuerySendsIt() throws Exception {
		openRouteReplay();
		// Only hour and minute are set, so the other wheels keep the values the picker opened
		// with.
		pick(route.startTimeEdit, R.id.hour, 4, R.id.min, 15);
		String picked = route.startTimeEdit.getText().toString();
		// opened again, the picker starts at the time it wrote
		route.startTimeEdit.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2024, ((NumberPicker) picker.findViewById(R.id.year)).getValue());
		assertEquals(4, ((NumberPicker) picker.findViewById(R.id.hour)).getValue());
		assertEquals(15, ((NumberPicker) picker.findViewById(R.id.min)).getValue());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.follow();
		assertEquals(picked, route.startTimeEdit.getText().toString());

		route.speedBar.setProgress(100);
		query();
		host.waitFor(() -> route.playbackLayout.getVisibility() == View.GONE && route.routeLine != null);
		// 04:15 goes out in server format, which proves the round trip through the display text.
		assertEquals("2024-05-20 04:15:00", host.server.lastRequest("GetDeviceTraceDataStr").getString("StartTime"));
		// 07:40 ... 08:30: the points from 04:15 on
		assertEquals(6, route.googleMap.getPolylines().get(0).getPoints().size());
	}

	@Test
	@Config(qualifiers = "de")
	public void onAGermanPhoneTheWindowShowsGermanMonthsAndTheQueryStillSendsServerTimes() throws Exception {
		// The de qualifier on this test switches the locale: the fields show German month names
		// while the request keeps the numeric format.
		openRouteReplay();
		assertEquals("Mai 20, 2024 03:30:00", route.startTimeEdit.getText().toString());
		route.speedBar.setProgress(100);
		query();
		host.waitFor(() -> route.playbackLayout.getVisibility() == View.GONE && route.routeLine != null);
		assertEquals("2024-05-20 03:30:00", host.server.lastRequest("GetDeviceTraceDataStr").getString("StartTime"));
		assertEquals(6, route.googleMap.getPolylines().get(0).getPoints().size());
	}

	@Test
	public void windowWithoutPointsShowsTheNoRouteTip() throws Exception {
		openRouteReplay();
		// Moving both ends back one year gives a window with no stored points.
		pick(route.startTimeEdit, R.id.year, 2023);
		pick(route.endTimeEdit, R.id.year, 2023);
		query();
		// This case never draws a line, so the wait is on the request and on the progress dialog
		// closing instead.
		host.waitFor(() -> host.server.lastRequest("GetDeviceTraceDataStr") != null && !route.progressDialog.isShowing());
		assertEquals("2023-05-20 03:30:00", host.server.lastRequest("GetDeviceTraceDataStr").getString("StartTime"));
		assertEquals(route.getString(R.string.no_track_data), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, route.playbackLayout.getVisibility());
		assertTrue(route.googleMap.getPolylines().isEmpty());
	}

	@Test
	public void withoutAWatchTheTimeWindowStaysShutAndTheTipShows() {
		openRouteReplay();
		// The popup is dismissed first, so the check below shows whether the title button reopened
		// it.
		route.settingPopup.dismiss();
		ManbuConfig.CurDevice = null;
		// With CurDevice cleared, the title-bar button shows the choose-a-device tip instead of
		// the window.
		main.findViewById(R.id.title_right_button).performClick();
		assertEquals(route.getString(R.string.please_choice_device), ShadowToast.getTextOfLatestToast());
		assertFalse(route.settingPopup.isShowing());
	}

	@Test
	public void stopEndsTheReplayAndShowsTheLiveWatchAgain() {
		openRouteReplay();
		// Speed zero keeps the replay running, so stop acts mid-route.
		route.speedBar.setProgress(0);
		query();
		host.waitFor(() -> route.routeLine != null);
		route.stopButton.performClick();
		assertEquals(View.GONE, route.playbackLayout.getVisibility());
		// Stop removes the line and the start marker, and puts the watch marker back on its live
		// position and title.
		assertTrue(route.googleMap.getPolylines().isEmpty());
		assertNull(route.startMarker);
		assertEquals(1, route.googleMap.getMarkers().size());
		assertEquals(new LatLng(22.540503, 113.934528), route.deviceMarker.getPosition());
		assertEquals("Lily", route.deviceMarker.getTitle());
	}

	@Test
	public void pauseHoldsTheReplayAndPlayGoesOn() {
		openRouteReplay();
		route.speedBar.setProgress(0);
		query();
		host.waitFor(() -> route.routeLine != null);
		route.playButton.performClick();
		// The index is read right after the pause. Once the playback thread has ended, 1500 ms of
		// clock must leave it unchanged.
		int held = route.pointIndex;
		host.waitFor(() -> route.playThread == null);
		host.runFor(1500);
		assertEquals(held, route.pointIndex);
		route.playButton.performClick();
		// Resuming advances one point at once, before any more clock time passes.
		assertEquals(held + 1, route.pointIndex);
	}

	@Test
	public void replayStartsTheRouteAgainFromItsFirstPoint() {
		openRouteReplay();
		route.speedBar.setProgress(0);
		query();
		host.waitFor(() -> route.routeLine != null);
		route.replayButton.performClick();
		// Replay resets the index to 1, clears the old line and moves the watch marker to the
		// first point before the new line is drawn.
		assertEquals(1, route.pointIndex);
		assertTrue(route.googleMap.getPolylines().isEmpty());
		assertEquals(new LatLng(22.533812, 113.928904), route.deviceMarker.getPosition());
		host.waitFor(() -> route.routeLine != null);
		assertEquals(new LatLng(22.533812, 113.928904), route.routeLine.getPoints().get(0));
	}

	@Test
	public void aNewQueryLeavesTheReplayStepDueMeanwhileOnItsOwnRoute() throws Exception {
		openRouteReplay();
		route.speedBar.setProgress(0);
		query();
		host.waitFor(() -> route.routeLine != null);
		// The route is copied because the new query replaces historyPoints.
		List<LatLng> track = new ArrayList<>(route.historyPoints);
		// Reopens the time window so a second query can be sent over the running replay.
		main.findViewById(R.id.title_right_button).performClick();
		// the server answers the new query only once the replay's next step is due
		Thread loader = null;
		// While this block holds the stub server's monitor, the answer to the new query is held
		// back.
		synchronized (host.server) {
			query();
			// Polls every 10 ms until a thread with getDeviceTraceData on its stack exists and
			// playThread has ended. At that point the next replay step is due while the load is
			// still blocked.
			while (loader == null || route.playThread != null) {
				Thread.sleep(10);
				loader = Thread.getAllStackTraces().entrySet().stream()
						.filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("getDeviceTraceData")))
						.map(Map.Entry::getKey).findFirst().orElse(null);
			}
		}
		// Leaving the block lets the server answer, and joining the loader puts the new trace in
		// place before the due step runs.
		loader.join();
		int drawn = route.drawnPoints.size();
		// Runs main-looper tasks one at a time until exactly one more point is drawn, so the check
		// sees only the pending step.
		while (route.drawnPoints.size() == drawn) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// With, say, 3 points drawn, the drawn list must equal the first 4 points of the old
		// route: the due step kept the route it started on.
		assertEquals(track.subList(0, drawn + 1), route.drawnPoints);
	}

	@Test
	public void watchInfoWindowShowsAddressTimeAndBattery() {
		openRouteReplay();
		route.settingPopup.dismiss();
		Marker watch = route.deviceMarker;
		// The info window is filled into the map view, so its address, time and battery fields are
		// found there.
		watch.showInfoWindow();
		assertTrue(watch.isInfoWindowShown());
		assertEquals("Keyuan Road, Nanshan District, Shenzhen",
				((TextView) route.mapView.findViewById(R.id.menu_txtAddress)).getText().toString());
		assertEquals("2024-05-20 08:30:00", ((TextView) route.mapView.findViewById(R.id.menu_txtTime)).getText().toString());
		assertEquals("78%", ((TextView) route.mapView.findViewById(R.id.menu_txtElectricity)).getText().toString());
	}
}
