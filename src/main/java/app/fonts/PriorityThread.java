/*
 * Font worker thread that drops to background priority inside run(), because
 * Process.setThreadPriority affects only the calling thread.
 */
package app.fonts;

import android.os.Process;

public final class PriorityThread extends Thread {
    public final int priority;

    public PriorityThread(Runnable runnable) {
        super(runnable, "fonts-androidx");
        priority = FontLoader.BACKGROUND_THREAD_PRIORITY;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(priority);
        super.run();
    }
}
