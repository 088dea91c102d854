/*
 * Exercises WebServiceClient's call forms against the server held by AppHost. A key and value
 * call, a raw call whose value is already JSON-quoted, and a whole-JSON body all parse to the same
 * Device. It also checks the password and TCP push address lookups, a null trace result for
 * unparseable times, and that a call made after a long idle period logs in again first.
 */
package cn.dalridex.safewatch.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.entity.Device;
import stubs.server.WatchServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
	private final AppHost host = new AppHost();
	private final WebServiceClient client = WebServiceClient.getInstance();

	@Test
	public void everyCallFormSendsItsBodyAndParsesTheAnswer() {
		host.logIn();
		String serial = WatchServer.FIRST_SERIAL;
		assertEquals("Lily", client.callService("GetDeviceDetial", "SerialNumber", serial, Device.class, host.app).getDeviecName());
		// The raw form takes the value as JSON text, so the serial is wrapped in quotes by hand.
		assertEquals("Lily", client.callServiceRaw("GetDeviceDetial", "SerialNumber", "\"" + serial + "\"", Device.class, host.app).getDeviecName());
		assertEquals("Lily", client.callWithJson("GetDeviceDetial", "{\"SerialNumber\":\"" + serial + "\"}", Device.class, host.app).getDeviecName());
		assertEquals(WatchServer.PASSWORD, client.getPassword(serial, host.app));
		assertEquals("127.0.0.1:" + host.server.tcpPort(), client.getTcpPopAddress(host.app));
		// Times that cannot be parsed make the trace call return null.
		assertNull(client.getDeviceTraceData(serial, "bad time", "bad time", host.app));
	}

	@Test
	public void anIdleSessionLogsInAgainBeforeTheNextCall() {
		host.logIn();
		// The server is reset so that the Login checked afterwards can only come from this call.
		host.server.reset();
		// Sets the last operation 21 minutes back, so the next call counts as coming after an idle
		// session.
		ManbuApplication.setLastOperateTime(System.currentTimeMillis() - 21 * 60000);
		Device device = client.callService("GetDeviceDetial", "SerialNumber", WatchServer.FIRST_SERIAL, Device.class, host.app);
		assertEquals(ManbuConfig.curUser.getLoginName(), host.server.lastRequest("Login").optString("LoginName"));
		assertEquals("Lily", device.getDeviecName());
	}
}
