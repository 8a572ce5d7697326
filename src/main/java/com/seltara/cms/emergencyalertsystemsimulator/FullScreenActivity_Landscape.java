/*
 * Shows alert page code full screen in a WebView with the system bars hidden. onCreate loads the
 * bundled fullscreen.html, and once that page has finished loading, the WebViewClient passes the
 * intent's "videoCode" string to the page's sendWebpageCode as Base64. The order matters: the
 * javascript: URL can only call into the page after its script has loaded.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.UnsupportedEncodingException;

// Shows the alert full screen, as ScreenRecorder_Landscape does, without recording it
public class FullScreenActivity_Landscape extends AppCompatActivity {
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_view);
        hideSystemBars();
        // The action bar is hidden as well as the system bars, so only the WebView fills the
        // screen.
        getSupportActionBar().hide();

        myWebView = findViewById(R.id.webviewFullscreen);

        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        myWebView.getSettings().setAllowFileAccess(true);
        // The bridge is registered under "Android" before the page loads, so it is there from the
        // page's first script.
        myWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        myWebView.getSettings().setBuiltInZoomControls(false);
        myWebView.getSettings().setDisplayZoomControls(false);

        myWebView.loadUrl("file:android_asset/webpage/fullscreen.html");
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String inputString = getIntent().getStringExtra("videoCode");
                byte[] myByte = new byte[0];
                // UTF-8 is a charset every Java runtime supports, so the catch is not reached and
                // myByte holds the string's UTF-8 bytes.
                try {
                    myByte = inputString.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // NO_WRAP Base64 gives one line of letters, digits, '+', '/' and '=', so the page
                // code can sit inside the double-quoted JavaScript string below whatever quotes or
                // newlines it holds; for example "<h1>" becomes "PGgxPg==".
                String html = Base64.encodeToString(myByte, Base64.NO_WRAP);
                myWebView.loadUrl("javascript:sendWebpageCode(\"" + html + "\");");
            }
        });
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        // When the window gives no insets controller, the bars are left as they are.
        if (windowInsetsController == null) {
            return;
        }
        // Bars brought in by a swipe show only for a moment and then hide again.
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    // The bridge "Android" of the full screen page; the page calls nothing on it
    public static class JavaScriptInterface {

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
        }
    }
}
