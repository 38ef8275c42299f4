/*
 * Normal role: it reports type NORMAL and supplies a nine-command list without trace, watch,
 * stack, sc or vmtool.
 */
package com.dornemex.qingprofile.roleuser.model;

import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdModel;
import com.dornemex.qingprofile.common.CmdHelper;

import java.util.ArrayList;
import java.util.List;

public class NormalRole extends UserRole {

    /**
     * Returns 0, the lowest of the role constants in UserRole.
     */
    @Override
    public int getRoleType() {
        return UserRole.NORMAL;
    }

    /**
     * Unlike the other two roles, this one adds async_profiler without an OS check, so the list
     * has nine entries on every host.
     */
    @Override
    public List<CmdModel> getSupportedCmd() {
        List<CmdModel> arthasCmds = new ArrayList<>();
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.dashboard));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.samplecpu));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.async_profiler));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.thread));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.heapdump));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.jad));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.sysprop));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.sysenv));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.jvm));
        return arthasCmds;
    }
}
