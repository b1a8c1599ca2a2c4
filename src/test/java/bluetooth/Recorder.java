/*
 * Records what a handler reports, as short strings in a CopyOnWriteArrayList, because reports come
 * from the main thread and from worker threads while the test thread reads the list. It also
 * starts connect() on its own thread and pumps the main Looper until that call ends.
 */
package bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import util.HexUtil;

/**
 * The caller's listener in the tests: records what the handler reports, one line each.
 */
class Recorder implements ConnectCallback {

    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onDeviceFound(int resultCode, BluetoothDevice device) {
        // A null device marks the end of a scan, so it is recorded as "end" with the code;
        // otherwise the address is recorded.
        events.add(device == null ? "end " + resultCode : "found " + device.getAddress());
    }

    @Override
    public void onStateChanged(int resultCode) {
        events.add("state " + resultCode);
    }

    @Override
    public void onDataReceived(byte[] data) {
        events.add("data " + HexUtil.toHex(data));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 500 × 10 ms, about 5 s, and returns quietly if the condition never
        // holds; the assertion after it then fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Starts handler.connect(name, 5 s) on its own thread, as a caller does.
     */
    static FutureTask<Integer> startConnect(ConnectionHandler handler, String name) {
        FutureTask<Integer> task = new FutureTask<>(() -> handler.connect(name, 5000));
        new Thread(task).start();
        return task;
    }

    /**
     * Runs the main Looper, moving its clock on by step each turn, until the task ends.
     */
    static int finish(FutureTask<Integer> task, Duration step) throws Exception {
        // Each turn runs the main Looper's due tasks and sleeps 10 ms so the connect thread can
        // progress. With a 100 ms step, 50 turns cover the 5000 ms timeout.
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
        // Waiting at most 1 s makes a task that never ends fail with a TimeoutException instead of
        // hanging the test.
        return task.get(1, TimeUnit.SECONDS);
    }

}
