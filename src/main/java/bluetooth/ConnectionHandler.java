/*
 * Holds what both transports share. prepare fetches the default adapter, and notifyStatus keeps
 * the connected flag matched to the last status reported. Each notify method reads the listener
 * once into a local, so a concurrent setConnectCallback can't swap it between the null check and
 * the call. connect() builds find-and-connect on top of the subclass's startScan. It swaps in a
 * ConnectCallbackAdapter, waits on stateLock until notifyStateChanged sets stateChanged, then
 * restores the caller's listener. resultCode and connecting carry the outcome between the waiting
 * thread and the threads that report.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

/**
 * The base of both transports: the adapter, the connection state, the caller's listener and the
 * find-and-connect flow.
 */
public abstract class ConnectionHandler {

    protected BluetoothAdapter adapter;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * What connect() returns; set to 0 before each attempt and overwritten by onTimeout or by
     * whoever ends the wait.
     */
    volatile int resultCode;
    volatile boolean connecting;
    private volatile boolean connected = false;
    private volatile ConnectCallback callback;
    /**
     * The name or address that connect() looks for; null accepts any device.
     */
    private volatile String deviceName;
    private final Object stateLock = new Object();
    /**
     * Guarded by stateLock rather than volatile. Because the flag is checked in a loop, a notify
     * that comes before the wait starts is not lost, and a spurious wake-up does not end the wait.
     */
    private boolean stateChanged;

    public abstract int startScan();

    public abstract void stopScan();

    public abstract int send(byte[] cmd, byte[] data);

    /**
     * Blocks on classic Bluetooth, so callers run it off the main thread.
     */
    public abstract int connect2(BluetoothDevice device);

    protected int prepare() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.isEnabled() ? 0 : -1104;
    }

    /**
     * Removes the delayed tasks still pending.
     */
    public int disconnect() {
        // The null token removes every callback and message posted through mainHandler, not only
        // one task.
        mainHandler.removeCallbacksAndMessages(null);
        return 0;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnectCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    void notifyResult(int resultCode, BluetoothDevice device) {
        ConnectCallback listener = callback;
        if (listener != null) {
            listener.onDeviceFound(resultCode, device);
        }
    }

    void notifyStatus(int status) {
        // Only status 0 means connected; -1101, -1103 or any other status clears the flag before
        // the listener runs.
        connected = status == 0;
        ConnectCallback listener = callback;
        if (listener != null) {
            listener.onStateChanged(status);
        }
    }

    void notifyData(byte[] data) {
        ConnectCallback listener = callback;
        if (listener != null) {
            listener.onDataReceived(data);
        }
    }

    /**
     * The type byte, the cmd bytes, the data length as two bytes big-endian, then the data.
     */
    protected byte[] buildPacket(byte type, byte[] cmd, byte[] data) {
        int length = data == null ? 0 : data.length;
        // Sized exactly. With a 2-byte cmd and 3 data bytes: 1 + 2 + 2 + 3 = 8 bytes, as the
        // classic send test reads back.
        ByteBuffer packet = ByteBuffer.allocate(1 + cmd.length + 2 + length);
        // ByteBuffer writes big-endian by default, so a length of 3 becomes the bytes 0, 3.
        packet.put(type).put(cmd).putShort((short) length);
        if (data != null) {
            packet.put(data);
        }
        return packet.array();
    }

    /**
     * Scans and connects the first device whose name or address is {@code name} (any device when
     * null), giving up after {@code timeout} ms. Blocks, so callers run it off the main thread.
     * Returns 0 when connected, else the failure's code.
     */
    public int connect(String name, int timeout) {
        // Kept so the finally block can hand the caller's listener back whatever way the wait
        // ends.
        ConnectCallback callerCallback = callback;
        DelayedTask timeoutTask = new DelayedTask(this);
        deviceName = name;
        // Reset before the listener is swapped and the scan starts, so nothing left over from an
        // earlier attempt can end this wait.
        resultCode = 0;
        connecting = false;
        synchronized (stateLock) {
            stateChanged = false;
        }
        callback = new ConnectCallbackAdapter(this);
        try {
            // A scan that cannot start returns its code at once; the finally block still restores
            // the listener.
            int ret = startScan();
            if (ret != 0) {
                return ret;
            }
            // Posted only after the scan has started, so a failed start leaves no timeout behind.
            mainHandler.postDelayed(timeoutTask, timeout);
            synchronized (stateLock) {
                while (!stateChanged) {
                    stateLock.wait();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupt is treated like the time running out, so resultCode gets -1103 or -1112
            // rather than staying 0.
            onTimeout();
        } finally {
            // Cleanup order: the timeout goes first so it can't fire after return, then the scan
            // stops, then the caller's listener and state come back.
            mainHandler.removeCallbacks(timeoutTask);
            stopScan();
            callback = callerCallback;
            deviceName = null;
            connecting = false;
        }
        return resultCode;
    }

    boolean acceptDevice(BluetoothDevice device) {
        String name = deviceName;
        // A device with no name matches only by its address; null deviceName accepts the first
        // device offered.
        return name == null || name.equals(device.getName()) || name.equals(device.getAddress());
    }

    void notifyStateChanged() {
        synchronized (stateLock) {
            stateChanged = true;
            stateLock.notifyAll();
        }
    }

    /**
     * Ends connect()'s wait: -1103 while a found device's connect attempt is under way, else -1112.
     */
    void onTimeout() {
        // For example, if a device was found and its link is still coming up when the timeout
        // fires, connect returns -1103; if nothing matching was found, it returns -1112.
        resultCode = connecting ? -1103 : -1112;
        notifyStateChanged();
    }

}
