package com.dornemex.qingprofile;

import com.dornemex.bos.qing.common.context.QingContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QingProfileServiceTest {
    private static QingProfileService service;

    @BeforeAll
    static void startServers() throws Exception {
        TestServers.start();
        service = new QingProfileService();
        service.setQingContext(new QingContext("user1"));
    }

    static JsonObject call(byte[] answer) {
        return JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void createGlobalTraceIdCountsUpAcrossCalls() {
        JsonObject first = call(service.createGlobalTraceId(new HashMap<>()));
        JsonObject second = call(service.createGlobalTraceId(new HashMap<>()));
        assertTrue(first.get("success").getAsBoolean());
        assertEquals(first.get("data").getAsLong() + 1, second.get("data").getAsLong());
    }
}
