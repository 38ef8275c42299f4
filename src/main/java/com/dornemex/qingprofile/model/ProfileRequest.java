/*
 * Pairs an Arthas runtime command with the listener to notify when its process ends. It is a plain
 * holder that runs no checks.
 */
package com.dornemex.qingprofile.model;

import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.taobao.arthas.ext.listener.ProcessEndListener;

public class ProfileRequest {

    private ArthasRuntimeCmd arthasRuntimeCmd;
    /**
     * Stays null until setEndListener is called.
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
