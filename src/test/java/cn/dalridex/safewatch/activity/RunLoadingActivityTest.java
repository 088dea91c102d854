/*
 * Times the splash screen: it opens AddWatchActivity after six seconds, back cancels the pending
 * jump, and a splash started over another screen finishes at once.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.dalridex.safewatch.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RunLoadingActivityTest {
	private final AppHost host = new AppHost();

	@Test
	public void splashOpensAddWatchAfterSixSeconds() {
		Activity splash = host.launch();
		assertTrue(splash instanceof RunLoadingActivity);
		// At 5.9 s the jump has not fired; 200 ms more crosses the six-second mark.
		host.runFor(5900);
		assertFalse(splash.isFinishing());
		host.runFor(200);
		assertTrue(splash.isFinishing());
		assertEquals(AddWatchActivity.class, host.current().getClass());
	}

	@Test
	public void backBeforeTheJumpCancelsItAndCloses() {
		Activity splash = host.launch();
		host.runFor(3000);
		splash.onBackPressed();
		// Six more seconds pass the original deadline, and no activity is current, so the jump was
		// cancelled by the back press.
		host.runFor(6000);
		assertTrue(splash.isFinishing());
		assertNull(host.current());
	}

	@Test
	public void secondSplashOverAnotherScreenClosesAtOnce() {
		// AddWatchActivity is set up first, so the second splash starts with another screen
		// already present.
		Robolectric.buildActivity(AddWatchActivity.class).setup();
		RunLoadingActivity second = Robolectric.buildActivity(RunLoadingActivity.class).setup().get();
		assertTrue(second.isFinishing());
	}
}
