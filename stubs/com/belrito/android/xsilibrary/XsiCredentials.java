// Stand-in for the maker's XSI client SDK: the user name, password and server a client signs in with.
package com.belrito.android.xsilibrary;

public class XsiCredentials {
    final String userName;
    final String password;
    final int loginType;
    final String server;
    final String actionsPath;
    final boolean signIn;

    public XsiCredentials(String userName, String password, int loginType, String server, String actionsPath,
                          boolean signIn) {
        this.userName = userName;
        this.password = password;
        this.loginType = loginType;
        this.server = server;
        this.actionsPath = actionsPath;
        this.signIn = signIn;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getServer() {
        return server;
    }

    public String getActionsPath() {
        return actionsPath;
    }
}
