/*
 * Opens a screen without a title bar whose WebView loads the URL from the starting intent's "url"
 * extra. The screen closes when the back button is tapped.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the manual page given in the "url" extra inside the app.
 */
public class WebManualActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so the title bar is removed
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_manual);

        findViewById(R.id.btnBack).setOnClickListener(this);

        WebView webView = (WebView) findViewById(R.id.web_manual);
        // Links open in this view rather than in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        // Only the back button is wired to this listener, so finish is its single action.
        if (v.getId() == R.id.btnBack)
            finish();
    }
}
