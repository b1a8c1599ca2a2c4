/*
 * Receives GATT events for a BleHandler and drives its connection setup. A successful connect
 * requests high priority, then needs both acceptDevice and initGatt to pass. Service discovery
 * must then find the characteristics and enable notifications before status 0 is reported. Any
 * failed step along the way disconnects. Incoming notifications are passed on as data, and write
 * completions set writeSuccess and count down writeLatch for the thread that issued the write.
 */
package bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import util.HexUtil;
import util.Log;

class GattCallback extends BluetoothGattCallback {

    final BleHandler handler;

    GattCallback(BleHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.debug("BleHandler", "onCharacteristicChanged: ");
        Log.debug("BleHandler", "Recv <== " + HexUtil.toHex(characteristic.getValue()));
        // The check is by reference, so only the exact characteristic object the handler stored
        // delivers data. Changes on other characteristics are only logged.
        if (characteristic == handler.notifyCharacteristic) {
            handler.notifyData(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.debug("BleHandler", "onCharacteristicRead status: " + status + ", data= " + HexUtil.toHex(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.debug("BleHandler", "onCharacteristicWrite: " + status);
        if (characteristic == handler.writeCharacteristic) {
            // writeSuccess is set before the countdown, so a thread released by writeLatch already
            // sees the final result. A null latch just means no writer is waiting.
            handler.writeSuccess = (status == BluetoothGatt.GATT_SUCCESS);
            if (handler.writeLatch != null) {
                handler.writeLatch.countDown();
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        Log.debug("BleHandler", "onConnectionStateChange: " + status + ", state = " + newState);
        // success stays false for every case except a good connect, including a normal disconnect
        // that arrives with GATT_SUCCESS. That case also reaches the failure report below.
        boolean success = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                boolean prioritySet = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                Log.debug("BleHandler", "requestConnectionPriority: " + prioritySet);
                success = handler.acceptDevice(gatt.getDevice()) && handler.initGatt();
            }
        } else if (status == 133) {
            // status 133: retry the connection up to two times
            if (handler.reconnectCount++ < 2) {
                // The post-increment compares the old count. Counts 0 and 1 pass, so two retries
                // run; a third 133 sees 2, falls through, and the count is reset and failure
                // reported. If canReconnect is false, the count has still risen.
                Log.debug("ble reconnecting, " + handler.reconnectCount);
                if (handler.canReconnect()) {
                    String address = gatt.getDevice().getAddress();
                    // The old connection is dropped before a new one is opened to the same
                    // address. The return skips the reset below, so the retry count carries over
                    // to the next callback.
                    handler.disconnect();
                    handler.connectGatt(address);
                    return;
                }
            }
        }

        handler.reconnectCount = 0;
        if (!success) {
            // The code depends on the state at the time: -1101 if the handler still counts as
            // connected, otherwise -1103.
            handler.notifyStatus(handler.isConnected() ? -1101 : -1103);
            handler.disconnect();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.debug("BleHandler", "onDescriptorRead: status= " + status + ", data= " + HexUtil.toHex(descriptor.getValue()));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.debug("BleHandler", "onDescriptorWrite: status= " + status + ", data= " + HexUtil.toHex(descriptor.getValue()));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.debug("BleHandler", "onMtuChanged: " + status + ", mtu= " + mtu);
        // Any mismatch with BleHandler.MTU, a failed status, or a refusal from isMtuAccepted drops
        // the connection.
        if (mtu != BleHandler.MTU || status != BluetoothGatt.GATT_SUCCESS || !handler.isMtuAccepted()) {
            handler.disconnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.debug("BleHandler", "onServicesDiscovered: " + status);
        boolean success = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Notifications have to be enabled on notifyCharacteristic, so findCharacteristics
            // must have set it first. This is the only place in this callback that reports status
            // 0.
            if (handler.findCharacteristics()) {
                Log.debug("BleHandler", "discoveryCharacteristic suc");
                if (handler.enableNotify(handler.notifyCharacteristic)) {
                    Log.debug("BleHandler", "enableNotify suc");
                    // 此处代表连接完成
                    handler.notifyStatus(0);
                    success = true;
                }
            }
        }
        if (!success) {
            handler.disconnect();
        }
    }

}
