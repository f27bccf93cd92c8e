/*
 * Connects the game platform base to the Dorrevik login and payment client. Create keeps one
 * shared instance, and Initialize must run before login or payment because it builds the client
 * and the timestamp formatter. Login first tries to refresh the token when a member id and
 * username are saved, and falls back to the login dialog otherwise. Both paths store the user id,
 * the token and a session key derived from the token, then call onLoginOk. doPayItem turns an
 * order JSON into a signed query string for the payment web dialog, and getComExternal packs the
 * current token into bytes.
 */
package com.belsatec.game;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dorrevik.error.DialogError;
import com.dorrevik.error.DorrevikError;
import com.dorrevik.net.DialogListener;
import com.dorrevik.net.Dorrevik;
import com.dorrevik.net.ServiceListener;
import com.dorrevik.net.payment.DorrevikPayment;
import com.dorrevik.net.payment.PaymentListener;
import com.dorrevik.to.DorrevikPaymentTO;
import com.dorrevik.util.Util;
import com.belsatec.mge.GamePlatform;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlatformDjoy extends GamePlatform {

	// /////////////////////////////////////////////////////////////////////////
	private Dorrevik m_dorrevik = null;
	/**
	 * Formats payment timestamps as 14 digits, from year down to second, in the device's default
	 * time zone.
	 */
	private SimpleDateFormat m_simpleDateFormat = null;
	// /////////////////////////////////////////////////////////////////////////

	public static GamePlatform Create(Context ctx) {
		if (mInstance == null) {
			mInstance = new GamePlatformDjoy();
			mInstance.Initialize(ctx);
		} else {
			mInstance.onCreate(ctx);
		}

		return mInstance;
	}

	/**
	 * Base setup runs first, and the client is then built from mAppId and mAppKey.
	 */
	public void Initialize(Context ctx) {
		super.Initialize(ctx);

		m_dorrevik = new Dorrevik(mAppId, mAppKey);
		m_simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	}
	
	/**
	 * Counts the user as logged in only when the saved member id and the saved username are both
	 * non-empty; it reads stored preferences, not the m_isLogined flag.
	 */
	public boolean IsLogined()
	{
		boolean isLogin = false;
		String mid = Util.getValueFromSharedPreferencesSave("dj_prefix_mid", mActivity);
		String username = Util.getValueFromSharedPreferencesSave("dj_prefix_username", mActivity);
		if( mid.length() > 0 && username.length() > 0 )
		{
			isLogin = true;
		}
		return isLogin;
	}

	public void doLogin(int i) {
		Log.d("MGE", " this is Login ");
		try {
			if (IsLogined()) {
				Log.d("MGE", "Second Login ");
				// A saved session is refreshed instead of prompting the user, and any refresh
				// failure falls back to the login dialog.
				m_dorrevik.refreshToken(mActivity, new ServiceListener() {

					@Override
					public void onError(Error e) {
						// 刷新Token失败，使用密码登陆
						NormalLogin();
					}

					@Override
					public void onDorrevikError(DorrevikError e) {
						// 刷新Token失败，使用密码登陆
						NormalLogin();
					}

					@Override
					public void onComplete(Bundle values) {
						// The refreshed values are read back from preferences, not from the
						// callback Bundle; an id longer than 20 characters, such as one of 21, is
						// replaced by "0".
						mUserId = Util.getValueFromSharedPreferencesSave("dj_prefix_mid", mActivity);
						if( mUserId.length() > 20 )
							mUserId = "0";
						mToken = Util.getValueFromSharedPreferencesSave("dj_prefix_token", mActivity);
						mSessionKey = CountSessionKey(mToken);
						onLoginOk(true, 0);
					}
				});
			} else {
				NormalLogin();
			}
		} catch (Exception e) {
			// Failures here are only logged, and a null message skips even the log line.
			if (e.getMessage() != null)
				Log.d("MGE", e.getMessage());
		}
	}

	public void logOut(boolean bclear) {
		showLogoutView(bclear);
	}

	public void doLogout(boolean bclear) {
		Log.d("MGE", "this is LoginOut ");
		// Every outcome of the server logout is ignored, and m_isLogined is cleared at once
		// without waiting for it.
		m_dorrevik.logoutToken(mActivity, new ServiceListener() {
			@Override
			public void onError(Error e) {
			}

			@Override
			public void onDorrevikError(DorrevikError e) {
			}

			@Override
			public void onComplete(Bundle values) {
			}
		});

		m_isLogined = false;
	}

	public void payItem(String orderStr) {
		Log.d("MGE", "this is  payItem");
		showPaymentView(orderStr);
	}

	@Override
	public void doPayItem(String orderSel) {
		try
		{
			// Needs an "order" string in the JSON; a parse failure or a missing key throws
			// JSONException, which the catch below swallows, so no dialog opens.
			JSONObject o = new JSONObject(orderSel);
			DorrevikPayment dorrevikPayment = new DorrevikPayment();
			DorrevikPaymentTO dorrevikPaymentTO = new DorrevikPaymentTO();
			// Developer, game and server ids are fixed. Only the user id from the last login, the
			// order and the timestamp vary per call.
			dorrevikPaymentTO.mid = "385";// 开发者ID
			dorrevikPaymentTO.gid = "3"; // 游戏ID
			dorrevikPaymentTO.sid = "1";
			dorrevikPaymentTO.uif = mUserId;
			dorrevikPaymentTO.utp = "0";

			dorrevikPaymentTO.eif = o.getString("order"); // 开发者支付参数
			dorrevikPaymentTO.bakurl = DorrevikPayment.REDIRECT_URI; // 回调地址
			dorrevikPaymentTO.timestamp = m_simpleDateFormat.format(new Date()); // 时间戳
			Log.d("MGE", "this is  doPayItem mid : " + dorrevikPaymentTO.mid + "gid : " + dorrevikPaymentTO.gid + "uif : " + dorrevikPaymentTO.uif);
			dorrevikPayment.dialog(mActivity, "http://zf.d.cn/189pay2/wap2paylist.do", dorrevikPaymentTO, new PaymentListener() {

				@Override
				public void onError(Error e) {

				}

				@Override
				public void onDorrevikError(DorrevikError e) {

				}

				@Override
				public void onComplete(Bundle values) {

				}

				@Override
				public String onQueryStringCreate(DorrevikPaymentTO payment) {
					// Only uif and bakurl are URL-encoded, so REDIRECT_URI appears here as
					// djpayment%3A%2F%2Fsuccess.
					String redrectUrl = "mid=" + payment.mid + "&gid=" + payment.gid + "&sid="
							+ payment.sid + "&uif=" + URLEncoder.encode(payment.uif) + "&utp="
							+ payment.utp + "&eif=" + payment.eif
							+ "&bakurl=" + URLEncoder.encode(payment.bakurl) + "&timestamp="
							+ payment.timestamp;
					// the signature is computed over the unencoded parameters
					String verStr = "mid=" + payment.mid + "&gid=" + payment.gid + "&sid="
							+ payment.sid + "&uif=" + payment.uif + "&utp=" + payment.utp
							+ "&eif=" + payment.eif + "&bakurl=" + payment.bakurl + "&timestamp="
							+ payment.timestamp;
					// The merchant key is appended only to the signed string, never to the query,
					// and the lowercased MD5 of that string becomes verstring.
					verStr = verStr + "&merchantkey=MERCHANT_KEY_PLACEHOLDER";
					String verStrResult = Util.md5(verStr).toLowerCase();
					redrectUrl += "&verstring=" + verStrResult;
					return redrectUrl;
				}

			});
		} catch (JSONException e) { }
	}

	public byte[] getComExternal() {
		byte[] ret = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(bo);

			// token length as little-endian short, followed by the token bytes
			byte[] writeBuff = new byte[4];
			// Layout is a two-byte little-endian length followed by one byte per token character,
			// so a token "abc" yields 03 00 61 62 63. The length is cast to short, writeBytes
			// keeps only the low byte of each char, and only two of the four buffer bytes are
			// written.
			short len = (short) mToken.length();
			writeBuff[0] = (byte) len;
			writeBuff[1] = (byte) (len >> 8);
			dos.write(writeBuff, 0, 2);
			dos.writeBytes(mToken);
			dos.close();
			bo.close();
			ret = bo.toByteArray();
		} catch (IOException e) {
			// An IOException yields an empty array instead of null.
			ret = new byte[0];
		}

		return ret;
	}

	/**
	 * The session key is the token's MD5 string written twice in a row, so it is twice the
	 * digest's length.
	 */
	public String CountSessionKey(String Token) {
		String ret = Util.md5(Token);
		ret = ret + ret;
		return ret;
	}

	/**
	 * Opens the login web dialog. Cancel and errors do nothing, so onLoginOk is called only on
	 * completion.
	 */
	public void NormalLogin() {
		Log.d("MGE", "First Login ");
		m_dorrevik.dialog(mActivity, "/open/login.html", "天地双雄", new DialogListener() {

			@Override
			public void onCannel() {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onDorrevikError(DorrevikError e) {
			}

			@Override
			public void onComplete(Bundle values) {
				// The id and token come from the dialog's result Bundle, with the same
				// 20-character limit on the id as the token refresh.
				mUserId = values.getString("mid");
				if( mUserId.length() > 20 )
					mUserId = "0";
				mToken = values.getString("token");
				mSessionKey = CountSessionKey(mToken);
				onLoginOk(true, 0);
			}
		});
	}
}
