package com.cyvolia.utracdriver.signup.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;

import java.util.Locale;

/**
 * Shows the page named by the "type" extra ("terms", "privacy", "about", "contact_us"): the server
 * setting saved under that name in upper case, either an address or HTML.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        String type = getIntent().getStringExtra("type");
        String content = type == null ? null :
                ConfigPreferences.getString(ConfigPreferences.getPreferences(this), type.toUpperCase(Locale.ENGLISH));
        if (content == null) {
            return;
        }
        if (content.startsWith("http://") || content.startsWith("https://")) {
            webView.loadUrl(content);
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }
}
