// STAND-IN for the Djoy platform SDK (com.dorrevik), which is not part of this project.
package com.dorrevik.error;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
