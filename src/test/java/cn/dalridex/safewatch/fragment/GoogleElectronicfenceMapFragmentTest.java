/*
 * Drives the safe zone map screen inside MainActivity: opening it reads the watch's stored zone
 * and refreshes the watch position once, and map taps draw a new zone. One or two taps give a
 * circle and three or more give a closed polygon. OK opens ElectronicfenceSettingFragment, whose
 * save or delete goes to the server and returns to the map. The helpers chain as logIn,
 * openSafeZone (which first resets the server), waitForRefresh, taps and OK. Private fragment
 * fields such as map and timer are read by reflection to tell when the asynchronous work has
 * settled.
 */
package cn.dalridex.safewatch.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.config.ManbuConfig;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleElectronicfenceMapFragmentTest {
	private final AppHost host = new AppHost();
	private MainActivity main;
	/**
	 * Must be read again after any screen change, since each return to the safe zone shows a new
	 * fragment instance.
	 */
	private GoogleElectronicfenceMapFragment fence;

	private void logIn() {
		main = host.logIn();
		host.waitFor(() -> ManbuConfig.CurDevice != null);
	}

	/** Opens a screen from the screen list by its title_names index. */
	private void openScreen(int index) {
		main.findViewById(R.id.function_left_menu_button).performClick();
		((ListView) main.findViewById(R.id.fragment_names)).performItemClick(null, index, index);
	}

	/** Opens "Safe zone", waits for the fence read and for the map. */
	private void openSafeZone() {
		// The reset comes first, so lastRequest afterwards sees only this screen's requests.
		host.server.reset();
		openScreen(2);
		host.waitFor(() -> shown() instanceof GoogleElectronicfenceMapFragment);
		fence = (GoogleElectronicfenceMapFragment) shown();
		// The map is set asynchronously, so tests wait until the fragment's private map field is
		// no longer null.
		host.waitFor(() -> map() != null);
	}

	private Object shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment_listitem);
	}

	private GoogleMap map() {
		return ReflectionHelpers.getField(fence, "map");
	}

	private MapView mapView() {
		// The MapView is the first child of the map container layout.
		return (MapView) ((ViewGroup) fence.getView().findViewById(R.id.fragment_google_electronic_LL_map)).getChildAt(0);
	}

	/** A finger tap on the map, dx/dy pixels from its middle. */
	private void tap(float dx, float dy) {
		MapView view = mapView();
		// Offsets are taken from the view's centre, so tap(-80, -80) lands up and to the left of
		// the middle.
		AppHost.tap(view, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy);
	}

	private void click(int id) {
		fence.getView().findViewById(id).performClick();
	}

	/** The one position refresh of a new fence has come back and redrawn the watch. */
	private void waitForRefresh() {
		host.waitFor(() -> host.server.lastRequest("GetMobileDevicAndLocation") != null
				&& ReflectionHelpers.getField(fence, "timer") == null);
		host.runFor(100);
	}

	/** Opens "Safe zone", draws a new zone through the points dx pixels beside the middle and opens its settings with OK. */
	private ElectronicfenceSettingFragment newZoneSettings(float... dxs) {
		openSafeZone();
		waitForRefresh();
		for (float dx : dxs) {
			tap(dx, 0);
		}
		click(R.id.fragment_google_electronic_BT_ok);
		// 200 ms lets the fragment swap over to the settings screen.
		host.runFor(200);
		return (ElectronicfenceSettingFragment) shown();
	}

	@Test
	public void newZoneIsDrawnNamedAndSavedThenShownReadOnly() throws Exception {
		logIn();
		host.server.reset();
		// Moves the watch's latitude at the server, so the refreshed marker can be checked against
		// 22.55.
		host.server.device(WatchServer.FIRST_SERIAL).put("OffsetLat", 22.55);
		openScreen(2);
		host.waitFor(() -> shown() instanceof GoogleElectronicfenceMapFragment);
		fence = (GoogleElectronicfenceMapFragment) shown();
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("SearchDevice_Geography").getString("Serialnumber"));
		// Nothing is stored yet, so no current zone is set after the read.
		assertNull(ManbuConfig.CurGeography);
		host.waitFor(() -> map() != null);
		// the one position refresh moves the watch's marker
		waitForRefresh();
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("GetMobileDevicAndLocation").getString("Serialnumber"));
		assertEquals(1, map().getMarkers().size());
		// (the first login's own locate, on the location screen, may move the watch a little too)
		assertEquals(22.55, ManbuConfig.CurDevice.getOffsetLat(), 1e-3);
		assertEquals(ManbuConfig.CurDevice.getOffsetLat(), map().getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals("Lily", map().getMarkers().get(0).getTitle());

		tap(-80, -80);
		tap(80, -80);
		tap(80, 80);
		// The third tap replaces the circle drawn by the first taps with a polygon; its point list
		// repeats the first corner, so 3 taps give 4 points.
		assertEquals(1, map().getPolygons().size());
		assertTrue(map().getCircles().isEmpty());
		List<LatLng> corners = map().getPolygons().get(0).getPoints();
		assertEquals(4, corners.size());
		assertEquals(corners.get(0), corners.get(3));

		click(R.id.fragment_google_electronic_BT_ok);
		host.runFor(200);
		ElectronicfenceSettingFragment setting = (ElectronicfenceSettingFragment) shown();
		((EditText) setting.getView().findViewById(R.id.electronicfence_setting_name)).setText("School");
		setting.getView().findViewById(R.id.electronicfence_setting_save).performClick();
		host.waitFor(() -> shown() instanceof GoogleElectronicfenceMapFragment);
		JSONObject saved = host.server.lastRequest("SaveOrUpdateGeography").getJSONObject("geography");
		assertEquals("School", saved.getString("Name"));
		assertEquals(WatchServer.FIRST_SERIAL, saved.getString("Serialnumber"));
		// Points are saved as "lat,lng" pairs joined by ';' without the closing repeat: 3 pairs
		// for the 4 polygon points, with the first pair equal to the first corner.
		String[] stored = saved.getString("Geography").split(";");
		assertEquals(3, stored.length);
		assertEquals(corners.get(0).latitude + "," + corners.get(0).longitude, stored[0]);
		assertEquals(saved.getString("_id"), ManbuConfig.CurGeography.get_id());
		assertEquals(main.getString(R.string.command_succeeded), ShadowToast.getTextOfLatestToast());

		// back on the safe zone: the stored zone, read-only
		fence = (GoogleElectronicfenceMapFragment) shown();
		// Waits until the reopened screen has drawn the stored polygon.
		host.waitFor(() -> map() != null && !map().getPolygons().isEmpty());
		assertEquals(corners, map().getPolygons().get(0).getPoints());
		// Clear is hidden and a tap leaves the polygon unchanged, so the stored zone is shown
		// read-only.
		assertEquals(View.GONE, fence.getView().findViewById(R.id.fragment_google_electronic_BT_clear).getVisibility());
		tap(0, 120);
		assertEquals(corners, map().getPolygons().get(0).getPoints());
	}

	@Test
	public void storedZoneIsReadWhenTheScreenOpensAgainAndDeletedFromItsSettings() throws Exception {
		logIn();
		newZoneSettings(-100).getView().findViewById(R.id.electronicfence_setting_save).performClick();
		host.waitFor(() -> shown() instanceof GoogleElectronicfenceMapFragment);

		// the screen list still works from the safe zone
		assertTrue(main.findViewById(R.id.function_left_menu_button).isShown());
		// Leaving for another screen and clearing CurGeography makes the reopened safe zone read
		// the zone from the server again.
		openScreen(3);
		host.runFor(500);
		assertTrue(shown() instanceof GoogleHistoryRouteFragment);
		ManbuConfig.CurGeography = null;
		openScreen(2);
		host.waitFor(() -> shown() instanceof GoogleElectronicfenceMapFragment);
		fence = (GoogleElectronicfenceMapFragment) shown();
		assertNotNull(ManbuConfig.CurGeography);
		host.waitFor(() -> map() != null && !map().getCircles().isEmpty());
		Circle zone = map().getCircles().get(0);
		// The single point drawn 100 px left of the watch comes back as a circle of radius 100,
		// the same radius the first tap gives while drawing.
		assertEquals(100, zone.getRadius(), 1e-9);

		// its OK opens its settings, whose delete removes it at the server
		String id = ManbuConfig.CurGeography.get_id();
		click(R.id.fragment_google_electronic_BT_ok);
		host.runFor(200);
		ElectronicfenceSettingFragment setting = (ElectronicfenceSettingFragment) shown();
		// OK on a stored zone opens settings that carry that zone's id, which the delete then
		// uses.
		assertEquals(id, setting.geography.get_id());
		setting.getView().findViewById(R.id.electronicfence_setting_delete).performClick();
		host.waitFor(() -> shown() instanceof GoogleElectronicfenceMapFragment);
		assertEquals(main.getString(R.string.command_succeeded), ShadowToast.getTextOfLatestToast());
		// Leaving and reopening the screen shows no zone at all, which proves the delete reached
		// the server.
		openScreen(3);
		host.runFor(500);
		openSafeZone();
		assertNull(ManbuConfig.CurGeography);
		assertTrue(map().getCircles().isEmpty());
	}

	@Test
	public void oneOrTwoPointsMakeACircleWhoseRadiusIsTheSecondPoint() {
		logIn();
		openSafeZone();
		waitForRefresh();
		// One tap draws a circle of radius 100; a second tap keeps the centre and sets the radius
		// to distanceBetween of the centre and the second point, which is more than 100 since that
		// tap is 200 px from the first.
		tap(-100, 0);
		assertEquals(1, map().getCircles().size());
		assertEquals(100, map().getCircles().get(0).getRadius(), 1e-9);
		LatLng centre = map().getCircles().get(0).getCenter();
		tap(100, 0);
		Circle circle = map().getCircles().get(0);
		assertEquals(1, map().getCircles().size());
		assertEquals(centre, circle.getCenter());
		LatLng second = fence.points.get(1);
		assertEquals(GoogleElectronicfenceMapFragment.distanceBetween(centre, second), circle.getRadius(), 1e-6);
		assertTrue(circle.getRadius() > 100);
		assertTrue(map().getPolygons().isEmpty());
	}

	@Test
	public void clearLeavesOnlyTheWatch() {
		logIn();
		openSafeZone();
		waitForRefresh();
		tap(-100, 0);
		tap(100, 0);
		tap(0, 100);
		// Clear drops both polygon and circle but keeps the watch marker, and drawing starts over,
		// so the next single tap gives one circle.
		click(R.id.fragment_google_electronic_BT_clear);
		assertTrue(map().getPolygons().isEmpty());
		assertTrue(map().getCircles().isEmpty());
		assertEquals(1, map().getMarkers().size());
		tap(0, -100);
		assertEquals(1, map().getCircles().size());
	}

	@Test
	public void okWithoutPointsShowsTheTip() {
		logIn();
		openSafeZone();
		// With no points, OK only shows the NoPointMessage toast and stays on the map.
		click(R.id.fragment_google_electronic_BT_ok);
		assertEquals(main.getString(R.string.NoPointMessage), ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof GoogleElectronicfenceMapFragment);
	}

	@Test
	public void aZoneDrawnWhileNoUserIsSetIsSavedWithItsPoints() throws Exception {
		logIn();
		// curUser is cleared after login, yet the saved zone still carries the device serial and
		// both tapped points.
		ManbuConfig.curUser = null;
		newZoneSettings(-100, 100).getView().findViewById(R.id.electronicfence_setting_save).performClick();
		host.waitFor(() -> shown() instanceof GoogleElectronicfenceMapFragment);
		JSONObject saved = host.server.lastRequest("SaveOrUpdateGeography").getJSONObject("geography");
		assertEquals(WatchServer.FIRST_SERIAL, saved.getString("Serialnumber"));
		assertEquals(2, saved.getString("Geography").split(";").length);
	}

	@Test
	public void aStoredZoneWithoutPointsShowsTheWatchAlone() throws Exception {
		logIn();
		host.server.reset();
		// Reads the server's private geographies map and adds a zone for the first watch whose
		// Geography holds no points.
		Map<String, JSONObject> zones = ReflectionHelpers.getField(host.server, "geographies");
		zones.put("z1", new JSONObject().put("_id", "z1").put("Name", "Home")
				.put("Serialnumber", WatchServer.FIRST_SERIAL).put("Geography", ""));
		openScreen(2);
		host.waitFor(() -> shown() instanceof GoogleElectronicfenceMapFragment);
		fence = (GoogleElectronicfenceMapFragment) shown();
		host.waitFor(() -> map() != null);
		host.runFor(100);
		assertEquals("Lily", map().getMarkers().get(0).getTitle());
		assertTrue(map().getCircles().isEmpty() && map().getPolygons().isEmpty());
		// Since nothing could be drawn from the stored zone, the OK button stays visible.
		assertTrue(fence.getView().findViewById(R.id.fragment_google_electronic_BT_ok).isShown());
	}

	@Test
	public void deletingAZoneTheServerDoesNotHoldFailsAndStays() throws Exception {
		logIn();
		// The new zone was never saved, so the server refuses its delete: the failure toast shows
		// and the settings screen stays in front.
		ElectronicfenceSettingFragment setting = newZoneSettings(-100);
		setting.getView().findViewById(R.id.electronicfence_setting_delete).performClick();
		String failed = main.getString(R.string.command_failed);
		host.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown() instanceof ElectronicfenceSettingFragment);
	}
}
