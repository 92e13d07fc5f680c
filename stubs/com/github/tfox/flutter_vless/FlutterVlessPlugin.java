// Stand-in for flutter_vless's Android plugin: "startVless" takes the Xray config (its API inbound
// gives the stats port) and starts the Xray service, "stopVless" stops it.
package com.github.tfox.flutter_vless;

import android.content.Context;
import android.content.Intent;

import com.github.tfox.flutter_vless.xray.service.XrayVPNService;

import config.ServerConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v2ray.V2RayManager;

public final class FlutterVlessPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private Context context;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_vless");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intent service = new Intent(context, XrayVPNService.class);
        if ("startVless".equals(call.method)) {
            try {
                JSONObject config = new JSONObject(String.valueOf((Object) call.argument("config")));
                JSONObject api = config.optJSONObject("api");
                String apiTag = api != null ? api.optString("tag", "api") : "api";
                JSONArray inbounds = config.optJSONArray("inbounds");
                V2RayManager.serverConfig = null;
                for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                    JSONObject inbound = inbounds.getJSONObject(i);
                    if (apiTag.equals(inbound.optString("tag"))) V2RayManager.serverConfig = new ServerConfig(inbound.getInt("port"));
                }
            } catch (JSONException e) {
                result.error("INVALID_CONFIG", e.getMessage(), null);
                return;
            }
            context.startService(service);
            result.success(null);
        } else if ("stopVless".equals(call.method)) {
            context.stopService(service);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
