// Stand-in for Google's datatransport alarm receiver, which runs a scheduled upload when its alarm
// fires; here it counts the alarms it received in `alarms`.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmManagerSchedulerBroadcastReceiver extends BroadcastReceiver {
    public static int alarms;

    @Override
    public void onReceive(Context context, Intent intent) {
        alarms++;
    }
}
