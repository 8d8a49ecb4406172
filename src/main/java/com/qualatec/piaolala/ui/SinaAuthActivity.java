/*
 * Loads an authorization page, given as the "auth_url" extra, in a WebView with JavaScript
 * enabled. When a page whose URL contains a fixed callback host starts loading, the digits after
 * "oauth_verifier=" are extracted. If a value is found, the activity returns that URL as its
 * result data with code 2 and closes.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ui.base.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SinaAuthActivity extends BaseActivity {
    /**
     * Persists across page loads; null until a matching URL is seen.
     */
    String verifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sina_auth);
        Bundle bundle = getIntent().getExtras();
        // Throws if the extras or the "auth_url" key are missing.
        String auth_url = bundle.getCharSequence("auth_url").toString();

        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new SinaAuthWebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view,int progress)
            {
                //Activity和Webview根据加载程度决定进度条的进度大小
                //当加载到100%的时候 进度条自动消失
                SinaAuthActivity.this.setProgress(progress*100);
            }
        });
        webview.loadUrl(auth_url);
        // Replaces the layout set above with the WebView.
        setContentView(webview);
    }

    public class SinaAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (url.contains("www.tickets.example/")) {
                // Captures only a run of digits: "...?oauth_verifier=123456&x=1" yields "123456".
                Pattern p = Pattern.compile("oauth_verifier=(\\d+)");
                Matcher m = p.matcher(url);
                if (m.find())
                    verifier = m.group(1);
                sendVerifier(verifier, url);
            }
        }
    }

    /**
     * The caller receives the whole callback URL, not just the verifier; nothing happens when the
     * verifier is null or empty.
     */
    public void sendVerifier(String verifier, String url) {
        if (verifier != null && !verifier.equals("")) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            setResult(2, intent);
            finish();
        }
    }
}
