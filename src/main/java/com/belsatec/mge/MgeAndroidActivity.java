/*
 * Hosts the native engine in one full-screen activity. The static block loads four native
 * libraries, and onCreate creates the native context, the platform and the file-system singletons,
 * then stacks the GL view under the platform's mask frame. Most public methods just forward to
 * GamePlatform.mInstance or MgeFileSystem.mInstance, so they can be used only after onCreate has
 * run. Popups and URL opening are posted to m_pHandler, so the dialog or the new activity starts
 * on the handler's thread whatever thread called in. The pause and resume callbacks switch the
 * native side and the GL view together.
 */
package com.belsatec.mge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belsatec.game.GamePlatformDjoy;
import com.belsatec.tjsanguo.djoy.R;

@SuppressLint 
({ "SetJavaScriptEnabled", "HandlerLeak"})
public class MgeAndroidActivity extends Activity{
    static
    {	
    	// These loads run once, when the class is first initialized and before onCreate; if any
    	// library is missing, UnsatisfiedLinkError stops the class from loading and the activity
    	// cannot start.
    	System.loadLibrary("gnustl_shared");
    	System.loadLibrary("openal");
    	System.loadLibrary("mge-android");
    	System.loadLibrary("mge-android-test");
    }
    
    MgeGLSurfaceView glView;
    FrameLayout		m_pFrame;
    EditText 		m_pText = null;
    // Kinds of request, stored under the "msg" key of the message Bundle; the handler built in
    // setHandle switches on them.
    final static int m_nMSG_POPSYSTEMMESSAGE = 1;
    final static int m_nMSG_OPENURL = 2;
    // Created in setHandle during onCreate; popSystemMessage and showOpenUrlView dereference it,
    // so calling them earlier throws NullPointerException.
    Handler 		m_pHandler = null;
    boolean			m_bCreated = false;
   
    public String getAPKPath()
    {
    	return MgeFileSystem.mInstance.getAppPath();
    }
    
    // Returns {offset, size} of an asset inside the package file, both 0 when the asset cannot be
    // opened as a descriptor.
    public int[] getFileOffsetAndSize(String filename)
    {
    	return MgeFileSystem.mInstance.getFileOffsetAndSize(filename);
    }
    
    // The external storage directory when it is mounted and usable, otherwise the app's cache
    // directory.
    public String getCanWritePath()
    {
    	return MgeFileSystem.mInstance.getCanWritePath();
    }
    
    // Creates one directory level under getCanWritePath; false if it already exists or its parent
    // is missing.
    public boolean createDir(String path)
    {
    	return MgeFileSystem.mInstance.createDir(path);
    }
    
    public void checkVersion()
    {
    	GamePlatform.mInstance.checkVersion();
    }
    
    public String getVersion()
    {
    	return GamePlatform.mInstance.getVersion();
    }
    
    public void systemOpenUrl(String url)
    {
    	showOpenUrlView(url);
    }
    
    public void enterPlatformCenter(int direct){
    	GamePlatform.mInstance.enterPlatformCenter(direct);
    }
    
    public boolean IsLogin()
    {
    	return GamePlatform.mInstance.IsLogined(); 
    }
	
	public void Login(int nFlag)
	{
		GamePlatform.mInstance.Login(nFlag);					
	}
	
	public void Logout(boolean bclear)
	{
		GamePlatform.mInstance.logOut(bclear);
	}
	
	// These getters read platform fields directly, so they return whatever the platform last
	// stored, possibly null before a login.
	public String getUserId_2()
	{
		return GamePlatform.mInstance.mUserId;
	}
	
	public int getUid()
	{
		return GamePlatform.mInstance.mUid;
	}
	
	public void setServerId(String serverId)
	{
		GamePlatform.mInstance.setServerId(serverId);
	}
	
	public String getSessionKey()
	{
		return GamePlatform.mInstance.mSessionKey;
	}
    
    public String getNickName()
    {
    	return GamePlatform.mInstance.mNickName;
    }
    
    public byte[] getComExternal()
    {
    	return GamePlatform.mInstance.getComExternal();
    }
   
    public int getDownloadProgress()
    {
    	return MgeFileSystem.mInstance.getProgress();
    }
    
    // When synchorous is true the download runs on the calling thread and returns 0, -1 or -2;
    // otherwise it is queued and 0 comes back at once.
    public int downloadFile(String address, String destPath,boolean synchorous){
    	return MgeFileSystem.mInstance.downloadFile(address, destPath, synchorous);
    }
    
    public void payItem(String payInfo)
    {
    	GamePlatform.mInstance.payItem(payInfo);
    }
    
	public void popSystemMessage(String message){
		
		// The payload travels in a Bundle; the dialog is built later on the handler's thread, so
		// this can be called from any thread.
		Message msg = m_pHandler.obtainMessage();
		Bundle b = new Bundle();
		
		b.putInt("msg", m_nMSG_POPSYSTEMMESSAGE);
		b.putString("message",message);
		msg.setData(b);
		m_pHandler.sendMessage(msg); 
	}
	
