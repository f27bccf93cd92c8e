/*
 * Hands out a new Apache DefaultHttpClient on every call, so callers share no client or connection
 * state.
 */
package com.belsatec.mge;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class MgeSocketFactory {
	/**
	 * A new HTTP client for the open-id provider look-ups in GamePlatform.loginWithToken.
	 */
	public static HttpClient getMgeHttpClient() {
		return new DefaultHttpClient();
	}
}
