package cn.dalridex.safewatch.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 与手表的蓝牙连接（防丢）。界面绑定后通过 Messenger 发命令：4081 连接 Bundle "device" 中的设备，
 * 4082 断开；连接状态和配对状态以广播通知。
 */
public class BluetoothService extends Service {
	public static final String ACTION_STATE_CHANGED = "cn.dalridex.safewatch.bluetooth.STATE_CHANGED";
	public static final String ACTION_CONNECTED = "cn.dalridex.safewatch.bluetooth.CONNECTED";
	public static final String ACTION_DISCONNECTING = "cn.dalridex.safewatch.bluetooth.DISCONNECTING";
	public static final String ACTION_DISCONNECTED = "cn.dalridex.safewatch.bluetooth.DISCONNECTED";
	public static final String ACTION_DATA_RECEIVED = "cn.dalridex.safewatch.bluetooth.DATA_RECEIVED";
	public static final String ACTION_PAIRED = "cn.dalridex.safewatch.bluetooth.PAIRED";
	public static final String ACTION_UNPAIRED = "cn.dalridex.safewatch.bluetooth.UNPAIRED";
	public static final String ACTION_WAIT_PAIR = "cn.dalridex.safewatch.bluetooth.WAIT_PAIR";
	public static final String EXTRA_DEVICE = "device";
	public static final String EXTRA_DATA = "data";

	public static final int MSG_CONNECT = 4081;
	public static final int MSG_DISCONNECT = 4082;
	/** 连接状态：2 连接中，3 已连接，0 未连接 **/
	static final int STATE_NONE = 0;
	static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	/**
	 * Service UUID for the RFCOMM socket. It must match the record the watch offers, or the
	 * connection fails.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Logger logger = LoggerFactory.getLogger(this);
	private BluetoothSocket socket;
	private BluetoothDevice connectedDevice;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT:
				// Without a "device" extra, connect receives null and ends by broadcasting
				// ACTION_DISCONNECTED.
				connect(msg.getData().getParcelable(EXTRA_DEVICE));
				break;
			case MSG_DISCONNECT:
				disconnect();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	});

	/** 系统配对状态转为本服务的配对广播 **/
	private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Any state other than bonded or bonding, including a missing extra, is reported as
			// unpaired.
			switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
			case BluetoothDevice.BOND_BONDED:
				broadcast(ACTION_PAIRED, device, STATE_NONE);
				break;
			case BluetoothDevice.BOND_BONDING:
				broadcast(ACTION_WAIT_PAIR, device, STATE_NONE);
				break;
			default:
				broadcast(ACTION_UNPAIRED, device, STATE_NONE);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(bondReceiver);
		disconnect();
		super.onDestroy();
	}

	private void connect(final BluetoothDevice device) {
		// Only one connection is kept: the previous device is closed and announced as disconnected
		// first.
		disconnect();
		connectedDevice = device;
		broadcast(ACTION_STATE_CHANGED, device, STATE_CONNECTING);
		// socket.connect() blocks, so it runs off the main thread. Reading then continues on the
		// same thread until the stream ends.
		new Thread() {
			@Override
			public void run() {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					s.connect();
					socket = s;
					broadcast(ACTION_STATE_CHANGED, device, STATE_CONNECTED);
					broadcast(ACTION_CONNECTED, device, STATE_CONNECTED);
					read(s, device);
				} catch (Exception e) {
					logger.error("connect()", e);
					// Reached when connecting fails or reading throws, for example after
					// disconnect closes the socket.
					broadcast(ACTION_DISCONNECTED, device, STATE_NONE);
				}
			}
		}.start();
	}

	/** 读取手表发来的数据，连接断开时结束 **/
	private void read(BluetoothSocket s, BluetoothDevice device) throws IOException {
		InputStream in = s.getInputStream();
		byte[] buffer = new byte[1024];
		int n;
		// read returns -1 at end of stream. Each chunk of up to 1024 bytes goes out as its own
		// broadcast, so one message from the watch may arrive in pieces.
		while ((n = in.read(buffer)) > 0) {
			Intent intent = new Intent(ACTION_DATA_RECEIVED).setPackage(getPackageName());
			intent.putExtra(EXTRA_DEVICE, device);
			intent.putExtra(EXTRA_DATA, new String(buffer, 0, n));
			sendBroadcast(intent);
		}
	}

	private void disconnect() {
		// With no device set this returns at once, so a second call sends no broadcasts.
		if (connectedDevice == null) {
			return;
		}
		BluetoothDevice device = connectedDevice;
		connectedDevice = null;
		broadcast(ACTION_DISCONNECTING, device, STATE_NONE);
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			logger.error("disconnect()", e);
		}
		socket = null;
		broadcast(ACTION_DISCONNECTED, device, STATE_NONE);
	}

	private void broadcast(String action, BluetoothDevice device, int state) {
		Intent intent = new Intent(action).setPackage(getPackageName());
		intent.putExtra(EXTRA_DEVICE, device);
		// state is STATE_NONE, STATE_CONNECTING or STATE_CONNECTED.
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}
}
