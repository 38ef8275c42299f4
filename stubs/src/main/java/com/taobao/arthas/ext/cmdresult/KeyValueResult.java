package com.taobao.arthas.ext.cmdresult;

import java.util.Map;

/** Stand-in for the profiler server: named values (sysprop, sysenv, jvm) */
public class KeyValueResult extends CmdResult {
    private Map<String, String> values;

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public int getResultType() {
        return 2;
    }
}
