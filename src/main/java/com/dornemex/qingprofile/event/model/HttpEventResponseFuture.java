/*
 * Future for an asynchronous HTTP call's ProfilerRpcResponse, built on a one-count latch that
 * either setResponse or cancel opens. Once the latch is open, get returns the response, or throws
 * CancellationException if cancel opened it. The timed get throws TimeoutException when the latch
 * stays closed.
 */
package com.dornemex.qingprofile.event.model;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * http 异步调用结果
 */
public class HttpEventResponseFuture implements Future<ProfilerRpcResponse> {
	private CountDownLatch latch = new CountDownLatch(1);
	private ProfilerRpcResponse response;
	private volatile boolean isCanceled;

	public void setResponse(ProfilerRpcResponse response) {
		this.response = response;
		latch.countDown();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// A future already opened by setResponse or by an earlier cancel cannot be cancelled;
		// mayInterruptIfRunning is ignored.
		if (isDone()) {
			return false;
		}
		isCanceled = true;
		latch.countDown();
		return isCanceled;
	}

	@Override
	public boolean isCancelled() {
		return isCanceled;
	}

	@Override
	public boolean isDone() {
		return latch.getCount() == 0;
	}

	@Override
	public ProfilerRpcResponse get() throws InterruptedException, ExecutionException {
		latch.await();
		if (isCanceled) {
			throw new CancellationException();
		}
		return response;
	}

	@Override
	public ProfilerRpcResponse get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		if (latch.await(timeout, unit)) {
			if (isCanceled) {
				throw new CancellationException();
			}
			return response;
		}
		// Reached only when the latch stayed closed for the whole timeout.
		throw new TimeoutException("execute cmd timeout");
	}

}
