// Stand-in for a Play Billing library internal: the holder whose field a compare-and-set updater works on.
package com.google.android.gms.internal.play_billing;

public class F1 {
    public volatile Object a;
}
