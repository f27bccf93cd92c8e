/*
 * Declares the static JNI entry points through which Java forwards frame draws, surface resizes,
 * touches, activity and context lifecycle, login, payment, download progress and edit results into
 * the native library. nativeGetServerId is the only one that returns a value to Java. Each method
 * needs the native library loaded before it is called.
 */
package com.belsatec.mge;

import android.content.Context;

// NDK生成的jni接口函数封装
public class NativeFunction {
	public static native void nativeDrawFrame();
	public static native void nativeOnReShape(int width, int height);
	public static native void nativeOnTouchDown(int id, float x, float y);
	public static native void nativeOnTouchMove(int ptrid, float x, float y, float gx, float gy);
	public static native void nativeOnTouchUp(int id, float x, float y, float gx, float gy);
	public static native void nativeOnTouchCancel();
	
	public static native void nativeLoginOk(boolean ok, int logtype);
	
	public static native String nativeGetServerId();
	
	// 激活事件
	public static native void nativeActive(boolean active);
	
	// 资源下载通知
	public static native void nativeDownloadProgress(int size);
	public static native void nativeDownloadState(String rps, int state);
	
	// Android activity 初始化后的事件
	public static native void nativeActivityOnCreate();
	
	public static native void nativePaymentOk(int orderid);

	public static native void nativeContextCreate();
	
	public static native void nativeInit(String envdir);
	
	public static native void nativeInitContext(Context ctx);
	
	// 编辑控件返回后的回调
	public static native void nativeOnEditCall(String ret);
}
