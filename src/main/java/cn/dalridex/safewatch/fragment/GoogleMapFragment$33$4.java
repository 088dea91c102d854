package cn.dalridex.safewatch.fragment;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import cn.dalridex.safewatch.bluetooth.BluetoothPairer;

/**
 * Click handler for the delete action in the device list; the view's tag must hold the
 * BluetoothDevice it acts on.
 */
class GoogleMapFragment$33$4 implements View.OnClickListener {
    final GoogleMapFragment$OpenPairingPopupAction outer;

    GoogleMapFragment$33$4(GoogleMapFragment$OpenPairingPopupAction param33)
    {
        this.outer = param33;
    }

    @Override
    public void onClick(View paramView)
    {
        BluetoothDevice localBluetoothDevice = (BluetoothDevice)paramView.getTag();
        try
        {
            // Deleting a paired device removes its bond. The call's boolean result is stored in
            // isDiscovering, which the bond-state receiver later checks before moving the device
            // out of the paired list.
            this.outer.fragment.isDiscovering = BluetoothPairer.removeBond(BluetoothDevice.class, localBluetoothDevice);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }
}
