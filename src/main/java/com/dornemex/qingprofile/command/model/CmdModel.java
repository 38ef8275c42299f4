/*
 * Describes how a command type behaves: whether it is global, whether it is realtime, where it
 * runs, how its request id is formed, how it is cached, whether it is periodic and whether it
 * stops on logout. The three factories fix the usual combinations. The result class is transient
 * but kept as a name, so getResultClass can load it again after decoding, and the constructor
 * instantiates it once to read its result type.
 */
package com.dornemex.qingprofile.command.model;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.common.CacheStrategy;
import com.dornemex.qingprofile.common.RequestIdRule;
import com.taobao.arthas.ext.cmdresult.CmdResult;

//TODO 可以单独用策略模式实现cmdModel
public class CmdModel {
    private boolean isGlobal;
    private int cmdType;//0:实时指令(在后台直接获取)，1:非实时指令(通过后台转发，远程服务器执行)
    private ArthasCmd cmd;
    private transient Class resultClass;
    private int serverExecuteRegion;//执行区域,0:已安装了本pro的服务器可以执行，1:整个集群中的所有服务器
    private RequestIdRule requestIdRule;
    private CacheStrategy cacheStrategy;

    private transient String resultClassName;
    /**
     * Stays -1 when the result class cannot be instantiated or is not a CmdResult.
     */
    private int cmdResultType = -1;
    private boolean isPeriodicOpened;
    private boolean autoExitOnLogout = true;

    /**
     * Class.newInstance needs an accessible no-argument constructor; every failure, a
     * ClassCastException included, is logged and swallowed.
     */
    private void setCmdResultType(Class resultClass) {
        try {
            CmdResult result = (CmdResult) resultClass.newInstance();
            cmdResultType = result.getResultType();
        } catch (Exception e) {
            LogUtil.error("", e);
        }
    }

    public int getCmdResultType() {
        return cmdResultType;
    }

    public boolean isPeriodicOpened() {
        return isPeriodicOpened;
    }

    public void setPeriodicOpened(boolean periodicOpened) {
        isPeriodicOpened = periodicOpened;
    }

    public void setServerExecuteRegion(int serverExecuteRegion) {
        this.serverExecuteRegion = serverExecuteRegion;
    }

    public String getResultClassName() {
        return resultClassName;
    }

    public void setResultClassName(String resultClassName) {
        this.resultClassName = resultClassName;
    }

    public CmdModel() {

    }

    public void setGlobal(boolean global) {
        isGlobal = global;
    }

    public void setCmdType(int cmdType) {
        this.cmdType = cmdType;
    }

    public void setResultClass(Class resultClass) {
        this.resultClass = resultClass;
    }

    public void setCacheStrategy(CacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
    }

    /**
     * A null resultClass is logged by setCmdResultType, then the next line throws a
     * NullPointerException from getName.
     */
    public CmdModel(ArthasCmd cmd, boolean isGlobal, int cmdType, Class resultClass, CacheStrategy cacheStrategy) {
        this.cmd = cmd;
        this.isGlobal = isGlobal;
        this.cmdType = cmdType;
        this.resultClass = resultClass;
        this.setCmdResultType(resultClass);
        this.resultClassName = resultClass.getName();
        this.cacheStrategy = cacheStrategy;
    }

    /**
     * Runs the five-argument constructor first, then replaces the default true.
     */
    public CmdModel(ArthasCmd cmd, boolean isGlobal, int cmdType, Class resultClass, CacheStrategy cacheStrategy, boolean autoExitOnLogout) {
        this(cmd, isGlobal, cmdType, resultClass, cacheStrategy);
        this.autoExitOnLogout = autoExitOnLogout;
    }

    public ArthasCmd getCmd() {
        return cmd;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    public int getCmdType() {
        return cmdType;
    }

    /**
     * Compared against cmdType by ArthasRuntimeCmd.isRealtimeCmd.
     */
    public static final int REALTIME_CMD_TYPE = 0;
    public static final int NON_REALTIME_CMD_TYPE = 1;

    /**
     * Values for serverExecuteRegion, matching the field comment.
     */
    public static final int EXECUTE_PARTIAL_SERVER = 0;
    public static final int EXECUTE_ALL_SERVER = 1;

    public RequestIdRule getRequestIdRule() {
        return requestIdRule;
    }

    public void setRequestIdRule(RequestIdRule requestIdRule) {
        this.requestIdRule = requestIdRule;
    }

    /**
     * After decoding, resultClass is null and is loaded again from resultClassName and kept; an
     * unknown name is logged and gives null.
     */
    public Class getResultClass() {
        if (null == resultClass) {
            try {
                resultClass = Class.forName(resultClassName);
            } catch (ClassNotFoundException e) {
                LogUtil.error("", e);
                return null;
            }
        }
        return resultClass;
    }

    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    public boolean isAutoExitOnLogout() {
        return autoExitOnLogout;
    }

    public void setAutoExitOnLogout(boolean autoExitOnLogout) {
        this.autoExitOnLogout = autoExitOnLogout;
    }

    public int getServerExecuteRegion() {
        return serverExecuteRegion;
    }

    //实时类型
    public static CmdModel createRealtimeModel(ArthasCmd cmd, Class resultClass, CacheStrategy cacheStrategy) {
        CmdModel model = new CmdModel(cmd, false, REALTIME_CMD_TYPE, resultClass, cacheStrategy);
        model.setPeriodicOpened(false);
        model.setRequestIdRule(RequestIdRule.RANDOM);
        model.setServerExecuteRegion(EXECUTE_PARTIAL_SERVER);
        return model;
    }

    /**
     * Global realtime: one request id shared across the cluster, run on all servers.
     */
    public static CmdModel createGlobalRealtimeModel(ArthasCmd cmd, Class resultClass, CacheStrategy cacheStrategy) {
        CmdModel model = new CmdModel(cmd, true, REALTIME_CMD_TYPE, resultClass, cacheStrategy);
        model.setPeriodicOpened(false);
        model.setRequestIdRule(RequestIdRule.GLOBAL_UNIQUE);
        model.setServerExecuteRegion(EXECUTE_ALL_SERVER);
        return model;
    }

    //非实时类型
    public static CmdModel createNonRealtimeModel(ArthasCmd cmd,
                                                  boolean isGlobal,
                                                  Class resultClass,
                                                  CacheStrategy cacheStrategy,
                                                  boolean openPeriodic) {
        // Example: a non-global sqltrace gets MANUAL_INPUT ids and autoExitOnLogout false from the
        // enum; a global one gets GLOBAL_UNIQUE ids. Both run on all servers.
        CmdModel model = new CmdModel(cmd, isGlobal, NON_REALTIME_CMD_TYPE, resultClass,
                cacheStrategy);
        model.setPeriodicOpened(openPeriodic);
        model.setRequestIdRule(isGlobal ? RequestIdRule.GLOBAL_UNIQUE : RequestIdRule.MANUAL_INPUT);
        model.setServerExecuteRegion(EXECUTE_ALL_SERVER);
        model.setAutoExitOnLogout(cmd.supportAutoExit());
        return model;
    }
}
