/*
 * Tests SppHandler, the classic transport, under Robolectric. The shadow device hands out one
 * RFCOMM socket whose connect, input and output the tests control. Broadcasts sent through the
 * application reach the handler's receivers once the main Looper idles. Error codes, scanning,
 * sending, receiving, loss reporting and the blocking find-and-connect flow are each checked
 * through Recorder's ordered events.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import util.AppContext;

@RunWith(RobolectricTestRunner.class)
public class SppHandlerTest {

    private final Recorder recorder = new Recorder();
    private final SppHandler handler = new SppHandler();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = device("00:11:22:33:44:55", "Dev", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        handler.setConnectCallback(recorder);
    }

    @After
    public void tearDown() {
        handler.disconnect();
    }

    private BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice found = adapter.getRemoteDevice(address);
        shadowOf(found).setName(name);
        shadowOf(found).setType(type);
        return found;
    }

    private void broadcast(String action, BluetoothDevice found) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Idling runs the receiver now, so the assertions that follow see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one socket that the shadow device hands out. */
    private BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void errorCodesForMissingOffOrFailingBluetooth() throws IOException {
        // A process-wide shadow setting, switched back on below before the remaining checks.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-1108, handler.startScan());
        // A new BleHandler gives the same -1108 through its own prepare.
        assertEquals(-1108, new BleHandler().connect2(device));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(adapter).setEnabled(false);
        assertEquals(-1104, handler.connect2(device));
        assertEquals(-1104, new BleHandler().startScan());
        shadowOf(adapter).setEnabled(true);

        assertEquals(-1100, handler.send(new byte[] {1}, null));
        // The socket will fail to connect, so connect2 returns -1103, reports it once and leaves
        // the handler disconnected.
        shadowOf(socket()).setConnectException(new IOException("refused"));
        socket().close();
        assertEquals(-1103, handler.connect2(device));
        assertFalse(handler.isConnected());
        assertEquals(List.of("state -1103"), recorder.events);
    }

    @Test
    public void scanReportsClassicDevicesUntilDiscoveryEnds() {
        assertEquals(0, handler.startScan());
        // The LE-only device is not reported, and the classic one is. The end of discovery then
        // reports -1114.
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", "Le", BluetoothDevice.DEVICE_TYPE_LE));
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(List.of("found 00:11:22:33:44:55", "end -1114"), recorder.events);

        handler.stopScan();
        // stopScan cancels the adapter's discovery.
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void connectOpensTheSocketOnce() throws IOException {
        assertEquals(0, handler.connect2(device));
        assertTrue(socket().isConnected());
        // A second connect2 on an open socket is refused with -1102, and no second "state 0"
        // follows.
        assertEquals(-1102, handler.connect2(device));
        assertEquals(-1102, handler.startScan());
        assertEquals(List.of("state 0"), recorder.events);
    }

    @Test
    public void sendWritesOnePacketEach() throws IOException {
        handler.connect2(device);
        assertEquals(0, handler.send(new byte[] {0x10, 0x20}, new byte[] {1, 2, 3}));
        assertEquals(0, handler.send(new byte[] {0x11}, null));
        byte[] written = new byte[12];
        assertEquals(12, shadowOf(socket()).getOutputStreamSink().read(written));
        // Two packets, read back to back: 3, cmd 0x10 0x20, length 0 3, data 1 2 3 make 8 bytes,
        // then 3, 0x11, length 0 0 make 4, for 12 in all.
        assertArrayEquals(new byte[] {3, 0x10, 0x20, 0, 3, 1, 2, 3, 3, 0x11, 0, 0}, written);

        // With the sink closed, the write fails and send returns -1001.
        shadowOf(socket()).getOutputStreamSink().close();
        assertEquals(-1001, handler.send(new byte[] {1}, null));
    }

    @Test
    public void receivedBytesReachTheListener() throws Exception {
        handler.connect2(device);
        shadowOf(socket()).getInputStreamFeeder().write(new byte[] {0x0A, (byte) 0xFF});
        // The reader thread delivers the bytes, so the test waits until both events are in.
        Recorder.await(() -> recorder.events.size() == 2);
        assertEquals(List.of("state 0", "data 0AFF"), recorder.events);
    }

    @Test
    public void aclBroadcastReportsTheLossOnce() throws IOException {
        // The shadow's socket knows no peer; a real one is made for its device.
        ReflectionHelpers.setField(socket(), "mDevice", device);
        handler.connect2(device);
        // A drop broadcast for another device leaves the link up.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("00:11:22:33:44:77", "Other", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertTrue(handler.isConnected());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
        // The loss was already reported, so this disconnect adds nothing.
        handler.disconnect();
        assertEquals(List.of("state 0", "state -1101"), recorder.events);
    }

    @Test
    public void readerReportsTheLossOnlyWhenTheSocketIsClosed() throws InterruptedException {
        handler.connect2(device);
        // The first read fails with a timeout message, which must not end the link. The second
        // fails with a closed-socket message, which must report -1101.
        new InputReader(handler, new ByteArrayInputStream(new byte[0]) {
            int reads = 0;

            @Override
            public int read(byte[] buffer) throws IOException {
                throw new IOException(++reads == 1 ? "read timed out" : "bt socket closed, read return: -1");
            }
        }).start();
        Recorder.await(() -> recorder.events.size() == 2);
        assertEquals(List.of("state 0", "state -1101"), recorder.events);
    }

    @Test
    public void findAndConnectTakesTheNamedDevice() throws Exception {
        FutureTask<Integer> task = Recorder.startConnect(handler, "Dev");
        // Waits until connect's thread has started discovery.
        Recorder.await(adapter::isDiscovering);
        // Holds the socket's connect, so the end of discovery arrives while the link is still
        // being made.
        shadowOf(socket()).blockConnect();
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        // Cancelling discovery for the connect brings its end while the socket still connects.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        Thread.sleep(100);
        // The end of discovery did not end connect while a found device was connecting.
        assertFalse(task.isDone());
        shadowOf(socket()).unblockConnect();
        assertEquals(0, Recorder.finish(task, Duration.ZERO));
        assertTrue(socket().isConnected());

        // The caller's listener is back once connect() returns.
        handler.disconnect();
        // "state 0" went to the adapter listener that connect swapped in, so Recorder only sees
        // the -1101 after its listener is restored.
        assertEquals(List.of("state -1101"), recorder.events);
    }

    @Test
    public void findAndConnectGivesUpWhenTheTimeRunsOut() throws Exception {
        FutureTask<Integer> task = Recorder.startConnect(handler, "Dev");
        Recorder.await(adapter::isDiscovering);
        // A device with another name is ignored, so no connect starts.
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:77", "Other", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        // 100 ms steps reach the 5000 ms timeout. No device was connecting, so the result is
        // -1112.
        assertEquals(-1112, Recorder.finish(task, Duration.ofMillis(100)));
        assertFalse(handler.isConnected());
        // connect's finally block stopped the scan, which ends discovery.
        assertFalse(adapter.isDiscovering());
    }

}
