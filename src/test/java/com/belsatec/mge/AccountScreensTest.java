/*
 * Drives GamePlatform's account screens against a local GameLoginServer. Each test points the new
 * platform at the server, clicks buttons in the select, register and web views, and checks alerts,
 * stored fields and the calls logged for the engine. Server answers often arrive on other threads,
 * so checks wait with idleUntil and then assert again, because idleUntil gives up silently. A new
 * server per test keeps account numbering from carrying over, which the register test relies on
 * when it expects mge10001 first.
 */
package com.belsatec.mge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belsatec.tjsanguo.djoy.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import loginserver.GameLoginServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountScreensTest extends GameHarness {
	private GameLoginServer server;
	private GamePlatform platform;

	@Before
	public void pointAtTheLoginServer() throws IOException {
		// JUnit runs the superclass @Before startGame first, so mInstance here is the platform
		// just built, and the new address replaces its server before any view opens.
		server = new GameLoginServer();
		platform = GamePlatform.mInstance;
		platform.mServerAddress = server.address();
	}

	@After
	public void stopTheLoginServer() {
		server.stop();
	}

	private void type(View view, int id, String text) {
		((EditText) view.findViewById(id)).setText(text);
	}

	/**
	 * Reads the account box of the open register view; it throws once the view is closed, since
	 * closing sets m_pRegisterView to null.
	 */
	private String account() {
		return ((EditText) platform.m_pRegisterView.findViewById(R.id.edit_account)).getText().toString();
	}

	private String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Waits for the engine's login-ok call, then checks what a finished login leaves: the user id,
	 * a 32-character session key of word characters, the login.cok file in the cache dir and an
	 * emptied mask frame.
	 */
	private void assertLoggedIn(String user) throws InterruptedException {
		idleUntil(() -> engine().contains("nativeLoginOk(true, 0)"));
		assertEquals(user, platform.mUserId);
		assertTrue(platform.mSessionKey.matches("\\w{32}"));
		assertTrue(new File(activity.getCacheDir(), "login.cok").isFile());
		// Repeats the wait condition so that a wait which used up its rounds fails here instead of
		// passing.
		assertTrue(engine().contains("nativeLoginOk(true, 0)"));
		assertEquals(0, platform.m_pMaskFrame.getChildCount());
	}

	@Test
	public void selectViewLogsInWithAccountAndPassword() throws Exception {
		// Registers hero with the MD5 of pw1 through the server's apple_regist call; this runs on
		// the main thread, so it must come before network is refused there.
		new URL(server.address() + "?c=mobile&m=apple_regist&user=hero&pwd=" + platform.toMD5("pw1")).openStream().close();
		// From here on, a connection from the main looper throws, so every login request below
		// must leave the main thread.
		refuseNetworkOnMainThread();
		platform.createSelectView();
		View select = platform.m_pSelectView;
		select.findViewById(R.id.btn_login).performClick();
		// Empty boxes are refused at once with an alert, before any request is sent.
		assertEquals("帐号或者密码不能为空！", lastAlert());
		type(select, R.id.edit_account, "hero");
		type(select, R.id.edit_password, "wrong");
		select.findViewById(R.id.btn_login).performClick();
		// The wrong-password alert comes back from the server request, so the test waits for it.
		idleUntil(() -> "帐号或密码错误!".equals(lastAlert()));
		assertEquals("帐号或密码错误!", lastAlert());
		type(select, R.id.edit_password, "pw1");
		select.findViewById(R.id.btn_login).performClick();
		assertLoggedIn("hero");
	}

	@Test
	public void registerViewRegistersThenLogsIn() throws InterruptedException {
		refuseNetworkOnMainThread();
		platform.createSelectView();
		View select = platform.m_pSelectView;
		select.findViewById(R.id.textRegister).performClick();
		// Opening registration hides the select view rather than removing it, so closing can show
		// it again.
		assertEquals(View.INVISIBLE, select.getVisibility());
		// The register screen asks the server for a proposed account, which fills the box
		// asynchronously; a new server proposes mge10001 first.
		idleUntil(() -> "mge10001".equals(account()));
		assertEquals("mge10001", account());
		platform.m_pRegisterView.findViewById(R.id.img_btn_close).performClick();
		assertNull(platform.m_pRegisterView);
		assertEquals(View.VISIBLE, select.getVisibility());

		select.findViewById(R.id.textRegister).performClick();
		// Each opening asks again and the server proposes the next number, mge10002, which then
		// registers and logs in.
		idleUntil(() -> "mge10002".equals(account()));
		type(platform.m_pRegisterView, R.id.edit_password, "pw2");
		platform.m_pRegisterView.findViewById(R.id.button_reg).performClick();
		assertLoggedIn("mge10002");

		platform.createSelectView();
		platform.m_pSelectView.findViewById(R.id.textRegister).performClick();
		idleUntil(() -> "mge10003".equals(account()));
		// Typing the already registered mge10002 over the proposed mge10003 makes the server
		// refuse with the exists alert.
		type(platform.m_pRegisterView, R.id.edit_account, "mge10002");
		type(platform.m_pRegisterView, R.id.edit_password, "pw3");
		platform.m_pRegisterView.findViewById(R.id.button_reg).performClick();
		idleUntil(() -> "帐号已存在!!".equals(lastAlert()));
		assertEquals("帐号已存在!!", lastAlert());
	}

	@Test
	public void savedLoginInfoIsLoadedAtStart() {
		platform.mUserId = "hero";
		platform.mUserPasswd = "pw1";
		platform.mOpenId = "oid";
		platform.mToken = "tok";
		// eTypeSina's value is 2, as the expected string below shows.
		platform.mLoginType = GamePlatform.eLoginType.eTypeSina.getValue();
		platform.mExpires = "1900000000000";
		platform.saveLoginInfo();

		// A second startGame resets mInstance and builds a new activity, so the loaded platform
		// can only take its values from what saveLoginInfo stored.
		startGame();
		GamePlatform loaded = GamePlatform.mInstance;
		assertNotSame(platform, loaded);
		assertEquals("hero pw1 oid tok 2 1900000000000", loaded.mUserId + " " + loaded.mUserPasswd + " " + loaded.mOpenId
				+ " " + loaded.mToken + " " + loaded.mLoginType + " " + loaded.mExpires);
		// Loading saved info also marks the platform as logged in.
		assertTrue(loaded.m_isLogined);
	}

	/**
	 * Clicks a provider button on the select view and checks that the web view loads that
	 * provider's authorize address, that its client carries the given login type and that the
	 * select view is hidden. Returns the client so tests can feed it pages.
	 */
	private MgeWebViewClient openIdPage(int button, String authorize, int type) {
		platform.m_pSelectView.findViewById(button).performClick();
		WebView web = platform.m_pWebView.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(authorize));
		MgeWebViewClient client = (MgeWebViewClient) shadowOf(web).getWebViewClient();
		assertEquals(type, client.getLoginType());
		assertEquals(View.INVISIBLE, platform.m_pSelectView.getVisibility());
		return client;
	}

	@Test
	public void openIdPagesLoginThroughTheirToken() throws Exception {
		platform.createSelectView();
		// Login types: Sina 2, Facebook 3, QQ 1.
		openIdPage(R.id.button_sina, "https://api.weibo.com/oauth2/authorize?", 2);
		platform.m_pWebView.findViewById(R.id.img_btn_close).performClick();
		assertNull(platform.m_pWebView);
		assertEquals(View.VISIBLE, platform.m_pSelectView.getVisibility());
		openIdPage(R.id.button_fb, "https://www.facebook.com/dialog/oauth?", 3);
		platform.m_pWebView.findViewById(R.id.img_btn_close).performClick();
		MgeWebViewClient client = openIdPage(R.id.button_qq, "https://graph.qq.com/oauth2.0/authorize?", 1);

		WebView web = platform.m_pWebView.findViewById(R.id.webView);
		// Finishing a page copies the web view's title into the lab_title label.
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(web.getTitle(), ((TextView) platform.m_pWebView.findViewById(R.id.lab_title)).getText().toString());
		String redirect = "http://play.game.example/#access_token=a%20b&expires_in=60";
		// getParseItem finds the value after the key and percent-decodes it, so a%20b gives "a b";
		// a key that is absent gives null.
		assertEquals("a b", client.getParseItem(redirect, "access_token="));
		assertEquals("60", client.getParseItem(redirect, "expires_in="));
		assertNull(client.getParseItem(redirect, "refresh_token="));
		// A redirect with an empty access_token must not log in.
		client.onPageStarted(web, "http://play.game.example/#access_token=&expires_in=60", null);
		assertFalse(engine().contains("nativeLoginOk(true, 0)"));

		// An open-id login is given a server account, open10001 here, and keeps the open id.
		assertTrue(platform.loginWithOpenId("oid", "a b", "1900000000000", 1, 1));
		assertLoggedIn("open10001");
		assertEquals("oid", platform.mOpenId);

		// This test never refuses main-thread network, so the shared client can ask the server
		// directly; its next proposed account is mge10002.
		HttpResponse response = MgeSocketFactory.getMgeHttpClient().execute(new HttpGet(server.address() + "?c=mobile&m=apple_request_regist"));
		assertEquals("mge10002", new JSONObject(EntityUtils.toString(response.getEntity())).getString("user_account"));
	}

	@Test
	public void forgetPasswordAndCloseLeaveTheSelectView() {
		platform.createSelectView();
		// Forget-password opens the lost-password address in a browser and clears the mask frame.
		platform.m_pSelectView.findViewById(R.id.textForgetPasswd).performClick();
		Intent lost = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lost.getAction());
		assertEquals("http://lost.game.example", lost.getDataString());
		assertEquals(0, platform.m_pMaskFrame.getChildCount());

		platform.createSelectView();
		// The close button discards the select view and also empties the mask frame.
		platform.m_pSelectView.findViewById(R.id.img_btn_close).performClick();
		assertNull(platform.m_pSelectView);
		assertEquals(0, platform.m_pMaskFrame.getChildCount());
	}
}
