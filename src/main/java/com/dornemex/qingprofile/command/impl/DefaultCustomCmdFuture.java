/*
 * Holds a fixed snapshot of a custom command's execution: request id, processing state, response,
 * the command and its timeout date. All of these are set once in the constructor and returned
 * unchanged by the getters.
 */
package com.dornemex.qingprofile.command.impl;

import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.custom.CustomCommand;
import com.taobao.arthas.ext.custom.ICustomCmdFuture;
import com.taobao.arthas.ext.custom.ProcessState;

import java.util.Date;

/**
 * 
 * 类DefaultCustomCmdFuture.java的实现描述：自定义命令的执行状态及结果
 * 
 */
public class DefaultCustomCmdFuture implements ICustomCmdFuture {

    private String              reqId;

    private CmdExecuteResponse  response;

    // 关联命令
    private CustomCommand customCommand;

    /**
     * Date at which the command times out; it is passed in by the creator and never recomputed
     * here.
     */
    private Date                timeoutDate;

    private ProcessState        state;

    /**
     * No argument is checked, so null values are stored and later returned as they are.
     */
    public DefaultCustomCmdFuture(String reqId, ProcessState state, CmdExecuteResponse response,
                                  CustomCommand customCommand, Date timeoutDate) {
        this.reqId = reqId;
        this.response = response;
        this.customCommand = customCommand;
        this.timeoutDate = timeoutDate;
        this.state = state;
    }

    @Override
    public ProcessState getState() {
        return state;
    }

    @Override
    public CmdExecuteResponse getResponse() {
        return response;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Date getTimeoutDate() {
        return timeoutDate;
    }

    // 请求id
    @Override
    public String getReqId() {
        return reqId;
    }

    // 请求的命令
    @Override
    public CustomCommand getCmd() {
        return customCommand;
    }

}
