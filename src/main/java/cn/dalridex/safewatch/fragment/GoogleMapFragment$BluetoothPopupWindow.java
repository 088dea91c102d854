package cn.dalridex.safewatch.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.network.ContextHelper;
import cn.dalridex.safewatch.view.ProgressTextView;
import cn.dalridex.safewatch.view.SlideScrollView;
import cn.dalridex.safewatch.view.SlideView;

import java.util.LinkedHashMap;

/**
 * Popup that lists bonded and found Bluetooth devices, each keyed by address, so a device can appear
 * in only one map at a time.
 */
class GoogleMapFragment$BluetoothPopupWindow extends PopupWindow implements SlideView.OnSlideListener {
	final GoogleMapFragment fragment;
	private View contentView;
	private LayoutInflater inflater;
	LinearLayout bondedDeviceList;
	private LinearLayout scanLayout;
	private LinearLayout foundDeviceList;
	private TextView scanButton;
	/**
	 * Insertion order is kept, so rows are redrawn in the order devices were first added.
	 */
	private LinkedHashMap<String, BluetoothDevice> bondedDevices = new LinkedHashMap<String, BluetoothDevice>();
	private LinkedHashMap<String, BluetoothDevice> foundDevices = new LinkedHashMap<String, BluetoothDevice>();
	private ContextHelper listHelper;
	private ContextHelper cacheHelper;
	private View.OnClickListener pairedClickListener;
	private View.OnClickListener unpairedClickListener;
	private View.OnClickListener connectClickListener;
	private TextView connectedDeviceView;
	private SlideView openSlideView;
	private View.OnClickListener deleteClickListener;
	SlideView pendingSlideView = null;
	private ProgressTextView progressText;
	SlideScrollView slideScrollView;
	public SparseArray<BluetoothDevice> deviceMap = new SparseArray<BluetoothDevice>();
	public GoogleMapFragment$BluetoothPopupWindow(GoogleMapFragment fragment, Context context, int width, int height) {
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(context);
		this.contentView = inflater.inflate(R.layout.paired_devices,null);
		this.setContentView(this.contentView);
		this.setWidth(width);
		this.setHeight(height);
		this.listHelper = new ContextHelper(context);
		this.cacheHelper = new ContextHelper(context);
		// This view shows the currently connected device.
		this.connectedDeviceView = (TextView) this.contentView.findViewById(R.id.tv_connected_device);
		this.bondedDeviceList = (LinearLayout) this.contentView.findViewById(R.id.new_device_list);
		this.foundDeviceList = (LinearLayout) this.contentView.findViewById(R.id.paired_device_list);
		this.progressText = (ProgressTextView) this.contentView.findViewById(R.id.progressText);
		this.scanLayout = (LinearLayout) this.contentView.findViewById(R.id.start_scan);
		this.slideScrollView = (SlideScrollView) this.contentView.findViewById(R.id.scrollView);
		// Each touch-down picks the row under the finger, which then gets the slide.
		slideScrollView.setOnChildViewTouchListener(new RowTouchListener(this));
		this.scanButton = (TextView) this.contentView.findViewById(R.id.scanText);
		// Stops the parent from taking this list's touch events, so a horizontal slide reaches the
		// row.
		bondedDeviceList.getParent().requestDisallowInterceptTouchEvent(true);
	}
	
	public ProgressTextView getProgressText(){
		return progressText;
	}
	
	public void clearDevices(){
		this.bondedDevices.clear();
		this.foundDevices.clear();
	}
	
	/**
	 * The connected device is dropped from both maps, so it is shown only in its own view and not
	 * as a list row.
	 */
	public void showConnectedDevice(BluetoothDevice device){
		this.connectedDeviceView.setText(device.getName());
		this.connectedDeviceView.setVisibility(View.VISIBLE);
		this.connectedDeviceView.setTag(device);
		this.bondedDevices.remove(device.getAddress());
		this.foundDevices.remove(device.getAddress());
		fragment.bluetoothButton.setBackgroundResource(R.drawable.tab_track_selected_bg);
		connectedDeviceView.setOnClickListener(connectClickListener);
	}
	
	public void setDeleteListener(View.OnClickListener listener){
		this.deleteClickListener = listener;
	}
	
	public void setConnectListener(View.OnClickListener connectClickListener){
		this.connectClickListener = connectClickListener;
	}
	
	public void setPairedClickListener(View.OnClickListener listener){
		this.pairedClickListener = listener;
	}
	
	public void setUnpairedClickListener(View.OnClickListener listener){
		this.unpairedClickListener = listener;
	}
	
	/**
	 * 如果要删除的设备是当前连接的设备，则将其移动到已配对设备列表。
	 * @param device
	 */
	public void removeConnectedDevice(BluetoothDevice device){
		// The tab background is reset only when the removed device is the connected one.
		BluetoothDevice deviceTag = (BluetoothDevice) this.connectedDeviceView.getTag();
		if(deviceTag != null && device.getAddress().equals(deviceTag.getAddress())){
			fragment.bluetoothButton.setBackgroundResource(R.drawable.tab_track_bg);
			this.connectedDeviceView.setText("");
			this.connectedDeviceView.setVisibility(View.GONE);
			// The view's tag still holds the connected device, so it goes back into the bonded list.
			addBondedDevice(deviceTag);
		}
	}
	/**
	 * 将一个蓝牙设备移到搜索到的设备列表
	 * @param device
	 */
	public void moveToFound(BluetoothDevice device){
		// Removing first keeps the address out of both maps at once.
		this.bondedDevices.remove(device.getAddress());
		this.foundDevices.put(device.getAddress(), device);
	}
	public void setScanListener(View.OnClickListener listener){
		this.scanButton.setOnClickListener(listener);
	}
	
