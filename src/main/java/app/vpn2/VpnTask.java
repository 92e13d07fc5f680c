/*
 * Runnable whose action depends on taskId. Id 0 sends the value 4 to the VPN state event sink, and
 * any id other than 0 and 1 force-releases a TUN file descriptor lease that is still outstanding.
 */
package app.vpn2;

import io.flutter.plugin.common.EventChannel.EventSink;

import android.util.Log;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import app.vpn3.TunFdLease;

public final class VpnTask implements Runnable {

    public final int taskId;

    public VpnTask(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                EventSink sink = VpnStateBridge.eventSink;
                // If no Flutter listener is attached, the event is dropped.
                if (sink != null) {
                    sink.success(4);
                    return;
                }
                return;
            case 1:
                int unused = AlarmManagerSchedulerBroadcastReceiver.alarms;
                return;
            default:
                // Checking, recording the closed generation and releasing all happen under
                // TunFdLease's lock, so a concurrent lease or return cannot interleave.
                synchronized (TunFdLease.INSTANCE) {
                    // A null leasedFd means the lease was already returned, so nothing is logged
                    // or closed.
                    if (TunFdLease.leasedFd != null) {
                        // Logs a warning with the fd number and its generation before the
                        // descriptor is released.
                        Log.w("TunFdLease", "\u26a0\ufe0f TUN fd \uc784\ub300\uac00 10\ucd08 \uc548\uc5d0 \ubc18\ud658\ub418\uc9c0 \uc54a\uc544 \ub2eb\uc74c(fd=" + TunFdLease.leasedFdNumber + " gen=" + TunFdLease.leasedGeneration + ")");
                        TunFdLease.closedGeneration = TunFdLease.leasedGeneration;
                        TunFdLease.releaseLeasedFd();
                    }
                }
                return;
        }
    }
}
