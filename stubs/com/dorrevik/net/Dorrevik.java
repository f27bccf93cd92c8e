// STAND-IN for the Djoy platform SDK (com.dorrevik), which is not part of this project: the
// sign-in client without its server. Its login page lives under the "dorrevik.base" setting,
// which points at this machine; the page answers by redirecting to RETURN_URI.
package com.dorrevik.net;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.error.DialogError;
import com.dorrevik.error.DorrevikError;
import com.dorrevik.util.Util;

import java.net.URLEncoder;

public class Dorrevik {

	public static final String RETURN_URI = "djlogin://success";
	private static final String[] SESSION = { "mid", "username", "token" };

	private String appId;

	public Dorrevik(String appId, String appKey) {
		this.appId = appId;
	}

	public void dialog(final Context context, String path, String title, final DialogListener listener) {
		String url = System.getProperty("dorrevik.base", "http://127.0.0.1") + path + "?app_id="
				+ URLEncoder.encode(appId) + "&redirect_uri=" + URLEncoder.encode(RETURN_URI);
		final DjDialog dialog = new DjDialog(context, url);
		dialog.setTitle(title);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				listener.onCannel();
			}
		});
		dialog.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(RETURN_URI)) {
					return false;
				}
				Bundle values = Util.parseUrl(url);
				SharedPreferences.Editor editor = Util.getSharedPreferences(context).edit();
				for (String key : SESSION) {
					editor.putString("dj_prefix_" + key, values.getString(key, ""));
				}
				editor.commit();
				dialog.dismiss();
				listener.onComplete(values);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dialog.dismiss();
				listener.onError(new DialogError(description));
			}
		});
		dialog.show();
	}

	/** Renews the saved session; without a saved token it is refused with code "222". */
	public void refreshToken(Context context, ServiceListener listener) {
		if (Util.getValueFromSharedPreferencesSave("dj_prefix_token", context).length() == 0) {
			listener.onDorrevikError(new DorrevikError("222"));
			return;
		}
		Bundle values = new Bundle();
		for (String key : SESSION) {
			values.putString(key, Util.getValueFromSharedPreferencesSave("dj_prefix_" + key, context));
		}
		listener.onComplete(values);
	}

	public void logoutToken(Context context, ServiceListener listener) {
		SharedPreferences.Editor editor = Util.getSharedPreferences(context).edit();
		for (String key : SESSION) {
			editor.remove("dj_prefix_" + key);
		}
		editor.commit();
		listener.onComplete(new Bundle());
	}
}
