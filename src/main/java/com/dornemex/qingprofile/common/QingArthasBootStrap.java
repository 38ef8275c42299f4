/*
 * Starts the Arthas core jar against a target JVM by building a command-line argument list and
 * passing it to QingArthasProcessUtil.startArthasCore. Both entry points read the home directory
 * from the qing.arthas.home property, find the core and agent jars there by file-name prefix, and
 * set the target IP to 127.0.0.1. attachJar passes "-startServer 0", while startArthas passes
 * "-startServer 1" together with telnet port, HTTP port and session-timeout values.
 */
package com.dornemex.qingprofile.common;

import com.dornemex.bos.qing.util.FileUtil;
import com.dornemex.bos.qing.util.SystemPropertyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QingArthasBootStrap {

    /**
     * Any missing home property or missing jar throws before the process is launched, because
     * every lookup runs while the argument list is being built.
     */
    public void attachJar(int jvmPid) throws Throwable {
        String arthasHome = getArthasHomeDir();
        List<String> argList = new ArrayList<String>(8);
        argList.add("-jar");
        // Both the -jar value and the -core value come from the same "qing-arthas-core" prefix
        // lookup.
        argList.add(findJarFile(FileUtil.newFile(arthasHome), "qing-arthas-core").getAbsolutePath());
        argList.add("-pid");
        argList.add(jvmPid + "");

        argList.add("-core");
        argList.add(getCoreJar(arthasHome));

        argList.add("-agent");
        argList.add(getAgentJar(arthasHome));
        argList.add("-target-ip");
        argList.add("127.0.0.1");
        argList.add("-startServer");
        argList.add("0");
        QingArthasProcessUtil.startArthasCore(argList);
    }

    /**
     * Ports and timeout are passed as decimal text. For example, telnetPort 3658 becomes the
     * argument "3658".
     */
    public void startArthas(int pid, int telnetPort, int httpPort, int sessionTimeout) throws Throwable {
        String arthasHome = getArthasHomeDir();
        List<String> argList = new ArrayList<String>(10);
        argList.add("-jar");
        argList.add(findJarFile(FileUtil.newFile(arthasHome), "qing-arthas-core").getAbsolutePath());
        argList.add("-pid");
        argList.add(pid + "");

        argList.add("-core");
        argList.add(getCoreJar(arthasHome));

        argList.add("-agent");
        argList.add(getAgentJar(arthasHome));
        argList.add("-target-ip");
        argList.add("127.0.0.1");
        argList.add("-startServer");
        argList.add("1");
        argList.add("-telnet-port");
        argList.add(String.valueOf(telnetPort));
        argList.add("-http-port");
        argList.add(String.valueOf(httpPort));
        argList.add("-session-timeout");
        argList.add(String.valueOf(sessionTimeout));
        QingArthasProcessUtil.startArthasCore(argList);
    }

    private File findJarFile(File dir, final String jarFilePrefix) {
        // listFiles returns null when the directory does not exist or cannot be read. In that case
        // no match is possible and the method falls through to the exception.
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // The first name matching the prefix wins. listFiles guarantees no order, so
                // several matching jars make the choice arbitrary.
                if (file.getName().startsWith(jarFilePrefix)) {
                    return file;
                }
            }
        }
        throw new IllegalStateException("arthas jar file not found,name:" + jarFilePrefix);
    }

    private String getCoreJar(String arthasLibPath) {
        File dir = FileUtil.newFile(arthasLibPath);
        File coreJarFile = findJarFile(dir, "qing-arthas-core");
        return coreJarFile.getAbsolutePath();
    }

    private String getAgentJar(String arthasLibPath) {
        File dir = FileUtil.newFile(arthasLibPath);
        File agentJarFile = findJarFile(dir, "qing-arthas-agent");
        return agentJarFile.getAbsolutePath();
    }

    private String getArthasHomeDir() {
        String arthasHome = SystemPropertyUtil.getString("qing.arthas.home");
        if (null != arthasHome) {
            return arthasHome;
        }
        // A missing property stops the launch here instead of producing jar paths from a null
        // directory.
        throw new IllegalStateException("qing arthas home env not configured");
    }
}
