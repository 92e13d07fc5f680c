package app.vpn3;

import android.system.OsConstants;
import android.util.Log;

/** Kills the mihomo process that is still alive 2 s after its SIGTERM. */
public final class MihomoKillTask implements Runnable {
    public final int pid;
    public final String reason;

    public MihomoKillTask(int pid, String reason) {
        this.pid = pid;
        this.reason = reason;
    }

    @Override
    public final void run() {
        if (TunFdLease.signalMihomo(pid, OsConstants.SIGKILL)) {
            Log.w("TunFdLease", "TUN 닫힘(" + reason + ") 2초 뒤에도 mihomo(pid=" + pid + ") 살아 있음 → SIGKILL");
        }
    }
}
