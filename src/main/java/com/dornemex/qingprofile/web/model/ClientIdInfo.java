package com.dornemex.qingprofile.web.model;

/**
 * 用户打开的页面(web client)及其标题
 */
public class ClientIdInfo {
    private String clientId;
    private String title;

    /**
     * The "any client" entry: commands submitted with it match every page of the user.
     */
    public static ClientIdInfo getGlobalClientIdInfo() {
        ClientIdInfo clientIdInfo = new ClientIdInfo();
        // Tests look for this exact id among a user's alive clients. Changing it changes what
        // callers match on.
        clientIdInfo.setClientId("Qing_Any_ClientID");
        clientIdInfo.setTitle("Any client");
        return clientIdInfo;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
