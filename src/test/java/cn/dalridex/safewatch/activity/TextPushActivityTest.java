/*
 * Drives the text-push screen, which is reached from the device settings screen. A typed text is
 * sent to the server and the field is cleared. An empty text is refused with a tip and no request.
 * Both tests open the screen through openTextPush, which reuses DeviceActivityTest's settings
 * opener and then follows the activity that the click starts.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class TextPushActivityTest {
	private final AppHost host = new AppHost();

	private TextPushActivity openTextPush() {
		DeviceActivity settings = DeviceActivityTest.openSettings(host);
		settings.findViewById(R.id.textpush_layout).performClick();
		// follow lets the activity started by the click come up, so current returns it instead of
		// the settings screen.
		host.follow();
		return (TextPushActivity) host.current();
	}

	@Test
	public void sendATextToTheWatchAndGoBack() {
		TextPushActivity push = openTextPush();
		EditText input = (EditText) push.findViewById(R.id.text_input);
		input.setText("Come home for dinner");
		push.send(input);
		// Sending is asynchronous, so the request is checked only after the success toast has
		// appeared.
		host.waitFor(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Come home for dinner", host.server.lastRequest("SHX520SendTextMsg").optString("text"));
		assertEquals(WatchServer.FIRST_SERIAL, host.server.lastRequest("SHX520SendTextMsg").optString("Serialnumber"));
		assertEquals("", input.getText().toString());
		push.findViewById(R.id.backButton).performClick();
		host.follow();
		assertTrue(host.current() instanceof DeviceActivity);
	}

	@Test
	public void emptyTextShowsItsTip() {
		TextPushActivity push = openTextPush();
		push.send(push.findViewById(R.id.text_input));
		assertEquals(push.getString(R.string.text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		// Runs the clock 300 ms so that any request the empty send might still issue would have
		// reached the server before the null check.
		host.runFor(300);
		assertNull(host.server.lastRequest("SHX520SendTextMsg"));
	}
}
