package com.dornemex.bos.qing.common.framework.manage;

import com.dornemex.bos.qing.common.context.QingContext;

/** Stand-in for the hosting platform: told when a user's browser tab (web client) closes. */
public interface IClientClosedListener {
    void onClientClosed(QingContext qingContext, String clientId);

    String getListenerKey();
}
