/*
 * Mutable holder that collects ClientIdInfo entries in insertion order.
 */
package com.dornemex.qingprofile.web.model;

import java.util.ArrayList;
import java.util.List;

public class ClientIdInfoList {
    private List<ClientIdInfo> clientIdInfos;
    
    public ClientIdInfoList(){
        this.clientIdInfos = new ArrayList<ClientIdInfo>(10);
    }
    
    public void addClientIdInfo(ClientIdInfo clientIdInfo){
        clientIdInfos.add(clientIdInfo);
    }

    /**
     * Returns the live backing list, not a copy, so changes made by callers show up here.
     */
    public List<ClientIdInfo> getClientIdInfos() {
        return clientIdInfos;
    }
}
