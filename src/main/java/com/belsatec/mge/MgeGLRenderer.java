/*
 * Drives the native renderer from GLSurfaceView callbacks and holds back nativeDrawFrame with
 * mRenderComplete while native GL state is not ready. The first onSurfaceChanged in the process
 * calls nativeInit with the app's files directory and allows drawing at once. Later surface
 * changes, or a handContextCreate request, call nativeContextCreate and let drawing resume only
 * after a two-frame delay worked out in onDrawFrame. Pause, resume and surface creation turn
 * drawing off until one of those paths turns it back on.
 */
package com.belsatec.mge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MgeGLRenderer implements GLSurfaceView.Renderer{
	private String	appPath;
	
	private static final int m_nCONTEXT_ONCREATE			= 200;
	/**
	 * Static, so it outlives this renderer; a renderer created later in the same process takes the
	 * context re-creation branch instead of nativeInit.
	 */
	static boolean			m_bCreated = false;
	
	public MgeGLRenderer(Context context)
	{
		super();
		appPath 	= context.getFilesDir().getAbsolutePath();
		setHandler();
		Log.d("D","MgeGLRenderer Constructor.");
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Drawing resumes one frame after a context re-creation was requested
		if(mDoRenderNotification){
			mRenderComplete = true;
			mDoRenderNotification = false;
		}
		// Trace after a request: on frame 1 "want" becomes "do" and drawing is skipped; on frame 2
		// "do" sets mRenderComplete and nativeDrawFrame runs. The first block must come before
		// this one, or the delay would be lost.
		if(mWantRenderNotification){
			mDoRenderNotification = true;
			mWantRenderNotification = false;
		}
		if(mRenderComplete)
			NativeFunction.nativeDrawFrame();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		Log.d("MGE","nativeInit 1");
		// The size is sent both before and after init or re-creation, so native code has it at
		// each stage.
		NativeFunction.nativeOnReShape(width,height);
		if(!m_bCreated){
			NativeFunction.nativeInit(appPath);
			mRenderComplete = true;
		}else {
			NativeFunction.nativeContextCreate();
			mWantRenderNotification = true;
			mRenderComplete = false;
		}
		m_bCreated = true;
		NativeFunction.nativeOnReShape(width,height);
		Log.d("MGE","nativeInit 2");
	}
	
	/**
	 * Written by the GL callbacks and by the handler below.
	 */
	private boolean	mRenderComplete = false;
	private boolean	mWantRenderNotification = false;
	private boolean	mDoRenderNotification = false;
	
	public void onResume(){
		mRenderComplete = false;
	}
	
	public void onPause(){
		mRenderComplete = false;
	}
			
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mRenderComplete = false;
	}
	
	/**
	 * Posts the re-creation to m_pHandle, so nativeContextCreate runs on the thread that
	 * constructed the renderer, not inside a GL callback.
	 */
	public void handContextCreate(){
		Message msg = m_pHandle.obtainMessage();
		Bundle  bundle = new Bundle();
		
		bundle.putInt("msg", m_nCONTEXT_ONCREATE);
		msg.setData(bundle);
		m_pHandle.sendMessage(msg);     
	}
	
	private Handler m_pHandle = null;
	
	@SuppressLint("HandlerLeak")
	public void setHandler(){
		m_pHandle = new Handler(){
			public void handleMessage(Message message){
				int msg = message.getData().getInt("msg");
				
				switch(msg){	
					case m_nCONTEXT_ONCREATE:{
						NativeFunction.nativeContextCreate();
						mWantRenderNotification = true;
						mRenderComplete = false;
						break;
					}
				}
			}
		};
	}
}
