/*
 * Checks PopMessageActivity, the thread view for one kind of watch message, against rows written
 * to the message table. message builds an MG_UserMsgM from JSON shaped like a push, and
 * openFromNotification stores the logged-in serial in config before starting the screen with the
 * extras a notification carries. The list's adapter is a HeaderViewListAdapter, so shown unwraps
 * it to count and read rows, and unread queries rows whose read flag is 0. The last two tests
 * exercise pushes through the stub server and the app's broadcast receiver, and new intents sent
 * to a thread that is already open.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.broadcastreceiver.XSKSystemBroadcastReceiver;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.DatabaseDao;
import cn.dalridex.safewatch.database.JsonUtil;
import cn.dalridex.safewatch.database.WatchDatabaseHelper;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class PopMessageActivityTest {
	private static final String SERIAL = WatchServer.FIRST_SERIAL;
	private final AppHost host = new AppHost();

	private DatabaseDao dao() {
		// Each call opens a new DAO over the app's watch database, bound to the message table.
		return new DatabaseDao(host.app, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE);
	}

	/** A message from the watch, read from the server's JSON as the push service reads it. */
	private static MG_UserMsgM message(String id, String desc, int msgType, String context, String time, String... more) {
		try {
			// From, To and UserId all default to the first serial; pairs in more are put
			// afterwards and replace any of these defaults.
			JSONObject json = new JSONObject().put("_id", id).put("From", SERIAL).put("To", SERIAL).put("UserId", SERIAL)
					.put("Desc", desc).put("MsgType", msgType).put("Context", context).put("CreateTime", time)
					.put("Title", "Lily");
			// more must hold name and value pairs in turn; the loop steps by two.
			for (int i = 0; i < more.length; i += 2) {
				json.put(more[i], more[i + 1]);
			}
			return JsonUtil.fromJson(json, MG_UserMsgM.class);
		} catch (JSONException e) {
			// JSONException is checked, so it is rethrown unchecked to keep callers free of throws
			// clauses.
			throw new IllegalStateException(e);
		}
	}

	/** Opens the thread as the notification does, the watch being the logged-in one. */
	private PopMessageActivity openFromNotification(MG_UserMsgM msg, Serializable type) {
		// The Serialnumber config value is set before every start, so the screen sees the first
		// watch as the logged-in one.
		ManbuConfig.putInConfig(host.app, "Serialnumber", SERIAL);
		return (PopMessageActivity) host.start(new Intent(host.app, PopMessageActivity.class)
				.putExtra("NotificationBarPopMessage", msg).putExtra("type", type));
	}

	private static ListAdapter shown(PopMessageActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.popmessage_text_listview);
		// The wrapped adapter holds only message rows, so position 0 is the first message, not a
		// header.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String title(PopMessageActivity screen) {
		return ((TextView) screen.findViewById(R.id.title_text)).getText().toString();
	}

	private static String textAt(PopMessageActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.popmessage_text_listview);
		return ((TextView) shown(screen).getView(position, null, list).findViewById(R.id.popmessage_listview_item_text))
				.getText().toString();
	}

	private List<MG_UserMsgM> unread() {
		// S520WATCH_IsRead=0 selects the rows not yet marked read.
		return dao().query(MG_UserMsgM.class, false, null, "S520WATCH_IsRead=0", null, null, null, null, null);
	}

	@Test
	public void showsTheFiftyNewestOfTheThreadOldestFirstAndMarksThemRead() {
		List<MG_UserMsgM> rows = new ArrayList<>();
		// 55 temperature rows, t0 to t54, one minute apart, with Context values from 36.0 to
		// 36.54.
		for (int i = 0; i < 55; i++) {
			rows.add(message("t" + i, "[SHX520_0083_Temperature]", -2, "36." + i, String.format("2024-05-20 10:%02d:00", i)));
		}
		// A location row of another type that must not enter the temperature thread.
		rows.add(message("loc", "[SHX520_004_Location]", -2, "elsewhere", "2024-05-20 11:00:00"));
		dao().insertAll(rows);

		// Opened on the newest row t54, the screen loads the newest 50 of that type, t5 to t54,
		// and lists them oldest first.
		PopMessageActivity screen = openFromNotification(rows.get(54), "[SHX520_0083_Temperature]");
		assertEquals("Temperature", title(screen));
		assertEquals(50, shown(screen).getCount());
		assertEquals("t5", ((MG_UserMsgM) shown(screen).getItem(0)).get_id());
		assertEquals("t54", ((MG_UserMsgM) shown(screen).getItem(49)).get_id());
		assertEquals("36.54", textAt(screen, 49));
		// Marking happens asynchronously: the 50 shown rows become read, leaving t0 to t4 and the
		// location row, 6 unread.
		host.waitFor(() -> unread().size() == 6);
	}

	@Test
	public void theTitleFollowsTheType() {
		// String types are Desc tags sent with MsgType -2, and integer types are MsgType values
		// with a null Desc; the step-data tag maps to no title of its own, so the message's Title
		// field is shown.
		Object[][] types = { { "[SHX520_004_Location]", "Location" }, { "[SHX520_0084_Cow]", "School check" },
				{ "[SHX520_434B_Voice]", "Voice message" }, { 1, "Alarm" }, { 2, "Data message" },
				{ "[SHX520_0081_StepData]", "Lily" } };
		for (Object[] type : types) {
			MG_UserMsgM msg = message("x", type[0] instanceof String ? (String) type[0] : null,
					type[0] instanceof String ? -2 : (Integer) type[0], "c", "2024-05-20 10:00:00");
			// Both String and Integer are Serializable, so either kind of type can go into the
			// extra.
			assertEquals(type[1], title(openFromNotification(msg, (Serializable) type[0])));
		}
	}

	@Test
	public void aSchoolCheckRowShowsTheTimeAndState() {
		// ContextData holds a JSON State; the row shows the hour and minute of CreateTime followed
		// by the label the screen gives State 2.
		MG_UserMsgM cow = message("cow", "[SHX520_0084_Cow]", -2, "raw", "2024-05-20 08:05:00", "ContextData", "{\"State\":2}");
		dao().insertAll(List.of(cow));
		assertEquals("08:05 离校", textAt(openFromNotification(cow, "[SHX520_0084_Cow]"), 0));
	}

	@Test
	public void anAlarmOfAnotherWatchIsRefusedAndStaysUnread() {
		MG_UserMsgM msg = message("x", null, 1, "SOS", "2024-05-20 10:00:00",
				"From", WatchServer.SECOND_SERIAL, "To", WatchServer.SECOND_SERIAL);
		dao().insertAll(List.of(msg));
		PopMessageActivity screen = openFromNotification(msg, 1);
		// The screen finishes at once and shows the refusal toast.
		assertTrue(screen.isFinishing());
		assertEquals("This message is not for this watch", ShadowToast.getTextOfLatestToast());
		long opened = System.currentTimeMillis();
		// Over a second of real time is allowed for any late read marking; after it the row is
		// still unread.
		host.waitFor(() -> System.currentTimeMillis() - opened > 1000);
		assertEquals(1, unread().size());
	}

	@Test
	public void backClosesTheThread() {
		PopMessageActivity screen = openFromNotification(message("x", null, 1, "c", "2024-05-20 10:00:00"), 1);
		screen.findViewById(R.id.title_back).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aPushToTheOpenThreadShowsAtOnceAndIsRead() throws Exception {
		// offline: the map's own locate request pushes nothing
		host.server.device(SERIAL).put("DeviceOnLineState", 1);
		// Login starts the map, so the offline state above keeps its locate request from adding
		// pushes.
		MainActivity main = host.logIn();
		// A broadcast with OPTION 1 goes only to the app's own package; follow then takes up
		// whatever it started.
		host.app.sendBroadcast(new Intent(XSKSystemBroadcastReceiver.receiverName)
				.setPackage(host.app.getPackageName()).putExtra("OPTION", 1));
		host.follow();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
		host.server.push(SERIAL, new JSONObject().put("Desc", "[SHX520_0083_Temperature]").put("Context", "36.5")
				.put("CreateTime", "2024-05-20 08:00:00"));
		// The push shows up as a notification whose content text is the pushed Context.
		host.waitFor(() -> notifications.getAllNotifications().stream()
				.anyMatch(n -> "36.5".equals(shadowOf(n).getContentText())));
		// the map in front got it too
		host.waitFor(() -> main.getCurrentFragment().getPopData() != null);
		// Sending the notification's PendingIntent opens the thread as a tap would, and the thread
		// holds the one pushed row.
		notifications.getAllNotifications().stream().filter(n -> "36.5".equals(shadowOf(n).getContentText()))
				.findFirst().get().contentIntent.send();
		host.follow();
		PopMessageActivity screen = (PopMessageActivity) host.current();
		assertEquals(1, shown(screen).getCount());

		host.server.push(SERIAL, new JSONObject().put("Desc", "[SHX520_0083_Temperature]").put("Context", "37.9")
				.put("CreateTime", "2024-05-20 08:01:00"));
		// A second temperature push while the thread is in front is appended to the same screen
		// rather than starting another, and it is then marked read.
		host.waitFor(() -> shown(screen).getCount() == 2);
		assertEquals(screen, host.current());
		assertEquals("37.9", textAt(screen, 1));
		host.waitFor(() -> unread().stream().noneMatch(m -> m.getDesc().equals("[SHX520_0083_Temperature]")));

		host.server.push(SERIAL, new JSONObject().put("Desc", "[SHX520_004_Location]").put("Context", "here"));
		// The location push is stored, but it belongs to another thread; 300 ms later the
		// temperature thread still has two rows and stays open.
		host.waitFor(() -> dao().query(MG_UserMsgM.class, false, null, "S520WATCH_Context=?", new String[] { "here" }, null, null, null, null).size() == 1);
		host.runFor(300);
		assertEquals(2, shown(screen).getCount());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theOpenThreadTakesPushesAndReloads() {
		String temp = "[SHX520_0083_Temperature]", from = WatchServer.SECOND_SERIAL;
		MG_UserMsgM a = message("a", temp, -2, "36.1", "2024-05-20 08:00:00", "From", from);
		dao().insertAll(List.of(a));
		// All three rows come from the second watch, so reopening below passes fromSerialnumber.
		PopMessageActivity screen = openFromNotification(a, temp);
		// the push service hands a new row of the thread to the open screen
		MG_UserMsgM b = message("b", temp, -2, "36.2", "2024-05-20 08:01:00", "From", from);
		dao().insertAll(List.of(b));
		// Starting PopMessageActivity again with RealTimeUpdatePopMessages reaches the screen
		// already open, which appends b.
		host.start(new Intent(host.app, PopMessageActivity.class)
				.putExtra("RealTimeUpdatePopMessages", new ArrayList<>(List.of(b))).putExtra("type", temp));
		assertEquals(2, shown(screen).getCount());
		// opened again from the stored messages, with an older row stored meanwhile
		dao().insertAll(List.of(message("c", temp, -2, "35.9", "2024-05-20 07:00:00", "From", from)));
		// With isLocalMessage the screen reloads the thread from the table; c is older than a, so
		// it sorts first.
		host.start(new Intent(host.app, PopMessageActivity.class).putExtra("isLocalMessage", true)
				.putExtra("type", temp).putExtra("fromSerialnumber", from));
		assertEquals(3, shown(screen).getCount());
		assertEquals("35.9", textAt(screen, 0));
	}
}
