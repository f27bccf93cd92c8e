/*
 * Watches WebView page loads for an access_token in the URL and sends it, with its expiry and the
 * stored login type, to GamePlatform.loginWithToken on a new thread. It also cancels pages with
 * SSL errors and copies each finished page's title into the lab_title label. Because mType is read
 * when the login thread runs, setLoginType should be called before the token redirect arrives.
 */
package com.belsatec.mge;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belsatec.tjsanguo.djoy.R;

import java.net.URLDecoder;
import java.util.Date;

public class MgeWebViewClient extends WebViewClient {
	
	/**
	 * Login type passed to loginWithToken; it stays 0 unless setLoginType is called.
	 */
	int mType = 0;
	public void setLoginType(int type) {
		mType = type;
	}
	public int getLoginType() {
		return mType;
	}
	
	/**
	 * Returns the URL-decoded text after the first occurrence of item, up to the next '&' or the
	 * end of the string, or null if item is absent; for example, "a?x=1&y=2" with "y=" gives "2".
	 */
	String getParseItem(String url, String item) {
		int start = url.indexOf(item);
		String ret = null;
		if (start >= 0) {
    		int end = url.indexOf('&', start);
    		if (end < 0) {
    			ret = url.substring(start + item.length());
    		}
    		else {
    			ret = url.substring(start+item.length(), end);
    		}
    		ret = URLDecoder.decode(ret);
		}
		return ret;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("Hello", url);
		
		// Returning false lets the WebView load every URL itself.
		return false;
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		Log.d("Hello", "Received SSL error" + error.toString());
		// Cancelling stops the load instead of proceeding past the certificate error.
		handler.cancel();
	}

	// 通过get请求的方式获得AccessToken
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d("start", url);
    	int start = url.indexOf("access_token=");
    	Log.d("Hello", String.format("%d", start));
    	// The test start > 0 skips a URL that begins with "access_token=" itself.
    	if (start > 0) {
        	String ret = null;
        	String expire = null;
        	try {
        		ret = getParseItem(url, "access_token=");
        		expire = getParseItem(url, "expires_in=");
        		if (expire != null) {
        			// Converts expires_in seconds to absolute epoch milliseconds, so 3600 becomes
        			// now plus 3,600,000 ms; a non-numeric value throws and is handled by the
        			// catch below.
        			Date d = new Date((new Date()).getTime() + Integer.valueOf(expire).longValue() * 1000);
        			expire = String.format("%d", d.getTime());
        		}
        		if (ret == null || ret.length() == 0) {
        			Log.d("MGE", "open id get token error!");
        			view.stopLoading();
        			return ;
        		}
        	}
        	catch (Exception e) {
        		Log.d("Hello", "url error.");
    			view.stopLoading();
    			return ;
        	}
        	Log.d("Hello", "call loginWithToken " + ret +" "+ expire);
        	view.stopLoading();
        	final String token = ret;
        	final String expires = expire;
        	// Android refuses network use on the UI thread.
        	new Thread() {
        		public void run() {
        			GamePlatform.mInstance.loginWithToken(token, expires, mType, 1);
        		}
        	}.start();
    	}
	}
	
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// The title and focus are set only while the game's web view exists.
		if (GamePlatform.mInstance.m_pWebView != null) {
			final TextView labTitle = (TextView)GamePlatform.mInstance.m_pWebView.findViewById(R.id.lab_title);
			if (labTitle != null) {
				labTitle.setText(view.getTitle());
			}
			view.requestFocus();
		}
	}

	
	
}
