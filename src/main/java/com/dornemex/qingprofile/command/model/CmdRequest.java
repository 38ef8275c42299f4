package com.dornemex.qingprofile.command.model;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.common.CmdHelper;

import java.util.Map;

/**
 * Holds one user request to run or stop a command. The map constructor parses the action and type,
 * rebuilds the request id for the user who will execute it, and derives the task key.
 * loadFromGlobalIfExist must then be called to fill runtimeCmd, either with a copy already stored
 * in the global session under that key or with a new command. The static factories build requests
 * for suspend, stop, shutdown, or around an existing runtime command, and fromJson turns a decoded
 * runtime command back into its subclass.
 */
public class CmdRequest {
    private CmdAction action;
    private ArthasCmd cmd; //指令类型
    private CmdModel cmdModel;
    private String serverIp;
    private String requestId;
    private String cmdParamsLine; //不包括指令本身
    private String requestUser;//输入,最原始的用户，不会做修改

    private String cmdTaskKey;
    private ArthasRuntimeCmd runtimeCmd;


    public CmdRequest() {
    }

    public boolean isStop() {
        return CmdAction.stop == action;
    }

    public CmdRequest(String requestUser, Map<String, String> params) {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the key is missing.
        this.action = CmdAction.valueOf(params.get("action"));

        cmd = ArthasCmd.valueOf(params.get("cmdType"));
        cmdModel = CmdHelper.getCmdModel(cmd);
        this.requestUser = requestUser;//originUserId
        String executeUser = CmdHelper.getCmdExecuteUser(cmdModel, requestUser);//reUserId
        requestId = CmdHelper.rebuildRequestId(params.get("requestId"), executeUser);

        serverIp = params.get("serverIp");
        cmdParamsLine = params.get("cmdParams");
        // Removes a repeated command name. Example: cmdType trace with cmdParams "trace demo.A
        // run" becomes " demo.A run", with the leading space kept.
        if (null != cmdParamsLine && cmdParamsLine.trim().startsWith(cmd.name())) {
            cmdParamsLine = cmdParamsLine.replaceFirst(cmd.name(), ""); //去除掉没必要的指令
        }
        this.cmdTaskKey = CmdHelper.buildCmdTaskKey(requestId, cmd.name());
    }

    public String getRequestUser() {
        return requestUser;
    }

    public String getCmdTaskKey() {
        return cmdTaskKey;
    }

    /**
     * Runs under the shared global user; action, requestId and runtimeCmd stay null, so isStop is
     * false.
     */
    public static CmdRequest createSusppendRequest() {
        CmdRequest request = new CmdRequest();
        request.requestUser = "GLOBAL-PROFILER-USER";
        request.cmd = ArthasCmd.susppend;
        request.cmdModel = CmdHelper.getCmdModel(ArthasCmd.susppend);
        return request;
    }

    /**
     * The JSON must contain runtimeCmd; it is decoded as the base class and then swapped for its
     * real subclass.
     */
    public static CmdRequest fromJson(String content) {
        CmdRequest cmdRequest = JsonUtil.decodeFromString(content, CmdRequest.class);
        ArthasRuntimeCmd realCmd = cmdRequest.getRuntimeCmd().toRealTargetCmd();
        cmdRequest.runtimeCmd = realCmd;
        return cmdRequest;
    }


    /**
     * Reuses the given runtime command object and its request id; serverIp and cmdParamsLine stay
     * null.
     */
    public static CmdRequest createStopRequest(String userId, ArthasRuntimeCmd cmd) {
        CmdRequest request = new CmdRequest();

        request.requestUser = userId;
        request.cmd = cmd.getCmdType();
        request.action = CmdAction.stop;
        request.cmdModel = CmdHelper.getCmdModel(request.cmd);
        request.runtimeCmd = cmd;
        request.requestId = cmd.getRequestId();
        request.cmdTaskKey = CmdHelper.buildCmdTaskKey(request.requestId, cmd.getName());
        return request;
    }

    /**
     * Uses the stop command type, but action is never set, so isStop returns false for this
     * request.
     */
    public static CmdRequest createShutdownRequest() {
        CmdRequest request = new CmdRequest();
        request.requestUser = "GLOBAL-PROFILER-USER";
        request.cmd = ArthasCmd.stop;
        request.cmdModel = CmdHelper.getCmdModel(ArthasCmd.stop);
        return request;
    }

    /**
     * requestId stays null here; the task key comes from the runtime-command overload of
     * buildCmdTaskKey.
     */
    public static CmdRequest createRequest(String userId, ArthasRuntimeCmd localCmd) {
        CmdRequest request = new CmdRequest();
        request.requestUser = userId;
        request.cmd = localCmd.getCmdType();
        request.cmdModel = CmdHelper.getCmdModel(localCmd.getCmdType());
        request.runtimeCmd = localCmd;
        request.cmdTaskKey = CmdHelper.buildCmdTaskKey(localCmd);
        return request;
    }

    /**
     * Global models always run as the shared user, whoever made the request.
     */
    public String getExecuteUserId() {
        if (cmdModel.isGlobal()) {
            return "GLOBAL-PROFILER-USER";
        } else {
            return requestUser;
        }
    }

    public CmdAction getAction() {
        return action;
    }

    public String getRequestId() {
        return requestId;
    }

    public ArthasCmd getCmd() {
        return cmd;
    }

    public CmdModel getCmdModel() {
        return cmdModel;
    }

    public String getServerIp() {
        return serverIp;
    }


    public String getCmdParamsLine() {
        return cmdParamsLine;
    }

    public void setCmdParamsLine(String cmdParamsLine) {
        this.cmdParamsLine = cmdParamsLine;
    }

    //防止短时间内大量用户重复执行相同指令
    public void loadFromGlobalIfExist() {
        // Same key as cmdTaskKey in the map constructor, since both use requestId and cmd.name().
        String key = CmdHelper.buildCmdTaskKey(requestId, cmd.name());
        //TODO 从全局中获取，删除为了防止一堆数据占存
        String content = QingSessionUtil.getGlobalQingSessionImpl().get(key);
        // A stored copy keeps the version and participants it was saved with. A new command gets
        // the current time as its version and an empty participant set.
        if (null != content) {
            runtimeCmd = JsonUtil.decodeFromString(content, ArthasRuntimeCmd.class).toRealTargetCmd();//这里代表执行过了
        } else {

            ArthasRuntimeCmd arthasRuntimeCmd = cmd.newArthasCmd();
            arthasRuntimeCmd.setCmdParamsLine(cmdParamsLine);
            arthasRuntimeCmd.setRequestId(this.requestId);
            arthasRuntimeCmd.setServerIp(serverIp);
            arthasRuntimeCmd.setVersion(System.currentTimeMillis());//缺省
            arthasRuntimeCmd.setCmdModel(CmdHelper.getCmdModel(cmd));//携带Model信息
            runtimeCmd = arthasRuntimeCmd;
        }
    }

    public ArthasRuntimeCmd getRuntimeCmd() {
        return runtimeCmd;
    }
}
