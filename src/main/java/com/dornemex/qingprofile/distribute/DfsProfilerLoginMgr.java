/*
 * Keeps the base class's login handling and mirrors login state in per-user nodes through
 * QProfilerZkMgr. Login creates a node that holds the profile user's name, and logout deletes it.
 * Login checks, the logged-in user list and user lookup all read those nodes.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.qingprofile.distribute.zk.QProfilerZkMgr;
import com.dornemex.qingprofile.exception.ProfilerLoginExcetion;
import com.dornemex.qingprofile.extimpl.AbstractProfilerUserMgr;
import com.dornemex.qingprofile.roleuser.UserPool;
import com.dornemex.qingprofile.roleuser.model.ProfileUser;

import java.util.List;

public class DfsProfilerLoginMgr extends AbstractProfilerUserMgr
{

    @Override
    protected void afterLogin(String qUserId, ProfileUser profileUser) throws ProfilerLoginExcetion
    {
        super.afterLogin(qUserId, profileUser);
        // The name is stored as bytes in the platform default charset, and getProfileUser later
        // reads it back from this node.
        QProfilerZkMgr.getIntance().createLoginNode(qUserId, profileUser.getName().getBytes());
    }

    @Override
    protected void afterLogout(String qUserId) throws ProfilerLoginExcetion
    {
        super.afterLogout(qUserId);
        QProfilerZkMgr.getIntance().deleteLoginNode(qUserId);
    }

    @Override
    public boolean checkLoginState(String userId) throws ProfilerLoginExcetion
    {
        return QProfilerZkMgr.getIntance().checkLogNodeExist(userId);
    }

    @Override
    public List<String> getLoginedUsers()
    {
        return QProfilerZkMgr.getIntance().getLoginUsers();
    }

    @Override
    public ProfileUser getProfileUser(String qUserId)
    {
        String pUser = QProfilerZkMgr.getIntance().getLoginNodeData(qUserId);
        // Resolves the name stored at login back to a user object through UserPool.
        return UserPool.getUser(pUser);
    }
}
