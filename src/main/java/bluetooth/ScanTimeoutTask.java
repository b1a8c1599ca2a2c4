/*
 * When run, reports -1112 with no device through notifyResult, unless the handler is already
 * connected.
 */
package bluetooth;

class ScanTimeoutTask implements Runnable {

    final BleHandler handler;

    ScanTimeoutTask(BleHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!handler.isConnected()) {
            handler.notifyResult(-1112, null);
        }
    }

}
