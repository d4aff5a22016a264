/*
 * Shows a bundled HTML page: a WebView created in code fills the activity and loads
 * acknowledge.html from the app's assets.
 */
package com.briviLin.iwp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AcknowledgeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/acknowledge.html");
    }

}
