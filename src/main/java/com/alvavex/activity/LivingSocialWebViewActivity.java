/*
 * Shows, in a WebView with JavaScript enabled, the page whose address arrives in the "selectedURL"
 * extra. Link clicks load inside the same WebView instead of leaving the app. The back key clears
 * the page history and starts PublicCouponsActivity rather than stepping back through pages.
 */
package com.alvavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class LivingSocialWebViewActivity extends Activity {

	private WebView webView;

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livingsocialcpn);
		Intent intent = getIntent();

		String url = intent.getStringExtra("selectedURL");

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new ProfileWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		System.out.println("Inside on key down................");

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// History is cleared and the back press is consumed, so pressing back never navigates
			// to an earlier page in the WebView.
			webView.clearHistory();
			Intent intent = new Intent(this,
					PublicCouponsActivity.class);
			startActivity(intent);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private class ProfileWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the address here keeps every link inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}

}
