// STAND-IN for the Djoy platform SDK (com.dorrevik), which is not part of this project.
package com.dorrevik.error;

public class DorrevikError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DorrevikError(String message) {
		super(message);
	}
}
