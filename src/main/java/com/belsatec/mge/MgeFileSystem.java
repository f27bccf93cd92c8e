/*
 * Serves the activity's file needs: package and asset locations, a writable directory, and HTTP
 * downloads that report progress and state to native code. Create stores the context once; later
 * calls return the same instance with the first context. downloadFile records the request, then
 * either runs it on the caller's thread or posts it to mHandler, which starts a
 * myAsyncDownloadFile task. On failure, downloadFileWithHttp posts a failed message, and the
 * handler shows a dialog whose retry button runs downloadFile again on a new thread.
 */
package com.belsatec.mge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belsatec.game.MgeDefine;
import com.belsatec.tjsanguo.djoy.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("HandlerLeak")
public class MgeFileSystem {
	/**
	 * Set only by Create and null until then, so every instance method is reached through it after
	 * Create.
	 */
	public static MgeFileSystem mInstance = null;
	final static int m_nMSG_DOWNLOADFILE = 3;
	final static int m_nMSG_DOWNLOADFAILED = 7;
	protected Context mActivity;
	protected Handler mHandler;
	/**
	 * The last request, kept so tryDownloadFile can repeat it with the same arguments.
	 */
	protected String  m_strCurAddress;
	protected String  m_strCurDestPath;
	protected int     m_nProgress = 0;
	protected boolean m_bSync;
	
	protected MgeFileSystem()
	{
		// The handler binds to the looper of the thread that calls Create, so Create must run on a
		// thread that has one.
		setHandler();
	}
	
	public static MgeFileSystem Create(Context context)
	{
		// A second Create with another context keeps the first one.
		if(mInstance == null){
			mInstance = new MgeFileSystem();
			mInstance.mActivity = context;
		}
		
		return mInstance;
	}
	
	public String getAppPath(){
    	
    	String apkFilePath = "";
    	PackageManager packMgmr = mActivity.getPackageManager();
    	
    	try {
    		// sourceDir is the path of the installed package file; if the package is not found,
    		// the empty string is returned.
    		apkFilePath = packMgmr.getApplicationInfo(mActivity.getPackageName(), 0).sourceDir;
    	} catch (PackageManager.NameNotFoundException e) {
    	}
    	
    	return apkFilePath;
    }
	
	public int[] getFileOffsetAndSize(String filename) 
	{
		int[]offsetAndSize = new int[2];
    	offsetAndSize[1] = 0;
    	offsetAndSize[0] = 0;
    	AssetManager assetManager = mActivity.getAssets();
    	try {
			// openFd throws for assets stored compressed, leaving both values 0; the offset is the
			// asset's position inside the package file, and both longs are narrowed to int.
			AssetFileDescriptor assFD = assetManager.openFd(filename);
			if (assFD!=null)
			{
				offsetAndSize[0] = (int) assFD.getStartOffset();
				offsetAndSize[1] = (int) assFD.getLength();
				Log.d("MGE","Offset="+offsetAndSize[0]+" Size="+offsetAndSize[1]);
				assFD.close();
			}
		} catch (IOException e) { 	
		}

        return offsetAndSize;
    }
	
	public String getCanWritePath()
    {
		String sdcardpath = getCanWriteExternalPath();
		// getCanWriteExternalPath gives null when storage is not mounted or the directory cannot
		// be created, and then the cache directory is used instead.
		if(sdcardpath==null){
			 sdcardpath = mActivity.getCacheDir().getAbsolutePath();
		}
    	return sdcardpath;
    }
	
	public boolean createDir(String path)
	{
		// mkdir creates only the last path component and returns false if it already exists.
		File dir = new File(getCanWritePath()+"/"+path);
		return dir.mkdir();
	}
	
