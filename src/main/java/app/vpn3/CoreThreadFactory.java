package app.vpn3;

import com.pridatra.fastconnect.SingBoxVpnService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Every thread it makes is named "SingBoxCore", which tells core work apart in logs and thread
 * dumps.
 */
public final class CoreThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        ExecutorService executorService = SingBoxVpnService.singleExecutor;
        return new Thread(runnable, "SingBoxCore");
    }
}
