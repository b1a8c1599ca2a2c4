/*
 * Reads an SPP socket stream on its own thread and passes each chunk of bytes to the owning
 * SppHandler. start sets the running flag and launches the thread, and stop clears the flag and
 * closes the stream. A read error whose message begins with "bt socket closed" is reported as a
 * disconnect and ends the loop. Other errors are logged, and reading goes on while running stays
 * set.
 */
package bluetooth;

import java.io.IOException;
import java.io.InputStream;

import util.HexUtil;
import util.Log;

public class InputReader implements Runnable {

    private SppHandler owner;
    private InputStream inputStream;
    private boolean running = false;

    public InputReader(SppHandler owner, InputStream inputStream) {
        this.owner = owner;
        this.inputStream = inputStream;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        inputStream = null;
    }

    @Override
    public void run() {
        byte[] temp = new byte[256];
        int len;
        while (running) {
            try {
                // A read that returns 0 or -1 only leaves the inner loop; the outer loop calls
                // read again until running is cleared.
                while ((len = inputStream.read(temp)) > 0) {
                    // The bytes are copied into an array of exactly len bytes, so the owner never
                    // sees stale bytes from the reused 256-byte buffer. For example, a 10-byte
                    // read yields a 10-byte array.
                    byte[] data = new byte[len];
                    System.arraycopy(temp, 0, data, 0, len);
                    Log.debug("SppHandler", "Recv <== " + HexUtil.toHex(data));
                    owner.notifyData(data);
                }
            } catch (Exception e) {
                Log.error("SppHandler", "Recv failed: " + e.getMessage());
                // Only this message ends the thread. For example, an IOException with a null
                // message is logged and reading is tried again.
                if (e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("bt socket closed")) {
                    owner.notifyDisconnected();
                    running = false;
                }
            }
        }
    }

}