	public String getCanWriteExternalPath()
	{
		String path = null;
		// compareTo returning nonzero means the state string is anything other than mounted.
		if(Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED)!=0)
		{
			Log.d("MGE","Hello getCanWriteExternalPath umount sdcard "+Environment.getExternalStorageState());
		}else {
			String sd_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		    // ID_SVDIR is appended directly to the storage root, so it has to begin with a
		    // separator.
		    File dir = new File(sd_path + MgeDefine.ID_SVDIR);
			if(!dir.exists()){
				Log.d("MGE","Hello don't exist "+sd_path+MgeDefine.ID_SVDIR);
				if(!dir.mkdirs()){
					Log.d("MGE","Hello can't create /belsatec/");
			    	return null;
			    }
			}
			path =  dir.getAbsolutePath();
		}
		return path;
	}
	
	public int downloadFile(String address, String destPath, boolean synchonous) {
		// For asynchronous requests ret stays 0, because the task's result is not passed back
		// here.
		int ret = 0;
    	
    	// The request is stored before either branch, so a retry through tryDownloadFile repeats
    	// it exactly.
    	m_strCurAddress = address;
    	m_strCurDestPath = destPath;
    	m_bSync = synchonous;
        
        if (synchonous) {
        	ret = downloadFileWithHttp(address,destPath,synchonous);
        } else {
        	downloadFileByHandle(address,destPath);
        }
        
        return ret;
    }
	
	protected void tryDownloadFile()
	{
		downloadFile(m_strCurAddress, m_strCurDestPath, m_bSync);
	}
	
	public int getProgress(){
		return m_nProgress;
	}
	
	public void setProgress(int  progress){
		m_nProgress = progress;
		// Native code is notified on every call, which means once per chunk read.
		NativeFunction.nativeDownloadProgress(progress);
	}
	
	protected int downloadFileWithHttp(String address,String destPath,boolean sync){
		int result = 0;
        
    	try {  
                URL url = new URL(address);  
                URLConnection conn = url.openConnection();  
                File destFile = new File(destPath);
                boolean existfile = destFile.exists();
            	if(!existfile)
            		destFile.createNewFile();
            	
            	// Append mode keeps existing bytes, so resumed data is written after the partial
            	// file.
            	OutputStream output = new FileOutputStream(destFile,true);  
                int downloaded = 0;
                // Resume a partial download from the current file length
                if(existfile){
                	// Example: a 4096-byte partial file sends "Range: bytes=4096-" and the counter
                	// starts at 4096.
                	downloaded = (int)destFile.length();
                	conn.setRequestProperty("Range", "bytes=" + destFile.length()+"-");
                	Log.d("MGE", "Resume downloading " + destFile.length());
                }
                
                conn.connect();
                // A server that ignores Range answers 200 with the whole file, which replaces the
                // partial one.
                if(existfile && conn instanceof HttpURLConnection && ((HttpURLConnection)conn).getResponseCode() == HttpURLConnection.HTTP_OK){
                	output.close();
                	output = new FileOutputStream(destFile);
                	downloaded = 0;
                }
                setProgress(0);
                // State 1 is reported only for asynchronous downloads, just before reading starts.
                if(!sync)
                	NativeFunction.nativeDownloadState(destPath,1);

                InputStream input = new BufferedInputStream(conn.getInputStream());  
                // Reads up to 1024 bytes at a time; a negative read count marks the end of the
                // stream, the only place progress is set to 100.
                byte data[] = new byte[1024];  
                while (true) {  
                        int len = input.read(data,0,1024);  
                        if (len < 0) {
                                setProgress(100);
                                break;
                        }

                        output.write(data, 0, len);  
                        
                        downloaded += len;
                        // Progress is the position within the current 1000 KiB block, not a share
                        // of the file size: 1,536,000 bytes gives 1,536,000 % 1,024,000 = 512,000,
                        // and 512,000 × 100 / 1,024,000 = 50.
                        setProgress((int)((downloaded%(1000*1024)) * 100.0f/(1000.0f * 1024)));
                }  
                output.flush();  
                output.close();  
                input.close();  
    	} catch (FileNotFoundException e) {
    		// The failure message is posted for both synchronous and asynchronous calls, so the
    		// retry dialog appears either way.
    		downloadFileFailed(address,destPath,sync);
    		if(!sync)
            	NativeFunction.nativeDownloadState(destPath,2);
    		result = -2;
    	} catch (IOException e) {
    		if(e.getMessage() != null)
    			Log.d("Hello", e.getMessage());
    		downloadFileFailed(address,destPath,sync);
    		if(!sync)
            	NativeFunction.nativeDownloadState(destPath,2);
    		result = -1;
    	}
    	
    	// State 4 is sent only for an asynchronous download that finished without an exception.
    	if(result == 0 && !sync){
    		NativeFunction.nativeDownloadState(destPath,4);  
    	}
    	
    	return result;
	}
	
	/**
	 * Runs on mHandler's thread. Retry repeats the same arguments, while Exit casts mActivity, so
	 * the context given to Create must be a MgeAndroidActivity.
	 */
	void onDownloadFailed(final String address, final String destPath,final boolean sync)
	{
		new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.title_download_err))
        .setMessage(mActivity.getString(R.string.lab_download_errmsg))
        .setNegativeButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
            	dialog.cancel();
            	// Android refuses network use on the UI thread, where this click runs.
            	new Thread() {
            		public void run() {
            			downloadFile(address, destPath, sync);
            		}
            	}.start();
            }

        }).setPositiveButton(mActivity.getString(R.string.btn_exit_game), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                ((MgeAndroidActivity)mActivity).exitMgeActivity();
            }

        }).show();
	}
	
	void downloadFileByHandle(String address,String destPath)
	{
		
		Message msg = mHandler.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putInt("msg", m_nMSG_DOWNLOADFILE);
    	bundle.putString("address", address);
    	bundle.putString("path", destPath);
    	msg.setData(bundle);
    	mHandler.sendMessage(msg);
	}
	
	/**
	 * Carries the sync flag too, so a retry repeats the original mode; note that this message uses
	 * the key "addr" while the download message uses "address".
	 */
	void downloadFileFailed(final String address, final String destPath,final boolean sync)
	{
		Message msg = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("msg", m_nMSG_DOWNLOADFAILED);
		bundle.putString("addr", address);
		bundle.putString("path", destPath);
		bundle.putBoolean("sync", sync);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	public void setHandler(){
		mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message message) {
	           
	            int msg = message.getData().getInt("msg");
	            
	            switch (msg) {                 
	                
	            case m_nMSG_DOWNLOADFAILED:
	            	onDownloadFailed(message.getData().getString("addr"),message.getData().getString("path"),message.getData().getBoolean("sync"));
	            	break;
	                
	            case m_nMSG_DOWNLOADFILE:{
	            	myAsyncDownloadFile down = new myAsyncDownloadFile();
	            	// A new task object is made for each request and given the address first and
	            	// the path second.
	            	down.execute(new String[]{message.getData().getString("address"),message.getData().getString("path")});
	            	break;
	            	}
	            }
	        }
	    };
	}
}
