package cn.dalridex.safewatch;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with the server stand-in running, and lets it run its own flow,
 * writing a screenshot of each screen it reaches to target/screens/. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() {
		// The NATIVE graphics mode is what gives the screenshots real pixels.
		AppHost host = new AppHost();
		host.launch();
		Activity shown = null;
		// 100 rounds of 100 ms make 10 s of looper time.
		for (int i = 0; i < 100; i++) {
			// A shot is taken only when the front screen changes; a second visit to the same class
			// overwrites its file.
			if (host.current() != shown) {
				shown = host.current();
				host.screenshot(shown.getClass().getSimpleName());
			}
			host.runFor(100);
		}
	}
}
