package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.fragment.MapFragment;

/** The sliding panel that holds the AMap map screen. Nothing in the app opens it: tests start it directly. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class SlidingActivityTest {
	/**
	 * All tests run under the "zh" locale, where the panel's map is MapFragment.
	 */
	private final AppHost host = new AppHost();
	private SlidingActivity sliding;

	private void start() {
		// Logs in first so the map has a watch to show.
		host.logIn();
		sliding = (SlidingActivity) host.start(new Intent(host.app, SlidingActivity.class));
	}

	private boolean shown() {
		// Open means the flag is set and the margin is 0. Closed means the flag is clear and the
		// margin is back at minMargin.
		return sliding.isMenuOpen && sliding.slidingParams.leftMargin == 0;
	}

	private boolean hidden() {
		return !sliding.isMenuOpen && sliding.slidingParams.leftMargin == sliding.minMargin;
	}

	private MapFragment map() {
		// The map fragment is added under "map_fragment" only when the panel first opens. Before
		// that this returns null.
		return (MapFragment) sliding.getSupportFragmentManager().findFragmentByTag("map_fragment");
	}

	/** The watch markers on the panel's map (the AMap stand-in keeps them). */
	private List<Marker> markers() {
		ViewGroup mapContainer = (ViewGroup) map().getView().findViewById(R.id.Gaode_map_container);
		// The MapView is the first child of the map container.
		return ((MapView) mapContainer.getChildAt(0)).getMap().getMarkers();
	}

	/** Drags a finger across the screen from x0 to x1 (at mid height) in the given time. */
	private void drag(float x0, float x1, long millis) {
		View root = sliding.findViewById(R.id.main_root);
		float y = root.getHeight() / 2f;
		long start = SystemClock.uptimeMillis();
		// Ten evenly spaced moves set the speed. 10 to 60 px takes 50 px/s over 1000 ms but 1000
		// px/s over 50 ms.
		root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(start, start + millis * i / 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(start, start + millis, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void menuButtonOpensThePanelWithTheMapAndClosesIt() {
		start();
		assertTrue(hidden());
		assertNull(map());
		sliding.findViewById(R.id.leftMenuButton).performClick();
		host.waitFor(this::shown);
		MapFragment map = map();
		assertEquals(1, map.mode);
		ViewGroup panel = (ViewGroup) sliding.findViewById(R.id.main_container);
		// The map's view is added last in the panel.
		assertEquals(map.getView(), panel.getChildAt(panel.getChildCount() - 1));
		host.waitFor(() -> markers().size() == 1);
		assertEquals("Lily", markers().get(0).getTitle());
		assertEquals("Lily", ((TextView) sliding.findViewById(R.id.device_title)).getText().toString());
		// the map fills the panel below its title bar
		assertEquals(sliding.findViewById(R.id.title_bar).getBottom(), map.getView().getTop());
		assertEquals(panel.getHeight(), map.getView().getBottom());

		sliding.findViewById(R.id.leftMenuButton).performClick();
		host.waitFor(this::hidden);
		// opening again shows the same map, not a second one
		sliding.findViewById(R.id.leftMenuButton).performClick();
		host.waitFor(this::shown);
		// Gives any late fragment work time to run before the children are counted.
		host.runFor(200);
		assertEquals(map, map());
		// After reopening there are still two children, so no second map view was added.
		assertEquals(2, panel.getChildCount());
	}

	@Test
	public void dragOpensAndClosesThePanel() {
		start();
		int width = sliding.findViewById(R.id.main_root).getWidth();
		// Starts near the left edge and ends at 80% of the width.
		drag(10, width * 0.8f, 1000);
		host.waitFor(this::shown);
		host.waitFor(() -> map() != null && markers().size() == 1);
		// the strip beside the open panel drags it back
		drag(width - 10, width * 0.2f, 1000);
		host.waitFor(this::hidden);
	}

	@Test
	public void aShortSlowDragSpringsBack() {
		start();
		drag(10, 60, 1000);
		host.waitFor(this::hidden);
		host.runFor(200);
		assertFalse(sliding.isMenuOpen);
		// A slow 50 px drag never creates the map.
		assertNull(map());
		// a quick flick opens it however short
		drag(10, 60, 50);
		host.waitFor(this::shown);
	}
}