	public boolean isFound(BluetoothDevice device){
		return this.foundDevices.containsKey(device.getAddress());
	}
	
	public boolean isBonded(BluetoothDevice device){
		return this.bondedDevices.containsKey(device.getAddress());
	}
	
	/**
	 * A device already in the bonded list is ignored. A found entry is replaced only when the name
	 * changed, and the same name keeps the old object.
	 */
	public void addFoundDevice(BluetoothDevice device){
		String address = device.getAddress();
		if(isBonded(device)){
			// 如果列表中已经存在同样的设备
			return;
		}else if(isFound(device)){
			if(!TextUtils.equals(this.foundDevices.get(address).getName(), device.getName())){
				foundDevices.put(address,device);
			 	return;
			}
		}else{
			foundDevices.put(device.getAddress(),device);
		}
	}
	
	/**
	 * Unlike addFoundDevice, this moves a found device into the bonded list instead of ignoring it.
	 */
	public void addBondedDevice(BluetoothDevice device){
		String address = device.getAddress();
		if(isFound(device)){
			// 如果列表中已经存在同样的设备
			this.foundDevices.remove(address);
		}
		if(isBonded(device)){
			if(!TextUtils.equals(this.bondedDevices.get(address).getName(), device.getName())){
				bondedDevices.put(address,device);
			 	return;
			}
		}else{
			bondedDevices.put(device.getAddress(),device);
		}
	}
	
	/**
	 * Rebuilds every row from the maps, so call it after any add, remove or clear for the change
	 * to show.
	 */
	public void refreshDeviceLists(){
		bondedDeviceList.removeAllViewsInLayout();
		for(String address : bondedDevices.keySet()){
			BluetoothDevice deviceObj = bondedDevices.get(address);
			SlideView bondedDeviceView = new SlideView(fragment.activity);
			LinearLayout bondedDeviceItem = (LinearLayout)inflater.inflate(R.layout.scan_list_item,null);
			((TextView)bondedDeviceItem.findViewById(R.id.device_name)).setText(deviceObj.getName());
			// Rows in the bonded list use the listener set through setPairedClickListener.
			bondedDeviceItem.setOnClickListener(pairedClickListener);
			bondedDeviceItem.setTag(deviceObj);
			bondedDeviceItem.setBackgroundResource(R.drawable.scan_item_selector);
			// The delete button is looked up in the SlideView itself, not in the inflated item,
			// and carries the device as its tag for the delete listener.
			RelativeLayout deleteButton = (RelativeLayout) bondedDeviceView.findViewById(R.id.holder);
			deleteButton.setTag(deviceObj);
			bondedDeviceView.setContentView(bondedDeviceItem);
			bondedDeviceView.setOnSlideListener(this);
			deleteButton.setOnClickListener(deleteClickListener);
			// Each rebuilt row starts collapsed.
			bondedDeviceView.collapse();
			bondedDeviceList.addView(bondedDeviceView);
		}
		foundDeviceList.removeAllViewsInLayout();
		for(String address : foundDevices.keySet()){
			BluetoothDevice deviceObj = foundDevices.get(address);
			LinearLayout foundDeviceItem = (LinearLayout)inflater.inflate(R.layout.scan_list_item,null);
			((TextView)foundDeviceItem.findViewById(R.id.device_name)).setText(deviceObj.getName());
			// Rows in the found list use the listener set through setUnpairedClickListener.
			foundDeviceItem.setOnClickListener(unpairedClickListener);
			foundDeviceItem.setTag(deviceObj);
			foundDeviceItem.setBackgroundResource(R.drawable.scan_item_selector);
			foundDeviceList.addView(foundDeviceItem);
		}
		contentView.invalidate();
	}

	
	@Override
	public void onSlideStateChanged(View v, int state) {
		// Any other row left open is collapsed first, so at most one stays open.
		if(openSlideView != null && openSlideView != v) {
			openSlideView.collapse();
		}
		// remember the view that has been slid open
		if(state == SlideView.STATE_OPEN) {
			openSlideView = (SlideView) v;
		}
	}

	/**
	 * Passes touches to the slide row under the finger in the bonded device list.
	 */
	static class RowTouchListener implements SlideScrollView.OnChildViewTouchListener {
		final GoogleMapFragment$BluetoothPopupWindow window;

		RowTouchListener(GoogleMapFragment$BluetoothPopupWindow window) {
			this.window = window;
		}

		@Override
		public void onChildViewTouch(MotionEvent event) {
			this.window.fragment.logger.debug("onChildViewTouchEvent", String.valueOf(event));
			switch (event.getAction()) {
				default:
					break;
				case MotionEvent.ACTION_DOWN:
					int x = (int) event.getRawX();
					int y = (int) event.getRawY();
					// The target row is picked only on ACTION_DOWN, and the later move and up events
					// go to that same row.
					this.window.pendingSlideView = this.window.slideScrollView.findSlideView(x, y, this.window.bondedDeviceList, 1);
					break;

			}

			// A null result means the touch did not land on a row, so the events are ignored.
			if (this.window.pendingSlideView != null)
				this.window.pendingSlideView.handleTouchEvent(event);
		}
	}
}
