/*
 * Tells whether the phone has Bluetooth hardware at all, by asking the system BluetoothManager for
 * an adapter; BleHandler.prepare turns a no into -1108.
 */
package bluetooth;

import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothCheck {

    /**
     * True when the phone has a Bluetooth adapter, switched on or not.
     */
    public static boolean isSupported(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }

}
