/*
 * Runs each task the executor submits on a new PriorityThread.
 */
package app.fonts;

import java.util.concurrent.ThreadFactory;

public final class FontThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new PriorityThread(runnable);
    }
}