	public void showOpenUrlView(String url){
		Message msg = m_pHandler.obtainMessage();
		Bundle b = new Bundle();
		
		b.putInt("msg", m_nMSG_OPENURL);
		b.putString("url",url);
		
		msg.setData(b);
		
		m_pHandler.sendMessage(msg);    
	}

	public void ShowInputBox()
	{
		GamePlatform.mInstance.showInputEditor();
	}
	
	// Sends the user to the home screen and then ends the whole process with System.exit, so
	// nothing after it runs and callbacks such as onDestroy may not be reached.
	public void exitMgeActivity()
	{
	    Intent exit = new Intent(Intent.ACTION_MAIN);
	    exit.addCategory(Intent.CATEGORY_HOME);
	    exit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(exit);
	    System.exit(0); 	
	}
	
	public void showLoading(boolean bShow)
	{
		GamePlatform.mInstance.showLoading(bShow);
	}
	
	@SuppressLint("HandlerLeak")
	void setHandle()
	{
		// A Handler created without a Looper binds to the calling thread's looper; setHandle runs
		// from onCreate, so messages are handled on the main thread.
		m_pHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
               
                int msg = message.getData().getInt("msg");
                
                switch (msg) {                                  
                    
	                // The dialog's only button exits the app, so any system message ends the
	                // session.
	                case m_nMSG_POPSYSTEMMESSAGE: 
	                	new AlertDialog.Builder(MgeAndroidActivity.this).setTitle(getString(R.string.app_name))
	                    .setMessage(message.getData().getString("message"))
	                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int i) {
	                            dialog.cancel();
	                            exitMgeActivity();
	                        }
	
	                    }).show();
						break;
						
	                case m_nMSG_OPENURL:                    
						// If no installed app handles the URI, startActivity throws
						// ActivityNotFoundException.
						Intent  i = new Intent(Intent.ACTION_VIEW);
	                	i.setData(Uri.parse(message.getData().getString("url")));
	                	startActivity(i);
	                	break;
                }
            }
        };
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MGE","MgeAndroidActivity onCreate");
        
        if(!m_bCreated){
        	m_bCreated = true;
        	
        	// Order matters: the platform must exist before the frame is built, because
        	// GamePlatform.mInstance.m_pMaskFrame is added below.
        	NativeFunction.nativeInitContext(this);
            GamePlatformDjoy.Create(this);
        	MgeFileSystem.Create(this);
        	
        	// requestWindowFeature has to come before setContentView; Android rejects it
        	// afterwards.
        	requestWindowFeature(Window.FEATURE_NO_TITLE); 
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	
        	m_pFrame = new FrameLayout(this);
        	m_pFrame.setLayoutParams(new ViewGroup.LayoutParams(800,480));
        	// This call replaces the fixed 800x480 params set just before, so the frame fills its
        	// parent.
        	m_pFrame.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        	glView = new MgeGLSurfaceView(getApplication());
        	// FrameLayout draws later children on top, so the mask frame covers the GL view.
        	m_pFrame.addView(glView);
        	m_pFrame.addView(GamePlatform.mInstance.m_pMaskFrame);
        	setHandle();
        	setContentView(m_pFrame);
        	
        	PackageManager manager = this.getPackageManager();  
        	try   {  
        		final PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                // The version name goes to the platform; if the package lookup fails, no version
                // is set.
                GamePlatform.mInstance.setVersionName(info.versionName);
        	}catch  (PackageManager.NameNotFoundException e){
        		
        	}
        	
        	// The native side is told only after the views, handler and version are in place.
        	NativeFunction.nativeActivityOnCreate();
        	
        	if(m_bCreated){
        		Log.d("MGE","MgeAndroidActivity onCreate again.");
        	}else{
        		m_bCreated = true;
        	}
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pause stops the native side before the GL thread, while resume restarts the GL view
    	// before reactivating native code, so native code is active only while rendering runs.
    	NativeFunction.nativeActive(false);
    	glView.onPause();
    	Log.d("Hello","onPause");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();	
    	glView.onResume();
    	NativeFunction.nativeActive(true);
    	Log.d("Hello","onResume");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d("Hello","onDestroy");
    }
  
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bReturn = true;
		switch (keyCode) {
		// Back and Home key releases are consumed and ask for confirmation; the OK button exits
		// the app and Cancel only closes the dialog.
		case KeyEvent.KEYCODE_BACK :
		case KeyEvent.KEYCODE_HOME :
			new AlertDialog.Builder(MgeAndroidActivity.this).setTitle(this.getString(R.string.app_name))
            .setMessage(this.getString(R.string.desp_exit_game))
            .setPositiveButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                	exitMgeActivity();
                }

            }).setNegativeButton(this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }

            }).show();
			break;
		default :
			// Other keys get the default handling and its return value.
			bReturn = super.onKeyUp(keyCode, event);
		}
		return bReturn;
	}
    
    public void enterUserCenter(){
    	GamePlatform.mInstance.enterUserCenter();
    }
    
    public String getMacAddress()
    {
    	
    	// Reads the MAC address from the current Wi-Fi connection info.
    	WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = wifi.getConnectionInfo();
    	return info.getMacAddress();
    }
 }
