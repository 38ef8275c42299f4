package com.dornemex.bos.qing.common.rpc.common;

/** Stand-in for the hosting platform: the applications that talk over RPC. */
public enum QRpcSystemApp {
    Qing
}
