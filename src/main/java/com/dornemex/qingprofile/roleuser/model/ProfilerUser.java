/*
 * An account record whose fields are set once in the constructor and only read afterwards. The
 * password is stored exactly as it was passed in, and the class does not check any of its values.
 */
package com.dornemex.qingprofile.roleuser.model;

/**
 * profiler账号：名称、密码及其角色
 */
public class ProfilerUser {
    private String name;
    private String password;
    private UserRole userRole;

    public ProfilerUser(String name, String password, UserRole userRole) {
        this.name = name;
        this.password = password;
        this.userRole = userRole;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public UserRole getUserRole() {
        return userRole;
    }
}
