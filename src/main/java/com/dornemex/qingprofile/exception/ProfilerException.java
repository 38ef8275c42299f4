/*
 * Base checked exception for the profiler, pairing a message and a cause with a numeric error code
 * that subclasses in this package assign directly.
 */
package com.dornemex.qingprofile.exception;

/**
 * Profiler Exception
 */
public class ProfilerException extends Exception {
	/**
	 * The cause is kept here and returned by getCause rather than passed to the superclass.
	 * Constructors without a message leave getMessage null, and errorCode stays 0 unless set.
	 */
	private Throwable cause;
	int errorCode;

	public ProfilerException(Throwable e) {
		this.cause = e;
	}

	public ProfilerException(String message, Throwable e) {
		super(message);
		this.cause = e;
	}

	public ProfilerException(int errorCode, String message, Throwable e) {
		super(message);
		this.errorCode = errorCode;
		this.cause = e;
	}

	public ProfilerException(int errorCode, Throwable e) {
		this.cause = e;
		this.errorCode = errorCode;
	}

	public ProfilerException(String message) {
		super(message);
	}

	public ProfilerException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	/**
	 * 返回原始的异常
	 */
	@Override
	public Throwable getCause() {
		return this.cause;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
