package com.dornemex.qingprofile.command.model;

import com.dornemex.bos.qing.util.JsonUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Pairs a CmdRequest with a set of target names and encodes both to JSON with JsonUtil.
 */
public class CmdTaskEvent {
    private CmdRequest cmdRequest;

    private Set<String> targets = new HashSet<String>();

    public CmdRequest getCmdRequest() {
        return cmdRequest;
    }

    public void setCmdRequest(CmdRequest cmdRequest) {
        this.cmdRequest = cmdRequest;
    }

    public Set<String> getTargets() {
        return targets;
    }

    /**
     * Adds to the existing set instead of replacing it, so repeated calls build up targets and
     * duplicates collapse; a null collection throws NullPointerException.
     */
    public void setTargets(Collection<String> targets) {
        this.targets.addAll(targets);
    }


    public String toJson() {
        return JsonUtil.encodeToString(this);
    }
}
