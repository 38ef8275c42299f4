/*
 * Samples live thread stacks to imitate trace, watch, stack, monitor and profiler commands: newJob
 * gives the first four a SamplingJob and any other name a plain Job. SamplingJob.begin schedules a
 * task on the server timer every 10 ms that scans every other thread's stack for the outermost
 * frame matching any class and method pattern pair. A per-thread record of that frame's depth from
 * the stack bottom decides whether a sample shows a new call (the depth changed) or the same one
 * still running. Monitor sums calls and samples and emits them once per period, while the other
 * three emit one result per new call until the -n limit is reached. Profiler keeps a single
 * running job and its collapsed-stack counts in static fields under the class lock, and stop
 * writes them as "stack count" lines to a file.
 */
package com.taobao.arthas.ext.server;

import com.taobao.arthas.ext.cmdresult.MonitorResult;
import com.taobao.arthas.ext.cmdresult.TextResult;
import com.taobao.arthas.ext.cmdresult.TraceCmdResult;
import com.taobao.arthas.ext.control.CommandProcessControl;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Stand-in for the profiler server: trace, watch, stack, monitor and the stack profiler work by sampling
 * the stacks of this JVM's threads; no bytecode is changed.
 */
final class Sampling {
    private static final long SAMPLE_MILLIS = 10;
    private static Job profilerJob;
    private static Map<String, Integer> profilerStacks;

    private Sampling() {
    }

    static Job newJob(LineServer server, int id, String requestId, String name, CommandProcessControl hook) {
        switch (name) {
            case "trace":
            case "watch":
            case "stack":
            case "monitor":
                return new SamplingJob(server, id, requestId, name, hook);
            default:
                return new Job(server, id, requestId, name, hook);
        }
    }

    /** trace/watch/stack report each call of a target method seen in a sample; monitor counts them per period. */
    static class SamplingJob extends Job {
        private final LineServer server;
        private final List<Pattern[]> targets = new CopyOnWriteArrayList<>();
        private final Map<Long, Integer> callDepths = new HashMap<>();
        private int ownTargets;
        private int results;
        private long periodCalls;
        private long periodSamples;

        SamplingJob(LineServer server, int id, String requestId, String name, CommandProcessControl hook) {
            super(server, id, requestId, name, hook);
            this.server = server;
        }

        void addTarget(String classPattern, String methodPattern) {
            targets.add(new Pattern[]{Commands.wildcard(classPattern), Commands.wildcard(methodPattern)});
        }

        /** Drops the methods appended to this job. */
        void reset() {
            while (targets.size() > ownTargets) {
                targets.remove(targets.size() - 1);
            }
        }

        void begin(List<String> args) {
            addTarget(args.get(0), args.get(1));
            ownTargets = 1;
            int limit = Integer.parseInt(LineServer.option(args, "-n", "-1"));
            String traceId = LineServer.option(args, "--traceId", null);
            long period = Long.parseLong(LineServer.option(args, "-i", "5000"));
            answer(1, name + " started", null);
            long[] nextPeriod = {System.currentTimeMillis() + period};
            task = server.timer.scheduleAtFixedRate(() -> {
                sample(traceId);
                if ("monitor".equals(name) && System.currentTimeMillis() >= nextPeriod[0]) {
                    nextPeriod[0] += period;
                    MonitorResult result = new MonitorResult();
                    result.setMethod(args.get(0) + "." + args.get(1));
                    result.setPeriodMillis(period);
                    result.setCalls(periodCalls);
                    result.setSamples(periodSamples);
                    periodCalls = 0;
                    periodSamples = 0;
                    notifyResult(result);
                }
                if (limit >= 0 && results >= limit) {
                    end(0, "limit reached");
                }
            }, 0, SAMPLE_MILLIS, TimeUnit.MILLISECONDS);
        }

