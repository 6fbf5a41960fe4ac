/*
 * A RemoteException carrying a numeric error code, set by either constructor, alongside its
 * message and an optional cause.
 */
package com.alvaza.recorder;

import android.os.RemoteException;

public class RecorderRemoteException extends RemoteException {
	private int code=-1;
	public RecorderRemoteException(int errorCode, String message) {
		this(errorCode,message, null);
	}

	public RecorderRemoteException(int errorCode, String message, Throwable e) {
		super(message);
		code=errorCode;
		initCause(e);
	}
	public int getCode(){
		return code;
	}

}
