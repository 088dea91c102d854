/*
 * Checks the anti-loss Bluetooth tab of the map screen under Robolectric's Bluetooth shadows. Each
 * test reaches the map through the shared login helper and reads the tab's on/off state from a
 * Boolean tag. It fakes the return from the system settings or the discoverable request with
 * receiveResult, and sends found and bond-change broadcasts by hand. Assertions read the stub
 * server's recorded control requests and the rows of the pairing popup.
 */
package cn.dalridex.safewatch.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.bluetooth.BluetoothService;
import stubs.server.WatchServer;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapBluetoothTest {
	private final AppHost host = new AppHost();
	private GoogleMapFragment map;

	private boolean tabOn() {
		// The on/off state is a tag keyed by R.id.tab_track on the button, not a checked flag.
		return (Boolean) map.bluetoothButton.getTag(R.id.tab_track);
	}

	private void tapTab() {
		map.getView().findViewById(R.id.tab_track).performClick();
	}

	/** Turns anti-loss on from the tab and comes back from the system settings to the pairing popup. */
	private void openPairingPopup() {
		map = GoogleMapFragmentTest.showMap(host);
		tapTab();
		// The tab flips only after the control request is answered, hence the wait.
		host.waitFor(this::tabOn);
		ShadowActivity.IntentForResult settings = shadowOf(map.getActivity()).getNextStartedActivityForResult();
		// Acts as if the user came back from the Bluetooth settings with RESULT_OK, which is what
		// brings up the pairing popup.
		shadowOf(map.getActivity()).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.waitFor(() -> map.bluetoothPopup != null && map.bluetoothPopup.isShowing());
	}

	@Test
	public void tabTurnsAntiLossOnWithTheSettingsAndOffAgain() {
		map = GoogleMapFragmentTest.showMap(host);
		tapTab();
		host.waitFor(this::tabOn);
		// Turning the tab on sends Flag true, opens the system Bluetooth settings, and stores the
		// state as the string "true" in the watch's config.
		assertTrue(host.server.lastRequest("SHX520BluetoothControl").optBoolean("Flag"));
		ShadowActivity.IntentForResult settings = shadowOf(map.getActivity()).getNextStartedActivityForResult();
		assertEquals("android.settings.BLUETOOTH_SETTINGS", settings.intent.getAction());
		assertEquals("true", host.server.device(WatchServer.FIRST_SERIAL).optJSONObject("SHX520Device_Config").optString("BluetoothState"));
		tapTab();
		host.waitFor(() -> !tabOn());
		assertFalse(host.server.lastRequest("SHX520BluetoothControl").optBoolean("Flag"));
	}

	@Test
	public void anOfflineWatchKeepsTheTabOffAndSaysSo() throws Exception {
		map = GoogleMapFragmentTest.showMap(host);
		// With DeviceOnLineState at 1 the tab reports the watch offline in the progress text and
		// stays off.
		host.server.device(WatchServer.FIRST_SERIAL).put("DeviceOnLineState", 1);
		tapTab();
		String offline = map.getString(R.string.device_offline);
		host.waitFor(() -> offline.equals(map.progressText.getText().toString()));
		assertFalse(tabOn());
	}

	@Test
	public void aPhoneWithoutBluetoothShowsTheUnsupportedTip() {
		// This must run before the map is shown, so the fragment sees an adapter without Bluetooth
		// support.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		map = GoogleMapFragmentTest.showMap(host);
		tapTab();
		String tip = map.getString(R.string.unsupport_bluetooth);
		host.waitFor(() -> tip.equals(map.progressText.getText().toString()));
	}

	@Test
	public void backFromTheSettingsThePopupListsPairedAndFoundDevices() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		// A single bonded device is set before the popup opens, so it appears as a paired row.
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		openPairingPopup();
		// Coming back from the settings also starts discovery.
		assertTrue(adapter.isDiscovering());

		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		// The found broadcast is sent by hand and followed, so the receiver adds the row before
		// the lists are read.
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		host.follow();
		// Paired rows are in new_device_list and found rows in paired_device_list. Each holds one
		// row here, and the found row is tagged with its device.
		LinearLayout pairedRows = (LinearLayout) map.bluetoothPopup.getContentView().findViewById(R.id.new_device_list);
		LinearLayout foundRows = (LinearLayout) map.bluetoothPopup.getContentView().findViewById(R.id.paired_device_list);
		assertEquals(1, pairedRows.getChildCount());
		assertEquals(1, foundRows.getChildCount());
		assertEquals(found, foundRows.getChildAt(0).getTag());
	}

	@Test
	public void theWatchBluetoothStateFromTheDetailShowsOnTheTab() throws Exception {
		host.server.device(WatchServer.FIRST_SERIAL).getJSONObject("SHX520Device_Config").put("BluetoothState", "true");
		map = GoogleMapFragmentTest.showMap(host);
		assertTrue(tabOn());
	}

	@Test
	public void aPairedDeviceConnectsThroughTheServiceAndDisconnects() throws Exception {
		// The service is built directly and its binder registered for the service intent, so the
		// fragment's bind connects to this instance.
		BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(host.app, BluetoothService.class),
				new ComponentName(host.app, BluetoothService.class), service.onBind(null));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice watch = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
		openPairingPopup();
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
		host.follow();

		// The click goes to the row itself, the parent of the device-name view.
		View row = ((LinearLayout) map.bluetoothPopup.getContentView().findViewById(R.id.new_device_list)).getChildAt(0)
				.findViewById(R.id.device_name);
		((View) row.getParent()).performClick();
		ShadowActivity.IntentForResult discoverable = shadowOf(map.getActivity()).getNextStartedActivityForResult();
		// Granting the discoverable request lets the connection go ahead, after which the
		// connected label shows with the device as its tag.
		shadowOf(map.getActivity()).receiveResult(discoverable.intent, Activity.RESULT_OK, null);
		TextView connected = (TextView) map.bluetoothPopup.getContentView().findViewById(R.id.tv_connected_device);
		host.waitFor(() -> connected.getVisibility() == View.VISIBLE);
		assertEquals(watch, connected.getTag());

		// Tapping the connected label disconnects and hides it again.
		connected.performClick();
		host.waitFor(() -> connected.getVisibility() == View.GONE);
	}

	@Test
	public void deleteUnpairsAPairedDeviceAndATapOnAFoundOnePairsIt() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice watch = adapter.getRemoteDevice("00:11:22:33:44:55");
		// setCreatedBond(true) lets a later createBond succeed, and the bonded state puts the
		// device in the paired list at start.
		shadowOf(watch).setCreatedBond(true);
		shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
		openPairingPopup();
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
		host.follow();
		LinearLayout pairedRows = (LinearLayout) map.bluetoothPopup.getContentView().findViewById(R.id.new_device_list);
		LinearLayout foundRows = (LinearLayout) map.bluetoothPopup.getContentView().findViewById(R.id.paired_device_list);
		// The holder view of a paired row removes the bond at once.
		pairedRows.getChildAt(0).findViewById(R.id.holder).performClick();
		assertEquals(BluetoothDevice.BOND_NONE, watch.getBondState());
		// the system reports the removed bond
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
		host.follow();
		assertEquals(0, pairedRows.getChildCount());
		assertEquals(watch, foundRows.getChildAt(0).getTag());

		foundRows.getChildAt(0).performClick();
		ShadowActivity.IntentForResult discoverable = shadowOf(map.getActivity()).getNextStartedActivityForResult();
		// Bonding is allowed again before the discoverable result, since the tap's pairing goes
		// ahead once that result arrives.
		shadowOf(watch).setCreatedBond(true);
		shadowOf(map.getActivity()).receiveResult(discoverable.intent, Activity.RESULT_OK, null);
		assertEquals(BluetoothDevice.BOND_BONDED, watch.getBondState());
	}
}
