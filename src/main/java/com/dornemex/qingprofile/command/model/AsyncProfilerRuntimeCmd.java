package com.dornemex.qingprofile.command.model;

import com.dornemex.qingprofile.exception.CmdSubmitException;

/**
 * Sends both profiler constants as the Arthas command profiler. For async_profiler_search,
 * toTelnetCmd also rejects parameter lines that contain resume, stop, start or execute anywhere as
 * substrings, so "list --file startup" fails because of "start".
 */
public class AsyncProfilerRuntimeCmd extends ArthasRuntimeCmd {
    public AsyncProfilerRuntimeCmd(ArthasCmd cmd) {
        super(cmd);
    }

    @Override
    public String getCmdRealname() {
        return "profiler";
    }



    @Override
    public String toTelnetCmd() throws CmdSubmitException {
        // A null parameter line becomes "", so the result is "QRequestId=r1 profiler  &\r\n";
        // unlike its siblings, the parameter segment is always written.
        String cmdParaLine = null == this.getCmdParamsLine() ? "" : this.getCmdParamsLine();
        checkSingleLine(this.getRequestId());
        checkSingleLine(cmdParaLine);
        if (this.getCmdType() == ArthasCmd.async_profiler_search) {
            if (cmdParaLine.contains("resume") || cmdParaLine.contains("stop") || cmdParaLine.contains("start") || cmdParaLine.contains("execute")) {
                throw new CmdSubmitException("resume,stop,start or execute params is not supported");
            }
        }
        return "QRequestId=" + this.getRequestId() + " profiler " + cmdParaLine + " &\r\n";
    }

    private static void checkSingleLine(String value) throws CmdSubmitException {
        if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
            throw new CmdSubmitException("line breaks are not supported in command");
        }
    }
}
