/*
 * Caches runtime-command list results per server; getCmdResult can reset the session cache, and
 * clearCache drops one entry.
 */
package com.dornemex.qingprofile.interfaces;

import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.ListCmdResult;

public interface ICmdResultCache {
    ListCmdResult getCmdResult(String server, ArthasRuntimeCmd runtimeCmd, boolean resetSessionCache);

    void clearCache(String server, ArthasRuntimeCmd runtimeCmd);
}
