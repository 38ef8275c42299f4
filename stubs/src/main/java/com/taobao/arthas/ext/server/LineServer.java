package com.taobao.arthas.ext.server;

import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.cmdresult.EnhanceCmdResult;
import com.taobao.arthas.ext.cmdresult.TextResult;
import com.taobao.arthas.ext.control.CmdProcessControlCache;
import com.taobao.arthas.ext.control.CommandProcessControl;
import com.taobao.arthas.ext.custom.CustomCmdRegistry;
import com.taobao.arthas.ext.custom.CustomCommand;
import com.taobao.arthas.ext.custom.ICustomCmdFuture;
import com.taobao.arthas.ext.custom.ProcessState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the profiler server: the line server on 127.0.0.1 at the telnet port. It reads command
 * lines and never writes back: every answer and result goes through the command's hook in
 * CmdProcessControlCache, in this JVM.
 */
public class LineServer {
    private static LineServer current;
    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(daemon("qing-arthas-worker"));
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, daemon("qing-arthas-timer"));
    private final AtomicInteger jobIds = new AtomicInteger();
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final Map<String, Job> customs = new ConcurrentHashMap<>();

    private LineServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers.execute(this::acceptLoop);
    }

    static synchronized void start(int port) throws IOException {
        if (null == current) {
            current = new LineServer(port);
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                workers.execute(() -> readLines(socket));
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    private void readLines(Socket socket) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            String line;
            while (null != (line = reader.readLine())) {
                String command = line.trim();
                if (!command.isEmpty()) {
                    workers.execute(() -> handle(command));
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    Job findJob(String requestId, String name) {
        for (Job job : jobs.values()) {
            if (job.requestId.equals(requestId) && job.name.equals(name) && !job.isEnded()) {
                return job;
            }
        }
        return null;
    }

    void jobEnded(Job job) {
        jobs.remove(job.id);
    }

    private void handle(String line) {
        List<String> tokens = tokenize(line);
        String first = tokens.remove(0);
        if ("kill".equals(first) || "reset".equals(first)) {
            Job job = tokens.isEmpty() ? null : jobs.get(Integer.valueOf(tokens.get(0)));
            if (job instanceof Sampling.SamplingJob && "reset".equals(first)) {
                ((Sampling.SamplingJob) job).reset();
            } else if (null != job && "kill".equals(first)) {
                job.end(0, "killed");
            }
            return;
        }
        if (!first.startsWith("QRequestId=") || tokens.isEmpty()) {
            return;
        }
        String requestId = first.substring("QRequestId=".length());
        String name = tokens.remove(0);
        if (!tokens.isEmpty() && "&".equals(tokens.get(tokens.size() - 1))) {
            tokens.remove(tokens.size() - 1);
        }
        CommandProcessControl hook = CmdProcessControlCache.getInstance().getCmdHook(requestId, name);
        if (null == hook) {
            return;
        }
        Job running = findJob(requestId, name);
        if (null == running && "watch".equals(name)) {
            running = findJob(requestId, "stack");
        }
        boolean isAppend = running instanceof Sampling.SamplingJob && !"monitor".equals(running.name);
        Job job = isAppend ? new Job(this, jobIds.incrementAndGet(), requestId, name, hook)
                : Sampling.newJob(this, jobIds.incrementAndGet(), requestId, name, hook);
        jobs.put(job.id, job);
        try {
            if (isAppend) {
                append((Sampling.SamplingJob) running, job, tokens);
            } else {
                run(job, name, tokens);
            }
        } catch (Exception e) {
            job.answer(0, name + " failed: " + e, null);
            job.end(1, String.valueOf(e));
        }
    }

    /** A second trace/watch line for a running job adds its method to that job. */
    private void append(Sampling.SamplingJob running, Job job, List<String> args) {
        running.addTarget(args.get(0), args.get(1));
        EnhanceCmdResult result = new EnhanceCmdResult();
        result.setMethod(args.get(0) + "." + args.get(1));
        job.answer(1, "appended to job " + running.id, result);
        CmdProcessControlCache.getInstance().addCmdHook(running.requestId, running.name, running.hook);
        job.end(0, "");
    }

    private void run(Job job, String name, List<String> args) throws Exception {
        switch (name) {
            case "trace":
            case "watch":
            case "stack":
            case "monitor":
                ((Sampling.SamplingJob) job).begin(args);
                break;
            case "dashboard":
            case "samplecpu":
                Commands.periodic(this, job, args);
                break;
            case "profiler":
                Sampling.profiler(this, job, args);
                break;
            case "agent":
                custom(job, args);
                break;
            case "stop":
                stop(job);
                break;
            default:
                CmdResult result = Commands.oneShot(name, args);
                if (null == result) {
                    job.answer(0, "command not found: " + name, null);
                    job.end(1, "command not found: " + name);
                    return;
                }
                job.notifyResult(result);
                job.answer(1, name + " succeed", result);
                job.end(0, "");
        }
    }

    /** agent -n name -p "params" runs a registered custom command; agent -n name -t 0 stops it. */
    private void custom(Job job, List<String> args) throws Exception {
        String cmdName = option(args, "-n", null);
        String key = job.requestId + "\u0000" + cmdName;
        if (null != option(args, "-t", null)) {
            Job runningCustom = customs.get(key);
            if (null != runningCustom) {
                runningCustom.end(1001, "stopped");
            }
            job.answer(1, "stopped " + cmdName, null);
            job.end(0, "");
            return;
        }
        Class<? extends CustomCommand> cls = CustomCmdRegistry.get(cmdName);
        if (null == cls) {
            job.answer(0, "custom command not found: " + cmdName, null);
            job.end(1, "custom command not found: " + cmdName);
            return;
        }
        ICustomCmdFuture future = cls.getDeclaredConstructor().newInstance().execute(job.requestId, option(args, "-p", ""));
        CmdExecuteResponse response = future.getResponse();
        if (null != response.getAttach()) {
            job.hook.notifyMiddleResult(response.getAttach());
        }
        job.hook.setCmdResponse(response);
        if (future.getState() != ProcessState.RUNNING) {
            job.end(1001, "stopped");
            return;
        }
        customs.put(key, job);
        job.onEnd = () -> {
            customs.remove(key);
            future.cancel();
        };
        if (null != future.getTimeoutDate()) {
            job.task = timer.schedule(() -> job.end(1001, "timeout"),
                    future.getTimeoutDate().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /** Answers, ends every running job, then closes the server. */
    private void stop(Job job) throws IOException {
        TextResult result = new TextResult();
        result.setResult("profiler server stopped");
        job.answer(1, "stop succeed", result);
        for (Job other : new ArrayList<>(jobs.values())) {
            if (other != job) {
                other.end(customs.containsValue(other) ? 1001 : 0, "server stopped");
            }
        }
        job.end(0, "");
        synchronized (LineServer.class) {
            current = null;
        }
        serverSocket.close();
        for (Socket socket : connections) {
            socket.close();
        }
        timer.shutdownNow();
        workers.shutdown();
    }

    static String option(List<String> args, String name, String defaultValue) {
        int index = args.indexOf(name);
        return index >= 0 && index + 1 < args.size() ? args.get(index + 1) : defaultValue;
    }

    /** Splits on white space; single or double quotes group words and are dropped. */
    static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (0 != quote) {
                if (c == quote) {
                    quote = 0;
                } else {
                    token.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                token = null == token ? new StringBuilder() : token;
            } else if (Character.isWhitespace(c)) {
                if (null != token) {
                    tokens.add(token.toString());
                    token = null;
                }
            } else {
                token = null == token ? new StringBuilder() : token;
                token.append(c);
            }
        }
        if (null != token) {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
