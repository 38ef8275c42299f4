/*
 * Describes one command as it is sent to the Arthas telnet endpoint: type, parameter line, request
 * id, server ip, users taking part and a version, with a CmdModel looked up when it is built.
 * Subclasses change the wire name and the text of toTelnetCmd. When the command is decoded from
 * JSON as this base class, toRealTargetCmd rebuilds it as the subclass its enum chooses and sets
 * the model again.
 */
package com.dornemex.qingprofile.command.model;

import com.dornemex.bos.qing.util.StringUtils;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.exception.CmdSubmitException;

import java.util.HashSet;
import java.util.Set;

public class ArthasRuntimeCmd {
    //注意减少序列化的属性
    private ArthasCmd cmd;
    /**
     * Declared transient; toRealTargetCmd and CmdRequest.loadFromGlobalIfExist set it again from
     * CmdHelper after decoding.
     */
    private transient CmdModel cmdModel;
    private String cmdParamsLine; //不包括命令
    private String requestId;
    private String serverIp;
    private Set<String> participateUsers = new HashSet<String>();
    /**
     * CmdRequest sets this to System.currentTimeMillis() for a new command, and toRealTargetCmd
     * carries it over.
     */
    private long version;//命令版本号
    /**
     * toRealTargetCmd does not copy this flag, so the rebuilt command starts with false.
     */
    private boolean onlyStopLocal = false;

    public ArthasRuntimeCmd(ArthasCmd cmd) {
        this.cmd = cmd;
        setCmdModel(CmdHelper.selectStaticCmdModel(cmd));
    }

    public boolean isOnlyStopLocal() {
        return onlyStopLocal;
    }

    public void setOnlyStopLocal(boolean onlyStopLocal) {
        this.onlyStopLocal = onlyStopLocal;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Set<String> getParticipateUsers() {
        return participateUsers;
    }

    public void setParticipateUsers(Set<String> participateUsers) {
        this.participateUsers = participateUsers;
    }

    public void setCmd(ArthasCmd cmd) {
        this.cmd = cmd;
    }

    public void setCmdParamsLine(String cmdParamsLine) {
        this.cmdParamsLine = cmdParamsLine;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * Final, so the call in the constructor cannot be redirected to a subclass override.
     */
    final void setCmdModel(CmdModel model) {
        this.cmdModel = model;
    }

    public String getName() {
        return cmd.name();
    }

    public boolean isGlobalCmd() {
        return cmdModel.isGlobal();
    }

    public ArthasCmd getCmdType() {
        return cmd;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getRequestId() {
        return requestId;
    }

    public CmdModel getCmdModel() {
        return cmdModel;
    }

    //是否是实时指令
    public boolean isRealtimeCmd() {
        // Fails with a message when no model is attached, instead of returning false.
        if (null == cmdModel) {
            throw new NullPointerException("cmd model is null");
        }
        if (cmdModel.getCmdType() == CmdModel.REALTIME_CMD_TYPE) {
            return true;
        } else {
            return false;
        }
    }

    public String getCmdRealname() {
        return cmd.name();
    }

    public Class getResultClass() {
        if (null == cmdModel) {
            throw new NullPointerException("cmd model is null");
        }
        return cmdModel.getResultClass();
    }

    public String getCmdParamsLine() {
        return cmdParamsLine;
    }

    /**
     * Uses getName(), the enum name, while subclasses send getCmdRealname. Example: monitor,
     * request id r1 and params "-c 5 demo.A run" give "QRequestId=r1 monitor -c 5 demo.A run
     * &\r\n".
     */
    public String toTelnetCmd() throws CmdSubmitException {
        checkSingleLine(requestId);
        checkSingleLine(cmdParamsLine);
        if (StringUtils.isNotEmpty(cmdParamsLine))
            return "QRequestId=" + requestId + " " + getName() + " " + cmdParamsLine + " &\r\n";
        else {
            return "QRequestId=" + requestId + " " + getName() + " &\r\n";
        }
    }

    /**
     * Example: a decoded base object of type appendstack becomes an AppendWatchRuntimeCmd, so it
     * is sent as stack. The participant set is passed on as the same instance rather than copied.
     */
    public ArthasRuntimeCmd toRealTargetCmd() {
        ArthasRuntimeCmd realCmd = this.getCmdType().newArthasCmd(); //真实命令
        realCmd.setCmdParamsLine(this.getCmdParamsLine());
        realCmd.setRequestId(this.getRequestId());
        realCmd.setServerIp(this.getServerIp());
        realCmd.setCmdModel(CmdHelper.getCmdModel(this.cmd));//携带Model信息
        realCmd.setParticipateUsers(this.getParticipateUsers());
        realCmd.setVersion(this.getVersion());
        return realCmd;
    }

    public int getExecuteTimeOut() {
        return this.cmd.executeTimeout();
    }

    private static void checkSingleLine(String value) throws CmdSubmitException {
        if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
            throw new CmdSubmitException("line breaks are not supported in command");
        }
    }
}
