package com.dornemex.bos.qing.filesystem.manager.api;

import java.io.IOException;

/** Stand-in for the hosting platform: a reader of a temp file that other nodes pull chunk by chunk over RPC. */
public interface IQRpcQingFileReadHandler {
    byte[] readNext(int fetchSize) throws IOException;

    void close();
}
