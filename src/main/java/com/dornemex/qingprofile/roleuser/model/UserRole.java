/*
 * Base for roles: a subclass reports its type as NORMAL 0, DEVELOP 1 or ADMIN 2, together with its
 * command list.
 */
package com.dornemex.qingprofile.roleuser.model;

import com.dornemex.qingprofile.command.model.CmdModel;

import java.util.List;

public abstract class UserRole {
    public static final int NORMAL = 0;
    public static final int DEVELOP = 1;
    public static final int ADMIN = 2;

    public abstract int getRoleType();

    public abstract List<CmdModel> getSupportedCmd();
}
