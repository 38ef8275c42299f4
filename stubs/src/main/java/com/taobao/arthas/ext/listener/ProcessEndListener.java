package com.taobao.arthas.ext.listener;

/** Stand-in for the profiler server: told when a command's process ends. */
public interface ProcessEndListener {
}
