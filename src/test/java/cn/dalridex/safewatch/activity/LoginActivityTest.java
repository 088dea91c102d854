package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private LoginActivity openLogin() {
		return (LoginActivity) host.start(new Intent(host.app, LoginActivity.class));
	}

	private void logIn(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.account_edit)).setText(name);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.radio_login).performClick();
	}

	@Test
	public void loginOpensMainActivityWithTheMap() {
		LoginActivity login = openLogin();
		logIn(login, WatchServer.LOGIN_NAME, WatchServer.PASSWORD);
		host.waitFor(() -> host.current() instanceof MainActivity);
		assertEquals(WatchServer.LOGIN_NAME, host.server.lastRequest("Login").optString("LoginName"));
		assertNotNull(host.server.lastRequest("SaveAndroidToken"));
		assertNotNull(host.server.lastRequest("SetTimeZone"));
		assertEquals(WatchServer.LOGIN_NAME, ManbuConfig.curUser.getLoginName());
		MainActivity main = (MainActivity) host.current();
		assertTrue(main.getCurrentFragment() instanceof GoogleMapFragment);
	}

	@Test
	public void wrongPasswordShowsTheFailureText() {
		LoginActivity login = openLogin();
		logIn(login, WatchServer.LOGIN_NAME, "000000");
		host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() == login);
	}
}
