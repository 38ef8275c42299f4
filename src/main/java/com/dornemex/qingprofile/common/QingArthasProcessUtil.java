package com.dornemex.qingprofile.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the qing-arthas-core jar in a child JVM and waits for it to finish.
 */
public class QingArthasProcessUtil {

    /**
     * Throws IllegalStateException with the child's output when it exits non-zero.
     */
    public static void startArthasCore(List<String> args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>(args.size() + 1);
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(args);
        // Merging stderr into stdout leaves a single pipe to read to the end. Reading only one of
        // two pipes could let the other fill and stall the child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        // Waiting comes only after the output is drained. Waiting first could hang once the child
        // blocks on a full output pipe.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IllegalStateException("qing arthas core exited with " + exitCode + ": " + output);
        }
    }
}
