/*
 * Logs in through AppHost and checks which map fragment MainActivity shows for the device locale,
 * once the title shows the stub watch's name.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.fragment.GoogleMapFragment;
import cn.dalridex.safewatch.fragment.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final AppHost host = new AppHost();

	@Test
	public void titleShowsTheWatchOverTheGoogleMap() {
		MainActivity main = host.logIn();
		TextView title = (TextView) main.findViewById(R.id.device_title);
		// The title is filled asynchronously, so the test waits for the watch's name before
		// checking the fragment.
		host.waitFor(() -> "Lily".equals(title.getText().toString()));
		assertTrue(main.getCurrentFragment() instanceof GoogleMapFragment);
	}

	/**
	 * With the zh qualifier, MainActivity shows MapFragment in mode 1 instead of
	 * GoogleMapFragment.
	 */
	@Test
	@Config(qualifiers = "zh")
	public void chineseShowsTheAMapScreen() {
		MainActivity main = host.logIn();
		TextView title = (TextView) main.findViewById(R.id.device_title);
		host.waitFor(() -> "Lily".equals(title.getText().toString()));
		assertTrue(main.getCurrentFragment() instanceof MapFragment);
		assertEquals(1, ((MapFragment) main.getCurrentFragment()).mode);
	}
}
