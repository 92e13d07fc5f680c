// Stand-in for url_launcher's Android plugin: "launch" opens a URL in the web view screen (with
// useWebView) or in a browser, "closeWebView" sends the web view screen's close broadcast.
package io.flutter.plugins.urllauncher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class UrlLauncherPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private Context context;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "plugins.flutter.io/url_launcher_android");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("launch".equals(call.method)) {
            String url = call.argument("url");
            // Only url and useWebView are read; url_launcher also applies enableJavaScript,
            // enableDomStorage and headers.
            Intent intent = Boolean.TRUE.equals(call.argument("useWebView"))
                    ? new Intent(context, WebViewActivity.class).putExtra("url", url)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            result.success(true);
        } else if ("closeWebView".equals(call.method)) {
            context.sendBroadcast(new Intent(WebViewActivity.ACTION_CLOSE));
            result.success(null);
        } else {
            // This includes url_launcher's canLaunch, which gets "not implemented" here.
            result.notImplemented();
        }
    }
}
