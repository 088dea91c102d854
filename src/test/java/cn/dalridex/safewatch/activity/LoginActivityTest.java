/*
 * Drives LoginActivity through an AppHost that starts activities against the stub WatchServer,
 * checking what each login path sends and shows. Each test starts the screen through the host,
 * fills the account and password fields and clicks the login view. It then either waits on the
 * host until the current activity changes or reads the latest toast. The server keeps each request
 * by name, so lastRequest shows which calls a login made, and null means the call never reached
 * it. The remembered-account test depends on state that outlives one LoginActivity within the same
 * host.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.fragment.GoogleMapFragment;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
		// READ_PHONE_STATE is granted on the application shadow before any screen starts, so every
		// test runs with the permission already held.
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private LoginActivity openLogin() {
		// host.start launches the intent and returns the resulting activity, which is cast to
		// LoginActivity here.
		return (LoginActivity) host.start(new Intent(host.app, LoginActivity.class));
	}

	private void logIn(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.account_edit)).setText(name);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		// Both fields are set before the login view is clicked, so the click reads the new texts.
		login.findViewById(R.id.radio_login).performClick();
	}

	@Test
	public void loginOpensMainActivityWithTheMap() {
		LoginActivity login = openLogin();
		logIn(login, WatchServer.LOGIN_NAME, WatchServer.PASSWORD);
		// The progress dialog is up right after the click and must be gone once MainActivity is
		// current.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.waitFor(() -> host.current() instanceof MainActivity);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The Login request carries the typed name under LoginName, and the token and time-zone
		// calls also reach the server during the same login.
		assertEquals(WatchServer.LOGIN_NAME, host.server.lastRequest("Login").optString("LoginName"));
		assertNotNull(host.server.lastRequest("SaveAndroidToken"));
		assertNotNull(host.server.lastRequest("SetTimeZone"));
		// ManbuConfig.curUser is static app state that the login fills with the logged-in account.
		assertEquals(WatchServer.LOGIN_NAME, ManbuConfig.curUser.getLoginName());
		MainActivity main = (MainActivity) host.current();
		// In the default locale MainActivity shows GoogleMapFragment; MainActivityTest covers the
		// zh locale.
		assertTrue(main.getCurrentFragment() instanceof GoogleMapFragment);
	}

	@Test
	public void emptyNameOrPasswordShowsItsTip() {
		LoginActivity login = openLogin();
		// A lone space counts as an empty name and gets the name tip. A real name with an empty
		// password then gets the password tip.
		logIn(login, " ", "123456");
		assertEquals(login.getString(R.string.tip_empty_login_name), ShadowToast.getTextOfLatestToast());
		logIn(login, WatchServer.LOGIN_NAME, "");
		assertEquals(login.getString(R.string.tip_empty_password), ShadowToast.getTextOfLatestToast());
		// Neither rejected attempt sent a Login request.
		assertNull(host.server.lastRequest("Login"));
	}

	@Test
	public void rememberedAccountLogsInByItselfNextTime() {
		LoginActivity login = openLogin();
		((CheckBox) login.findViewById(R.id.remember_psw_checkbox)).setChecked(true);
		// Remember-password is ticked before the click and auto-login just after it, while the
		// login is still running; the second start below still logs in without a click.
		logIn(login, WatchServer.LOGIN_NAME, WatchServer.PASSWORD);
		((CheckBox) login.findViewById(R.id.auto_login_checkbox)).setChecked(true);
		host.waitFor(() -> host.current() instanceof MainActivity);
		// Clearing the recorded requests means the Login check below can only pass if the second
		// screen sent its own request.
		host.server.reset();

		// A new LoginActivity in the same host prefills both fields from the stored account, then
		// reaches MainActivity with no click.
		LoginActivity next = openLogin();
		assertEquals(WatchServer.LOGIN_NAME, ((EditText) next.findViewById(R.id.account_edit)).getText().toString());
		assertEquals(WatchServer.PASSWORD, ((EditText) next.findViewById(R.id.password_edit)).getText().toString());
		host.waitFor(() -> host.current() instanceof MainActivity);
		assertNotNull(host.server.lastRequest("Login"));
	}

	@Test
	public void dropDownListsRecentAccountsAndDeletesOne() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.iv_uname_dropdown).performClick();
		// With no saved accounts the arrow shows only the no-history toast.
		assertEquals(login.getString(R.string.no_history), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 6; i++) {
			// Six accounts are saved, ending in 0 to 5 with passwords pw0 to pw5.
			login.accountHistory.saveUser("35852010000000" + i, "pw" + i, 1);
		}
		login.findViewById(R.id.iv_uname_dropdown).performClick();
		// Holds the first popup so the next click can be shown to hide that same window.
		PopupWindow shown = login.accountPopup;
		assertTrue(shown.isShowing());
		// the arrow closes the open list, and opens it again
		login.findViewById(R.id.iv_uname_dropdown).performClick();
		assertFalse(shown.isShowing());
		login.findViewById(R.id.iv_uname_dropdown).performClick();
		assertTrue(login.accountPopup.isShowing());
		ListView list = (ListView) login.accountPopup.getContentView();
		// Only five of the six appear, newest first, so row 0 is the one ending in 5 and the one
		// ending in 0 is left out.
		assertEquals(5, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		// Clicking the name in row 0 fills both fields with that account's name and password.
		newest.findViewById(R.id.usernamehistory).performClick();
		assertEquals("358520100000005", ((EditText) login.findViewById(R.id.account_edit)).getText().toString());
		assertEquals("pw5", ((EditText) login.findViewById(R.id.password_edit)).getText().toString());

		// Deleting row 0 removes the newest account, so the one ending in 4 moves to the front of
		// the history.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_deluser).performClick();
		assertEquals("358520100000004", login.accountHistory.getUsernames()[0]);
	}

	@Test
	public void scannedCodeFillsTheNameAndTheFirstRunPassword() {
		// The CharSequence cast selects the putExtra(String, CharSequence) overload, so the extra
		// is stored as a CharSequence.
		Intent intent = new Intent(host.app, LoginActivity.class).putExtra("Code", (CharSequence) WatchServer.LOGIN_NAME);
		LoginActivity login = (LoginActivity) host.start(intent);
		assertEquals(WatchServer.LOGIN_NAME, ((EditText) login.findViewById(R.id.account_edit)).getText().toString());
		// The password field gets 123456 without any typing.
		assertEquals("123456", ((EditText) login.findViewById(R.id.password_edit)).getText().toString());
	}

	@Test
	public void fromTheStartAddWatchLoginButtonLeadsToLogin() {
		host.launch();
		// 6100 ms passes the splash's six-second jump to the add-watch screen.
		host.runFor(6100);
		host.current().findViewById(R.id.Button_login).performClick();
		// follow lets the host take up the activity the click started, so current() returns it.
		host.follow();
		assertTrue(host.current() instanceof LoginActivity);
	}

	@Test
	public void wrongPasswordShowsTheFailureText() {
		LoginActivity login = openLogin();
		logIn(login, WatchServer.LOGIN_NAME, "000000");
		// The wait ends when any toast appears; 000000 is not the stub's password, so the toast
		// must be the failure text and the login screen stays current.
		host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() == login);
	}
}
