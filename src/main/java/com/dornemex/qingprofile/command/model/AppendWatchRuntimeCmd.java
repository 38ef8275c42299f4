/*
 * Builds the telnet line for the appendwatch and appendstack commands, which ArthasCmd both map to
 * this class. Both send the real Arthas name, watch or stack, with the QRequestId prefix, an
 * optional parameter segment and a trailing " &" with CRLF. Input with a line break is rejected
 * first.
 */
package com.dornemex.qingprofile.command.model;

import com.dornemex.bos.qing.util.StringUtils;
import com.dornemex.qingprofile.exception.CmdSubmitException;

public class AppendWatchRuntimeCmd extends ArthasRuntimeCmd {

    public AppendWatchRuntimeCmd(ArthasCmd cmd) {
        super(cmd);
    }

    @Override
    public String getCmdRealname() {
        // appendstack is sent as stack; appendwatch, and any other type given to this class, is
        // sent as watch.
        return getCmdType() == ArthasCmd.appendstack ? ArthasCmd.stack.name() : ArthasCmd.watch.name();
    }

    @Override
    public String toTelnetCmd() throws CmdSubmitException {
        String telnetcmd = null;
        // Rejects CR or LF, which would otherwise end the telnet line early and start a second
        // command.
        checkSingleLine(getRequestId());
        checkSingleLine(getCmdParamsLine());
        if (StringUtils.isNotEmpty(getCmdParamsLine()))
            telnetcmd = "QRequestId=" + getRequestId() + " " + getCmdRealname() + " " + getCmdParamsLine() + " &\r\n";
        else {
            telnetcmd = "QRequestId=" + getRequestId() + " " + getCmdRealname() + " &\r\n";
        }
        return telnetcmd;
    }

    private static void checkSingleLine(String value) throws CmdSubmitException {
        if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
            throw new CmdSubmitException("line breaks are not supported in command");
        }
    }
}
