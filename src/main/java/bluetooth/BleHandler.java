/*
 * Runs the serial link over Bluetooth Low Energy as a lazily created singleton. startScan and
 * connect2 both pass through prepareIdle before handing work to scanCallback or, through
 * connectGatt, to gattCallback. The gatt field is the current link. disconnect nulls it before
 * closing the link, so every package method that reads it must expect null afterwards. send blocks
 * on a fresh writeLatch until the write's answer counts it down or WRITE_TIMEOUT_S passes, and
 * writeSuccess then decides the result. send is synchronized, so only one write waits at a time.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import util.AppContext;
import util.HexUtil;
import util.Log;

/**
 * Bluetooth Low Energy (GATT) connection handler. GattCallback drives the connection and reports
 * its outcome; the serial service is the Nordic UART Service.
 */
public class BleHandler extends ConnectionHandler {

    private static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The Client Characteristic Configuration descriptor that switches notifications on.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * How long a scan runs: startScan posts scanTimeoutTask this far ahead, and the tests see the
     * scan end with -1112 once the main Looper has moved on 10 s.
     */
    private static final long SCAN_PERIOD_MS = 10000;
    private static final long WRITE_TIMEOUT_S = 3;
    static final int MTU = 247;
    /**
     * Volatile so that getInstance's unlocked first check never sees a partly built object.
     */
    private static volatile BleHandler instance;

    private final BleScanCallback scanCallback = new BleScanCallback(this);
    private final GattCallback gattCallback = new GattCallback(this);
    private final ScanTimeoutTask scanTimeoutTask = new ScanTimeoutTask(this);
    /**
     * disconnect holds this while it reads the state and reports, so that choosing between -1101
     * and -1103 and the report happen as one step.
     */
    private final Object lock = new Object();
    /**
     * Null before connect2 and after disconnect; canReconnect and isMtuAccepted rely on that null.
     */
    private volatile BluetoothGatt gatt;
    /**
     * The link that the MTU was asked on.
     */
    private volatile BluetoothGatt mtuGatt;
    /**
     * True from initGatt until the link's outcome is reported: a failed step's disconnect then
     * reports -1103.
     */
    private volatile boolean settingUp = false;
    volatile BluetoothGattCharacteristic notifyCharacteristic;
    volatile BluetoothGattCharacteristic writeCharacteristic;
    volatile boolean writeSuccess;
    /**
     * Replaced on every send before the write starts, so an answer always counts down the latch of
     * the write in flight.
     */
    volatile CountDownLatch writeLatch;
    volatile int reconnectCount = 0;

