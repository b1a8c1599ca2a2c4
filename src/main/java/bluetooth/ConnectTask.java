/*
 * Runs connect2 for one device off the caller's thread and stores its return code in the handler's
 * resultCode, where other code can read it after the thread finishes.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

import util.Log;

class ConnectTask implements Runnable {

    final ConnectCallbackAdapter callbackAdapter;
    final BluetoothDevice device;

    ConnectTask(ConnectCallbackAdapter callbackAdapter, BluetoothDevice device) {
        this.callbackAdapter = callbackAdapter;
        this.device = device;
    }

    @Override
    public void run() {
        callbackAdapter.handler.resultCode = callbackAdapter.handler.connect2(device);
        Log.debug("BtHandler", "bt endConn: " + callbackAdapter.handler.resultCode);
    }

}
