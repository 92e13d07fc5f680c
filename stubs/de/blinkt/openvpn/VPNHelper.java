// Stand-in for the OpenVPN engine's VPNHelper (de.blinkt.openvpn): keeps the profile it is given
// (config, credentials, name, apps that bypass the VPN) and the state and status that the engine's
// status broadcasts report; starting hands the config to the tunnel manager, which reports its
// state. No OpenVPN process runs and nothing is tunnelled.
package de.blinkt.openvpn;

import android.app.Activity;

import java.util.List;

import org.json.JSONObject;

import tunnel.TunnelManager;

public class VPNHelper {
    public static String config, username, password, name;
    public static List<String> bypassPackages;
    public static VPNHelper instance;
    public Activity activity;
    public JSONObject status;
    public String stage = "DISCONNECTED";

    public VPNHelper(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    public void startVPNThread() {
        new TunnelManager(activity.getApplicationContext()).start(config);
    }

    public static void setStage(VPNHelper helper, String state) {
        helper.stage = state;
    }
}
