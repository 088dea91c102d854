/*
 * Lets the user pick a Bluetooth device and hands its address back to the calling activity. On
 * creation it fills one list with the already bonded devices and registers a single receiver for
 * device-found and discovery-finished broadcasts. The scan button clears the second list and
 * starts discovery, and the receiver adds each unbonded device it hears about. Entries in both
 * lists read name, newline, address. A tap on either list cancels discovery, returns the address
 * as the "deviceaddress" extra with RESULT_OK and closes the screen. Without a Bluetooth adapter
 * the activity finishes at once.
 */
package cn.dalridex.safewatch.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.database.StringTail;

public class ScanBTDeviceActivity extends Activity {
	Button scanButton = null;
	private ListView foundListView; // 查询结果列表视图
	private ListView pairedListView;
	ArrayAdapter<String> foundAdapter; // 查询结果适配器
	private ArrayAdapter<String> pairedAdapter; // 已配对设备适配器
	BluetoothAdapter bluetoothAdapter; // 蓝牙适配器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call stays ahead of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // 启用Title显示进度条
		setContentView(R.layout.scan_bt_device);
		// The list adapters are created here and must exist before the bonded devices are added
		// below.
		initViews();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();// 初始化本机的蓝牙适配器，如果为null的话，则本机无蓝牙设备
		if (bluetoothAdapter != null) {
			// Bonded devices come straight from the adapter, so this list is filled without any
			// discovery.
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				pairedAdapter.add(device.getName() + "\n" + device.getAddress());
			}

			IntentFilter foundFilter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			this.registerReceiver(discoveryReceiver, foundFilter);

			IntentFilter finishedFilter = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			this.registerReceiver(discoveryReceiver, finishedFilter);

		} else {
			// Closing here returns the default RESULT_CANCELED to the caller, since setResult is
			// never called on this path.
			finish();
		}
	}

	/**
	 * 初始化界面信息
	 */
	private void initViews() {
		scanButton = (Button) findViewById(R.id.rescanBtn);
		foundListView = (ListView) findViewById(R.id.founted_list_encoder);
		foundAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		foundListView.setAdapter(foundAdapter);
		// Both lists share one listener, so a tap behaves the same in either list.
		foundListView.setOnItemClickListener(itemClickListener);

		pairedListView = (ListView) findViewById(R.id.paired_list_decoder);
		pairedAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		pairedListView.setAdapter(pairedAdapter);
		pairedListView.setOnItemClickListener(itemClickListener);

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}

		});

	}

	// 开始扫描
	final void startScan() {
		scanButton.setEnabled(false);
		setTitle(R.string.scaning);
		// Results of the previous scan are dropped; bonded devices stay in the other list.
		foundAdapter.clear();
		// A discovery already running is cancelled so that startDiscovery begins a fresh one.
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		// With Bluetooth off, discovery does not start and no discovery-finished broadcast comes.
		if (!bluetoothAdapter.startDiscovery()) {
			scanButton.setEnabled(true);
			setTitle(R.string.selectdevice);
		}
	}

	// ListView的项点击监听器
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {
			// 取消查询
			bluetoothAdapter.cancelDiscovery();
			// 获取MAC地址
			TextView deviceInfoView = (TextView) view; // 用户点击的视图
			String deviceInfo = deviceInfoView.getText().toString(); // 获取设备信息
			// Every entry ends with device.getAddress() after a newline, so the tail of the text
			// is where the address sits.
			String deviceAddress = StringTail.lastSeventeenChars(deviceInfo);
			// 将MAC地址传递给调用者
			Intent resultData = new Intent();
			resultData.putExtra("deviceaddress", deviceAddress);
			// The caller reads the address from the "deviceaddress" extra of the result Intent.
			setResult(Activity.RESULT_OK, resultData);
			finish();
		}
	};

	// 蓝牙查询的广播接收器
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); // 获取到用户动作
			// One receiver serves both registered actions and branches on the action string.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) // 找到设备
			{
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // 获取到设备的信息
				// Bonded devices are skipped here because they already appear in the paired list.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) // 判断该蓝牙设备是否已经配对过
				{ // 没有配对的
					foundAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) // 查询完毕
			{
				// The button is disabled in startScan and re-enabled here, when discovery finishes
				// (or in startScan, when discovery fails to start).
				scanButton.setEnabled(true);
				ScanBTDeviceActivity.this.setTitle(R.string.selectdevice);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 无蓝牙设备时接收器未注册
		if (bluetoothAdapter != null) {
			// Discovery is stopped on exit so that it does not keep running after this screen is
			// gone.
			bluetoothAdapter.cancelDiscovery();
			this.unregisterReceiver(discoveryReceiver);
		}
	}
}
