/*
 * Runs the game's account login on Android. Initialize takes the Activity, builds a spinner and a
 * message Handler, and reloads the saved login from the cache directory. After that, Login,
 * showLoading, showInputEditor and the other post methods send Bundle-tagged messages that the
 * Handler turns into UI work on the thread that created it. doLogin either logs in again with the
 * saved password or token on a worker thread, or inflates the select view, whose buttons lead to
 * password login, registration, or a WebView token page for one of three providers. Each
 * successful network login writes the shared m-prefixed fields, saves them with saveLoginInfo and
 * ends in onLoginOk, which hides the overlay views and reports to NativeFunction.
 */
package com.belsatec.mge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belsatec.game.MgeDefine;
import com.belsatec.tjsanguo.djoy.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * The empty hooks here (payItem, checkVersion, enterPlatformCenter, enterUserCenter, doLogout,
 * doCheckVersion, doPayItem) do nothing in this class. Login, registration, the overlay views and
 * the saved-login cache are all implemented here.
 */
@SuppressLint("SetJavaScriptEnabled") public abstract class GamePlatform {
	public static GamePlatform mInstance = null;

	/**
	 * mActivity and aActivity hold the same object, set in onCreate. The cast there requires the
	 * context to be an Activity.
	 */
	public Context mActivity;
	public Activity aActivity;
	private ProgressDialog mSpinner = null;
	private boolean m_bShowLoadingView  = false;
	/**
	 * Set true by loadLoginInfo once the whole cache file was read, and cleared by logOut. doLogin
	 * reads it as "saved credentials exist", not as a live session.
	 */
	protected boolean m_isLogined = false;

	/**
	 * Both values go into every request signature, but only mAppId is sent in the clear as the
	 * game parameter.
	 */
	public String mAppId = "YOUR_APP_ID";
	public String mAppKey = "YOUR_APP_KEY";
	public String mServerAddress = MgeDefine.ID_LOGINSERVER;

	public int mUid = 0;
	public String mUserId = null;
	public String mOpenId = null;
	/**
	 * Holds the typed password after a password login, or a copy of the token after a token login.
	 * Either way it is what saveLoginInfo stores in the password slot.
	 */
	public String mUserPasswd = null;
	public String mToken = null;
	public String mSessionKey  = null;
	public String mNickName = null;
	/**
	 * Kept as the eLoginType number (1 to 4) rather than the enum, because it is written to the
	 * cache file as an int and sent as the request's type parameter.
	 */
	public int mLoginType = eLoginType.eTypePasswd.getValue();
	/**
	 * Decimal epoch milliseconds as a string; doLogin parses it with Long.valueOf to decide
	 * whether the saved token has expired.
	 */
	public String mExpires = null;
	public String mServerId = null;
	public String mVersionName = null;

	/**
	 * Overlay views added to m_pMaskFrame. Each is null while not shown, and the close listeners
	 * rely on that null check.
	 */
	RelativeLayout m_pSelectView = null;
	LinearLayout m_pRegisterView = null;
	LinearLayout m_pWebView = null;
	RelativeLayout m_pInputEditView = null;

	/**
	 * Full-size parent of every overlay view, created in onCreate. hideMaskFrame empties it.
	 */
	FrameLayout  m_pMaskFrame;

	/**
	 * The numbers, not the names, are what gets stored in the cache file, signed and sent as type.
	 */
	public enum eLoginType {
		eTypeQQ(1),
		eTypeSina(2),
		eTypeFb(3),
		eTypePasswd(4);

		private int mType;
		eLoginType(int type) {
			mType = type;
		}

		public int getValue() {
			return mType;
		}
	}

	/**
	 * Only posts a message, so it may be called from any thread. The real work runs in doLogin on
	 * the Handler's thread, and flag travels under the "type" key. Requires onCreate first, since
	 * m_pHandler is null before setHandle.
	 */
	public void Login(int flag) {
		Log.d("MGE", "Hello login flag");
		Log.d("MGE", "handler " + m_pHandler);

		Message msg = m_pHandler.obtainMessage();
		Bundle  b = new  Bundle();
		b.putInt("msg",m_nMSG_SHOW_LOGINVIEW);   
		b.putInt("type",flag);
		msg.setData(b);

		m_pHandler.sendMessage(msg);
	}

	/**
	 * Only clears the flag. The cache file and the credential fields stay, so a later
	 * loadLoginInfo sets the flag true again.
	 */
	public void logOut(boolean bclear) {
		m_isLogined = false;
	}

	public boolean IsLogined() {
		return m_isLogined;
	}

	public byte[] getComExternal()
	{
		return new byte[0];
	}

	public void payItem(String payInfo)
	{
		
	}
		

	public void setServerId(String serverId)
	{
		mServerId = serverId;
	}

	/**
	 * Posts m_nMSG_SHOW_INPUTVIEW, so createInputBox runs on the Handler's thread.
	 */
	public void showInputEditor()
	{
		Message msg = m_pHandler.obtainMessage();
		Bundle  b = new  Bundle();
		b.putInt("msg",m_nMSG_SHOW_INPUTVIEW);   
		msg.setData(b);

		m_pHandler.sendMessage(msg);

	}

	/**
	 * Posting rather than touching mSpinner directly lets worker threads such as the one in
	 * on_register call this.
	 */
	public void showLoading(boolean show) {
		Message msg = m_pHandler.obtainMessage();
		Bundle  b = new  Bundle();
		b.putInt("msg",m_nMSG_SHOW_LOADINGVIEW);   
		b.putBoolean("type",show);
		msg.setData(b);

		m_pHandler.sendMessage(msg);
	}

