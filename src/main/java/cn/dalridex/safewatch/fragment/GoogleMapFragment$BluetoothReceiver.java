/*
 * Receives system Bluetooth broadcasts and the app's BluetoothService broadcasts for
 * GoogleMapFragment, and shows them in the fragment's Bluetooth popup: the found, bonded and
 * connected device lists, plus a progress text line. It reads and writes fragment state directly.
 * bluetoothStarted picks where messages go and gates most handlers, unbondRequested marks an
 * unpair the user started, and bluetoothAdapter is queried for bonded devices and adapter state.
 * The action is tested in four independent chains: device events, discovery, service events and
 * adapter state.
 */
package cn.dalridex.safewatch.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.bluetooth.BluetoothService;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.view.ProgressTextView;

import java.util.Iterator;

class GoogleMapFragment$BluetoothReceiver extends BroadcastReceiver {
    /**
     * The owning fragment; each field read through it gives that field's current value at the
     * moment of reading.
     */
    final GoogleMapFragment fragment;

    GoogleMapFragment$BluetoothReceiver(GoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ProgressTextView progressText = this.fragment.progressText;
        String action = intent.getAction();

        // Messages go to the fragment's own progress text when bluetoothStarted is true, and to
        // the popup's otherwise. Every later branch writes to whichever one was picked here.
        if (!this.fragment.bluetoothStarted) {
            progressText = this.fragment.bluetoothPopup.getProgressText();
        }
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Found devices are listed only while bluetoothStarted is false; otherwise this
            // broadcast changes nothing.
            if (!this.fragment.bluetoothStarted) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Every bonded device is added to the bonded list on each ACTION_FOUND, so
                // addBondedDevice is expected to tolerate repeated entries.
                Iterator it = this.fragment.bluetoothAdapter.getBondedDevices().iterator();
                while (it.hasNext()) {
                    BluetoothDevice pairedDevice = (BluetoothDevice) it.next();
                    // the comparison result is not used; every bonded device is added
                    pairedDevice.getAddress().equals(device.getAddress());
                    this.fragment.bluetoothPopup.addBondedDevice(pairedDevice);
                }

                // The loop above has just put every paired device into the bonded list, so a found
                // device that is already paired counts as bonded here and gets no found message.
                if (!this.fragment.bluetoothPopup.isFound(device) && !this.fragment.bluetoothPopup.isBonded(device)) {
                    progressText.showMessage(context.getResources().getString(R.string.found_device) +
                            device.getName(), 0L, null, true);
                }

                // The device is then kept in the found list, so a second broadcast for it stays
                // silent.
                this.fragment.bluetoothPopup.addFoundDevice(device);
                this.fragment.bluetoothPopup.refreshDeviceLists();
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // Link-level connect and disconnect are only logged; what the user sees about
            // connection comes from the BluetoothService branches below.
            this.fragment.logger.verbose(this.fragment.logTag, "-----ACTION_ACL_CONNECTED----");
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            this.fragment.logger.verbose(this.fragment.logTag, "-----ACTION_ACL_DISCONNECTED----");
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            if (!this.fragment.bluetoothStarted) {
                this.fragment.logger.info(this.fragment.logTag, "-----ACTION_BOND_STATE_CHANGED----");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The switch reads the device's current bond state rather than a bond-state extra
                // from the intent.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        this.fragment.logger.debug(this.fragment.logTag, "正在配对......");

                        progressText.setText(R.string.pairing);
                        progressText.showProgress(true);


                        break;
                    case BluetoothDevice.BOND_BONDED:

                        progressText.showMessage(R.string.pairing_done, 0L, null, false);
                        this.fragment.bluetoothPopup.addBondedDevice(device);
                        this.fragment.bluetoothPopup.refreshDeviceLists();
                        this.fragment.logger.debug(this.fragment.logTag, "完成配对");
                        // falls through to the unbond check
                    case BluetoothDevice.BOND_NONE:
                        // This log line is written for BOND_NONE and also after BONDED falls
                        // through into this case.
                        this.fragment.logger.debug(this.fragment.logTag, "取消配对：" + device.getAddress());
                        // isBonded is decided from the adapter's bonded set, not from the
                        // broadcast. After a BONDED fall-through the device is already in that
                        // set, so isBonded becomes true and the move below is skipped.
                        boolean isBonded = false;
                        for (BluetoothDevice d : this.fragment.bluetoothAdapter.getBondedDevices()) {
                            if (d.getAddress().equals(device.getAddress())) {
                                isBonded = true;
                                break;
                            }
                        }

                        // Only a bond removed by the delete action, which set unbondRequested, moves
                        // the device from the paired rows to the found ones; the flag is then
                        // cleared so this happens once.
                        if (!isBonded && this.fragment.unbondRequested) {
                            progressText.showMessage(R.string.unpaired, 0L, null, true);
                            this.fragment.bluetoothPopup.moveToFound(device);
                            this.fragment.bluetoothPopup.refreshDeviceLists();
                            this.fragment.unbondRequested = false;
                        }
                        break;
                }
            }
        }


        // The scan end is reported only while bluetoothStarted is false. The scan start below is
        // shown in both cases, on the progress text chosen at the top.
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !this.fragment.bluetoothStarted) {

            progressText.showMessage(R.string.scan_finished, 0L, null, false);

        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            progressText.setText(R.string.scanning);
            progressText.showProgress(true);
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            // nothing to do for pairing requests
        }


        if (BluetoothService.ACTION_STATE_CHANGED.equals(action)) {
            // An intent without the state extra yields -1 here.
            int state = intent.getIntExtra("state", -1);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
            switch (state) {
                // Only STATE_CONNECTED is handled; every other value is ignored.
                case BluetoothService.STATE_CONNECTED:


                    // This branch runs whatever bluetoothStarted is, unlike the ACTION_CONNECTED
                    // branch below, which has the same body but runs only while bluetoothStarted
                    // is false.
                    this.fragment.logger.info(this.fragment.logTag, "has connected: " + device.getName());
                    this.fragment.bluetoothPopup.showConnectedDevice(device);
                    this.fragment.bluetoothPopup.refreshDeviceLists();
                    progressText.setText(R.string.connected);
                    // After the connected text is set, two messages are shown in turn: first the
                    // bare connected text, then one that names the device.
                    progressText.showMessage(R.string.connected, 0L, null, false);
                    progressText.showMessage(context.getResources().getString(R.string.connected_to) + device.getName(), 3000L, null, false);
                    ToastUtil.show(context,R.string.connected);
                    break;
            }
        }else if (BluetoothService.ACTION_CONNECTED.equals(action) &&
                !this.fragment.bluetoothStarted) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
            this.fragment.logger.info(this.fragment.logTag, "has connected: " + device.getName());
            this.fragment.bluetoothPopup.showConnectedDevice(device);
            this.fragment.bluetoothPopup.refreshDeviceLists();
            progressText.setText(R.string.connected);
            progressText.showMessage(R.string.connected, 0L, null, false);
            progressText.showMessage(context.getResources().getString(R.string.connected_to) + device.getName(), 3000L, null, false);
            ToastUtil.show(context,R.string.connected);
        } else if (BluetoothService.ACTION_DISCONNECTING.equals(action) && !this.fragment.bluetoothStarted) {

            // DISCONNECTING drops the device from the connected list without redrawing the lists.
            // DISCONNECTED below does the same and also redraws them.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);

            progressText.showMessage(R.string.disconnected, 0L, null, true);
            this.fragment.bluetoothPopup.removeConnectedDevice(device);
            this.fragment.logger.info(this.fragment.logTag, "setText disconnect bt name: " + device.getName());
        } else if (BluetoothService.ACTION_DISCONNECTED.equals(action) && !this.fragment.bluetoothStarted) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
            progressText.showMessage(R.string.disconnected, 0L, null, false);

            this.fragment.bluetoothPopup.removeConnectedDevice(device);
            this.fragment.bluetoothPopup.refreshDeviceLists();
            this.fragment.logger.info(this.fragment.logTag, "setText disconnect bt name: " + device.getName());
        }


        // On or off is read from bluetoothAdapter.getState() when the broadcast is handled, not
        // from the intent. Any state other than STATE_OFF or STATE_ON matches neither branch and
        // is ignored.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            this.fragment.logger.info(this.fragment.logTag, "-----ACTION_STATE_CHANGED----");
            if (this.fragment.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                if (!this.fragment.bluetoothStarted) {
                    progressText.showMessage(R.string.bluetooth_off, 0L, null, false);
                    // While bluetoothStarted is false, turning Bluetooth off empties the popup's
                    // device lists and redraws them.
                    this.fragment.bluetoothPopup.clearDevices();
                    this.fragment.bluetoothPopup.refreshDeviceLists();
                } else {
                    // While bluetoothStarted is true, only a message is shown, with other
                    // arguments than in the popup case, and no list is changed.
                    progressText.showMessage(R.string.bluetooth_off, 2000L, null, true);
                }

            } else if (this.fragment.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (!this.fragment.bluetoothStarted) {
                    progressText.showMessage(R.string.bluetooth_on, 0L, null, false);
                    // Turning Bluetooth on while bluetoothStarted is false starts device discovery
                    // again.
                    this.fragment.bluetoothAdapter.startDiscovery();
                } else {
                    progressText.showMessage(R.string.bluetooth_on, 2000L, null, true);
                }
            }
        }

    }
}
