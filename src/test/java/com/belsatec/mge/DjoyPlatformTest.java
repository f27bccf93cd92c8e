package com.belsatec.mge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.belsatec.game.GamePlatformDjoy;
import com.dorrevik.error.DorrevikError;
import com.dorrevik.net.DjDialog;
import com.dorrevik.net.Dorrevik;
import com.dorrevik.net.ServiceListener;
import com.dorrevik.net.payment.DorrevikPayment;
import com.dorrevik.net.payment.PaymentListener;
import com.dorrevik.to.DorrevikPaymentTO;
import com.dorrevik.util.Util;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DjoyPlatformTest extends GameHarness {
	/**
	 * The session key expected after a login with token tk is this 32-character value written
	 * twice.
	 */
	private static final String MD5_TK = "b6717b91c7595cc07f30aa9a784e6390";

	/** Login(0) opens the platform's dialog; its page answers with the user. */
	private Dialog loginThroughDialog(String mid) {
		activity.Login(0);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DjDialog);
		WebView page = find(dialog, WebView.class);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1/open/login.html?"));
		// Acts as the login page navigating to its success address; the client reads mid, username
		// and token from the query.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"djlogin://success?mid=" + mid + "&username=player&token=tk");
		idle();
		return dialog;
	}

	@Test
	public void loginWithoutSessionGoesThroughTheDialog() {
		// Puts a view into the mask frame so the test can see that a finished login empties it.
		GamePlatform.mInstance.m_pMaskFrame.addView(new View(activity));
		Dialog dialog = loginThroughDialog("1001");

		assertFalse(dialog.isShowing());
		assertEquals("1001", activity.getUserId_2());
		assertEquals(MD5_TK + MD5_TK, activity.getSessionKey());
		assertTrue(engine().contains("nativeLoginOk(true, 0)"));
		assertEquals(0, GamePlatform.mInstance.m_pMaskFrame.getChildCount());
		assertTrue(activity.IsLogin());
		// getComExternal gives the bytes 2 and 0 followed by the token's characters.
		assertArrayEquals(new byte[] { 2, 0, 't', 'k' }, activity.getComExternal());
	}

	@Test
	public void savedSessionLogsInThroughRefreshUnlessRefused() throws ReflectiveOperationException {
		// A 21-digit mid, beyond the range of a long, is reported as user id 0.
		Dialog first = loginThroughDialog("100000000000000000001");
		assertEquals("0", activity.getUserId_2());

		// Changing the saved mid shows where the next login takes it from: with a saved token,
		// Login refreshes without a new dialog and reports 2002.
		Util.getSharedPreferences(activity).edit().putString("dj_prefix_mid", "2002").commit();
		activity.Login(0);
		idle();
		assertSame(first, ShadowDialog.getLatestDialog());
		assertEquals("2002", activity.getUserId_2());
		// Exactly two login-ok calls: the dialog login and the refresh.
		assertEquals(2, engine().stream().filter("nativeLoginOk(true, 0)"::equals).count());

		// Without a saved token the refresh is not used and a new dialog is shown.
		Util.getSharedPreferences(activity).edit().remove("dj_prefix_token").commit();
		activity.Login(0);
		idle();
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// A refresh that fails otherwise, here with no message, also falls back to the dialog.
		Dialog refused = ShadowDialog.getLatestDialog();
		// m_dorrevik is private, so reflection swaps in an SDK object whose refreshToken always
		// fails through onError.
		Field sdk = GamePlatformDjoy.class.getDeclaredField("m_dorrevik");
		sdk.setAccessible(true);
		sdk.set(GamePlatform.mInstance, new Dorrevik("id", "key") {
			@Override
			public void refreshToken(Context context, ServiceListener listener) {
				listener.onError(new Error());
			}
		});
		activity.Login(0);
		idle();
		assertNotSame(refused, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logoutEndsTheSavedSession() {
		loginThroughDialog("1001");
		// Logout clears the login state and writes an empty token into the saved preferences.
		activity.Logout(false);
		idle();
		assertFalse(activity.IsLogin());
		assertEquals("", Util.getValueFromSharedPreferencesSave("dj_prefix_token", activity));
	}

	@Test
	public void paymentOpensTheSignedPayPageAndClosesOnItsAnswer() {
		loginThroughDialog("1001");
		// Payment checks the INTERNET permission first; the other test denies it to reach the
		// alert.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		activity.payItem("{\"order\":\"A1\"}");
		idle();
		Dialog pay = ShadowDialog.getLatestDialog();
		WebView page = find(pay, WebView.class);
		Matcher url = Pattern.compile("http://zf\\.d\\.cn/189pay2/wap2paylist\\.do\\?mid=385&gid=3&sid=1&uif=1001&utp=0"
				+ "&eif=A1&bakurl=djpayment%3A%2F%2Fsuccess&timestamp=(\\d{14})&verstring=(\\w{32})")
				.matcher(shadowOf(page).getLastLoadedUrl());
		assertTrue(url.matches());
		// verstring is the MD5 of the same parameters unencoded, with the timestamp and
		// merchantkey appended.
		assertEquals(GamePlatform.mInstance.toMD5("mid=385&gid=3&sid=1&uif=1001&utp=0&eif=A1&bakurl=djpayment://success"
				+ "&timestamp=" + url.group(1) + "&merchantkey=MERCHANT_KEY_PLACEHOLDER"), url.group(2));
		assertTrue(pay.isShowing());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "djpayment://success?eif=A1");
		assertFalse(pay.isShowing());

		activity.payItem("{\"order\":\"A2\"}");
		idle();
		Dialog failing = ShadowDialog.getLatestDialog();
		page = find(failing, WebView.class);
		// A load error, here -2, which WebViewClient names ERROR_HOST_LOOKUP, also closes the
		// dialog.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", shadowOf(page).getLastLoadedUrl());
		assertFalse(failing.isShowing());

		// A payload that is not JSON opens no dialog, so the latest dialog is still the failed
		// one.
		activity.payItem("not json");
		idle();
		assertSame(failing, ShadowDialog.getLatestDialog());

		// Called directly, dialog appends the listener's query string with & because the address
		// already holds a ?.
		new DorrevikPayment().dialog(activity, "http://127.0.0.1/pay.do?lang=zh", new DorrevikPaymentTO(), new PaymentListener() {
			public void onError(Error e) {
			}

			public void onDorrevikError(DorrevikError e) {
			}

			public void onComplete(Bundle values) {
			}

			public String onQueryStringCreate(DorrevikPaymentTO payment) {
				return "mid=385";
			}
		});
		assertEquals("http://127.0.0.1/pay.do?lang=zh&mid=385",
				shadowOf(find(ShadowDialog.getLatestDialog(), WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void paymentWithoutInternetPermissionShowsTheAlert() {
		loginThroughDialog("1001");
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		// With INTERNET denied, payItem shows the permission alert instead of a page.
		activity.payItem("{\"order\":\"A1\"}");
		idle();
		assertEquals("Application require permission to access the Internet",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
