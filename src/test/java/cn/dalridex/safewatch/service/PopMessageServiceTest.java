/*
 * Tests, under Robolectric, how the app handles messages pushed from the watch server. Each test
 * logs in through AppHost and switches push on. It then has host.server push a row for SERIAL and
 * polls host.waitFor until the result appears: a stored row in the message table, a posted
 * notification, an opened thread screen or an EventBus event. The helpers stored, notification and
 * shownAt read that state back. The last two tests call ApiRequester's local message commands
 * directly on the same stored rows. The online field only takes effect if it is set before
 * logInWithPush.
 */
package cn.dalridex.safewatch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.activity.PopMessageActivity;
import cn.dalridex.safewatch.broadcastreceiver.XSKSystemBroadcastReceiver;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.database.ApiRequester;
import cn.dalridex.safewatch.database.DatabaseDao;
import cn.dalridex.safewatch.database.WatchDatabaseHelper;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.fragment.EventBus;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class PopMessageServiceTest {
	/**
	 * Every push, query and mark in these tests targets this one device.
	 */
	private static final String SERIAL = WatchServer.FIRST_SERIAL;
	private final AppHost host = new AppHost();
	/**
	 * Read only by logInWithPush: true writes DeviceOnLineState 0 and false writes 1.
	 */
	private boolean online = false;
	/**
	 * The shadow of the app's notification manager, which lets notification() see everything the
	 * app has posted.
	 */
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * Logs in and switches push on as the settings screen does: the receiver gets OPTION=1. The watch is
	 * offline unless a test sets online, so the map's own locate request pushes nothing.
	 */
	private MainActivity logInWithPush() throws JSONException {
		// This is written to the server's device record before logIn, so the login already sees
		// the chosen state.
		host.server.device(SERIAL).put("DeviceOnLineState", online ? 0 : 1);
		MainActivity main = host.logIn();
		// setPackage limits the broadcast to components of the app's own package.
		host.app.sendBroadcast(new Intent(XSKSystemBroadcastReceiver.receiverName)
				.setPackage(host.app.getPackageName()).putExtra("OPTION", 1));
		host.follow();
		return main;
	}

	/**
	 * Builds a push payload. Desc is left out when desc is null, so row(null, 1, "x") gives
	 * {"MsgType":1,"Context":"x"}. Callers chain put for extra fields because put returns the same
	 * object.
	 */
	static JSONObject row(String desc, int msgType, String context) throws JSONException {
		JSONObject row = new JSONObject().put("MsgType", msgType).put("Context", context);
		return desc == null ? row : row.put("Desc", desc);
	}

	/**
	 * Opens a fresh DatabaseDao on the message table for each call. With every filter null, it
	 * returns all stored messages ordered by the create-time column.
	 */
	private List<MG_UserMsgM> stored() {
		return new DatabaseDao(host.app, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE)
				.query(MG_UserMsgM.class, false, null, null, null, null, null, "S520WATCH_CreateTime", null);
	}

	/** The stored message with that text (the map also asks the watch where it is, which pushes a location). */
	private MG_UserMsgM stored(String context) {
		// Returns the first match in create-time order. Null means nothing is stored yet, which
		// waitFor conditions rely on.
		for (MG_UserMsgM m : stored()) {
			if (context.equals(m.getContext())) {
				return m;
			}
		}
		return null;
	}

	/** The notification showing that text, or null. */
	private Notification notification(String text) {
		// Compares through each notification's shadow content text. text must not be null, since
		// equals is called on it.
		for (Notification n : notifications.getAllNotifications()) {
			if (text.equals(shadowOf(n).getContentText())) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter, so the real data adapter is unwrapped first.
	 * A position past the end gives null, so asking for position 1 on a one-item thread gives
	 * null.
	 */
	static MG_UserMsgM shownAt(PopMessageActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.popmessage_text_listview);
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return position < adapter.getCount() ? (MG_UserMsgM) adapter.getItem(position) : null;
	}

	@Test
	public void aPushIsStoredNotifiedAndOpensItsThreadRead() throws Exception {
		logInWithPush();
		host.server.push(SERIAL, row("[SHX520_0084_Cow]", 3, "school").put("ContextData", "{\"State\":1}")
				.put("CreateTime", "2024-05-20 08:05:00"));
		// The notification appears only after the push is handled, so reading the database
		// afterwards is safe.
		host.waitFor(() -> notification("school") != null);

		MG_UserMsgM saved = stored("school");
		assertEquals("[SHX520_0084_Cow]", saved.getDesc());
		// The row was pushed with MsgType 3, but the stored copy is expected to carry -2.
		assertEquals(-2, saved.getMsgType());
		assertEquals(0, saved.getIsRead());
		Notification n = notification("school");
		assertEquals("Lily", shadowOf(n).getContentTitle());

		// Sending the content intent stands for a tap on the notification. follow then lets the
		// opened screen become current.
		n.contentIntent.send();
		host.follow();
		PopMessageActivity thread = (PopMessageActivity) host.current();
		assertEquals("School check", ((TextView) thread.findViewById(R.id.title_text)).getText().toString());
		assertEquals(saved.get_id(), shownAt(thread, 0).get_id());
		// The read flag is set some time after the thread opens, so it is polled rather than
		// asserted once.
		host.waitFor(() -> stored("school").getIsRead() == 1);
	}

	@Test
	public void eachGroupGetsItsOwnNotificationOpeningItsOwnThread() throws Exception {
		logInWithPush();
		host.server.push(SERIAL, row(null, 1, "SOS pressed"));
		host.waitFor(() -> notification("SOS pressed") != null);
		// The second push waits until the first notification is up. This keeps the two pushes in
		// order.
		host.server.push(SERIAL, row(null, 2, "data"));
		host.waitFor(() -> notification("data") != null);

		// The data notification must not replace the alarm notification.
		assertNotNull(notification("SOS pressed"));
		notification("SOS pressed").contentIntent.send();
		host.follow();
		PopMessageActivity thread = (PopMessageActivity) host.current();
		assertEquals("Alarm", ((TextView) thread.findViewById(R.id.title_text)).getText().toString());
		assertEquals("SOS pressed", shownAt(thread, 0).getContext());
		// Only the alarm message belongs to this thread, so a second position is empty.
		assertNull(shownAt(thread, 1));
	}

	@Test
	public void bluetoothLossIsTaggedAndSoundsTheAlarm() throws Exception {
		logInWithPush();
		// The row carries no Desc, so the tag checked below is added by the app itself.
		host.server.push(SERIAL, row(null, 3, "蓝牙丢失报警"));
		host.waitFor(() -> notification("蓝牙丢失报警") != null);

		assertEquals("[SHX520_0088_Bluetooth_disconnect]", stored("蓝牙丢失报警").getDesc());
		Notification n = notification("蓝牙丢失报警");
		assertEquals(PopMessageService.ALARM_CHANNEL_ID, n.getChannelId());
		// The sound is read from the notification's channel, not from the notification itself.
		assertEquals(Uri.parse("android.resource://cn.dalridex.safewatch/raw/bluetooth_disconnected_alarm"),
				((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotificationChannel(n.getChannelId()).getSound());
	}

	@Test
	public void anUntaggedMessageIsStoredWithoutNotification() throws Exception {
		logInWithPush();
		host.server.push(SERIAL, row(null, 3, "hello"));
		host.waitFor(() -> stored("hello") != null);
		// Extra time after storing, so that a missing notification means none was posted, not just
		// that it was late.
		host.runFor(200);
		assertNull(notification("hello"));
	}

	@Test
	public void theMapInFrontGetsALocationPushAndRefreshesTheWatch() throws Exception {
		// Must be set before logInWithPush reads it.
		online = true;
		MainActivity main = logInWithPush();
		List<Message> events = new ArrayList<>();
		Handler recorder = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original once
				// handleMessage returns.
				events.add(Message.obtain(msg));
			}
		};
		EventBus.getInstance().register(MainActivity.EVENT_POP_MESSAGE, this, recorder);
		EventBus.getInstance().register(MainActivity.EVENT_REFRESH_DEVICE, this, recorder);
		host.server.push(SERIAL, row("[SHX520_004_Location]", 3, "here"));
		// Waits until the second-to-last event is the pop event for "here", followed by one more
		// event. The size check keeps get(size - 2) in range.
		host.waitFor(() -> events.size() >= 2 && "here".equals(shown(events.get(events.size() - 2))));

		Map<String, Object> popData = main.getCurrentFragment().getPopData();
		// The fragment's pop data must be the same content the pop event carried.
		assertEquals(popData, events.get(events.size() - 2).obj);
		assertEquals("[SHX520_004_Location]", popData.get("type"));
		assertEquals(MainActivity.EVENT_REFRESH_DEVICE, events.get(events.size() - 1).what);
		assertNotNull(notification("here"));
	}

	/** The message text an EVENT_POP_MESSAGE event hands over, else null. */
	private static String shown(Message event) {
		// Any other event gives null, so the waitFor condition keeps polling.
		if (event.what != MainActivity.EVENT_POP_MESSAGE) {
			return null;
		}
		List<?> list = (List<?>) ((Map<?, ?>) event.obj).get("RealTimeUpdatePopMessages");
		// The newest pushed message is the last element of the list.
		return ((MG_UserMsgM) list.get(list.size() - 1)).getContext();
	}

	@Test
	public void localCommandsFindAndMarkTheStoredMessages() throws Exception {
		logInWithPush();
		host.server.push(SERIAL, row(null, 1, "one").put("CreateTime", "2024-05-20 08:00:00"));
		host.server.push(SERIAL, row(null, 2, "two").put("CreateTime", "2024-05-20 09:00:00"));
		host.waitFor(() -> stored("two") != null);

		Map<String, Object> query = new HashMap<>();
		query.put("to", SERIAL);
		query.put("from", SERIAL);
		query.put("curUserId", SERIAL);
		// Asks for messages from offset 1, at most 5. With both rows stored, "two" is expected
		// first.
		query.put("offest", 1);
		query.put("limit", 5);
		assertEquals("two", ((List<MG_UserMsgM>) run(Api.queryMessage, query)).get(0).getContext());

		Map<String, Object> unread = new HashMap<>();
		unread.put("to", SERIAL);
		unread.put("UserId", SERIAL);
		List<MG_UserMsgM> found = (List<MG_UserMsgM>) run(Api.getUnReadMessage, unread);
		// Only rows with a positive MsgType are counted, so other stored rows do not change the
		// expected two.
		assertEquals(2, found.stream().filter(m -> m.getMsgType() > 0).count());

		Map<String, Object> mark = new HashMap<>();
		mark.put("markHasRead", List.of(stored("one")));
		// No action is passed, so completion is detected by polling the database instead.
		ApiRequester.getInstance(host.app).execute(Api.markMessageHasRead, null, mark);
		host.waitFor(() -> stored("one").getIsRead() == 1);
		// Only the message in the markHasRead list changes; "two" stays unread.
		assertEquals(0, stored("two").getIsRead());
		assertTrue(((List<MG_UserMsgM>) run(Api.getUnReadMessage, unread)).stream().noneMatch(m -> "one".equals(m.getContext())));
	}

	@Test
	public void aFailingLocalCommandAnswersAFailure() {
		// A one-slot array, because the anonymous class cannot assign a local variable.
		ReturnValue[] answer = new ReturnValue[1];
		ApiRequester.getInstance(host.app).execute(Api.queryMessage, new ApiAction<Object>() {
			@Override
			public void response(ReturnValue ret) {
				answer[0] = ret;
			}
		}, new HashMap<>());
		host.waitFor(() -> answer[0] != null);
		assertFalse(answer[0].isSuccess);
		assertNull(answer[0].result);
	}

	/** Runs a local command through ApiRequester and returns what its action receives. */
	private Object run(int api, Map<String, Object> params) {
		ReturnValue[] answer = new ReturnValue[1];
		ApiRequester.getInstance(host.app).execute(api, new ApiAction<Object>() {
			@Override
			public void response(ReturnValue ret) {
				answer[0] = ret;
			}
		}, params);
		host.waitFor(() -> answer[0] != null);
		// Checked here so that callers can cast result without handling a failure.
		assertTrue(answer[0].isSuccess);
		return answer[0].result;
	}
}