    public BleHandler() {
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from each building one.
     */
    public static BleHandler getInstance() {
        if (instance == null) {
            synchronized (BleHandler.class) {
                if (instance == null) {
                    instance = new BleHandler();
                }
            }
        }
        return instance;
    }

    @Override
    protected int prepare() {
        // Returns -1108 when the device has no adapter at all; otherwise super.prepare returns 0
        // when Bluetooth is on and -1104 when it is off.
        if (!BluetoothCheck.isSupported(AppContext.getContext())) {
            return -1108;
        }
        return super.prepare();
    }

    /**
     * -1102 while connected, else prepare()'s code; a running scan is stopped first.
     */
    private int prepareIdle() {
        if (isConnected()) {
            return -1102;
        }

        int ret = prepare();
        if (ret == 0) {
            stopScan();
        }
        return ret;
    }

    @Override
    public int startScan() {
        int ret = prepareIdle();
        if (ret != 0) {
            return ret;
        }
        // Posted before the scan starts: results may arrive, and stopScan run, inside startScan.
        mainHandler.postDelayed(scanTimeoutTask, SCAN_PERIOD_MS);
        adapter.getBluetoothLeScanner().startScan(scanCallback);
        return 0;
    }

    @Override
    public void stopScan() {
        // Removed first, so a pending timeout can't later end a scan that has already been stopped
        // or replaced.
        mainHandler.removeCallbacks(scanTimeoutTask);
        // The scanner refuses calls while Bluetooth is off.
        if (adapter != null && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    /**
     * Returns 0 once the attempt has started; GattCallback reports its outcome.
     */
    @Override
    public int connect2(BluetoothDevice device) {
        int ret = prepareIdle();
        if (ret == 0) {
            connectGatt(device.getAddress());
        }
        return ret;
    }

    void connectGatt(String address) {
        // Each call replaces gatt with a new link (LE transport, no auto-connect); the status 133
        // test counts one link per attempt, three in all.
        gatt = adapter.getRemoteDevice(address).connectGatt(AppContext.getContext(), false, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Records this link in mtuGatt and marks setup as under way before asking for anything. The &&
     * means discovery is not asked for when requestMtu returns false, and false from either call
     * means this step failed.
     */
    boolean initGatt() {
        BluetoothGatt link = gatt;
        mtuGatt = link;
        settingUp = true;
        return link.requestMtu(MTU) && link.discoverServices();
    }

    /**
     * True only when the MTU was asked on the link that is still current. After disconnect gatt is
     * null, and after a new connectGatt it is a different object, so an answer from an old link
     * compares false.
     */
    boolean isMtuAccepted() {
        return mtuGatt != null && mtuGatt == gatt;
    }

    /**
     * Returns false when the service or either characteristic is missing; on false the two fields
     * may hold one found characteristic and one null.
     */
    boolean findCharacteristics() {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            return false;
        }
        writeCharacteristic = service.getCharacteristic(WRITE_UUID);
        notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
        return writeCharacteristic != null && notifyCharacteristic != null;
    }

    /**
     * The steps run in order and stop at the first failure. A missing descriptor returns false
     * after setCharacteristicNotification has already run. In the tests, a peer that does not
     * allow notification makes this step fail with -1103.
     */
    boolean enableNotify(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        return gatt.setCharacteristicNotification(characteristic, true) && descriptor != null
                && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && gatt.writeDescriptor(descriptor);
    }

    @Override
    void notifyStatus(int status) {
        // Cleared before the listener hears the status, so a listener that calls disconnect from
        // onStateChanged gets no second -1103. After a 0 it still gets -1101, because connected is
        // true.
        settingUp = false;
        super.notifyStatus(status);
    }

    /**
     * The status 133 retry goes on only while Bluetooth is on and the caller has not disconnected.
     */
    boolean canReconnect() {
        // Because disconnect sets gatt to null first, a retry that is pending when the caller
        // disconnects stops here.
        return adapter != null && adapter.isEnabled() && gatt != null;
    }

    /**
     * Waits, a few seconds at most, for GattCallback's answer to the write.
     */
    @Override
    public synchronized int send(byte[] cmd, byte[] data) {
        if (!isConnected()) {
            return -1100;
        }

        // Type byte 3 for this transport. For example, cmd {0x10} and data {7} give {3, 0x10, 0,
        // 1, 7}, as the BLE test checks.
        byte[] sendData = buildPacket((byte) 3, cmd, data);
        Log.debug("BleHandler", "Send ==> " + HexUtil.toHex(sendData));
        writeLatch = new CountDownLatch(1);
        writeCharacteristic.setValue(sendData);
        try {
            // -1001 covers a write the stack refuses, no answer within WRITE_TIMEOUT_S, an
            // interrupt, and an answer that leaves writeSuccess false.
            if (!gatt.writeCharacteristic(writeCharacteristic)
                    || !writeLatch.await(WRITE_TIMEOUT_S, TimeUnit.SECONDS)) {
                Log.error("BleHandler", "Send failed");
                return -1001;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so the caller's thread can still see
            // it.
            Thread.currentThread().interrupt();
            return -1001;
        }
        return writeSuccess ? 0 : -1001;
    }

    @Override
    public int disconnect() {
        // Drops every task posted through mainHandler, including scanTimeoutTask.
        super.disconnect();
        stopScan();
        BluetoothGatt link = gatt;
        // Nulled before disconnect() and close(), so canReconnect already returns false when the
        // link's own disconnect is reported.
        gatt = null;
        if (link != null) {
            link.disconnect();
            link.close();
        }
        notifyCharacteristic = null;
        writeCharacteristic = null;
        synchronized (lock) {
            // -1101 when the link was up and -1103 during setup. When the link was already lost
            // and reported, nothing is sent, so a loss is reported once.
            if (isConnected()) {
                notifyStatus(-1101);
            } else if (settingUp) {
                notifyStatus(-1103);
            }
        }
        return 0;
    }

}
