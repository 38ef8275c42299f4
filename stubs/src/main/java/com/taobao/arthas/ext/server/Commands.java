package com.taobao.arthas.ext.server;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.cmdresult.CpuSampleResult;
import com.taobao.arthas.ext.cmdresult.DashBoardResult;
import com.taobao.arthas.ext.cmdresult.HeapDumpResult;
import com.taobao.arthas.ext.cmdresult.KeyValueResult;
import com.taobao.arthas.ext.cmdresult.TextResult;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Member;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Stand-in for the profiler server: the commands that read this JVM through its MXBeans and the
 * agent's Instrumentation.
 */
final class Commands {
    private Commands() {
    }

    /** The result of a one-shot command, or null for a command this server does not know. */
    static CmdResult oneShot(String name, List<String> args) throws Exception {
        switch (name) {
            case "thread":
                return text(thread(args));
            case "sysprop":
                return keyValues(new TreeMap<>(propertiesMap()), args);
            case "sysenv":
                return keyValues(new TreeMap<>(System.getenv()), args);
            case "jvm":
                return keyValues(jvm(), new ArrayList<>());
            case "sc":
                return text(sc(args));
            case "jad":
                return text(jad(args.get(0)));
            case "vmtool":
                // This stub's vmtool accepts only --action forceGc and rejects every other action,
                // while Arthas vmtool also offers other actions such as getInstances.
                if (!"forceGc".equals(LineServer.option(args, "--action", null))) {
                    throw new IllegalArgumentException("vmtool supports --action forceGc");
                }
                System.gc();
                return text("gc done");
            case "heapdump":
                return heapdump(args);
            default:
                return null;
        }
    }

    private static TextResult text(String text) {
        TextResult result = new TextResult();
        result.setResult(text);
        return result;
    }

