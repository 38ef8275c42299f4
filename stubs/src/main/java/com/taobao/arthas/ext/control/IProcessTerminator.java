package com.taobao.arthas.ext.control;

/** Stand-in for the profiler server: ends a running job. */
public interface IProcessTerminator {
    void terminate(int exitCode);
}
