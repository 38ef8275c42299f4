/*
 * Base for server managers with no-op defaults: the address lookup returns null whatever
 * excludeNotStarted is, and the start and stop callbacks do nothing.
 */
package com.dornemex.qingprofile.extimpl;

import com.dornemex.qingprofile.exception.ProfilerException;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;

import java.util.List;

public abstract class AbstractProfilerServerMgr implements IProfilerServerMgr {

	@Override
	public List<String> getAllProfilerAddress(boolean excludeNotStarted) {
		return null;
	}

	@Override
	public void afterProfilerStarted() throws ProfilerException {
		// DO NOTHING
	}

	@Override
	public void afterProfilerStopped() {
		// DO NOTHING
	}
}
