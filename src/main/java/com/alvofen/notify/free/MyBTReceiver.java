package com.alvofen.notify.free;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps checkconnected from the Bluetooth connect and disconnect broadcasts. With "btfiltroattivo"
 * on, only a device that pairedbt saved (as "name address" in "save") counts.
 */
public class MyBTReceiver extends BroadcastReceiver {

	static boolean checkconnected = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String btfiltrostring = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE).getString("btfiltroattivo", null);
			checkconnected = btfiltrostring == null || btfiltrostring.contains("off")
					|| (device != null && context.getSharedPreferences("save", Context.MODE_PRIVATE).contains(device.getName() + " " + device.getAddress()));
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
			checkconnected = false;
		}
	}
}
