package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.Log;

class SppReceiver extends BroadcastReceiver {

    final SppHandler handler;

    SppReceiver(SppHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.debug("SppHandler", "btReceiver: " + action + "  " + Thread.currentThread().getName());
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // ACTION_FOUND always carries the device in EXTRA_DEVICE.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.debug("SppHandler", device.getName() + "  " + device.getAddress());
            // 过滤BLE
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                return;
            }
            handler.notifyResult(0, device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            Log.debug("SppHandler", "spp scan start");
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.debug("SppHandler", "spp scan finish");
            // No scan-end result is reported once a connection exists, nor while connect() is
            // connecting a found device: connect2's own cancelDiscovery brings this broadcast.
            if (!handler.isConnected() && !handler.connecting) {
                handler.notifyScanFinished();
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // Fires for an ACL drop of any device, so only the connected socket's peer counts.
            // notifyDisconnected reports only while this handler is connected.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothSocket socket = handler.socket;
            if (socket != null && device.equals(socket.getRemoteDevice())) {
                handler.notifyDisconnected();
            }
        }
    }

}
