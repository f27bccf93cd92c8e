/*
 * Opens a payment web page in a dialog and reports the outcome to a PaymentListener. dialog copies
 * the payment fields into a Bundle, genUrl asks the listener to build the query string, and
 * DJPayWebViewClient watches navigation. A redirect to REDIRECT_URI ends the flow with onComplete,
 * and a load error ends it with onError.
 */
package com.dorrevik.net.payment;

import android.Manifest.permission;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.net.DjDialog;
import com.dorrevik.to.DorrevikPaymentTO;
import com.dorrevik.util.Util;

public class DorrevikPayment {
	
	/**
	 * Any navigation whose URL starts with this prefix counts as success and is not loaded.
	 */
	public static final String REDIRECT_URI = "djpayment://success";
	
	/**
	 * Without the INTERNET permission it only shows an alert, and the listener is never called.
	 */
	public void dialog(Context context, String url, DorrevikPaymentTO payment, Bundle parameters, PaymentListener listener) {
		if (context.checkCallingOrSelfPermission(permission.INTERNET) !=PackageManager.PERMISSION_GRANTED) {
			Util.alert(context, "Application require permission to access the Internet");
		}else {
			parameters.putString("mid", payment.mid);
			parameters.putString("gid", payment.gid);
			parameters.putString("sid", payment.sid);
			parameters.putString("uif", payment.uif);
			parameters.putString("utp", payment.utp);
			parameters.putString("eif", payment.eif);
			parameters.putString("bakurl", payment.bakurl);
			parameters.putString("timestamp", payment.timestamp);
			DjDialog dialog = new DjDialog(context, genUrl(url, parameters, listener));
			dialog.setWebViewClient(new DJPayWebViewClient(listener, dialog));
			dialog.show();
		}
	}
	
	public void dialog(Context context, String url, DorrevikPaymentTO payment, PaymentListener listener) {
		dialog(context, url, payment, new Bundle(), listener);
	}
	
	/**
	 * Joins with "&" when the URL already has a query and with "?" otherwise, so "p?a=1" becomes
	 * "p?a=1&mid=...".
	 */
	private String genUrl(String url, Bundle parameters, PaymentListener listener) {
		DorrevikPaymentTO payment = Util.genDorrevikPaymentTO(parameters);
		String redrectUrl = listener.onQueryStringCreate(payment);
		Log.d("", url + "?" + redrectUrl);
		if (url.indexOf("?") > -1) {
			url = url + "&" + redrectUrl;
		}else {
			url = url + "?" + redrectUrl;
		}
		return url;
	}

	private class DJPayWebViewClient extends WebViewClient {

		private Dialog dialog;
		private PaymentListener listener;
		private ProgressDialog progressDialog;

		public DJPayWebViewClient(PaymentListener listener, Dialog dialog) {
			progressDialog = new ProgressDialog(dialog.getContext());
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage("加载中...");
			this.dialog = dialog;
			this.listener = listener;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			if (url.startsWith(REDIRECT_URI)) {
				Bundle values = Util.parseUrl(url);
				listener.onComplete(values);
				dialog.dismiss();
			}else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d("djdailog", "[description:"+description+"] [errorCode:"+errorCode+"] [failingUrl:"+failingUrl+"]");
			listener.onError(new Error(description));
			dialog.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressDialog.dismiss();
		}
		
	}
	
	
	
}
