/*
 * Stops new command submission by closing RequestSubmitPermission, and returns a status 1 response
 * stamped with the current time. ShutDownCmdExecutor reopens the permission.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.RequestSubmitPermission;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

public class SusppenCmdExecutor implements CmdExecutor {

    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        //暂停命令的提交
        RequestSubmitPermission.getInstance().closePermission();
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.setStatus(1);
        response.setStamp(System.currentTimeMillis());
        return response;
    }
}
