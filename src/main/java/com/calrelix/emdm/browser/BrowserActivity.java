/*
 * Single-page browser screen: the user types an address and presses the keyboard action key, and
 * the page loads into the one WebView.
 */
package com.calrelix.emdm.browser;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.calrelix.emdm.R;

/**
 * The safe browser: an address field and the page, which stays inside this screen.
 */
public class BrowserActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        mWebView = (WebView) findViewById(R.id.browser_webview);
        // Without a WebViewClient, link navigation would be handed to an external browser app; the
        // default client keeps it in this WebView.
        mWebView.setWebViewClient(new WebViewClient());

        final EditText address = (EditText) findViewById(R.id.browser_address);
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                loadAddress(address.getText().toString().trim());
                // Returning true consumes the action for every actionId, so the keyboard's default
                // handling, such as moving focus, does not run.
                return true;
            }
        });
    }

    /**
     * An address without a scheme is taken as http.
     */
    private void loadAddress(String address) {
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        mWebView.loadUrl(address);
    }
}
