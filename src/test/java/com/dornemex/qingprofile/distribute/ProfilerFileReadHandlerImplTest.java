/*
 * Writes 10000 seeded random bytes under the asyncprofiler folder of qing.tempfile.dir. It asks
 * the "reader" service to prepare a read handler for that file and parses the address it answers.
 * It then pulls the file over RPC with readNext in 4096-byte chunks until a short chunk arrives,
 * and checks the chunk count and the bytes.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.bos.qing.common.rpc.common.QRpcSystemApp;
import com.dornemex.bos.qing.common.rpc.common.RemoteInvokerProxy;
import com.dornemex.qingprofile.TestServers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static com.dornemex.qingprofile.TestServers.params;
import static com.dornemex.qingprofile.TestServers.service;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ProfilerFileReadHandlerImplTest {

    @BeforeAll
    static void startNode() throws Exception {
        TestServers.startNode();
    }

    @Test
    void anotherNodeReadsATempFileInChunks() throws Throwable {
        byte[] content = new byte[10000];
        // The fixed seed makes the file content the same on every run.
        new Random(7).nextBytes(content);
        File file = new File(System.getProperty("qing.tempfile.dir"), "asyncprofiler/remote-read.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        String address = new String(service("reader").prepareFileReadHandler(
                params("fileName", "remote-read.bin", "qingTempFileType", "asyncprofiler")));
        // Text before the first ':' is taken as the host and text after the first '/' as the
        // invoker id; anything between them is not used here.
        String host = address.substring(0, address.indexOf(':'));
        String id = address.substring(address.indexOf('/') + 1);
        RemoteInvokerProxy reader = new RemoteInvokerProxy(QRpcSystemApp.Qing, id, host);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] chunk;
        int chunks = 0;
        do {
            // Each call asks for at most 4096 bytes and waits up to 5000 ms.
            chunk = (byte[]) reader.invokeMethod("readNext", new Object[]{4096}, 5000L);
            read.write(chunk);
            chunks++;
        } while (chunk.length == 4096);
        assertEquals(3, chunks);
        assertEquals(10000 - 2 * 4096, chunk.length);
        assertArrayEquals(content, read.toByteArray());
    }
}