        private void sample(String traceId) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                if (entry.getKey() == Thread.currentThread()) {
                    continue;
                }
                StackTraceElement[] frames = entry.getValue();
                int hit = -1;
                for (int i = frames.length - 1; i >= 0 && hit < 0; i--) {
                    for (Pattern[] target : targets) {
                        if (target[0].matcher(frames[i].getClassName()).matches()
                                && target[1].matcher(frames[i].getMethodName()).matches()) {
                            hit = i;
                        }
                    }
                }
                long threadId = entry.getKey().getId();
                Integer depth = hit < 0 ? null : frames.length - hit;
                Integer lastDepth = null == depth ? callDepths.remove(threadId) : callDepths.put(threadId, depth);
                if (null == depth) {
                    continue;
                }
                periodSamples++;
                if (!depth.equals(lastDepth)) {
                    periodCalls++;
                    report(entry.getKey(), frames, hit, traceId);
                }
            }
        }

        private void report(Thread thread, StackTraceElement[] frames, int hit, String traceId) {
            String method = frames[hit].getClassName() + "." + frames[hit].getMethodName();
            if ("monitor".equals(name) || isEnded()) {
                return;
            }
            results++;
            if ("trace".equals(name)) {
                TraceCmdResult result = new TraceCmdResult();
                result.setTraceId(traceId);
                result.setThreadName(thread.getName());
                result.setMethod(method);
                List<String> calls = new ArrayList<>();
                for (int i = hit; i >= 0; i--) {
                    calls.add(frames[i].toString());
                }
                result.setCalls(calls);
                notifyResult(result);
                return;
            }
            StringBuilder text = new StringBuilder("thread ").append(thread.getName()).append(": ").append(method);
            if ("watch".equals(name)) {
                text.append(" called from ").append(hit + 1 < frames.length ? frames[hit + 1] : "thread start");
            } else {
                for (int i = hit; i < frames.length; i++) {
                    text.append("\n    at ").append(frames[i]);
                }
            }
            TextResult result = new TextResult();
            result.setResult(text.toString());
            notifyResult(result);
        }
    }

    /**
     * profiler start [-i ms] samples every thread's stack into collapsed stacks; profiler stop writes them
     * to a file (under qing.arthas.output, else the temp dir) and answers {"file": path}; profiler status.
     */
    static synchronized void profiler(LineServer server, Job job, List<String> args) throws Exception {
        String action = args.isEmpty() ? "status" : args.get(0);
        if ("start".equals(action) && (null == profilerJob || profilerJob.isEnded())) {
            profilerJob = job;
            Map<String, Integer> stacks = new HashMap<>();
            profilerStacks = stacks;
            long interval = Long.parseLong(LineServer.option(args, "-i", "10"));
            job.answer(1, "profiler started", null);
            job.task = server.timer.scheduleAtFixedRate(() -> {
                for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    StackTraceElement[] frames = entry.getValue();
                    if (entry.getKey() != Thread.currentThread() && frames.length > 0) {
                        StringBuilder collapsed = new StringBuilder();
                        for (int i = frames.length - 1; i >= 0; i--) {
                            collapsed.append(frames[i].getClassName()).append('.').append(frames[i].getMethodName());
                            collapsed.append(i > 0 ? ";" : "");
                        }
                        synchronized (stacks) {
                            stacks.merge(collapsed.toString(), 1, Integer::sum);
                        }
                    }
                }
            }, 0, interval, TimeUnit.MILLISECONDS);
        } else if ("stop".equals(action) && null != profilerJob && !profilerJob.isEnded()) {
            profilerJob.end(0, "stopped");
            File dir = new File(System.getProperty("qing.arthas.output",
                    new File(System.getProperty("java.io.tmpdir"), "arthas-output").getPath()));
            dir.mkdirs();
            File file = new File(dir, new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".collapsed");
            try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
                synchronized (profilerStacks) {
                    profilerStacks.forEach((stack, count) -> out.println(stack + " " + count));
                }
            }
            TextResult result = new TextResult();
            result.setResult("{\"file\":\"" + file.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            job.answer(1, "profiler stopped", result);
            job.end(0, "");
        } else if ("status".equals(action)) {
            TextResult result = new TextResult();
            boolean running = null != profilerJob && !profilerJob.isEnded();
            result.setResult(running ? "profiler is running, " + profilerStacks.size() + " stacks" : "profiler is not running");
            job.notifyResult(result);
            job.answer(1, "profiler status", result);
            job.end(0, "");
        } else {
            job.answer(0, "profiler can not " + action + " now", null);
            job.end(1, "profiler can not " + action);
        }
    }
}
