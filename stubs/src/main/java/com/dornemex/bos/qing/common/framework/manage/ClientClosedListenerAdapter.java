package com.dornemex.bos.qing.common.framework.manage;

/** Stand-in for the hosting platform: base class of client-closed listeners. */
public abstract class ClientClosedListenerAdapter implements IClientClosedListener {
}
