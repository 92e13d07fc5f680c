/*
 * Builds the launchable app list through the channel handler, with leanback entries included only
 * when asked. It then posts a ResultReplyTask carrying the list, the code 15 and the result
 * callback to the given handler. Reading the list and posting the reply happen on whichever thread
 * runs this task.
 */
package app.vpn3;

import io.flutter.plugin.common.MethodChannel.Result;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import vpn.channel.VpnChannelHandler;

public final class LaunchableAppsTask implements Runnable {
    public final VpnChannelHandler channelHandler;
    public final boolean includeLeanback;
    public final Handler handler;
    public final Result resultCallback;

    public LaunchableAppsTask(VpnChannelHandler channelHandler, boolean includeLeanback, Handler handler, Result resultCallback) {
        this.channelHandler = channelHandler;
        this.includeLeanback = includeLeanback;
        this.handler = handler;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void run() {
        ArrayList list = null;
        try {
            list = channelHandler.listLaunchableApps(includeLeanback);
        } catch (Exception e) {
            Log.w("MainChannels", "listLaunchableApps 실패", e);
        }
        // The list is null when listLaunchableApps threw, so the callback must accept null.
        handler.post(new ResultReplyTask(list, 15, this.resultCallback));
    }
}
