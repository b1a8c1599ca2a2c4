/*
 * Calls the handler's onTimeout when run, on whichever thread or queue runs it.
 */
package bluetooth;

class DelayedTask implements Runnable {

    final ConnectionHandler handler;

    DelayedTask(ConnectionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.onTimeout();
    }

}
