/*
 * Compares its generation with the counter a second time after the core is running. It resets the
 * service's tunnel flags, creates and starts the libbox service from the config text, and reports
 * the outcome as an established or failed broadcast limited to the app's own package. On failure
 * it also shuts the tunnel down with the stop token and reason error.
 */
package app.vpn3;

import android.content.Intent;
import android.util.Log;

import com.pridatra.fastconnect.SingBoxVpnService;

import io.nekohasekai.libbox.Libbox;

/**
 * Starts the sing-box core for one start request. The generation ties it to
 * SingBoxVpnService.counter, so a superseded request shuts down instead of starting.
 */
public final class CoreStartTask implements Runnable {
    public final SingBoxVpnService service;
    public final String config;
    public final int generation;
    /**
     * Passed to shutdownTunnel on both the cancelled path and the failure path.
     */
    public final int stopToken;

    public CoreStartTask(SingBoxVpnService service, String config, int generation, int stopToken) {
        this.service = service;
        this.config = config;
        this.generation = generation;
        this.stopToken = stopToken;
    }

    @Override
    public final void run() {
        String configText = this.config;
        SingBoxVpnService svc = service;
        int gen = this.generation;
        int token = this.stopToken;
        // A newer start request has superseded this one
        if (gen != SingBoxVpnService.counter.get()) {
            Log.d("SingBoxVpn", "취소된 시작 요청(run=" + gen + ") → 코어를 띄우지 않는다");
            svc.shutdownTunnel(token, "app");
            return;
        }
        // Clears leftovers from an earlier attempt first, so a stale tunnelUp or establishFailed
        // value cannot colour this run's result.
        svc.closeResources();
        svc.tunnelUp = false;
        svc.closedBroadcastSent = false;
        svc.establishFailed = false;
        try {
            svc.setupLibbox();
            (svc.boxService = Libbox.newService(configText, svc)).start();
            svc.tunnelUp = true;
            Log.d("SingBoxVpn", "코어 시작됨(sing-box " + Libbox.version() + ")");
            // The counter may have moved while the core was starting; a superseded run then sends
            // no established broadcast.
            if (gen == SingBoxVpnService.counter.get()) {
                Intent intent = new Intent("com.pridatra.fastconnect.VPN_ESTABLISHED");
                intent.setPackage(svc.getPackageName());
                svc.sendBroadcast(intent);
            }
        } catch (Throwable error) {
            Log.e("SingBoxVpn", "코어 시작 실패", error);
            // establishFailed was cleared above, so true here means it was set during this
            // attempt.
            String reason = svc.establishFailed ? "device_busy" : "core_start";
            Intent intent = new Intent("com.pridatra.fastconnect.VPN_ESTABLISH_FAILED");
            intent.setPackage(svc.getPackageName());
            intent.putExtra("reason", reason);
            String detail = error.getMessage();
            // A message-less exception falls back to its simple class name, e.g. a bare
            // NullPointerException gives detail "NullPointerException".
            if (detail == null) {
                detail = error.getClass().getSimpleName();
            }
            intent.putExtra("detail", detail);
            svc.sendBroadcast(intent);
            svc.shutdownTunnel(token, "error");
        }
    }
}
