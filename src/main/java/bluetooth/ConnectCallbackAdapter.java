/*
 * Turns scan and state callbacks into ConnectionHandler state. A nonzero scan code is stored and
 * announced. A device the handler accepts is connected on a new thread, and any state change
 * clears the connecting flag before it is announced.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

class ConnectCallbackAdapter implements ConnectCallback {

    final ConnectionHandler handler;

    ConnectCallbackAdapter(ConnectionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onDeviceFound(int resultCode, BluetoothDevice device) {
        if (resultCode != 0) {
            handler.resultCode = resultCode;
            handler.notifyStateChanged();
            return;
        }

        if (handler.acceptDevice(device)) {
            // 设备是我们处理的，尝试去连接
            handler.connecting = true;
            // connecting is set before the thread starts, so it already reads true while connect2
            // runs; onStateChanged is what clears it.
            new Thread(new ConnectTask(this, device)).start();
        }
    }

    @Override
    public void onStateChanged(int resultCode) {
        handler.resultCode = resultCode;
        handler.connecting = false;
        handler.notifyStateChanged();
    }

}
