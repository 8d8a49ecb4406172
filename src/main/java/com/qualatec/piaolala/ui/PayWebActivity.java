/*
 * Shows a payment page in a WebView, loaded from the "URL" extra of the starting intent. When a
 * page load starts at an address containing "paysuccess", it opens PaySuccessActivity, sets
 * ISORDERSUCCESS as its result and closes. The back control closes it without setting a result, so
 * the caller gets RESULT_CANCELED.
 */
package com.qualatec.piaolala.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.base.BaseActivity;

/**
 * 网页支付：打开 URL 的支付页面，页面转到支付完成地址（含 "paysuccess"）时返回 999
 */
public class PayWebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payweb);
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The check runs when loading starts, so the screen closes before the success page
				// itself is shown.
				if (url.contains("paysuccess")) {
					UIManagementModule.startActivity(PayWebActivity.this, PaySuccessActivity.class, null);
					// The result is set before finish() so the caller's onActivityResult receives
					// it.
					setResult(DataCacheManagement.ISORDERSUCCESS);
					finish();
				}
			}
		});
		// The intent must carry an extras bundle, otherwise getExtras() returns null and this line
		// throws.
		webView.loadUrl(getIntent().getExtras().getString("URL"));
	}
}
