/*
 * One-shot completion holder for a dispatched event. The handler calls finishSucceed or
 * finishError once, which counts down a latch of count one. That releases every thread blocked in
 * waitFinish, after which the result getters are read.
 */
package com.dornemex.qingprofile.event.model;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Event Execution Result
 */
public class EventFuture {
	private CountDownLatch downLatch = new CountDownLatch(1);
	private Object data;
	private int errorCode;
	private String errMsg;

	public EventFuture() {
	}

	/**
	 * wait until execution finished
	 * 
	 * @throws InterruptedException
	 */
	public void waitFinish() throws InterruptedException {
		downLatch.await();
	}

	/**
	 * wait until time out
	 */
	public boolean waitFinish(long timeoutInMilli) throws InterruptedException {
		// Returns false if the timeout passes before a finish call; for example, 60000 ms with no
		// finish call yields false.
		return downLatch.await(timeoutInMilli, TimeUnit.MILLISECONDS);
	}

	public void finishSucceed(Object data) {
		this.data = data;
		downLatch.countDown();
	}

	public void finishError(int errorCode, String errMsg) {
		this.errMsg = errMsg;
		this.errorCode = errorCode;
		downLatch.countDown();
	}

	public Object getData() {
		return this.data;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

}
