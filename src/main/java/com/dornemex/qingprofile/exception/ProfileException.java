/*
 * Checked exception carrying an optional message, a cause, and an int error code. The error code
 * stays 0 when a constructor does not set it.
 */
package com.dornemex.qingprofile.exception;

public class ProfileException extends Exception{
	/**
	 * The cause is stored in this class's own field rather than passed to the Exception
	 * constructor.
	 */
	private Throwable cause ;
	/**
	 * Package-visible so subclasses can assign their code after calling super.
	 */
	int errorCode;
	public ProfileException(Throwable e) {
		cause = e;
	}


	public ProfileException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}
	
	public ProfileException(int errorCode,String message, Throwable cause) {
		super(message);
		this.errorCode = errorCode;
		this.cause = cause;
	}
	
	public ProfileException(int errorCode,Throwable cause) {
		this.cause = cause;
		this.errorCode = errorCode;
	}
	
	public ProfileException(String message) {
		super(message);
	}
	
	public ProfileException(int errorCode,String msg) {
		super(msg);
		this.errorCode = errorCode;
	}
	
	
	public int getErrorCode(){
		return errorCode;
	}

}
