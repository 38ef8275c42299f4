/*
 * Runs login, logout, the login-state check and the command lookup for the user of one
 * QingContext. Each is delegated to a user manager that the registered IQingProfileStrategy
 * creates. Every method asks the strategy for a new manager, so no manager state carries over
 * between calls. Apart from login, the methods name the user by the context's user id.
 */
package com.dornemex.qingprofile.roleuser.domain;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.qingprofile.command.model.CmdModel;
import com.dornemex.qingprofile.exception.ProfilerException;
import com.dornemex.qingprofile.exception.ProfilerLoginException;
import com.dornemex.qingprofile.interfaces.IProfilerUserMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.roleuser.model.ProfilerUser;

import java.util.List;

public class ProfilerUserDomain {
    private QingContext qingContext;

    public ProfilerUserDomain(QingContext qingContext) {
        this.qingContext = qingContext;
    }

    public void login(String user, String pwd) throws ProfilerException {
        IProfilerUserMgr loginMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).newUserMgr();
        // The whole context goes to the manager, along with user and pwd as given rather than the
        // context's user id.
        loginMgr.loginGlobal(qingContext, user, pwd);
    }

    public void logout(boolean forceLogout) throws ProfilerException {
        IProfilerUserMgr loginMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).newUserMgr();
        loginMgr.logoutGlobal(qingContext.getUserId(), forceLogout);
    }

    public boolean checkLoginState() throws ProfilerException {
        IProfilerUserMgr loginMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).newUserMgr();
        return loginMgr.checkLoginState(qingContext.getUserId());
    }

    public List<CmdModel> getSupportedCmdTypes() throws ProfilerLoginException {
        IProfilerUserMgr loginMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).newUserMgr();
        ProfilerUser profilerUser = loginMgr.getProfileUser(qingContext.getUserId());
        // The commands come from the role of the user that the manager returns for this context's
        // user id.
        return profilerUser.getUserRole().getSupportedCmd();
    }

}
