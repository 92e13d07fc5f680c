// Stand-in for a Play Billing library internal: starts the given work at once on the calling thread.
package com.google.android.gms.internal.play_billing;

public final class s0_2 {
    public static void k(Runnable runnable) {
        runnable.run();
    }
}
