/*
 * Defines the listener that the handlers report to through notifyResult, notifyStatus and
 * notifyData; onDataReceived has an empty default, so a listener that ignores data can leave it
 * out.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The caller's listener. Scan results: 0 with a found device; a nonzero code with a null device
 * ends the scan (-1114, -1112 or the platform's scan error). States: 0 connected, -1103 failed,
 * -1101 lost.
 */
public interface ConnectCallback {

    void onDeviceFound(int resultCode, BluetoothDevice device);

    void onStateChanged(int resultCode);

    default void onDataReceived(byte[] data) {
    }

}
