package com.taobao.arthas.ext.custom;

/** Stand-in for the profiler server: a command the server runs through "agent -n <name>". */
public interface CustomCommand {
    ICustomCmdFuture execute(String reqId, String cmdParams);

    String getCmdName();
}
