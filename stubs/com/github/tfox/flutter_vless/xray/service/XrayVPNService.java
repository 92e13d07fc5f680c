// Stand-in for flutter_vless's Xray service: while started it holds the connection state and runs
// the stats timer that asks the xray binary for traffic; the core's tunnel itself is not built.
package com.github.tfox.flutter_vless.xray.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import app.power.PowerSettings;

import app.xray.XrayStatsTimer;

import v2ray.V2RayManager;
import v2ray.V2RayState;

public class XrayVPNService extends Service {
    private XrayStatsTimer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (timer == null) {
            V2RayManager.state = V2RayState.V2RAY_CONNECTING;
            PowerSettings.statsTicks = 0;
            PowerSettings.lastUplink = 0;
            PowerSettings.lastDownlink = 0;
            timer = new XrayStatsTimer(this);
            timer.start();
            V2RayManager.state = V2RayState.V2RAY_CONNECTED;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            V2RayManager.state = V2RayState.V2RAY_DISCONNECTED;
            sendBroadcast(new Intent("com.github.tfox.flutter_vless.xray.V2RAY_CONNECTION_INFO").putExtra("STATE", V2RayManager.state));
            timer = null;
        }
        super.onDestroy();
    }
}
