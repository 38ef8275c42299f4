package com.dornemex.qingprofile.command.model;

/**
 * Lists the commands that can be submitted, and lets each constant choose its runtime command
 * class, its execute timeout, whether it is custom and whether it stops on logout. Constants
 * without a body, such as dashboard or thread, keep the defaults at the end: a plain
 * ArthasRuntimeCmd, a timeout of 30, not custom, and auto-exit on.
 */
public enum ArthasCmd {
    async_profiler_search() {
        @Override
        public ArthasRuntimeCmd newArthasCmd() {
            return new AsyncProfilerRuntimeCmd(this);
        }

        @Override
        public int executeTimeout() {
            return 120;
        }
    },
    async_profiler() {
        @Override
        public ArthasRuntimeCmd newArthasCmd() {
            return new AsyncProfilerRuntimeCmd(this);
        }

        @Override
        public int executeTimeout() {
            return 120;
        }
    },
    /**
     * Not supporting auto-exit matters because CmdModel.createNonRealtimeModel copies
     * supportAutoExit into autoExitOnLogout.
     */
    sqltrace() {
        @Override
        public ArthasRuntimeCmd newArthasCmd() {
            return new CustomRuntimeCmd(this);
        }

        @Override
        public boolean isCustom() {
            return true;
        }

        @Override
        public boolean supportAutoExit() {
            return false;
        }
    },
    sqltracelist() {
        @Override
        public boolean isCustom() {
            return true;
        }

        @Override
        public ArthasRuntimeCmd newArthasCmd() {
            return new CustomRuntimeCmd(this);
        }
    },
    /**
     * dashboard through stack keep the defaults; only appendtrace, the last name on this line,
     * overrides the factory.
     */
    dashboard, trace, watch, monitor, stack, appendtrace() {
        @Override
        public ArthasRuntimeCmd newArthasCmd() {
            return new AppendTraceRuntimeCmd(this);
        }
    },
    appendwatch() {
        @Override
        public ArthasRuntimeCmd newArthasCmd() {
            return new AppendWatchRuntimeCmd(this);
        }
    },
    appendstack() {
        @Override
        public ArthasRuntimeCmd newArthasCmd() {
            return new AppendWatchRuntimeCmd(this);
        }
    },
    samplecpu, sysprop, sysenv, jad() {
        @Override
        public int executeTimeout() {
            return 60;
        }
    },
    vmtool, sc,
    heapdump() {
        @Override
        public int executeTimeout() {
            return 600;
        }

        @Override
        public ArthasRuntimeCmd newArthasCmd() {
            return new HeapDumpRuntimeCmd(this);
        }
    },
    thread, stop, susppend,reset,
    jvm,agent;

    /**
     * Default factory; ArthasRuntimeCmd.toRealTargetCmd and CmdRequest use it to get the subclass
     * for each constant.
     */
    public ArthasRuntimeCmd newArthasCmd() {
        return new ArthasRuntimeCmd(this);
    }

    public boolean isCustom() {
        return false;
    }

    public boolean supportAutoExit() {
        return true;
    }

    /**
     * Read through ArthasRuntimeCmd.getExecuteTimeOut; it is overridden to 60 for jad, 120 for
     * both profiler constants and 600 for heapdump.
     */
    public int executeTimeout() {
        return 30;
    }
}
