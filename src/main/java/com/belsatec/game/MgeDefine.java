/*
 * Gathers the game's server addresses, platform id and app credential strings as static constants;
 * only ID_PLATFORMID is non-final and can be reassigned at run time.
 */
package com.belsatec.game;

/**
 * Declared final so it cannot be subclassed, and all of its members are static.
 */
public final class MgeDefine {
	// URLs
	public static final String ID_URL_MAIN = "www.game-site.example";
	public static final String ID_URL_PLAY = "http://play.game-site.example";
	public static final String ID_LOGINSERVER = "http://192.168.8.223/login";
	/**
	 * The path begins and ends with a slash.
	 */
	public static final String ID_SVDIR = "/tipcat/3kDJoy/";
	public static final String ID_URL_LOST = "http://lost.game-site.example";
	
	// Platform Id
	public static int ID_PLATFORMID = 2;
	
	//공용
	public static final String ID_APPID = "APP_ID_PLACEHOLDER";
	public static final String ID_APPKEY ="APP_KEY_PLACEHOLDER";
	public static final String ID_QQ_PRODUCTID = "QQ_PRODUCT_ID_PLACEHOLDER";
	public static final String ID_SINAWB_PRODUCTID = "SINAWB_PRODUCT_ID_PLACEHOLDER";
	public static final String ID_FACEBOOK_PRODUCTID = "FACEBOOK_PRODUCT_ID_PLACEHOLDER";
	
	public static final String ID_PLATFORMPACKAGE = "com.belsatec.tjsanguo.qq";
}
