package bluetooth;

import android.bluetooth.BluetoothDevice;

import util.Log;

class ConnectTask implements Runnable {

    final ConnectCallbackAdapter outer;
    final BluetoothDevice device;

    ConnectTask(ConnectCallbackAdapter outer, BluetoothDevice device) {
        this.outer = outer;
        this.device = device;
    }

    @Override
    public void run() {
        // Runs the blocking connect2 on this thread. Its result replaces handler.resultCode.
        outer.handler.resultCode = outer.handler.connect2(device);
        Log.debug("BtHandler", "bt endConn: " + outer.handler.resultCode);
    }

}
