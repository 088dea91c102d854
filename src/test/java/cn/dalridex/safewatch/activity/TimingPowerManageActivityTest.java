/*
 * Checks the timed power-on and power-off screen. Its hour and minute wheels are filled from the
 * watch's SHX520Device_Config at the server, and submit writes the chosen times back. Without a
 * stored config, the end hour wheel shows the current hour and the SHX520SetSleepTime request
 * carries flag 0 instead of 1. openPowerTimes opens the screen from the device settings only once
 * the settings screen holds its config or the server has none.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class TimingPowerManageActivityTest {
	private final AppHost host = new AppHost();

	private TimingPowerManageActivity openPowerTimes() {
		DeviceActivity settings = DeviceActivityTest.openSettings(host);
		// Waits for the settings screen's config, or, when the device at the server has no
		// SHX520Device_Config, for that fact instead, so the no-config test does not wait forever.
		host.waitFor(() -> settings.deviceConfig != null || host.server.device(WatchServer.FIRST_SERIAL).isNull("SHX520Device_Config"));
		host.runFor(200);
		settings.findViewById(R.id.timing_power_layout).performClick();
		host.follow();
		return (TimingPowerManageActivity) host.current();
	}

	/**
	 * Each time wheel holds its own hour and min pickers, so the wheel layout is found first and
	 * then the picker inside it.
	 */
	private static NumberPicker picker(View root, int wheel, int id) {
		return (NumberPicker) root.findViewById(wheel).findViewById(id);
	}

	@Test
	public void wheelsShowTheWatchTimesAndSubmit() {
		TimingPowerManageActivity times = openPowerTimes();
		View root = times.getWindow().getDecorView();
		assertEquals(7, picker(root, R.id.wheel_start_time, R.id.hour).getValue());
		assertEquals(0, picker(root, R.id.wheel_start_time, R.id.min).getValue());
		assertEquals(21, picker(root, R.id.wheel_end_time, R.id.hour).getValue());
		assertEquals(30, picker(root, R.id.wheel_end_time, R.id.min).getValue());
		// Only the start hour changes, so the 8:00 and 21:30 checks also prove that untouched
		// wheel values are submitted as shown.
		picker(root, R.id.wheel_start_time, R.id.hour).setValue(8);
		times.submit(null);
		host.waitFor(() -> "Set successfully".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject config = host.server.device(WatchServer.FIRST_SERIAL).optJSONObject("SHX520Device_Config");
		// Hours are written without a leading zero: start hour 8 with minute 0 gives 8:00.
		assertEquals("8:00", config.optString("PowerOnTime"));
		assertEquals("21:30", config.optString("PowerOffTime"));
		assertEquals(1, host.server.lastRequest("SHX520SetSleepTime").optInt("flag"));
		times.findViewById(R.id.backButton).performClick();
		host.follow();
		assertTrue(host.current() instanceof DeviceActivity);
	}

	@Test
	public void withoutSettingsTheWheelsShowNowAndTimingGoesOff() {
		host.server.device(WatchServer.FIRST_SERIAL).remove("SHX520Device_Config");
		// The hour is read both before and after opening, so a run that crosses an hour boundary
		// still passes with either value.
		int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		TimingPowerManageActivity times = openPowerTimes();
		int hour = picker(times.getWindow().getDecorView(), R.id.wheel_end_time, R.id.hour).getValue();
		assertTrue(hour == before || hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		times.submit(null);
		host.waitFor(() -> host.server.lastRequest("SHX520SetSleepTime") != null);
		assertEquals(0, host.server.lastRequest("SHX520SetSleepTime").optInt("flag"));
	}
}
