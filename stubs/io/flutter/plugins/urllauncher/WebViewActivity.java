// Stand-in for url_launcher's web view screen: shows the URL in a WebView and closes on the
// plugin's "close action" broadcast.
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.vpn.EventReceiver;

public class WebViewActivity extends Activity {
    public static final String ACTION_CLOSE = "close action";
    private final EventReceiver receiver = new EventReceiver(2, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) webView.loadUrl(url);
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(ACTION_CLOSE), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
