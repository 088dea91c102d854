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
 * Popup that lists new and paired Bluetooth devices, each keyed by address, so a device can appear
 * in only one map at a time.
 */
class GoogleMapFragment$BluetoothPopupWindow extends PopupWindow implements SlideView.OnSlideListener {
	final GoogleMapFragment fragment;
	private View contentView;
	private LayoutInflater inflater;
	LinearLayout newDeviceList;
	private LinearLayout scanLayout;
	private LinearLayout pairedDeviceList;
	private TextView scanButton;
	/**
	 * Insertion order is kept, so rows are redrawn in the order devices were first added.
	 */
	private LinkedHashMap<String, BluetoothDevice> newDevices = new LinkedHashMap<String, BluetoothDevice>();
	private LinkedHashMap<String, BluetoothDevice> pairedDevices = new LinkedHashMap<String, BluetoothDevice>();
	private ContextHelper listHelper;
	private ContextHelper cacheHelper;
	private View.OnClickListener pairedClickListener;
	private View.OnClickListener unpairedClickListener;
	private View.OnClickListener connectClickListener;
	private TextView deviceNameView;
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
		// The numeric id is used as it stands; this view shows the currently connected device.
		this.deviceNameView = (TextView) this.contentView.findViewById(2131558722);
		this.newDeviceList = (LinearLayout) this.contentView.findViewById(R.id.new_device_list);
		this.pairedDeviceList = (LinearLayout) this.contentView.findViewById(R.id.paired_device_list);
		this.progressText = (ProgressTextView) this.contentView.findViewById(R.id.progressText);
		this.scanLayout = (LinearLayout) this.contentView.findViewById(R.id.start_scan);
		this.slideScrollView = (SlideScrollView) this.contentView.findViewById(R.id.scrollView);
		// Each touch-down picks the row under the finger, which then gets the slide.
		slideScrollView.setOnChildViewTouchListener(new RowTouchListener(this));
		this.scanButton = (TextView) this.contentView.findViewById(R.id.scanText);
		// Stops the parent from taking this list's touch events, so a horizontal slide reaches the
		// row.
		newDeviceList.getParent().requestDisallowInterceptTouchEvent(true);
	}
	
	public ProgressTextView getProgressText(){
		return progressText;
	}
	
	public void clearDevices(){
		this.newDevices.clear();
		this.pairedDevices.clear();
	}
	
	/**
	 * The connected device is dropped from both maps, so it is shown only in the name view and not
	 * as a list row.
	 */
	public void showConnectedDevice(BluetoothDevice device){
		this.deviceNameView.setText(device.getName());
		this.deviceNameView.setVisibility(View.VISIBLE);
		this.deviceNameView.setTag(device);
		this.newDevices.remove(device.getAddress());
		this.pairedDevices.remove(device.getAddress());
		fragment.tabTrackButton.setBackgroundResource(R.drawable.tab_track_selected_bg);
		deviceNameView.setOnClickListener(connectClickListener);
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
	 * 如果要删除的设备是当前连接的设备，则将其移动到新设备列表。
	 * @param device
	 */
	public void removeConnectedDevice(BluetoothDevice device){
		// The tab background is reset only when the removed device is the connected one.
		BluetoothDevice deviceTag = (BluetoothDevice) this.deviceNameView.getTag();
		if(deviceTag != null && device.getAddress().equals(deviceTag.getAddress())){
			fragment.tabTrackButton.setBackgroundResource(R.drawable.tab_track_bg);
			this.deviceNameView.setText("");
			this.deviceNameView.setVisibility(View.GONE);
			// The name view's tag still holds the device, so it goes back into the new list.
			addNewDevice(deviceTag);
		}
	}
	/**
	 * 标注一个蓝牙设备为已经配对的
	 * @param device
	 */
	public void markAsPaired(BluetoothDevice device){
		// Removing first keeps the address out of both maps at once.
		this.newDevices.remove(device.getAddress());
		this.pairedDevices.put(device.getAddress(), device);
	}
	public void setScanListener(View.OnClickListener listener){
		this.scanButton.setOnClickListener(listener);
	}
	
	public boolean isPaired(BluetoothDevice device){
		return this.pairedDevices.containsKey(device.getAddress());
	}
	
	public boolean isNewDevice(BluetoothDevice device){
		return this.newDevices.containsKey(device.getAddress());
	}
	
	/**
	 * A device already in the new list is ignored. A paired entry is replaced only when the name
	 * changed, and the same name keeps the old object.
	 */
	public void addPairedDevice(BluetoothDevice device){
		String address = device.getAddress();
		if(isNewDevice(device)){
			// 如果列表中已经存在同样的设备
			return;
		}else if(isPaired(device)){
			if(!TextUtils.equals(this.pairedDevices.get(address).getName(), device.getName())){
				pairedDevices.put(address,device);
			 	return;
			}
		}else{
			pairedDevices.put(device.getAddress(),device);
		}
	}
	
	/**
	 * Unlike addPairedDevice, this moves a paired device into the new list instead of ignoring it.
	 */
	public void addNewDevice(BluetoothDevice device){
		String address = device.getAddress();
		if(isPaired(device)){
			// 如果列表中已经存在同样的设备
			this.pairedDevices.remove(address);
		}
		if(isNewDevice(device)){
			if(!TextUtils.equals(this.newDevices.get(address).getName(), device.getName())){
				newDevices.put(address,device);
			 	return;
			}
		}else{
			newDevices.put(device.getAddress(),device);
		}
	}
	
	/**
	 * Rebuilds every row from the maps, so call it after any add, remove or clear for the change
	 * to show.
	 */
	public void refreshDeviceLists(){
		newDeviceList.removeAllViewsInLayout();
		for(String deivce : newDevices.keySet()){
			BluetoothDevice deviceObj = newDevices.get(deivce);
			SlideView newDeviceView = new SlideView(fragment.activity);
			LinearLayout newDeviceItem = (LinearLayout)inflater.inflate(R.layout.scan_list_item,null);
			((TextView)newDeviceItem.findViewById(R.id.device_name)).setText(deviceObj.getName());
			// Rows in the new list use the listener set through setPairedClickListener.
			newDeviceItem.setOnClickListener(pairedClickListener);
			newDeviceItem.setTag(deviceObj);
			newDeviceItem.setBackgroundResource(R.drawable.scan_item_selector);
			// The delete button is looked up in the SlideView itself, not in the inflated item,
			// and carries the device as its tag for the delete listener.
			RelativeLayout deleteButton = (RelativeLayout) newDeviceView.findViewById(R.id.holder);
			deleteButton.setTag(deviceObj);
			newDeviceView.setContentView(newDeviceItem);
			newDeviceView.setOnSlideListener(this);
			deleteButton.setOnClickListener(deleteClickListener);
			// Each rebuilt row starts collapsed.
			newDeviceView.collapse();
			newDeviceList.addView(newDeviceView);
		}
		pairedDeviceList.removeAllViewsInLayout();
		for(String deivce : pairedDevices.keySet()){
			BluetoothDevice deviceObj = pairedDevices.get(deivce);
			LinearLayout pairedDeviceItem = (LinearLayout)inflater.inflate(R.layout.scan_list_item,null);
			((TextView)pairedDeviceItem.findViewById(R.id.device_name)).setText(deviceObj.getName());
			// Rows in the paired list use the listener set through setUnpairedClickListener.
			pairedDeviceItem.setOnClickListener(unpairedClickListener);
			pairedDeviceItem.setTag(deviceObj);
			pairedDeviceItem.setBackgroundResource(R.drawable.scan_item_selector);
			pairedDeviceList.addView(pairedDeviceItem);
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
		if(state == 2) {
			openSlideView = (SlideView) v;
		}
	}

	/**
	 * Passes touches to the slide row under the finger in the new device list.
	 */
	static class RowTouchListener implements SlideScrollView.OnChildViewTouchListener {
		final GoogleMapFragment$BluetoothPopupWindow window;

		RowTouchListener(GoogleMapFragment$BluetoothPopupWindow paramBluetoothPopupWindow) {
			this.window = paramBluetoothPopupWindow;
		}

		@Override
		public void onChildViewTouch(MotionEvent paramMotionEvent) {
			this.window.fragment.logger.debug("onChildViewTouchEvent", String.valueOf(paramMotionEvent));
			switch (paramMotionEvent.getAction()) {
				default:
					break;
				case MotionEvent.ACTION_DOWN:
					int x = (int) paramMotionEvent.getRawX();
					int y = (int) paramMotionEvent.getRawY();
					// The target row is picked only on ACTION_DOWN, and the later move and up events
					// go to that same row.
					this.window.pendingSlideView = ((SlideView) this.window.slideScrollView.findSlideView(x, y, this.window.newDeviceList, 1));
					break;

			}

			// A null result means the touch did not land on a row, so the events are ignored.
			if (this.window.pendingSlideView != null)
				this.window.pendingSlideView.handleTouchEvent(paramMotionEvent);
		}
	}
}
