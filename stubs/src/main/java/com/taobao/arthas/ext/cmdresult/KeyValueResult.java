package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: named values (sysprop, sysenv, jvm) */
public class KeyValueResult extends CmdResult {
    @Override
    public int getResultType() {
        return 2;
    }
}
