// STAND-IN for the Djoy platform SDK (com.dorrevik), which is not part of this project.
package com.dorrevik.net;

import android.os.Bundle;

import com.dorrevik.error.DorrevikError;

public interface ServiceListener {

	public void onComplete(Bundle values);

	public void onDorrevikError(DorrevikError e);

	public void onError(Error e);

}
