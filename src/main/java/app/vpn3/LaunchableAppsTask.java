package app.vpn3;

import io.flutter.plugin.common.MethodChannel.Result;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import vpn.channel.VpnChannelHandler;

/**
 * Lists launchable apps and posts the result to the handler's thread.
 */
public final class LaunchableAppsTask implements Runnable {
    public final VpnChannelHandler appLister;
    public final boolean includeSystemApps;
    public final Handler handler;
    public final Result resultCallback;

    public LaunchableAppsTask(VpnChannelHandler appLister, boolean includeSystemApps, Handler handler, Result resultCallback) {
        this.appLister = appLister;
        this.includeSystemApps = includeSystemApps;
        this.handler = handler;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void run() {
        VpnChannelHandler lister = this.appLister;
        boolean includeSystem = this.includeSystemApps;
        ArrayList list = null;
        try {
            list = lister.listLaunchableApps(includeSystem);
        } catch (Exception e) {
            Log.w("MainChannels", "listLaunchableApps 실패", e);
        }
        // The list is null when listLaunchableApps threw, so the callback must accept null.
        ResultReplyTask task = new ResultReplyTask(list, 15, this.resultCallback);
        handler.post(task);
    }
}
