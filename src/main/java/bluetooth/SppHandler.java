/*
 * Handles classic Bluetooth over an RFCOMM socket. prepare checks support and registers
 * SppReceiver for discovery, pairing and ACL broadcasts. startScan runs adapter discovery, and
 * found devices arrive through the receiver. connect2 opens the socket and starts an InputReader,
 * and send writes framed packets to it. disconnect undoes it all: receiver, scan, reader, socket.
 * Disconnects from the reader thread, the receiver or closeSocket all meet in notifyDisconnected.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.UUID;

import util.AppContext;
import util.HexUtil;
import util.Log;

public class SppHandler extends ConnectionHandler {

    private final boolean enabled = true;
    /**
     * Guards notifyDisconnected, which the reader thread, the broadcast receiver and closeSocket
     * can all call.
     */
    private final Object lock = new Object();
    /**
     * The standard Serial Port Profile service UUID used to open the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Package-private so SppReceiver can compare the socket's remote device with the device of an
     * ACL disconnect.
     */
    BluetoothSocket socket = null;
    private InputReader reader;
    private static volatile SppHandler instance;

    private final BroadcastReceiver receiver = new SppReceiver(this);
    /**
     * Tracks registration so register and unregister each happen at most once per cycle.
     */
    private boolean receiverRegistered = false;

    public SppHandler() {
    }

    private void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            AppContext.getContext().registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            AppContext.getContext().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Double-checked locking: instance is volatile, so a thread that skips the lock still sees a
     * fully built handler.
     */
    public static SppHandler getInstance() {
        if (instance == null) {
            synchronized (SppHandler.class) {
                if (instance == null) {
                    instance = new SppHandler();
                }
            }
        }
        return instance;
    }

    final void notifyScanFinished() {
        notifyResult(-1114, null);
    }

    private void closeReader() {
        if (reader != null) {
            reader.stop();
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        notifyDisconnected();
    }

    @Override
    protected int prepare() {
        // Support is checked before super.prepare, so an unsupported device returns -1108 without
        // running the parent's setup.
        if (!BluetoothCheck.isSupported(AppContext.getContext())) {
            return -1108;
        }

        int ret = super.prepare();
        if (ret != 0) {
            return ret;
        }
        registerReceiver();
        return 0;
    }

    @Override
    public int startScan() {
        if (isConnected()) {
            return -1102;
        }

        int ret = prepare();
        if (ret != 0) {
            return ret;
        }
        // Any discovery already running is cancelled before a new one starts. startDiscovery
        // returning false gives -1113.
        stopScan();
        return adapter.startDiscovery() ? 0 : -1113;
    }

    @Override
    public void stopScan() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            // 如果没有注册
            if (!receiverRegistered) {
                // With no receiver registered, no DISCOVERY_FINISHED broadcast would arrive, so
                // the scan end is reported here directly.
                notifyScanFinished();
            }
        }
    }

    @Override
    public int send(byte[] cmd, byte[] data) {
        if (!isConnected()) {
            return -1100;
        }

        // The packet gets the type byte 3 plus cmd and data from buildPacket, and is flushed at
        // once. Any IOException returns -1001.
        byte[] sendData = buildPacket((byte) 3, cmd, data);
        Log.debug("SppHandler", "Send ==> " + HexUtil.toHex(sendData));
        try {
            socket.getOutputStream().write(sendData);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.error("SppHandler", "Send failed: " + e.getMessage());
            return -1001;
        }
        return 0;
    }

    @Override
    public int disconnect() {
        // The receiver is unregistered before stopScan, so a discovery still running is reported
        // as finished by stopScan itself. closeSocket then calls notifyDisconnected.
        super.disconnect();
        unregisterReceiver();
        stopScan();
        closeReader();
        closeSocket();
        return 0;
    }

    @Override
    public synchronized int connect2(BluetoothDevice device) {
        // 已经连接设备
        if (isConnected()) {
            return -1102;
        }

        int ret = prepare();
        if (ret != 0) {
            return ret;
        }
        // Discovery is cancelled before the socket connect. SppReceiver ignores the resulting
        // DISCOVERY_FINISHED while connecting is set.
        stopScan();

        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            reader = new InputReader(this, socket.getInputStream());
            reader.start();
            ret = 0;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed connect closes the partly opened socket and returns -1103. Both outcomes
            // are reported through notifyStatus below.
            closeSocket();
            ret = -1103;
        }
        notifyStatus(ret);
        return ret;
    }

    void notifyDisconnected() {
        // The lock keeps the isConnected check and the -1101 report together against the other
        // callers. Nothing is reported if the handler is not connected.
        synchronized (lock) {
            if (isConnected()) {
                notifyStatus(-1101);
            }
        }
    }

}
