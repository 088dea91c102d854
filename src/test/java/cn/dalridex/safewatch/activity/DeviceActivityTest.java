package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.broadcastreceiver.XSKSystemBroadcastReceiver;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.WebServiceClient;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
	/**
	 * JUnit makes a new instance for each test method, so each test starts a new AppHost, which
	 * closes the earlier test's screens and resets the server and the app's static state.
	 */
	private final AppHost host = new AppHost();

	/** Logs in, waits for the watch on the main screen, taps the settings button and waits for the service date. */
	static DeviceActivity openSettings(AppHost host) {
		// Uses AppHost.logIn, which waits until MainActivity is in front.
		return openSettings(host, host.logIn());
	}

	/**
	 * A non-empty device title shows the main screen has loaded the watch, and a non-empty service
	 * date shows settings has loaded its details; tests start acting only after both.
	 */
	static DeviceActivity openSettings(AppHost host, MainActivity main) {
		TextView title = (TextView) main.findViewById(R.id.device_title);
		host.waitFor(() -> title.getText().length() > 0);
		main.findViewById(R.id.imageButton_setting).performClick();
		// follow starts the activity the click asked for, so current() is then the settings
		// screen.
		host.follow();
		DeviceActivity settings = (DeviceActivity) host.current();
		TextView outDate = (TextView) settings.findViewById(R.id.out_date);
		host.waitFor(() -> outDate.getText().length() > 0);
		return settings;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The first seeded watch's config object, or null once a test has removed it.
	 */
	private JSONObject config() {
		return host.server.device(WatchServer.FIRST_SERIAL).optJSONObject("SHX520Device_Config");
	}

	@Test
	public void showsNameServiceDateAndVersion() {
		DeviceActivity settings = openSettings(host);
		// The detail request named the first seeded watch.
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("GetDeviceDetial").optString("SerialNumber"));
		assertEquals("Lily", text(settings, R.id.CarNo_BTN));
		assertEquals("Service until: 2026-12-31", text(settings, R.id.out_date));
		assertEquals("Version 1.0", text(settings, R.id.version));
	}

	@Test
	public void phoneNumbersLoadAndSave() {
		DeviceActivity settings = openSettings(host);
		EditText sos = (EditText) settings.findViewById(R.id.sos_ph_edit);
		// Waits for the seeded SOS number, so the phone settings are loaded before the field is
		// edited.
		host.waitFor(() -> "13800138003".equals(sos.getText().toString()));
		View panel = settings.findViewById(R.id.phoneset_details);
		// The row toggles the panel: this click shows it, and the click after the save hides it
		// again.
		settings.findViewById(R.id.phone_set_layout).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		sos.setText("110");
		settings.findViewById(R.id.phone_button).performClick();
		// The server's stored SOS number changing shows the save was sent; the assertions after it
		// check that the untouched button number went along in the same request.
		host.waitFor(() -> "110".equals(config().optString("SOSNo")));
		JSONObject sent = host.server.lastRequest("SHX520SetManyPhoneConfig");
		assertEquals(WatchServer.FIRST_SERIAL, sent.optString("Serialnumber"));
		assertEquals("13800138001", sent.optString("ButtonNo1"));
		host.waitFor(() -> "Set successfully".equals(ShadowToast.getTextOfLatestToast()));
		settings.findViewById(R.id.phone_set_layout).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void sleepSwitchTurnsThePowerTimesOff() {
		DeviceActivity settings = openSettings(host);
		// The switch needs the loaded power times; without them it only shows a tip, as the next
		// test checks.
		host.waitFor(() -> settings.deviceConfig != null);
		settings.findViewById(R.id.switch_sleep).performClick();
		host.waitFor(() -> config().optInt("PowerState") == 0);
		JSONObject sent = host.server.lastRequest("SHX520SetSleepTime");
		// flag 0 turns timed power off and is sent together with the seeded times 07:00 and 21:30.
		assertEquals(0, sent.optInt("flag"));
		assertEquals(7, sent.optInt("OpenHour"));
		assertEquals(0, sent.optInt("OpenMin"));
		assertEquals(21, sent.optInt("CloseHour"));
		assertEquals(30, sent.optInt("CloseMin"));
		host.waitFor(() -> "Set successfully".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sleepSwitchWithoutTimesShowsItsTip() throws Exception {
		// Removing the config before login leaves the app with no power times to send.
		host.server.device(WatchServer.FIRST_SERIAL).remove("SHX520Device_Config");
		DeviceActivity settings = openSettings(host);
		settings.findViewById(R.id.switch_sleep).performClick();
		// Both checks run without waiting: the tip shows at once and no request is made.
		assertEquals(settings.getString(R.string.please_setting_timing_off_on_time), ShadowToast.getTextOfLatestToast());
		assertNull(host.server.lastRequest("SHX520SetSleepTime"));
	}

	@Test
	public void remotePowerOffAndOn() {
		DeviceActivity settings = openSettings(host);
		// Power on sends power 1 and power off sends power 0, each to the first watch.
		settings.findViewById(R.id.power_on).performClick();
		host.waitFor(() -> "The watch is restarting".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, host.server.lastRequest("SHX520RemotePowerSet").optInt("power"));
		settings.findViewById(R.id.power_off).performClick();
		host.waitFor(() -> "The watch is shutting down".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, host.server.lastRequest("SHX520RemotePowerSet").optInt("power"));
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("SHX520RemotePowerSet").optString("Serialnumber"));
	}

	@Test
	public void offlineWatchGetsNoPowerCommands() throws Exception {
		// A DeviceOnLineState of 1 makes the app treat the watch as offline, as the assertions
		// below show.
		host.server.device(WatchServer.FIRST_SERIAL).put("DeviceOnLineState", 1);
		DeviceActivity settings = openSettings(host);
		assertTrue(ShadowToast.showedToast(settings.getString(R.string.not_online)));
		assertFalse(settings.findViewById(R.id.power_off).isEnabled());
		assertEquals(View.GONE, settings.findViewById(R.id.switch_sleep).getVisibility());
		// Cleared so that the next toast can only come from the power-off click.
		ShadowToast.reset();
		settings.findViewById(R.id.power_off).performClick();
		assertEquals(settings.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
		// Half a second of looper time passes before checking that no power command reached the
		// server.
		host.runFor(500);
		assertNull(host.server.lastRequest("SHX520RemotePowerSet"));
	}

	@Test
	public void plainWatchHidesTextPushPowerTimesAndPower() throws Exception {
		// Type 27 is a watch for which the screen hides text push, timed power and remote power.
		host.server.device(WatchServer.FIRST_SERIAL).put("DeviceTypeID", 27);
		DeviceActivity settings = openSettings(host);
		assertEquals(View.GONE, settings.findViewById(R.id.textpush_layout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.timing_power_layout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.power_buttons).getVisibility());
	}

	@Test
	public void renameTheWatch() {
		DeviceActivity settings = openSettings(host);
		settings.findViewById(R.id.CarNo_BTN).performClick();
		// The popup opens at once. The label changes locally before the server has the new name,
		// which the following waitFor checks under the server's own field name.
		assertTrue(settings.deviceNamePopup.isShowing());
		View popup = settings.deviceNamePopup.getContentView();
		((EditText) popup.findViewById(R.id.CarName_edit)).setText("Lucy");
		popup.findViewById(R.id.OK).performClick();
		assertFalse(settings.deviceNamePopup.isShowing());
		assertEquals("Lucy", text(settings, R.id.CarNo_BTN));
		host.waitFor(() -> "Lucy".equals(host.server.device(WatchServer.FIRST_SERIAL).optString("DeviecName")));
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("UpdateDeviceName").optString("Serialnumber"));
	}

	private View openPasswordPopup(DeviceActivity settings) {
		settings.findViewById(R.id.change_password_layout).performClick();
		assertTrue(settings.passwordPopup.isShowing());
		return settings.passwordPopup.getContentView();
	}

	private void changePassword(View popup, String oldPassword, String newPassword) {
		((EditText) popup.findViewById(R.id.old_password_edit)).setText(oldPassword);
		((EditText) popup.findViewById(R.id.new_password_edit)).setText(newPassword);
		popup.findViewById(R.id.OK).performClick();
	}

	@Test
	public void changeThePassword() {
		DeviceActivity settings = openSettings(host);
		View popup = openPasswordPopup(settings);
		changePassword(popup, WatchServer.PASSWORD, "654321");
		// The popup closing marks a successful change; the wrong-password test below checks that
		// it stays open.
		host.waitFor(() -> !settings.passwordPopup.isShowing());
		assertEquals("654321", host.server.password());
		assertEquals(WatchServer.LOGIN_NAME, host.server.lastRequest("UpdatePassword").optString("LoginName"));
		assertEquals("654321", ManbuConfig.curUser.getPassWord());
		assertEquals(settings.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changedPasswordReachesTheSavedAccount() throws Exception {
		// the user logs in with "remember password" checked
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Logs in by hand rather than with logIn, so the remember-password box can be ticked.
		LoginActivity login = (LoginActivity) host.start(new Intent(host.app, LoginActivity.class));
		((EditText) login.findViewById(R.id.account_edit)).setText(WatchServer.LOGIN_NAME);
		((EditText) login.findViewById(R.id.password_edit)).setText(WatchServer.PASSWORD);
		((CheckBox) login.findViewById(R.id.remember_psw_checkbox)).setChecked(true);
		login.findViewById(R.id.radio_login).performClick();
		host.waitFor(() -> host.current() instanceof MainActivity);
		DeviceActivity settings = openSettings(host, (MainActivity) host.current());
		changePassword(openPasswordPopup(settings), WatchServer.PASSWORD, "654321");
		host.waitFor(() -> !settings.passwordPopup.isShowing());
		// The saved account list is stored as a JSON array string, and the test expects the new
		// password in its first entry.
		String saved = (String) settings.getConfig("systemSet", "SimpleUserInfoList");
		assertEquals("654321", new org.json.JSONArray(saved).getJSONObject(0).getString("PassWord"));
	}

	@Test
	public void emptyOrWrongPasswordChangesNothing() {
		DeviceActivity settings = openSettings(host);
		View popup = openPasswordPopup(settings);
		// An empty new password is refused on the screen, with a toast and no request.
		changePassword(popup, WatchServer.PASSWORD, "");
		assertEquals(settings.getString(R.string.newpassword_empty), ShadowToast.getTextOfLatestToast());
		assertNull(host.server.lastRequest("UpdatePassword"));
		changePassword(popup, "wrong", "654321");
		// A wrong old password still reaches the server, which refuses it, so the popup stays open
		// and neither the stored nor the in-memory password changes.
		host.waitFor(() -> host.server.lastRequest("UpdatePassword") != null);
		host.runFor(500);
		assertTrue(settings.passwordPopup.isShowing());
		assertEquals(WatchServer.PASSWORD, host.server.password());
		assertEquals(WatchServer.PASSWORD, ManbuConfig.curUser.getPassWord());
	}

	@Test
	public void factoryResetAfterConfirm() {
		DeviceActivity settings = openSettings(host);
		settings.findViewById(R.id.set_factory_reset_layout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.reset_content), shadowOf(dialog).getMessage().toString());
		// Confirming sends SHX520Factory; the server clearing the SOS number shows it arrived.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor(() -> "".equals(config().optString("SOSNo")));
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("SHX520Factory").optString("Serialnumber"));
		host.waitFor(() -> settings.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pushSwitchSchedulesAndCancelsTheBroadcast() {
		DeviceActivity settings = openSettings(host);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		View pushSwitch = settings.findViewById(R.id.message_push_switch);

		pushSwitch.performClick();
		// The first click schedules a repeating alarm every 12 s whose broadcast carries OPTION 1,
		// and it saves isMessagePush as true.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(XSKSystemBroadcastReceiver.receiverName, scheduled.getAction());
		assertEquals(1, scheduled.getIntExtra("OPTION", -1));
		assertEquals(12000L, alarm.interval);
		assertTrue(ManbuConfig.getFromConfig(host.app, "isMessagePush", Boolean.class));

		pushSwitch.performClick();
		// The second click cancels the alarm, sends a broadcast with OPTION 2 at once and saves
		// false.
		assertNull(alarms.peekNextScheduledAlarm());
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent stop = sent.get(sent.size() - 1);
		assertEquals(XSKSystemBroadcastReceiver.receiverName, stop.getAction());
		assertEquals(2, stop.getIntExtra("OPTION", -1));
		assertFalse(ManbuConfig.getFromConfig(host.app, "isMessagePush", Boolean.class));
	}

	@Test
	public void feedbackAboutNotAvailableAndBack() {
		DeviceActivity settings = openSettings(host);
		settings.findViewById(R.id.not_available_layout).performClick();
		assertEquals(settings.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.feedback_layout).performClick();
		host.follow();
		assertTrue(host.current() instanceof FeedBackActivity);
		// Finishing and following brings settings back to the front, so its rows take the next
		// click.
		host.current().finish();
		host.follow();
		settings.findViewById(R.id.about_layout).performClick();
		host.follow();
		assertTrue(host.current() instanceof AboutActivity);
		host.current().finish();
		host.follow();
		// Back finishes settings and uncovers MainActivity.
		settings.findViewById(R.id.back).performClick();
		host.follow();
		assertTrue(host.current() instanceof MainActivity);
	}

	@Test
	public void failedRequestIsNoCrash() {
		DeviceActivity settings = openSettings(host);
		host.waitFor(() -> settings.deviceConfig != null);
		host.runFor(200);
		// the session is lost: every call answers 401 and gives no result
		WebServiceClient.cookieStore = new BasicCookieStore();
		host.server.reset();
		settings.findViewById(R.id.switch_sleep).performClick();
		// the failed answer reaches response() (no server text to show), which reloads the watch's settings
		host.waitFor(() -> host.server.lastRequest("GetDeviceDetial") != null);
		host.runFor(300);
		// Settings is still in front after the failed save and the reload, so the failure neither
		// crashed the app nor left the screen.
		assertTrue(host.current() == settings);
	}
}
