// STAND-IN for the Djoy platform SDK (com.dorrevik), which is not part of this project:
// a dialog holding a WebView that loads the given page.
package com.dorrevik.net;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DjDialog extends Dialog {

	private WebView webView;

	public DjDialog(Context context, String url) {
		super(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		setContentView(webView);
	}

	public void setWebViewClient(WebViewClient client) {
		webView.setWebViewClient(client);
	}
}
