package com.taobao.arthas.ext.custom;

/** Stand-in for the profiler server: the state of a custom command. */
public enum ProcessState {
    RUNNING, STOPPED
}