    private static Map<String, String> propertiesMap() {
        Map<String, String> values = new HashMap<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            values.put(key, System.getProperty(key));
        }
        return values;
    }

    private static KeyValueResult keyValues(Map<String, String> values, List<String> args) {
        if (!args.isEmpty()) {
            String key = args.get(0);
            Map<String, String> one = new TreeMap<>();
            if (values.containsKey(key)) {
                one.put(key, values.get(key));
            }
            values = one;
        }
        KeyValueResult result = new KeyValueResult();
        result.setValues(values);
        return result;
    }

    private static String thread(List<String> args) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        StringBuilder out = new StringBuilder();
        if (!args.isEmpty() && args.get(0).matches("\\d+")) {
            ThreadInfo info = threads.getThreadInfo(Long.parseLong(args.get(0)), Integer.MAX_VALUE);
            return null == info ? "thread not found: " + args.get(0) : info.toString() + stack(info.getStackTrace());
        }
        String state = LineServer.option(args, "--state", null);
        int top = Integer.parseInt(LineServer.option(args, "-n", "-1"));
        List<ThreadInfo> infos = new ArrayList<>();
        for (ThreadInfo info : threads.dumpAllThreads(false, false)) {
            if (null == state || info.getThreadState().name().equalsIgnoreCase(state)) {
                infos.add(info);
            }
        }
        infos.sort(Comparator.comparingLong((ThreadInfo info) -> threads.getThreadCpuTime(info.getThreadId())).reversed());
        if (top >= 0 && infos.size() > top) {
            infos = infos.subList(0, top);
        }
        out.append(String.format("%-8s %-50s %-14s %s%n", "ID", "NAME", "STATE", "CPU(ms)"));
        for (ThreadInfo info : infos) {
            out.append(String.format("%-8d %-50s %-14s %d%n", info.getThreadId(), info.getThreadName(),
                    info.getThreadState(), TimeUnit.NANOSECONDS.toMillis(threads.getThreadCpuTime(info.getThreadId()))));
            if (top >= 0) {
                out.append(stack(info.getStackTrace()));
            }
        }
        return out.toString();
    }

    private static String stack(StackTraceElement[] frames) {
        StringBuilder out = new StringBuilder();
        for (StackTraceElement frame : frames) {
            out.append("    at ").append(frame).append('\n');
        }
        return out.toString();
    }

    private static Map<String, String> jvm() {
        Map<String, String> values = new LinkedHashMap<>();
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        values.put("runtime.name", runtime.getName());
        values.put("runtime.vm", runtime.getVmName() + " " + runtime.getVmVersion());
        values.put("runtime.uptime(ms)", String.valueOf(runtime.getUptime()));
        values.put("runtime.inputArguments", String.valueOf(runtime.getInputArguments()));
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        values.put("memory.heap.used", String.valueOf(heap.getUsed()));
        values.put("memory.heap.max", String.valueOf(heap.getMax()));
        values.put("memory.nonheap.used", String.valueOf(nonHeap.getUsed()));
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            values.put("gc." + gc.getName(), gc.getCollectionCount() + " collections, " + gc.getCollectionTime() + " ms");
        }
        values.put("classes.loaded", String.valueOf(ManagementFactory.getClassLoadingMXBean().getLoadedClassCount()));
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        values.put("threads.count", String.valueOf(threads.getThreadCount()));
        values.put("threads.daemon", String.valueOf(threads.getDaemonThreadCount()));
        values.put("threads.peak", String.valueOf(threads.getPeakThreadCount()));
        values.put("os", System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        values.put("os.processors", String.valueOf(Runtime.getRuntime().availableProcessors()));
        values.put("os.loadAverage", String.valueOf(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
        return values;
    }

    static Pattern wildcard(String pattern) {
        return Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    }

    private static String sc(List<String> args) {
        Pattern pattern = wildcard(args.get(0));
        boolean details = args.contains("-d");
        List<String> lines = new ArrayList<>();
        for (Class<?> cls : AgentMain.instrumentation.getAllLoadedClasses()) {
            if (!cls.isArray() && pattern.matcher(cls.getName()).matches()) {
                String line = cls.getName();
                if (details) {
                    line += "\n  class-loader: " + cls.getClassLoader()
                            + "\n  code-source: " + (null == cls.getProtectionDomain().getCodeSource() ? null : cls.getProtectionDomain().getCodeSource().getLocation())
                            + "\n  super-class: " + cls.getSuperclass()
                            + "\n  interfaces: " + Arrays.toString(cls.getInterfaces());
                }
                lines.add(line);
            }
        }
        lines.sort(null);
        return String.join("\n", lines) + "\nAffect(row-cnt:" + lines.size() + ")";
    }

    private static String jad(String className) {
        for (Class<?> cls : AgentMain.instrumentation.getAllLoadedClasses()) {
            if (cls.getName().equals(className)) {
                StringBuilder out = new StringBuilder(cls.toGenericString());
                out.append(" extends ").append(cls.getGenericSuperclass()).append(" {\n");
                List<Member> members = new ArrayList<>(Arrays.asList(cls.getDeclaredFields()));
                members.addAll(Arrays.asList(cls.getDeclaredConstructors()));
                members.addAll(Arrays.asList(cls.getDeclaredMethods()));
                for (Member member : members) {
                    out.append("    ").append(member).append(";\n");
                }
                return out.append("}").toString();
            }
        }
        throw new IllegalArgumentException("class not found: " + className);
    }

    private static HeapDumpResult heapdump(List<String> args) throws Exception {
        boolean live = args.remove("--live");
        File file = args.isEmpty()
                ? new File(System.getProperty("java.io.tmpdir"), "arthas-heapdump-"
                + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date()) + ".hprof")
                : new File(args.get(0));
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), live);
        HeapDumpResult result = new HeapDumpResult();
        result.setParentFilePath(file.getParent());
        result.setFileSimpleName(file.getName());
        result.setFileSize(file.length());
        return result;
    }

    /** dashboard and samplecpu: a result every -i milliseconds until the job ends. */
    static void periodic(LineServer server, Job job, List<String> args) {
        long interval = Long.parseLong(LineServer.option(args, "-i", "5000"));
        int top = Integer.parseInt(LineServer.option(args, "-n", "5"));
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        Map<Long, Long> lastCpu = new HashMap<>();
        Runnable tick = () -> {
            List<String> busiest = new ArrayList<>();
            Map<Long, Long> cpuDelta = new HashMap<>();
            for (long id : threads.getAllThreadIds()) {
                long cpu = threads.getThreadCpuTime(id);
                Long last = lastCpu.put(id, cpu);
                cpuDelta.put(id, cpu - (null == last ? 0 : last));
            }
            cpuDelta.entrySet().stream().sorted(Map.Entry.<Long, Long>comparingByValue().reversed()).limit(top)
                    .forEach(e -> {
                        ThreadInfo info = threads.getThreadInfo(e.getKey());
                        if (null != info) {
                            busiest.add(info.getThreadName() + " " + info.getThreadState() + " "
                                    + TimeUnit.NANOSECONDS.toMillis(e.getValue()) + " ms");
                        }
                    });
            if ("dashboard".equals(job.name)) {
                DashBoardResult result = new DashBoardResult();
                result.setValues(jvm());
                result.setTopThreads(busiest);
                job.notifyResult(result);
            } else {
                CpuSampleResult result = new CpuSampleResult();
                result.setIntervalMillis(interval);
                result.setTopThreads(busiest);
                job.notifyResult(result);
            }
        };
        job.answer(1, job.name + " started", null);
        job.task = server.timer.scheduleAtFixedRate(tick, 0, interval, TimeUnit.MILLISECONDS);
    }
}
