/*
 * Forwards BLE scan events to a BleHandler through notifyResult. Each scan result reports code 0
 * with its device, and a scan failure reports the platform's error code with a null device.
 * Batched results are only logged.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import util.Log;

class BleScanCallback extends ScanCallback {

    final BleHandler handler;

    BleScanCallback(BleHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        Log.debug("BleHandler", "onBatchScanResults: " + results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.error("BleHandler", "onScanFailed: " + errorCode);
        // The device is null here, so whatever handles notifyResult must accept a nonzero code
        // with no device.
        handler.notifyResult(errorCode, null);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        Log.debug("BleHandler", device.getName() + "  " + device.getAddress());
        handler.notifyResult(0, device);
    }

}
