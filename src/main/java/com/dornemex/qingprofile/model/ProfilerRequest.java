/*
 * Bundles an Arthas runtime command with the end listener to attach to it; both fields stay null
 * until set.
 */
package com.dornemex.qingprofile.model;

import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.taobao.arthas.ext.listener.ProcessEndListener;

public class ProfilerRequest {
    private ArthasRuntimeCmd arthasRuntimeCmd;
    /**
     * The listener is held by reference only; nothing in this class calls it.
     */
    private ProcessEndListener endListener;

    public ProcessEndListener getEndListener() {
        return endListener;
    }

    public void setEndListener(ProcessEndListener endListener) {
        this.endListener = endListener;
    }

    public ArthasRuntimeCmd getArthasRuntimeCmd() {
        return arthasRuntimeCmd;
    }

    public void setArthasRuntimeCmd(ArthasRuntimeCmd arthasRuntimeCmd) {
        this.arthasRuntimeCmd = arthasRuntimeCmd;
    }
}