	public void checkVersion() {

	}

	public void setVersionName(String versionname)
	{
		mVersionName = versionname;
	}

	public String getVersion()
	{
		return mVersionName;
	}

	public void enterPlatformCenter(int flag) {

	}
	public void enterUserCenter() {
	}

	/**
	 * Must run on the UI thread: the no-argument Handler built in setHandle binds to the calling
	 * thread's Looper, and the ProgressDialog is created here. Calling it again replaces the
	 * frame, spinner and handler.
	 */
	public void onCreate(Context context) {
		mActivity = context;
		aActivity = (Activity)context;

		m_pMaskFrame = new FrameLayout(mActivity);
		m_pMaskFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT	));

		mSpinner = new ProgressDialog(context);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading..."); 

		setHandle();
	}

	/**
	 * onCreate must come first because loadLoginInfo needs mActivity for the cache directory.
	 */
	public void Initialize(Context context) {
		onCreate(context);
		loadLoginInfo();
	}

	/**
	 * Blocks on network I/O, so callers run it on worker threads. Returns true only when the
	 * server's return_code is zero or more. In that case it saves the credentials and calls
	 * onLoginOk; a null user or password returns false without any request.
	 */
	protected boolean loginWithUserAndPasswd(String user, String passwd) {
		if((user != null) && (passwd != null))
		{
			String md5passwd = toMD5(passwd);
			String curTimestamp = String.format("%d", new Date().getTime());
			// Example: with mAppId "A", user "u", timestamp "1700000000000" and mAppKey "K", the
			// signed string is "Au1700000000000K", and its MD5 hex becomes the sign parameter.
			String strSign = mAppId + user + curTimestamp + mAppKey;
			String md5StrSign = toMD5(strSign);

			String baseUrl = mServerAddress;
			baseUrl += "?c=mobile";
			baseUrl += "&m=apple_login";
			baseUrl += "&game=" + URLEncoder.encode(mAppId);
			baseUrl += "&user=" + URLEncoder.encode(user);
			// toMD5 yields lowercase hex, so the hashed password needs no URL encoding.
			baseUrl += "&pwd=" +  md5passwd;
			baseUrl += "&timestamp=" + curTimestamp;
			baseUrl +="&sign=" + md5StrSign;

			try
			{
				URL requestUrl = new URL(baseUrl);
				InputStream input = requestUrl.openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input,"UTF8")); 
				String respone = "";
				// Reads the whole body, joining lines without separators, before parsing it as one
				// JSON object.
				while(true)
				{
					String line = reader.readLine();
					if (line == null)
					{
						break;
					}
					respone+= line;
				}
				JSONObject json = new JSONObject(respone);

				// An empty object shows the network error dialog. A body that is not JSON, or that
				// lacks return_code or session_key, throws instead and returns false through the
				// catch without any dialog.
				if (json.length() > 0)
				{
					String ret_code = json.getString("return_code");

					// A negative code means the server rejected the account or password and shows
					// the error dialog.
					if((ret_code == null) || Integer.parseInt(ret_code) < 0) 
					{
						ErrorMsg("帐号或密码错误!");
						return false;
					}

					mSessionKey = json.getString("session_key");
					reader.close();
				}
				else
				{
					ErrorMsg("服务器异常或网络异常，请重试!");
					return false;
				}


			}
			catch(Exception e )
			{
				if(e.getMessage() != null)
				{
					Log.d("MGE", e.getMessage());
				}
				return false;
			}

			// Fields change only after the server accepted the login, so a failed attempt leaves
			// the previous saved state untouched.
			mUserId = user;
			mUserPasswd = passwd;
			mLoginType = eLoginType.eTypePasswd.getValue();

			saveLoginInfo();

			onLoginOk(true,0);
			return true;
		}

		return false;
	}

	/**
	 * Turns a provider access token into that provider's user id, then logs in to the game server
	 * through loginWithOpenId. Blocks on the network. An ntype outside QQ, Sina or Fb leaves
	 * baseUrl null; new URI(null) then throws, which the catch turns into false.
	 */
	protected boolean loginWithToken(String token,String expiresTime,int ntype,int stat)
	{
		String baseUrl = null;
		if(ntype == eLoginType.eTypeQQ.getValue())
		{
			baseUrl = "https://graph.qq.com/oauth2.0/me?access_token=";
			baseUrl +=  URLEncoder.encode(token);
		}
		else if(ntype == eLoginType.eTypeSina.getValue())
		{
			baseUrl = "https://api.weibo.com/2/account/get_uid.json?access_token=";
			baseUrl += URLEncoder.encode(token);
		}
		else if(ntype == eLoginType.eTypeFb.getValue()) 
		{
			baseUrl = "https://graph.facebook.com/me?access_token=";
			baseUrl += URLEncoder.encode(token);
		}

		String openid = null;
		try
		{
			HttpClient client = MgeSocketFactory.getMgeHttpClient();
			HttpGet request = new HttpGet(new URI(baseUrl));
			HttpResponse http_reponse = client.execute(request);

			//Read the response
			BufferedReader reader = new BufferedReader(new InputStreamReader(http_reponse.getEntity().getContent(), "UTF8"));
			String respone = "";
			while(true)
			{
				String line = reader.readLine();
				if (line == null)
				{
					break;
				}
				respone+= line;
			}

			//分辨json
			if(respone.indexOf("callback") >= 0)
			{
				respone = respone.substring(10, respone.length() -3);
			}
			JSONObject json = new JSONObject(respone);
			if (json.length() > 0)
			{
				// Each provider names its user id field differently: openid, uid or id.
				if(ntype == eLoginType.eTypeQQ.getValue())
				{
					openid = json.getString("openid");
				}
				else if(ntype == eLoginType.eTypeSina.getValue())
				{
					openid = json.getString("uid");
				}
				else if(ntype == eLoginType.eTypeFb.getValue())
				{
					openid = json.getString("id");
				}
				reader.close();
				http_reponse.getEntity().consumeContent();
			}
			else
			{
				ErrorMsg("服务器异常或网络异常，请重试!");
				return false;
			}
		}
		catch(Exception e )
		{
			if(e.getMessage() != null)
			{
				Log.d("MGE", "loginWithToken " + e.getMessage());
			}
			return false;
		}

		// openid stays null only if no branch matched, and loginWithOpenId then returns false
		// without a request.
		return loginWithOpenId(openid,token,expiresTime,ntype,stat);
	}

	/**
	 * Exchanges a provider id and token for a game session. On success it fills mSessionKey and
	 * mUserId from the reply, saves everything and calls onLoginOk. doLogin passes stat 1 for a
	 * saved-token login. stat is sent and signed unchanged.
	 */
	protected boolean loginWithOpenId(String openId,String token,String expires,int type,int stat)
	{
		if((openId != null) && (token != null)) 
		{
			String curTimestamp = String.format("%d", new Date().getTime());
			// Signed order is app id, open id, type, token, stat, timestamp, key. For example,
			// type 2 and stat 1 put "2" right after the open id and "1" right after the token.
			String strSign = mAppId + openId  + String.format("%d", type) + token + String.format("%d", stat) +  curTimestamp + mAppKey;
			String md5StrSign = toMD5(strSign);

			String baseUrl = mServerAddress;
			baseUrl += "?c=mobile";
			baseUrl += "&m=qq_3k_login";
			baseUrl += "&game=" + URLEncoder.encode(mAppId);
			baseUrl += "&open_id=" + URLEncoder.encode(openId);
			baseUrl += "&type=" +  type;
			baseUrl += "&token=" + URLEncoder.encode(token);
			baseUrl += "&stat=" +  stat;
			baseUrl += "&timestamp=" + curTimestamp;
			baseUrl +="&sign=" + md5StrSign;

			try
			{
				URL requestUrl = new URL(baseUrl);
				InputStream input = requestUrl.openStream();
				// No charset is given here, so the reply is decoded with the platform default,
				// unlike the other requests that name UTF8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(input)); 
				String respone = "";
				while(true)
				{
					String line = reader.readLine();
					if (line == null)
					{
						break;
					}
					respone+= line;
				}
				JSONObject json = new JSONObject(respone);
				if (json.length() > 0)
				{
					String ret_code = json.getString("return_code");

					if((ret_code == null) || Integer.parseInt(ret_code) < 0) 
					{
						ErrorMsg("帐号或密码错误!");
						return false;
					}

					mSessionKey = json.getString("session_key");
					// The game account name comes from the server reply, not from the provider.
					mUserId = json.getString("user_account");

					Log.d("MGE", "userID " + mUserId);

					reader.close();
				}
				else
				{
					ErrorMsg("服务器异常或网络异常，请重试!");
					return false;
				}
			}
			catch(Exception e )
			{
				if(e.getMessage() != null)
				{
					Log.d("MGE", e.getMessage());
				}
				return false;
			}

			mOpenId = openId;
			mToken = token;
			// The token is also copied into mUserPasswd, so the cache file's password slot holds
			// the token after a token login.
			mUserPasswd = token;
			mLoginType = type;
			mExpires = expires;

			saveLoginInfo();

			onLoginOk(true,0);
			return true;
		}
		return false;
	}

	protected void ErrorMsg(final String msg)
	{
		// Login requests run off the UI thread; the dialog is shown on it.
		aActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
						.setTitle(mActivity.getString(R.string.app_name))
						.setMessage(msg)
						.setPositiveButton(mActivity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.show();
			}
		});
	}

	/**
	 * Runs on the Handler's thread. With saved credentials it tries a silent login on a worker
	 * thread and shows the select view only on failure. Without them it shows the select view
	 * right away, prefilled for password logins.
	 */
	protected void doLogin(int nFlag)
	{
		try
		{
			if(this.IsLogined())
			{
				final Runnable selectView = new Runnable() {
					public void run() {
						createSelectView();
					}
				};
				// Android refuses network use on the UI thread, so the saved login is checked on another
				// thread, and the select view is shown back on the UI thread.
				new Thread() {
					public void run() {
						// A successful loginWithUserAndPasswd ends in onLoginOk itself, so only
						// the failure path needs UI work here.
						if(mLoginType == eLoginType.eTypePasswd.getValue())
						{
							if(!loginWithUserAndPasswd(mUserId,mUserPasswd))
							{
								aActivity.runOnUiThread(selectView);
							}
						}
						else
						{
							// Token logins fall to the select view when the saved expiry is past,
							// unparseable, or the relogin fails. Without an expiry, the relogin is
							// still tried if both an open id and a token were saved.
							boolean showSelectView = false;
							if(mExpires != null)
							{
								try
								{
									Date nowTime = new Date();
									// A non-numeric mExpires makes Long.valueOf throw, and the
									// catch below turns that into showing the select view.
									Date expireTime = new Date(Long.valueOf(mExpires));

									if(expireTime.before(nowTime))
									{
										showSelectView = true;
									}
									else
									{
										if(!loginWithOpenId(mOpenId,mToken,mExpires,mLoginType,1))
										{
											showSelectView = true;
										}
									}
								}
								catch(Exception e)
								{
									showSelectView = true;
								}
							}
							else if((mOpenId != null) && (mToken != null))
							{
								if(!loginWithOpenId(mOpenId,mToken,mExpires,mLoginType,1))
								{
									showSelectView = true;
								}
							}
							else
							{
								showSelectView = true;
							}

							if(showSelectView)
							{
								aActivity.runOnUiThread(selectView);
							}
						}
					}
				}.start();
			}
			else
			{
				this.createSelectView();
				// Prefills the fields with the last saved account and password so the user only
				// has to press login.
				if(mLoginType == eLoginType.eTypePasswd.getValue())
				{
					EditText account = (EditText)m_pSelectView.findViewById(R.id.edit_account);
					EditText passwd  = (EditText)m_pSelectView.findViewById(R.id.edit_password);
					if(account != null && passwd != null)
					{
						account.setText(mUserId);
						passwd.setText(mUserPasswd);
					}					
				}
			}
		}
		catch(Exception e)
		{
			// Any exception while building views is logged and swallowed, leaving no overlay
			// shown.
			if(e.getMessage() != null)
			{

				Log.d("MGE", e.getMessage());
			}
		}

	}

	protected void doLogout(boolean bclear)
	{

	}

	protected void doCheckVersion()
	{

	}

	protected void doPayItem(String payInfo)
	{
		
	}

	/**
	 * Inflates a fresh select view on every call, wires all its buttons to one listener that
	 * dispatches by view id, and adds it to the mask frame. Must run on the UI thread; doLogin
	 * reaches it through the Handler or runOnUiThread.
	 */
	void createSelectView()
	{
		LayoutInflater inflater = aActivity.getLayoutInflater();
		View.OnClickListener listener = new clickListenerForSelectView();

		m_pSelectView = (RelativeLayout)inflater.inflate(R.layout.select_view, null);
		Button on_cancel = (Button)m_pSelectView.findViewById(R.id.img_btn_close);
		on_cancel.setOnClickListener(listener);

		Button on_login = (Button)m_pSelectView.findViewById(R.id.btn_login);
		on_login.setOnClickListener(listener);

		Button on_qq = (Button)m_pSelectView.findViewById(R.id.button_qq);
		on_qq.setOnClickListener(listener);

		Button on_sina = (Button)m_pSelectView.findViewById(R.id.button_sina);
		on_sina.setOnClickListener(listener);

		Button on_fb = (Button)m_pSelectView.findViewById(R.id.button_fb);
		on_fb.setOnClickListener(listener);

		Button on_register = (Button)m_pSelectView.findViewById(R.id.textRegister);
		on_register.setOnClickListener(listener);

		Button on_forgetpassword = (Button)m_pSelectView.findViewById(R.id.textForgetPasswd);
		on_forgetpassword.setOnClickListener(listener);


		m_pMaskFrame.addView(m_pSelectView);
	}

	/**
	 * OK sends the typed text to NativeFunction.nativeOnEditCall and then hides every overlay.
	 * Cancel only hides. hideMaskFrame removes all views, not just this one.
	 */
	public void createInputBox() 
	{

		m_pInputEditView = (RelativeLayout)aActivity.getLayoutInflater().inflate(R.layout.edit_input_view, null);
		m_pMaskFrame.addView(m_pInputEditView);
		m_pInputEditView.requestFocus();

		Button btn_ok = (Button) m_pInputEditView.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					EditText pText = (EditText) m_pInputEditView.findViewById(R.id.edit_chat_content);
					String defaultTextStr = pText.getText().toString();
					// The text is round-tripped through UTF-8 bytes. An encoding exception lands
					// in the empty catch and skips the native call, but the frame is still hidden.
					NativeFunction.nativeOnEditCall(new String(defaultTextStr.getBytes("UTF8"), "UTF8"));
				}
				catch(Exception e)
				{

				}
				GamePlatform.this.hideMaskFrame();
			}
		});

		Button btn_cancel = (Button) m_pInputEditView.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GamePlatform.this.hideMaskFrame();

			}
		});

	}

	/**
	 * Rejects an empty account or password with a dialog; otherwise logs in on a worker thread. On
	 * success onLoginOk hides the overlay. On failure the dialog appears and the select view stays
	 * up.
	 */
	void on_login()
	{
		EditText tf = (EditText)m_pSelectView.findViewById(R.id.edit_account);
		EditText pswd = (EditText)m_pSelectView.findViewById(R.id.edit_password);
		if(tf != null && pswd != null)
		{
			Log.d("MGE", tf.getText().toString());
			if(tf.getText().toString().length() == 0 || pswd.getText().toString().length() == 0)
			{
				ErrorMsg("帐号或者密码不能为空！");
			}
			else
			{
				final String user = tf.getText().toString();
				final String passwd = pswd.getText().toString();
				// Android refuses network use on the UI thread.
				new Thread() {
					public void run() {
						loginWithUserAndPasswd(user, passwd);
					}
				}.start();
			}
		}
	}

	/**
	 * Same checks as on_login, but reads the register view's fields and calls
	 * registerWithUserAndPasswd, which logs in after registering.
	 */
	void on_btn_register()
	{
		EditText tf = (EditText)m_pRegisterView.findViewById(R.id.edit_account);
		EditText pswd = (EditText)m_pRegisterView.findViewById(R.id.edit_password);
		if(tf != null && pswd != null)
		{
			Log.d("MGE", tf.getText().toString());
			if(tf.getText().toString().length() == 0 || pswd.getText().toString().length() == 0)
			{
				ErrorMsg("帐号或者密码不能为空！");
			}
			else
			{
				final String user = tf.getText().toString();
				final String passwd = pswd.getText().toString();
				// Android refuses network use on the UI thread.
				new Thread() {
					public void run() {
						registerWithUserAndPasswd(user, passwd);
					}
				}.start();
			}
		}
	}

	/**
	 * Shows the register view over the select view, which is only made invisible so that the close
	 * button can bring it back. A worker thread asks the server for a suggested account name and
	 * fills it in on the UI thread.
	 */
	void on_register()
	{
		m_pRegisterView = (LinearLayout)aActivity.getLayoutInflater().inflate(R.layout.register_view, null);
		View.OnClickListener listener = new clickListenerForRegisterView();
		Button btn_cancel = (Button)m_pRegisterView.findViewById(R.id.img_btn_close);
		btn_cancel.setOnClickListener(listener);

		Button btn_register = (Button)m_pRegisterView.findViewById(R.id.button_reg);
		btn_register.setOnClickListener(listener);

		m_pMaskFrame.addView(m_pRegisterView);

		showLoading(true);
		final EditText tf = (EditText)m_pRegisterView.findViewById(R.id.edit_account);
		// The account is requested off the UI thread, which Android keeps free of network use, so
		// the spinner shows meanwhile.
		new Thread() {
			public void run() {
				final String user_account = registerRequestUserId();
				// The text update is queued on the UI thread because the EditText must not be
				// touched from this worker thread.
				aActivity.runOnUiThread(new Runnable() {
					public void run() {
						if(user_account != null)
						{
							tf.setText(user_account);
						}
					}
				});
				// Runs whether or not an account came back, so the spinner always closes.
				showLoading(false);
			}
		}.start();

		if(m_pSelectView != null)
		{
			m_pSelectView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens the recovery page in an external viewer and drops the select view entirely, so the
	 * user must call Login again to return.
	 */
	void on_forgetpassword()
	{
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://lost.game.example"));
		mActivity.startActivity(i);
		m_pMaskFrame.removeView(m_pSelectView);
		m_pSelectView = null;
	}

	/**
	 * Shows a WebView on the provider's token authorization page. The MgeWebViewClient gets the
	 * login type so it knows which provider it serves. The select view is made invisible, not
	 * removed, so the web view's close button can restore it.
	 */
	void on_btn_qq()
	{
		m_pWebView = (LinearLayout)aActivity.getLayoutInflater().inflate(R.layout.openid_login_view, null);

		Button btn_cancel = (Button)m_pWebView.findViewById(R.id.img_btn_close);
		btn_cancel.setOnClickListener(new clickListenerForWebView());

		m_pMaskFrame.addView(m_pWebView);

		String baseUrl = "https://graph.qq.com/oauth2.0/authorize?";
		baseUrl +=  "response_type=" + "token";
		baseUrl +=  "&client_id=" + "YOUR_QQ_CLIENT_ID";
		baseUrl += "&type=" + "user_agent";
		baseUrl +=  "&redirect_uri=" + URLEncoder.encode("www.game.example");
		baseUrl += "&display=" + "mobile";
		baseUrl += "&status_os=" + Build.VERSION.RELEASE;
		baseUrl += "&status_machine=" + Build.MODEL;
		baseUrl += "&status_version=" + "v2.0";

		WebView web = (WebView)m_pWebView.findViewById(R.id.webView);
		MgeWebViewClient webClient =  new MgeWebViewClient();
		webClient.setLoginType(eLoginType.eTypeQQ.getValue());

		web.setWebViewClient( webClient);
		web.getSettings().setJavaScriptEnabled(true);

		web.loadUrl(baseUrl);
		m_pMaskFrame.bringToFront();
		m_pSelectView.setVisibility(View.INVISIBLE);
	}

	void on_btn_sina()
	{
		m_pWebView = (LinearLayout)aActivity.getLayoutInflater().inflate(R.layout.openid_login_view, null);

		Button btn_cancel = (Button)m_pWebView.findViewById(R.id.img_btn_close);
		btn_cancel.setOnClickListener(new clickListenerForWebView());


		m_pMaskFrame.addView(m_pWebView);

		String baseUrl = "https://api.weibo.com/oauth2/authorize?";
		baseUrl +=  "response_type=" + "token";
		baseUrl +=  "&client_id=" + "YOUR_WEIBO_CLIENT_ID";
		baseUrl +=   "&type=" + "user_agent";
		baseUrl +=  "&redirect_uri=" + URLEncoder.encode("http://play.game.example");
		baseUrl +=  "&display=" + "mobile";
		baseUrl +=  "&status_os="  + Build.VERSION.RELEASE;
		baseUrl += "&status_machine=" + Build.MODEL;
		baseUrl +=  "&status_version=" + "v2.0";


		WebView web = (WebView)m_pWebView.findViewById(R.id.webView);
		MgeWebViewClient webClient =  new MgeWebViewClient();
		webClient.mType = eLoginType.eTypeSina.getValue();

		web.setWebViewClient( webClient);
		web.getSettings().setJavaScriptEnabled(true);

		// Gives the WebView focus on touch down or up if it lacks it. Returning false leaves the
		// event to the WebView's own handling.
		web.setOnTouchListener(new View.OnTouchListener(){  
			public boolean onTouch(View v, MotionEvent event) {  
				switch (event.getAction()) {  
				case MotionEvent.ACTION_DOWN:  
				case MotionEvent.ACTION_UP:  
					if (!v.hasFocus()) {  
						v.requestFocus();  
					}  
					break;  
				}  
				return false;  
			}  
		}); 

		web.loadUrl(baseUrl);
		m_pSelectView.setVisibility(View.INVISIBLE);

	}

	void on_btn_fb()
	{
		m_pWebView = (LinearLayout)aActivity.getLayoutInflater().inflate(R.layout.openid_login_view, null);

		Button btn_cancel = (Button)m_pWebView.findViewById(R.id.img_btn_close);
		btn_cancel.setOnClickListener(new clickListenerForWebView());


		m_pMaskFrame.addView(m_pWebView);

		String baseUrl = "https://www.facebook.com/dialog/oauth?";
		baseUrl +=  "response_type=" + "token";
		baseUrl +=  "&client_id=" + "YOUR_FACEBOOK_CLIENT_ID";
		baseUrl +=   "&type=" + "user_agent";
		baseUrl +=  "&redirect_uri=" + URLEncoder.encode("http://play.game.example");
		baseUrl +=  "&display=" + "touch";
		baseUrl +=  "&status_os="  + Build.VERSION.RELEASE;
		baseUrl += "&status_machine=" + Build.MODEL;
		baseUrl +=  "&status_version=" + "v2.0";

		WebView web = (WebView)m_pWebView.findViewById(R.id.webView);
		MgeWebViewClient webClient =  new MgeWebViewClient();
		webClient.mType = eLoginType.eTypeFb.getValue();

		web.setWebViewClient( webClient);

		web.loadUrl(baseUrl);

		web.bringToFront();
		m_pSelectView.setVisibility(View.INVISIBLE);

	}

	/**
	 * A single listener for every select-view button, dispatching on the clicked view's id. Close
	 * removes the view and nulls the field so later null checks treat it as gone.
	 */
	class clickListenerForSelectView implements android.view.View.OnClickListener
	{
		public void onClick(View v) {
			int id = v.getId();
			switch(id)
			{
			case R.id.img_btn_close: //close
			{
				m_pMaskFrame.removeView(m_pSelectView);
				m_pSelectView = null;
			}
			break;
			case R.id.btn_login: //login
			{
				on_login();
			}
			break;
			case R.id.textRegister:// register
			{
				on_register();
			}
			break;
			case R.id.button_qq://qq
			{
				on_btn_qq();
			}
			break;
			case R.id.button_sina://sina
			{
				on_btn_sina();
			}
			break;
			case R.id.button_fb:// fb
			{
				on_btn_fb();
			}
			break;
			// This case has no break and falls into default, which only breaks.
			case R.id.textForgetPasswd://forget password
			{
				on_forgetpassword();
			}
			default:
				break;
			}
		}


	}

	/**
	 * Close removes the register view and makes the hidden select view visible again if it still
	 * exists. The register button starts on_btn_register.
	 */
	class clickListenerForRegisterView implements android.view.View.OnClickListener
	{
		public void onClick(View v) {
			if(v.getId() == R.id.img_btn_close)
			{
				if(m_pRegisterView != null)
				{
					m_pMaskFrame.removeView(m_pRegisterView);
					m_pRegisterView = null;
					if(m_pSelectView != null)
					{
						m_pSelectView.setVisibility(View.VISIBLE);
					}
				}
			}
			else if(v.getId() == R.id.button_reg)
			{
				on_btn_register();
			}
		}


	}

	/**
	 * Removes every overlay at once and nulls all four fields, so the close listeners' null checks
	 * see nothing shown. It touches views, so worker threads reach it through doHideMaskFrame.
	 */
	void hideMaskFrame()
	{
		m_pMaskFrame.removeAllViews();
		m_pSelectView = null;
		m_pRegisterView = null;
		m_pWebView = null;
		m_pInputEditView = null;
	}

	/**
	 * Close removes only the web view and restores the select view hidden by on_btn_qq,
	 * on_btn_sina or on_btn_fb.
	 */
	class clickListenerForWebView implements android.view.View.OnClickListener
	{
		public void onClick(View v) {
			if(v.getId() == R.id.img_btn_close)
			{
				if(m_pWebView != null)
				{
					m_pMaskFrame.removeView(m_pWebView);
					m_pWebView = null;
					if(m_pSelectView != null)
					{
						m_pSelectView.setVisibility(View.VISIBLE);
					}

				}
			}
		}


	}

	/**
	 * Blocks on the network. Returns the account name the server suggests for a new registration,
	 * or null after a rejection, an empty reply or any exception. Rejections and empty replies
	 * also show a dialog. The signature covers only app id, timestamp and key.
	 */
	protected String registerRequestUserId()
	{
		String user_account = null;
		String curTimestamp = String.format("%d", new Date().getTime());
		String strSign = mAppId + curTimestamp + mAppKey;
		String md5StrSign = toMD5(strSign);

		String baseUrl = mServerAddress;
		baseUrl += "?c=mobile";
		baseUrl += "&m=apple_request_regist";
		baseUrl += "&game=" + URLEncoder.encode(mAppId);
		baseUrl += "&timestamp=" + curTimestamp;
		baseUrl +="&sign=" + md5StrSign;

		try
		{
			URL requestUrl = new URL(baseUrl);
			InputStream input = requestUrl.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(input,"UTF8")); 
			String respone = "";
			while(true)
			{
				String line = reader.readLine();
				if (line == null)
				{
					break;
				}
				respone+= line;
			}
			JSONObject json = new JSONObject(respone);

			if (json.length() > 0)
			{
				String ret_code = json.getString("return_code");

				if((ret_code == null) || Integer.parseInt(ret_code) < 0) 
				{
					ErrorMsg("帐号已存在!!");
					return null;
				}

				user_account = json.getString("user_account");
				reader.close();
			}
			else
			{
				ErrorMsg("服务器异常或网络异常，请重试!");
				return null;
			}


		}
		catch(Exception e )
		{
			if(e.getMessage() != null)
			{
				Log.d("MGE", e.getMessage());
			}
			user_account = null;
		}

		return user_account;
	}

	/**
	 * Registers first, then logs in with the same credentials through a second request. The
	 * result, saved state and onLoginOk all come from loginWithUserAndPasswd.
	 */
	protected boolean registerWithUserAndPasswd(String user, String passwd) {
		if((user != null) && (passwd != null))
		{
			String md5passwd = toMD5(passwd);
			String curTimestamp = String.format("%d", new Date().getTime());
			String strSign = mAppId + user + curTimestamp + mAppKey;
			String md5StrSign = toMD5(strSign);

			String baseUrl = mServerAddress;
			baseUrl += "?c=mobile";
			baseUrl += "&m=apple_regist";
			baseUrl += "&game=" + URLEncoder.encode(mAppId);
			baseUrl += "&user=" + URLEncoder.encode(user);
			baseUrl += "&pwd=" +  md5passwd;
			baseUrl += "&timestamp=" + curTimestamp;
			baseUrl +="&sign=" + md5StrSign;

			try
			{
				URL requestUrl = new URL(baseUrl);
				InputStream input = requestUrl.openStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(input,"UTF8")); 
				String respone = "";
				while(true)
				{
					String line = reader.readLine();
					if (line == null)
					{
						break;
					}
					respone+= line;
				}
				JSONObject json = new JSONObject(respone);

				if (json.length() > 0)
				{

					String ret_code = json.getString("return_code");

					if((ret_code == null) || Integer.parseInt(ret_code) < 0) 
					{
						ErrorMsg("帐号已存在!!");
						return false;
					}
					reader.close();
				}
				else
				{
					ErrorMsg("服务器异常或网络异常，请重试!");
					return false;
				}
			}
			catch(Exception e )
			{
				if(e.getMessage() != null)
				{
					Log.d("MGE", e.getMessage());
				}
				return false;
			}

			return loginWithUserAndPasswd(user,passwd);
		}

		return false;
	}

	/**
	 * Called from worker threads, so hiding goes through the Handler. The native side hears the
	 * result either way, though the shown code only calls it with true.
	 */
	public void onLoginOk(boolean result, int error_code)
	{
		if(result)
		{
			doHideMaskFrame();
		}
		NativeFunction.nativeLoginOk(result,error_code);
	}

	/**
	 * Overwrites the cache file each time. For user id, password, open id and token it writes an
	 * int then writeUTF when the value is non-empty, or just int 0. Then the login type int, then
	 * expires the same way. The int only marks presence; writeUTF stores its own length.
	 */
	protected void saveLoginInfo()
	{
		try
		{
			File cacheFile = new File(mActivity.getCacheDir().getAbsolutePath() + "/" + "login.cok");
			OutputStream fileOutput  = new FileOutputStream(cacheFile);
			ObjectOutputStream objectOut = new ObjectOutputStream(fileOutput);
			if((mUserId != null) && (mUserId.length() > 0))
			{
				objectOut.writeInt(mUserId.length());
				objectOut.writeUTF(mUserId);
			}
			else
			{
				objectOut.writeInt(0);
			}

			if((mUserPasswd != null) && (mUserPasswd.length() > 0))
			{
				objectOut.writeInt(mUserPasswd.length());
				objectOut.writeUTF(mUserPasswd);
			}
			else
			{
				objectOut.writeInt(0);
			}
			
			if((mOpenId != null) && (mOpenId.length() > 0))
			{
				objectOut.writeInt(mOpenId.length());
				objectOut.writeUTF(mOpenId);
			}
			else
			{
				objectOut.writeInt(0);
			}
			
			if((mToken != null) && (mToken.length() > 0))
			{
				objectOut.writeInt(mToken.length());
				objectOut.writeUTF(mToken);
			}
			else
			{
				objectOut.writeInt(0);
			}

			objectOut.writeInt(mLoginType);
			// Unlike the fields above, an empty but non-null mExpires still gets writeUTF after
			// its 0, since only null is checked here.
			if(mExpires != null)
			{
				objectOut.writeInt(mExpires.length());
				objectOut.writeUTF(mExpires);
			}
			else
			{
				objectOut.writeInt(0);
			}
			
			objectOut.close();

		}
		catch(IOException e)
		{
			if(e.getMessage() != null)
			{
				Log.d("MGE", e.getMessage());
			}
		}
	}

	/**
	 * Must read fields in exactly the order saveLoginInfo wrote them. A missing or short file
	 * throws an IOException, which is only logged; the flag then stays false, and fields already
	 * read keep their new values.
	 */
	protected void loadLoginInfo()
	{
		try
		{
			File cacheFile = new File(mActivity.getCacheDir().getAbsolutePath() + "/" + "login.cok");
			// Cleared before reading so that only a complete read leaves the flag true.
			m_isLogined = false;

			InputStream fileInput  = new FileInputStream(cacheFile);
			ObjectInputStream objectIn = new ObjectInputStream(fileInput);
			int len = objectIn.readInt();
			if(len > 0)
			{
				mUserId = objectIn.readUTF();
			}

			len = objectIn.readInt();
			if(len > 0)
			{
				mUserPasswd = objectIn.readUTF();
			}

			len = objectIn.readInt();
			if(len > 0)
			{
				mOpenId = objectIn.readUTF();
			}
			
			len = objectIn.readInt();
			if(len > 0)
			{
				mToken = objectIn.readUTF();
			}
			mLoginType = objectIn.readInt();
			len = objectIn.readInt();
			if(len > 0)
			{
				mExpires = objectIn.readUTF();
			}
			
			objectIn.close();
			m_isLogined = true;

		}
		catch(IOException e)
		{
			if(e.getMessage() != null)
			{
				Log.d("MGE", e.getMessage());
			}
		}
	}


	/**
	 * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes. Each byte becomes
	 * two hex digits, e.g. 10 gives "0a" and -1 gives "ff". If the digest cannot be made, it
	 * returns the input unchanged.
	 */
	public String toMD5(String str) {    
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes("UTF8"));
			byte[] digest = md5.digest();
			char[] buffer = new char[36];   
			int j = 0;
			for (int i = 0; i < digest.length && i < 16; i++) {  
				//把字节数组拼凑成一个字符串   
				String temp = String.format("%02x", digest[i]);   
				buffer[j++] = temp.charAt(0);

				buffer[j++] = temp.charAt(1);    
			}
			// Only the first 32 characters become the string, so this terminator is never part of
			// the result.
			buffer[32] = '\0';
			str = new String(buffer, 0, 32);
		} catch (Exception e) {
			Log.d("MGE", e.getMessage());
		}
		return str;
	}  

	/**
	 * The flag keeps show and hide balanced. Two show requests display the spinner once, and a
	 * hide while nothing is shown does nothing. Runs on the Handler's thread.
	 */
	void showLoadingView(boolean show)
	{
		Log.d("Hello", "showLoading " + show);
		try
		{
			if(show && !m_bShowLoadingView) {
				mSpinner.show();
				m_bShowLoadingView = true;
			} else if(m_bShowLoadingView) {
				if(mSpinner != null)
				{
					mSpinner.hide();
				}
				m_bShowLoadingView = false;
			}
		}
		catch(Exception e)
		{
			Log.d("Hello", "showLoadingView error");
		}
	}

	/**
	 * Codes travel under the "msg" key of the message's Bundle, not in Message.what. setHandle
	 * switches on them.
	 */
	static final int m_nMSG_SHOW_LOADINGVIEW = 1;
	static final int m_nMSG_HIDEMASKFRAME = 2;
	static final int m_nMSG_SHOW_LOGINVIEW = 3; 
	static final int m_nMSG_SHOW_INPUTVIEW = 4;
	static final int m_nMSG_SHOW_LOGOUTVIEW = 5;
	static final int m_nMSG_SHOW_CHECKVERSIONVIEW = 6;
	static final int m_nMSG_SHOW_PAYMENTVIEW = 7;

	/**
	 * Posted form of hideMaskFrame, so worker threads such as the login threads can close the
	 * overlays.
	 */
	void doHideMaskFrame()
	{
		Message msg = m_pHandler.obtainMessage();
		Bundle  b = new  Bundle();
		b.putInt("msg",m_nMSG_HIDEMASKFRAME);
		msg.setData(b);

		m_pHandler.sendMessage(msg);
	}

	/**
	 * Posts to the Handler so that doLogout runs on its thread with the clear flag.
	 */
	protected void showLogoutView(boolean bclear)
	{
		Message msg = m_pHandler.obtainMessage();
		Bundle  b = new  Bundle();
		b.putInt("msg",m_nMSG_SHOW_LOGOUTVIEW);
		b.putBoolean("clear", bclear);
		msg.setData(b);

		m_pHandler.sendMessage(msg);
	}

	void showCheckVersionView()
	{
		Message msg = m_pHandler.obtainMessage();
		Bundle  b = new  Bundle();
		b.putInt("msg",m_nMSG_SHOW_CHECKVERSIONVIEW);
		msg.setData(b);

		m_pHandler.sendMessage(msg);
	}

	/**
	 * The payment string travels under the "pay" key and reaches doPayItem on the Handler's
	 * thread.
	 */
	protected void showPaymentView(String payInfo)
	{
		Message msg = m_pHandler.obtainMessage();
		Bundle  b = new  Bundle();
		b.putInt("msg",m_nMSG_SHOW_PAYMENTVIEW);
		b.putString("pay", payInfo);
		msg.setData(b);

		m_pHandler.sendMessage(msg);
	}

	/**
	 * The Handler binds to the Looper of the thread calling this, which is why onCreate must run
	 * on the UI thread. Each message's "msg" code selects the method to run; unknown codes are
	 * ignored.
	 */
	void setHandle()
	{
		m_pHandler = new Handler()
		{

			@Override
			public void handleMessage(Message m) {
				// 此处可以更新UI  
				int msg = m.getData().getInt("msg");
				switch(msg)
				{
				case m_nMSG_SHOW_LOADINGVIEW:
					{
						showLoadingView(m.getData().getBoolean("type"));
					}
					break;

				case m_nMSG_HIDEMASKFRAME:
					{
						hideMaskFrame();
					}
					break;
				case m_nMSG_SHOW_LOGINVIEW:
					{
						doLogin(m.getData().getInt("type"));
					}
					break;
				case m_nMSG_SHOW_INPUTVIEW:
					{
						createInputBox();
					}
					break;
				case m_nMSG_SHOW_LOGOUTVIEW:
					{
						doLogout(m.getData().getBoolean("clear"));
					}
					break;
				case m_nMSG_SHOW_CHECKVERSIONVIEW:
					{
						doCheckVersion();
					}
					break;
				case m_nMSG_SHOW_PAYMENTVIEW:
				{
					doPayItem(m.getData().getString("pay"));
				}
				break;
				default:
					break;
				}
			}
		};

	}

	/**
	 * Null until setHandle runs, and every posting method dereferences it, so onCreate or
	 * Initialize must come first.
	 */
	private Handler m_pHandler;
}
