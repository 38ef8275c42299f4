/*
 * Lifecycle states of the profiler: start, stop or unknown.
 */
package com.dornemex.qingprofile.common;

public enum ProfilerState {

    start,
    stop,
    unknown;
}
