/*
 * Merges command responses from several servers into one CmdExecuteResponse. Each server's
 * response arrives through addResponse. It is recorded, the server is sorted into failed (status
 * 0) or finished, and a latch sized to the server count is counted down. get waits on the latch
 * and then builds the merged response, whose status is success if at least one server finished.
 * The timed get returns a submit error only when no server answered at all; otherwise it merges
 * whatever arrived.
 */
package com.dornemex.qingprofile.command;

import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResponseFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Desc :汇总多个节点的cmdresponse-> 1 全部返回成功 2 全部返回失败 3 部分成功
 *
 */
public class DistributeCmdExecuteFuture extends CmdResponseFuture {
    private CountDownLatch latch;
    private Set<String> finishedServers = new HashSet<>();
    /**
     * Servers whose response had status 0, listed in the partial-success message.
     */
    private Set<String> runningErrors = new HashSet<>();
    private ArthasRuntimeCmd cmd;
    private int allServerCount;

    public DistributeCmdExecuteFuture(ArthasRuntimeCmd cmd, int serverCount) {
        latch = new CountDownLatch(serverCount);
        this.cmd = cmd;
        allServerCount = serverCount;
    }

    private List<CmdExecuteResponse> allCmdResponse = new ArrayList<>();

    /**
     * Meant to be called once per server; the latch counts calls, not distinct servers.
     */
    public synchronized void addResponse(String serverIp, CmdExecuteResponse response) {
        allCmdResponse.add(response);
        if (response.getStatus() == 0) {
            runningErrors.add(serverIp);
        } else {
            finishedServers.add(serverIp);
        }
        latch.countDown();
    }

    /**
     * Status 0 here means every recorded response failed; in that case selectErrorCode reads the
     * recorded responses, so at least one must have arrived.
     */
    protected synchronized CmdExecuteResponse buildResponse() {
        CmdExecuteResponse response = new CmdExecuteResponse();
        // 如果只要有一个服务节点执行命令不报错就认为是成功来处理
        response.setStatus(finishedServers.isEmpty() ? 0 : 1);
        response.setStamp(System.currentTimeMillis());
        response.setCmdName(cmd.getName());
        response.setRequestId(cmd.getRequestId());
        if (response.getStatus() == 0) {
            response.setErrorCode(selectErrorCode());
            if (response.getErrorCode() == ErrorCode.DUPLICATE_CMD) {
                response.setResponse("cmd already running");
            } else {
                response.setResponse(" all server execute error");
            }
        } else {
            // Example: 3 servers, 2 finished and 1 never answered before the timeout;
            // runningErrors is empty but 2 != 3, so this reports partial success with an empty
            // list.
            if (runningErrors.size() > 0 || finishedServers.size() != allServerCount) {
                response.setResponse("not all server execute succeed:" + runningErrors);
            } else {
                response.setResponse(" all server execute succeed");
            }
        }

        return response;
    }

    /**
     * @Description 优先返回命令重复执行的错误码，否则返回最先出现的错误码
     *
     */
    private synchronized int selectErrorCode() {
        // Returns DUPLICATE_CMD as soon as any response carries it; otherwise the code of the
        // earliest recorded response.
        List<Integer> erroCodes = new ArrayList<>(5);
        for (CmdExecuteResponse executeResponse : allCmdResponse) {
            if (executeResponse.getErrorCode() == ErrorCode.DUPLICATE_CMD) {
                return ErrorCode.DUPLICATE_CMD;
            } else {
                erroCodes.add(executeResponse.getErrorCode());
            }
        }
        return erroCodes.get(0);
    }

    @Override
    public CmdExecuteResponse get() throws InterruptedException, ExecutionException {
        latch.await();
        return buildResponse();
    }

    @Override
    public CmdExecuteResponse get(long timeout, TimeUnit unit) throws InterruptedException{
        // On timeout, responses that did arrive still decide the result; only a total lack of
        // responses short-circuits.
        boolean result = latch.await(timeout, unit);
        if (!result) {
            synchronized (this) {
                if (allCmdResponse.size() == 0) {
                    return CmdHelper.buildCmdErrorResponse("all server does not response,please check server state ",
                            ErrorCode.CMD_SUBMIT_ERROR, cmd);
                }
            }
        }
        return buildResponse();
    }

}
