/*
 * Resolves the host address the profiler advertises and gives subclasses two shared helpers. One
 * helper tests whether the attached Arthas server is already running by asking the client pooled
 * under "default" whether it is available. The other registers the SQL-trace custom commands. The
 * address is fixed once, in the constructor.
 */
package com.dornemex.qingprofile.server;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.NetUtil;
import com.dornemex.bos.qing.util.StringUtils;
import com.dornemex.bos.qing.util.SystemPropertyUtil;
import com.dornemex.qingprofile.ProfilerClient;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.command.impl.sqltrace.SqlTraceCommand;
import com.dornemex.qingprofile.command.impl.sqltrace.SqlTraceQueryCmd;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.taobao.arthas.ext.custom.CustomCmdRegistry;

public abstract class AbstractQingArthasServer implements IQingArthasServer{
    private String localIp="";
    /**
     * Prefers the java.rmi.server.hostname system property and falls back to NetUtil's local host
     * IP only when that property is blank.
     */
    public AbstractQingArthasServer(){
        localIp = SystemPropertyUtil.getString("java.rmi.server.hostname");
        if(StringUtils.isBlank(localIp)) {
            localIp = NetUtil.getLocalHostIp();
        }
        if(null==localIp||localIp.equals("127.0.0.1")){
            LogUtil.warn("current system host ip config error,qing profiler can not use 127.0.0.1 address");
            localIp="";
        }
    }
    @Override
    public String getLocalProfilerAddress() {
        return localIp;
    }

    /**
     * Availability of the "default" client is the only signal of a running server, so isStarted
     * and shutDown both depend on it.
     */
    protected boolean checkArthasStarted() {
        ProfilerClient client = ProfilerClientPool.newClientIfNotExist("default");
        return client.isAvailable();
    }

    protected void registerCustomCmd() {
        CustomCmdRegistry.register(ArthasCmd.sqltrace.name(), SqlTraceCommand.class);
        CustomCmdRegistry.register(ArthasCmd.sqltracelist.name(), SqlTraceQueryCmd.class);
    }
}
