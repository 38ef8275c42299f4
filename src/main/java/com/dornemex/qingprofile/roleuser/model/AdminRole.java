/*
 * Admin role: it reports type ADMIN and supplies the commands an admin user may run, which are the
 * developer commands plus sc.
 */
package com.dornemex.qingprofile.roleuser.model;

import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdModel;
import com.dornemex.qingprofile.common.CmdHelper;
import com.taobao.arthas.common.OSUtils;

import java.util.ArrayList;
import java.util.List;

public class AdminRole extends UserRole {
    @Override
    public int getRoleType() {
        return UserRole.ADMIN;
    }

    /**
     * Builds a new list on each call, in a fixed order: 14 commands on Linux and 13 elsewhere,
     * because async_profiler is skipped.
     */
    @Override
    public List<CmdModel> getSupportedCmd() {
        List<CmdModel> arthasCmds = new ArrayList<>();
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.dashboard));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.samplecpu));
        //async_profiler 仅在 Linux 下提供
        if (OSUtils.isLinux()) {
            arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.async_profiler));
        }
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.trace));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.watch));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.stack));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.thread));
        // sc is the one command here that DevelopRole does not offer.
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.sc));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.vmtool));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.heapdump));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.jad));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.sysprop));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.sysenv));
        arthasCmds.add(CmdHelper.getCmdModel(ArthasCmd.jvm));
        return arthasCmds;
    }
}
