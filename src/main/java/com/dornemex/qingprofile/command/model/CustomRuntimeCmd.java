package com.dornemex.qingprofile.command.model;

import com.dornemex.qingprofile.exception.CmdSubmitException;

/**
 * Sends sqltrace and sqltracelist through the Arthas agent command, naming the enum constant after
 * -n. The start form quotes the parameter line after -p. After setStop(true), the stop form sends
 * "-t 0" and skips the check on parameters. Neither form ends with the " &" that the other
 * commands use.
 */
public class CustomRuntimeCmd extends ArthasRuntimeCmd {
    //目前统一为agent
    private transient boolean isStop=false;
    public CustomRuntimeCmd(ArthasCmd cmd) {
        super(cmd);
    }

    @Override
    public String getCmdRealname() {
        return "agent";
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }

    @Override
    public String toTelnetCmd() throws CmdSubmitException {
        checkSingleLine(this.getRequestId());
        if(isStop){
            return "QRequestId=" + this.getRequestId() + " agent -n " + this.getCmdType().name() + " -t 0 \r\n";
        }
        checkSingleLine(this.getCmdParamsLine());
        // Example: sqltrace, r1, params "select" gives QRequestId=r1 agent -n sqltrace -p "select"
        // followed by CRLF.
        return "QRequestId=" + this.getRequestId() + " agent -n " + this.getCmdType().name() + " -p \"" + this.getCmdParamsLine() + "\"" + "\r\n";
    }

    private static void checkSingleLine(String value) throws CmdSubmitException {
        if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
            throw new CmdSubmitException("line breaks are not supported in command");
        }
    }
}
