/*
 * Tests the voice thread screen, VoicePushActivity, opened either from the map's record button or
 * from a notification intent. Each test logs in through logInWithAVoiceMessage, which turns push
 * on and waits until one pushed voice message has reached the map, so the thread starts with that
 * row. Recording is driven by press, a timed wait and release, against a clock where every tone
 * and voice plays for 300 ms, and the test writes AUDIO into the recording file itself. Checks
 * then read three places: the unwrapped list adapter, the stored message rows, and the requests
 * and files held by the server.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.broadcastreceiver.XSKSystemBroadcastReceiver;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.DatabaseDao;
import cn.dalridex.safewatch.database.JsonUtil;
import cn.dalridex.safewatch.database.WatchDatabaseHelper;
import cn.dalridex.safewatch.entity.MG_UserMsgM;
import cn.dalridex.safewatch.network.DeviceListAdapter;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class VoicePushActivityTest {
	private static final String SERIAL = WatchServer.FIRST_SERIAL;
	private static final String VOICE = "[SHX520_434B_Voice]";
	/** What the microphone "hears": Robolectric's recorder writes no audio, so the test writes it. */
	private static final byte[] AUDIO = { '#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n', 1, 2, 3 };
	private final AppHost host = new AppHost();
	/**
	 * Collects every shadow MediaPlayer as it is created, so a test can read the data source of
	 * the newest one.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void sounds() {
		// every sound (the start and end tones, a voice message) plays for 300 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Logs in (the watch offline, so the map's own locate pushes nothing), push on, a voice message from the watch stored. */
	private MainActivity logInWithAVoiceMessage() throws Exception {
		host.server.device(SERIAL).put("DeviceOnLineState", 1);
		MainActivity main = host.logIn();
		// The OPTION 1 broadcast starts PopMessageService, as XSKSystemBroadcastReceiverTest
		// checks, and that service is what delivers the server push sent next.
		host.app.sendBroadcast(new Intent(XSKSystemBroadcastReceiver.receiverName)
				.setPackage(host.app.getPackageName()).putExtra("OPTION", 1));
		host.follow();
		// MsgType 5 with the VOICE Desc makes this a voice message, and its Context hello.wav is
		// what handedToMap and the thread checks look for.
		host.server.push(SERIAL, new JSONObject().put("Desc", VOICE).put("MsgType", 5).put("Context", "hello.wav")
				.put("CreateTime", "2024-05-20 08:00:00"));
		// Later steps need both the current device set by login and the pushed message handed to
		// the map.
		host.waitFor(() -> ManbuConfig.CurDevice != null && handedToMap(main, "hello.wav"));
		return main;
	}

	/** Whether the map in front got the pushed message with that text (the push service hands it over). */
	private static boolean handedToMap(MainActivity main, String context) {
		Map<String, Object> data = main.getCurrentFragment().getPopData();
		// Pop data may be missing before any push arrives; the last list entry is the newest, so a
		// matching Context means this push got through.
		List<?> list = data == null ? null : (List<?>) data.get("RealTimeUpdatePopMessages");
		return list != null && context.equals(((MG_UserMsgM) list.get(list.size() - 1)).getContext());
	}

	private VoicePushActivity openFromRecordButton(MainActivity main) {
		main.findViewById(R.id.record_btn).performClick();
		host.follow();
		return (VoicePushActivity) host.current();
	}

	private List<MG_UserMsgM> stored() {
		// Reads every stored message row ordered by S520WATCH_CreateTime, so index 0 is the
		// earliest; tests use it for read flags and for rows the server adds.
		return new DatabaseDao(host.app, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE)
				.query(MG_UserMsgM.class, false, null, null, null, null, null, "S520WATCH_CreateTime", null);
	}

	private static ListAdapter shown(VoicePushActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.popmessage_startlistview);
		// The list carries header views, so its adapter is a HeaderViewListAdapter; unwrapping it
		// gives positions counted from the first message rather than from the header.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static MG_UserMsgM at(VoicePushActivity screen, int position) {
		return (MG_UserMsgM) shown(screen).getItem(position);
	}

	private void press(VoicePushActivity screen) {
		// Recording begins on a long click and ends on the button's touch-up, so press and release
		// are driven as separate steps.
		screen.findViewById(R.id.record_voice_button).performLongClick();
	}

	private void release(VoicePushActivity screen) {
		// A lone ACTION_UP at the view's origin is enough to end the hold; its down time and event
		// time are both the current uptime.
		long now = SystemClock.uptimeMillis();
		screen.findViewById(R.id.record_voice_button)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Holds the button: 200 ms of wave, the start tone, then the recording, which the "microphone" fills. */
	private void record(VoicePushActivity screen) throws Exception {
		press(screen);
		// 600 ms covers the 200 ms wave and the 300 ms start tone, with 100 ms to spare.
		host.runFor(600);
		assertTrue(screen.isRecording);
		// The file is written only after isRecording is true, since recordFilePath is set by then;
		// the upload later carries exactly these bytes.
		try (FileOutputStream out = new FileOutputStream(screen.recordFilePath)) {
			out.write(AUDIO);
		}
	}

	@Test
	public void theRecordButtonOpensTheVoiceThreadRead() throws Exception {
		VoicePushActivity screen = openFromRecordButton(logInWithAVoiceMessage());
		assertEquals(1, shown(screen).getCount());
		assertEquals("hello.wav", at(screen, 0).getContext());
		ListView list = (ListView) screen.findViewById(R.id.popmessage_startlistview);
		// A non-null background on the first row's bubble shows that the row was laid out in its
		// bubble style.
		assertTrue(shown(screen).getView(0, null, list).findViewById(R.id.message_background).getBackground() != null);
		assertFalse(at(screen, 0).getIIsSender());
		// Marking the row read happens after the screen opens, so the test waits for the stored
		// row's IsRead to turn 1.
		host.waitFor(() -> stored().get(0).getIsRead() == 1);
	}

	@Test
	public void aRecordingIsSentToTheWatchAndShowsThenTheWatchAnswers() throws Exception {
		VoicePushActivity screen = openFromRecordButton(logInWithAVoiceMessage());
		record(screen);
		String path = screen.recordFilePath;
		assertTrue(path.startsWith(ManbuConfig.RECORED_DIR));
		release(screen);
		// 100 ms, the end tone, the 300 ms turn and the 300 ms fade, then the upload
		host.waitFor(() -> shown(screen).getCount() == 2);
		assertFalse(screen.isRecording);

		// Position 1 is the sent recording, after the received message at 0; its url is the local
		// recording path, not a server file name.
		MG_UserMsgM sent = at(screen, 1);
		assertTrue(sent.getIIsSender());
		assertEquals(path, sent.getUrl());
		JSONObject upload = host.server.lastRequest("PushMessage");
		// The server sees these fields as strings, so MsgType and IsTODevice are compared as text.
		assertEquals("5", upload.getString("MsgType"));
		assertEquals(SERIAL, upload.getString("To"));
		assertEquals(VOICE, upload.getString("Desc"));
		assertEquals("true", upload.getString("IsTODevice"));
		// The bytes stored at the server under the uploaded filename must equal what the test
		// wrote into the recording file.
		assertArrayEquals(AUDIO, host.server.file(upload.getString("filename")));

		host.server.push(SERIAL, new JSONObject().put("Desc", VOICE).put("MsgType", 5).put("Context", "answer.wav"));
		// The watch's answer arrives as a push while the voice screen is open: the thread grows to
		// three rows and the screen stays in front.
		host.waitFor(() -> shown(screen).getCount() == 3);
		assertEquals(screen, host.current());
		// the reloaded thread keeps the sent recording
		assertTrue(List.of(at(screen, 1), at(screen, 2)).stream().anyMatch(m -> path.equals(m.getUrl())));
		// anyMatch is used so both checks hold whatever order the two later rows come back in.
		assertTrue(List.of(at(screen, 1), at(screen, 2)).stream().anyMatch(m -> "answer.wav".equals(m.getContext())));
	}

	@Test
	public void theRecordingStopsAfterTheLongestTime() throws Exception {
		VoicePushActivity screen = openFromRecordButton(logInWithAVoiceMessage());
		record(screen);
		// Holding 5500 ms longer runs past the longest recording time, so recording stops by
		// itself and the thread gains the sent row without any release.
		host.runFor(5500);
		assertFalse(screen.isRecording);
		host.waitFor(() -> shown(screen).getCount() == 2);
		// The late release must not send a second recording: after 1500 ms more, the count is
		// still 2.
		release(screen);
		host.runFor(1500);
		assertEquals(2, shown(screen).getCount());
	}

	@Test
	public void anEarlyReleaseRecordsAndSendsNothing() throws Exception {
		VoicePushActivity screen = openFromRecordButton(logInWithAVoiceMessage());
		record(screen);
		release(screen);
		host.waitFor(() -> shown(screen).getCount() == 2);

		// Keeps the filename of the one real upload, so any later upload would show up as a
		// change.
		String uploaded = host.server.lastRequest("PushMessage").getString("filename");

		// released before the start tone
		press(screen);
		// 50 ms falls inside the 200 ms wave, before the start tone begins.
		host.runFor(50);
		release(screen);
		host.runFor(7000);
		assertFalse(screen.isRecording);
		// released during the start tone
		press(screen);
		// 300 ms falls after the 200 ms wave and inside the 300 ms start tone; each 7000 ms wait
		// outlasts any recording a missed release could have started.
		host.runFor(300);
		release(screen);
		host.runFor(7000);
		assertFalse(screen.isRecording);

		// After one sent recording and two aborted holds, recordFilePath is null, with no new row
		// and no new upload.
		assertNull(screen.recordFilePath);
		assertEquals(2, shown(screen).getCount());
		assertEquals(uploaded, host.server.lastRequest("PushMessage").getString("filename"));
	}

	@Test
	public void aFailedUploadShowsNoBubble() throws Exception {
		VoicePushActivity screen = openFromRecordButton(logInWithAVoiceMessage());
		press(screen);
		// Unlike record, nothing is written to recordFilePath before the release.
		host.runFor(600);
		// the recorder wrote no file: the upload fails
		release(screen);
		// The failure toast appears while the thread keeps only the received message and the
		// server has seen no PushMessage.
		host.waitFor(() -> "Operation failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shown(screen).getCount());
		assertNull(host.server.lastRequest("PushMessage"));
	}

	@Test
	public void aVoiceMessagePlaysFromTheServer() throws Exception {
		MainActivity main = logInWithAVoiceMessage();
		// the watch records its surroundings: the stand-in keeps the file and pushes its name
		host.server.device(SERIAL).put("DeviceOnLineState", 0);
		// The callback does nothing; the test waits on the database instead, where a second row
		// appears.
		DeviceListAdapter.request(Api.SHX520StartRecord, (command, response, description) -> { }, null);
		host.waitFor(() -> stored().size() == 2);
		// Index 1 is the newer row, given stored's time ordering.
		String name = stored().get(1).getContext();
		host.waitFor(() -> handedToMap(main, name));
		VoicePushActivity screen = openFromRecordButton(main);

		ListView list = (ListView) screen.findViewById(R.id.popmessage_startlistview);
		// Position 1 is the watch recording's row, and clicking its text bubble starts playback.
		TextView bubble = (TextView) shown(screen).getView(1, null, list).findViewById(R.id.message_content);
		bubble.performClick();
		String url = ManbuConfig.RECORED_URL_BEFORE + name;
		// The newest player must have been given the server url, built as RECORED_URL_BEFORE plus
		// the name, and that url must serve the stored bytes.
		assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
		assertArrayEquals(host.server.file(name), read(new URL(url)));
		// Each sound lasts 300 ms: at 100 ms the bubble shows the playing label, and at 500 ms
		// playback has ended and the label is back.
		host.runFor(100);
		assertEquals("■ Playing…", bubble.getText().toString());
		host.runFor(400);
		assertEquals("▶ Voice message", bubble.getText().toString());
	}

	private static byte[] read(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aVoiceMessageOfAnotherWatchIsRefusedAndStaysUnread() throws Exception {
		// From and To are the second watch while UserId is the first, and the config's
		// Serialnumber names the first watch, so the message belongs to another watch.
		MG_UserMsgM msg = JsonUtil.fromJson(new JSONObject().put("_id", "tom").put("From", WatchServer.SECOND_SERIAL)
				.put("To", WatchServer.SECOND_SERIAL).put("UserId", SERIAL).put("Desc", VOICE).put("MsgType", 5)
				.put("Context", "tom.wav").put("CreateTime", "2024-05-20 08:00:00"), MG_UserMsgM.class);
		new DatabaseDao(host.app, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE)
				.insertAll(List.of(msg));
		ManbuConfig.putInConfig(host.app, "Serialnumber", SERIAL);
		VoicePushActivity screen = (VoicePushActivity) host.start(new Intent(host.app, VoicePushActivity.class)
				.putExtra("NotificationBarPopMessage", msg).putExtra("type", VOICE));
		// For another watch's message the screen finishes at once.
		assertTrue(screen.isFinishing());
		long opened = System.currentTimeMillis();
		// Waits a full second of wall time, so a late read-mark would have landed before IsRead is
		// checked to still be 0.
		host.waitFor(() -> System.currentTimeMillis() - opened > 1000);
		assertEquals(0, stored().get(0).getIsRead());
	}

	@Test
	public void aNotificationOpensTheVoiceThread() throws Exception {
		logInWithAVoiceMessage();
		MG_UserMsgM msg = stored().get(0);
		// Opening with the stored row as the notification extra shows the same one-message thread
		// and marks it read.
		VoicePushActivity screen = (VoicePushActivity) host.start(new Intent(host.app, VoicePushActivity.class)
				.putExtra("NotificationBarPopMessage", msg).putExtra("type", VOICE));
		assertEquals(1, shown(screen).getCount());
		host.waitFor(() -> stored().get(0).getIsRead() == 1);
	}

	/** A voice row to this watch, as the push service or the upload stores it. */
	private static MG_UserMsgM voice(String id, String from, boolean sent, String time) throws Exception {
		// _id is both the row id and the stem of its Context; IIsSender decides which side the row
		// is drawn on.
		return JsonUtil.fromJson(new JSONObject().put("_id", id).put("From", from).put("To", SERIAL).put("UserId", SERIAL)
				.put("Desc", VOICE).put("MsgType", 5).put("Context", id + ".wav").put("IIsSender", sent)
				.put("CreateTime", time), MG_UserMsgM.class);
	}

	private static View row(VoicePushActivity screen, int position) {
		return shown(screen).getView(position, null, (ListView) screen.findViewById(R.id.popmessage_startlistview));
	}

	/** The side a row's bubble sits on. */
	private static int side(View row) {
		// The bubble's parent carries LinearLayout params, and their gravity is the side.
		return ((LinearLayout.LayoutParams) ((View) row.findViewById(R.id.message_background).getParent()).getLayoutParams()).gravity;
	}

	@Test
	public void aReloadedThreadShowsEachRowOnItsSide() throws Exception {
		MG_UserMsgM heard = voice("heard", WatchServer.SECOND_SERIAL, false, "2024-05-20 08:00:00");
		new DatabaseDao(host.app, WatchDatabaseHelper.databaseName, null, WatchDatabaseHelper.databaseVersion, DatabaseDao.TABLES_MESSAGE)
				.insertAll(List.of(heard, voice("sent", SERIAL, true, "2024-05-20 07:00:00")));
		ManbuConfig.putInConfig(host.app, "Serialnumber", SERIAL);
		VoicePushActivity screen = (VoicePushActivity) host.start(new Intent(host.app, VoicePushActivity.class)
				.putExtra("NotificationBarPopMessage", heard).putExtra("type", VOICE));
		// Opened for the heard message, the received row sits on the left.
		assertEquals(Gravity.LEFT, side(row(screen, 0)));
		// opened again the way the record button opens it: the watch's own thread
		host.start(new Intent(host.app, VoicePushActivity.class).putExtra("isLocalMessage", true));
		assertEquals("sent", at(screen, 0).get_id());
		assertEquals(Gravity.RIGHT, side(row(screen, 0)));
	}
}
