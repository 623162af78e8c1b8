/*
 * Shows a long crash toast from a background thread; Looper.prepare gives that thread the message
 * loop a Toast needs, and Looper.loop keeps it running.
 */
package app.crash;

import android.os.Looper;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
    public final CrashLogger handler;

    public ToastRunnable(CrashLogger handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        Toast.makeText(handler.context.getApplicationContext(), "unknown exception and exiting...", Toast.LENGTH_LONG).show();
        Looper.loop();
    }
}
