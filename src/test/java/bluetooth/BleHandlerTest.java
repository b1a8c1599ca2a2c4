/*
 * Tests BleHandler under Robolectric against a shadow peer. The interceptor gives each new link a
 * service built from the same UUID strings BleHandler looks for. The tests then drive the platform
 * callbacks by hand through the newest link's BluetoothGattCallback. Recorder turns each report
 * into a string, so every test compares the full ordered list of events. tearDown disconnects, so
 * no link or posted task carries into the next test.
 */
package bluetooth;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import util.AppContext;

@RunWith(RobolectricTestRunner.class)
public class BleHandlerTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    private final Recorder recorder = new Recorder();
    /**
     * A fresh handler per test, not getInstance, so no link or flag from an earlier test remains.
     */
    private final BleHandler handler = new BleHandler();
    private final BluetoothGattService service = new BluetoothGattService(uuid("1"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("3"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    private static UUID uuid(String number) {
        // uuid("1"), uuid("2") and uuid("3") give strings equal to BleHandler's SERVICE_UUID,
        // WRITE_UUID and NOTIFY_UUID.
        return UUID.fromString("6E40000" + number + "-B5A3-F393-E0A9-E50E24DCCA9E");
    }

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(notify);
        // Same UUID string as BleHandler's CCCD_UUID, so enableNotify finds a descriptor to write.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0));
        // The peer: each new link offers the serial service and lets its notify characteristic notify.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
        });
        handler.setConnectCallback(recorder);
    }

    @After
    public void tearDown() {
        handler.disconnect();
    }

    private List<BluetoothGatt> gatts() {
        return shadowOf(device).getBluetoothGatts();
    }

    private BluetoothGatt gatt() {
        // Retries and reconnects each add a link, and earlier ones are closed, so the tests always
        // act on the last one.
        return gatts().get(gatts().size() - 1);
    }

    /** The platform's callback on the newest link: the shadow's simulate calls closed links too. */
    private void linkChange(int status, int state) {
        BluetoothGattCallback callback = shadowOf(gatt()).getGattCallback();
        callback.onConnectionStateChange(gatt(), status, state);
    }

    private void connectLink() {
        assertEquals(0, handler.connect2(device));
        // By the time this returns, the tests find "state 0" already recorded, so MTU, discovery
        // and the descriptor write all finish inside this callback.
        linkChange(GATT_SUCCESS, STATE_CONNECTED);
    }

    private void scanFinds() {
        // Queued before startScan is called, so the scanner reports it inside that call.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, 0));
    }

    @Test
    public void scanReportsDevicesAndErrorsAndEndsAfterItsPeriod() {
        scanFinds();
        assertEquals(0, handler.startScan());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("found " + ADDRESS, "end 3", "end -1112"), recorder.events);
    }

    @Test
    public void connectSetsUpTheSerialLink() {
        connectLink();
        assertEquals(List.of("state 0"), recorder.events);
        // The latest written bytes are the notification-enable value, so enabling notifications is
        // the last write of setup.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
        // While connected, both entry points refuse with -1102 instead of dropping the link.
        assertEquals(-1102, handler.connect2(device));
        assertEquals(-1102, handler.startScan());
    }

    @Test
    public void status133IsRetriedTwiceThenFails() {
        assertEquals(0, handler.connect2(device));
        for (int i = 0; i < 3; i++) {
            // The first two 133 disconnects each start a new link and the third gives up, so there
            // are three links, the last one closed, and a single -1103.
            linkChange(133, STATE_DISCONNECTED);
        }
        assertEquals(3, gatts().size());
        assertTrue(shadowOf(gatt()).isClosed());
        assertEquals(List.of("state -1103"), recorder.events);
    }

    @Test
    public void aFailedStepDropsTheLink() {
        connectLink();
        // An MTU answer of 185 on a link that is already up closes it and reports -1101.
        shadowOf(gatt()).getGattCallback().onMtuChanged(gatt(), 185, GATT_SUCCESS);
        assertTrue(shadowOf(gatt()).isClosed());
        // Notifications refused: the step after service discovery fails.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        connectLink();
        // No service at all: discovery itself is refused.
        shadowOf(device).setGattConnectionInterceptor(null);
        connectLink();

        assertTrue(shadowOf(gatt()).isClosed());
        // Trace: the first link comes up and is dropped, giving 0 then -1101; the two later links
        // never finish setup, giving -1103 each.
        assertEquals(List.of("state 0", "state -1101", "state -1103", "state -1103"), recorder.events);
    }

    @Test
    public void sendWritesThePacketAndReturnsTheWriteResult() {
        assertEquals(-1100, handler.send(new byte[] {1}, null));
        connectLink();
        // Packet: type 3, cmd 0x10, length 0 1, data 7.
        assertEquals(0, handler.send(new byte[] {0x10}, new byte[] {7}));
        assertArrayEquals(new byte[] {3, 0x10, 0, 1, 7}, shadowOf(gatt()).getLatestWrittenBytes());
        // A write the peer rejects must make send return -1001 rather than 0.
        shadowOf(gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        assertEquals(-1001, handler.send(new byte[] {0x10}, null));
    }

    @Test
    public void notificationsReachTheListener() {
        connectLink();
        notify.setValue(new byte[] {0x55, 0x66});
        // The notified bytes 0x55 0x66 reach Recorder as "data 5566".
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), notify);
        assertEquals(List.of("state 0", "data 5566"), recorder.events);
    }

    @Test
    public void disconnectAndLinkLossReportTheLossOnce() {
        connectLink();
        // Disconnecting an up link reports -1101 and closes that link.
        handler.disconnect();
        assertTrue(shadowOf(gatt()).isClosed());
        connectLink();
        // A loss with status 8 reports -1101 itself, so the disconnect after it adds no event.
        linkChange(8, STATE_DISCONNECTED);
        handler.disconnect();
        assertEquals(List.of("state 0", "state -1101", "state 0", "state -1101"), recorder.events);
    }

    @Test
    public void findAndConnectTakesTheScannedDevice() throws Exception {
        scanFinds();
        // Finds the device by address, which acceptDevice accepts as well as a name.
        FutureTask<Integer> task = Recorder.startConnect(handler, ADDRESS);
        // ConnectTask logs once connect2 has started the link.
        Recorder.await(() -> !ShadowLog.getLogsForTag("BtHandler").isEmpty());
        linkChange(GATT_SUCCESS, STATE_CONNECTED);
        // A zero step runs posted tasks without moving the clock, so the 5000 ms timeout never
        // fires here.
        assertEquals(0, Recorder.finish(task, Duration.ZERO));
        assertTrue(handler.isConnected());
    }

    @Test
    public void findAndConnectFailsWhenTheLinkNeverComesUp() throws Exception {
        scanFinds();
        FutureTask<Integer> task = Recorder.startConnect(handler, ADDRESS);
        Recorder.await(() -> !ShadowLog.getLogsForTag("BtHandler").isEmpty());
        // 100 ms steps reach the 5000 ms timeout after 50 turns. A device is then connecting, so
        // the result is -1103, and there is still one link because no retry starts.
        assertEquals(-1103, Recorder.finish(task, Duration.ofMillis(100)));
        assertEquals(1, gatts().size());
    }

}
