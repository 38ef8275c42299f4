/*
 * Resolves the local address once, at construction, and offers subclasses two helpers. The address
 * comes from the java.rmi.server.hostname property, or from the local host address when that is
 * blank, and a loopback value is blanked. checkArthasStarted reconnects an unavailable client
 * through the telnet port from getLocalServerConfig. registerCustomCmd adds the two SQL trace
 * commands to the Arthas custom command registry.
 */
package com.dornemex.qingprofile.server;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StringUtils;
import com.dornemex.bos.qing.util.SystemPropertyUtil;
import com.dornemex.qingprofile.ProfileClient;
import com.dornemex.qingprofile.command.impl.sqltrace.SqlTraceCommand;
import com.dornemex.qingprofile.command.impl.sqltrace.SqlTraceQueryCmd;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.distribute.ProfileServerConfigure;
import com.taobao.arthas.ext.custom.CustomCmdRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class AbstractProfilerServer implements IProfilerServer {

    private String localIp = "";

    public AbstractProfilerServer() {
        try {
            localIp = SystemPropertyUtil.getString("java.rmi.server.hostname");
            if (StringUtils.isBlank(localIp)) {
                localIp = InetAddress.getLocalHost().getHostAddress();
            }
            if (localIp.equals("127.0.0.1")) {
                LogUtil.warn("current system host ip config error,qing profiler can not use 127.0.0.1 address");
                localIp = "";
            }
        } catch (UnknownHostException e) {
            // If the host lookup fails, localIp keeps the value the property lookup returned.
            LogUtil.error("", e);
        }
    }

    @Override
    public String getLocalProfilerAddress() {
        return localIp;
    }

    @Override
    public ProfileServerConfigure getLocalServerConfig() {
        return null;
    }

    /**
     * Checked in this order: a null client gives false, an available client gives true, and
     * otherwise a connect on the configured telnet port is tried. The base config is null, so this
     * step returns false unless a subclass supplies a config.
     */
    protected boolean checkArthasStarted(ProfileClient client) {
        if (null == client) {
            return false;
        }
        if (client.isAvailable()) {
            return true;
        }
        try {
            ProfileServerConfigure configure = getLocalServerConfig();
            if (null == configure) {
                return false;
            }
            client.connect(configure.getTelnetPort());
            return true;
        } catch (IOException e) {
            LogUtil.error("", e);
            // A failed connect is logged and reported as not started rather than thrown.
            return false;
        }
    }

    protected void registerCustomCmd() {
        CustomCmdRegistry.register(ArthasCmd.sqltrace.name(), SqlTraceCommand.class);
        CustomCmdRegistry.register(ArthasCmd.sqltracelist.name(), SqlTraceQueryCmd.class);
    }

}
