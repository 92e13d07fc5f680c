/*
 * Gives every thread it creates the fixed name SingBoxCore, nothing else.
 */
package app.vpn3;

import java.util.concurrent.ThreadFactory;

public final class CoreThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "SingBoxCore");
    }
}
