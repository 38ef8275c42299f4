package com.taobao.arthas.ext.server;

import com.sun.tools.attach.VirtualMachine;

/**
 * Stand-in for the profiler server: the main of qing-arthas-core. It takes the arguments
 * -pid -core -agent -target-ip -startServer -telnet-port -http-port -session-timeout, attaches the agent
 * jar to the process -pid with the JDK attach API and hands it the other arguments.
 */
public class CoreMain {

    public static void main(String[] args) throws Exception {
        String pid = null;
        String agentJar = null;
        StringBuilder agentArgs = new StringBuilder();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("-pid".equals(args[i])) {
                pid = args[i + 1];
            } else if ("-agent".equals(args[i])) {
                agentJar = args[i + 1];
            } else {
                agentArgs.append(args[i]).append(' ').append(args[i + 1]).append(' ');
            }
        }
        if (null == pid || null == agentJar) {
            throw new IllegalArgumentException("usage: -pid <pid> -agent <agent jar> [options]");
        }
        VirtualMachine vm = VirtualMachine.attach(pid);
        try {
            vm.loadAgent(agentJar, agentArgs.toString().trim());
        } finally {
            vm.detach();
        }
    }
}
