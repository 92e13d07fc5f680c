package io.flutter.plugin.platform;

import android.system.OsConstants;
import android.util.Log;

import app.vpn3.TunFdLease;

/** Kills the mihomo process that is still alive 2 s after its SIGTERM. */
public final class d_2 implements Runnable {
    public final int a;
    public final String b;

    public d_2(int a, String b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        if (TunFdLease.signalMihomo(a, OsConstants.SIGKILL)) {
            Log.w("TunFdLease", "TUN 닫힘(" + b + ") 2초 뒤에도 mihomo(pid=" + a + ") 살아 있음 → SIGKILL");
        }
    }
}
