/*
 * Exercises ScanBTDeviceActivity against Robolectric's Bluetooth shadows. One bonded device fills
 * the paired list, and the rescan button starts discovery and stays disabled until discovery
 * finishes. Choosing a found device returns its address as the activity result.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.dalridex.safewatch.R;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanBTDeviceActivityTest {

	@Test
	public void listsPairedDevicesRescansAndReturnsTheChosenAddress() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The bonded set is set before the screen is created, so the paired list is filled from it
		// on creation.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
		ScanBTDeviceActivity scan = Robolectric.setupActivity(ScanBTDeviceActivity.class);
		ListView paired = (ListView) scan.findViewById(R.id.paired_list_decoder);
		assertEquals(1, paired.getAdapter().getCount());

		scan.findViewById(R.id.rescanBtn).performClick();
		assertTrue(adapter.isDiscovering());
		assertFalse(scan.scanButton.isEnabled());
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		// The found device and the end of discovery are sent as broadcasts; idling the main looper
		// delivers both to the screen's receiver.
		scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(scan.getMainLooper()).idle();
		assertTrue(scan.scanButton.isEnabled());
		ListView foundList = (ListView) scan.findViewById(R.id.founted_list_encoder);
		assertEquals(1, foundList.getAdapter().getCount());

		// Clicking row 0 sets RESULT_OK with the address in the deviceaddress extra and finishes
		// the screen.
		foundList.performItemClick(foundList.getAdapter().getView(0, null, foundList), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(scan).getResultIntent().getStringExtra("deviceaddress"));
		assertTrue(scan.isFinishing());
	}
}
