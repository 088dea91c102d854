/*
 * Checks when PopMessageService runs. A receiver broadcast with OPTION 1 starts it and OPTION 2
 * stops it. The settings push switch starts it through a scheduled alarm and stops it again.
 * Connectivity broadcasts start or stop it while isMessagePush is on, and with no network or with
 * push off nothing starts. option and networkChange each send their broadcast and then follow, so
 * the resulting service start or stop has happened before the asserts.
 */
package cn.dalridex.safewatch.broadcastreceiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.service.PopMessageService;

@RunWith(RobolectricTestRunner.class)
public class XSKSystemBroadcastReceiverTest {
	private final AppHost host = new AppHost();

	private void option(int option) {
		host.app.sendBroadcast(new Intent(XSKSystemBroadcastReceiver.receiverName)
				.setPackage(host.app.getPackageName()).putExtra("OPTION", option));
		host.follow();
	}

	@SuppressWarnings("deprecation")
	private void networkChange(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!connected) {
			// Only the disconnected case changes the shadow; the connected case keeps the default
			// active network.
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.follow();
	}

	@Test
	public void optionOneStartsThePushServiceAndOptionTwoStopsIt() {
		host.logIn();
		option(1);
		// Both the running service and the static isRunning flag are checked, since each must
		// agree after a start and after a stop.
		assertNotNull(host.service(PopMessageService.class));
		assertTrue(PopMessageService.isRunning);

		option(2);
		assertNull(host.service(PopMessageService.class));
		assertFalse(PopMessageService.isRunning);
	}

	@Test
	public void theSettingsPushSwitchStartsAndStopsThePushService() throws Exception {
		MainActivity main = host.logIn();
		// Waits for the device title to fill, so the settings screen opens with the device loaded.
		host.waitFor(() -> ((TextView) main.findViewById(R.id.device_title)).getText().length() > 0);
		main.findViewById(R.id.imageButton_setting).performClick();
		host.follow();
		View pushSwitch = host.current().findViewById(R.id.message_push_switch);

		pushSwitch.performClick();
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The switch starts the service through an alarm, so firing its PendingIntent by hand runs
		// that start.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		host.follow();
		assertNotNull(host.service(PopMessageService.class));

		pushSwitch.performClick();
		host.follow();
		assertNull(host.service(PopMessageService.class));
		assertFalse(PopMessageService.isRunning);
	}

	@Test
	public void optionOneWithoutNetworkStartsNothing() {
		networkChange(false);
		option(1);
		assertNull(host.service(PopMessageService.class));
	}

	@Test
	public void whilePushIsOnTheNetworkStartsAndStopsIt() {
		host.logIn();
		// Push is turned on directly in the config, which is what the connectivity handling reads.
		ManbuConfig.putInConfig(host.app, "isMessagePush", true);
		networkChange(true);
		assertNotNull(host.service(PopMessageService.class));

		networkChange(false);
		assertNull(host.service(PopMessageService.class));
		assertFalse(PopMessageService.isRunning);
	}

	@Test
	public void whilePushIsOffANetworkChangeStartsNothing() {
		networkChange(true);
		assertNull(host.service(PopMessageService.class));
		// The first change runs with no isMessagePush stored, the second with it set to false;
		// neither starts the service.
		ManbuConfig.putInConfig(host.app, "isMessagePush", false);
		networkChange(true);
		assertNull(host.service(PopMessageService.class));
	}
}
