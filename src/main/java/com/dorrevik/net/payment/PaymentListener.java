/*
 * Callbacks for a payment dialog: one builds the query appended to the payment URL, and the others
 * report completion or errors.
 */
package com.dorrevik.net.payment;

import android.os.Bundle;

import com.dorrevik.error.DorrevikError;
import com.dorrevik.to.DorrevikPaymentTO;

public interface PaymentListener {
	
	public String onQueryStringCreate(DorrevikPaymentTO payment);
	
	public void onComplete(Bundle values);

	public void onDorrevikError(DorrevikError e);

	public void onError(Error e);

}
