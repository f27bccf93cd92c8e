// STAND-IN for the Djoy platform SDK (com.dorrevik), which is not part of this project.
package com.dorrevik.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.dorrevik.to.DorrevikPaymentTO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	/** The SharedPreferences file that holds the saved session. */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("dorrevik", Context.MODE_PRIVATE);
	}

	/** The saved value of key, "" when there is none. */
	public static String getValueFromSharedPreferencesSave(String key, Context context) {
		return getSharedPreferences(context).getString(key, "");
	}

	/** The hex digest of the UTF-8 bytes of text. */
	public static String md5(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void alert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** The query parameters of url, each under its name. */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url);
		for (String name : uri.getQueryParameterNames()) {
			values.putString(name, uri.getQueryParameter(name));
		}
		return values;
	}

	public static DorrevikPaymentTO genDorrevikPaymentTO(Bundle parameters) {
		DorrevikPaymentTO payment = new DorrevikPaymentTO();
		payment.mid = parameters.getString("mid");
		payment.gid = parameters.getString("gid");
		payment.sid = parameters.getString("sid");
		payment.uif = parameters.getString("uif");
		payment.utp = parameters.getString("utp");
		payment.eif = parameters.getString("eif");
		payment.bakurl = parameters.getString("bakurl");
		payment.timestamp = parameters.getString("timestamp");
		return payment;
	}
}
