package com.dornemex.bos.qing.response;

import com.dornemex.bos.qing.util.JsonUtil;

import java.nio.charset.StandardCharsets;

/** Stand-in for the hosting platform: renders an answer as the JSON bytes the web UI reads. */
public class ResponseUtil {
    public static byte[] output(ResponseErrorWrap wrap) {
        return JsonUtil.encodeToString(wrap).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] output(ResponseSuccessWrap wrap) {
        return JsonUtil.encodeToString(wrap).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] output(Exception e) {
        return output(new ResponseErrorWrap(-1, e.getMessage(), e));
    }
}
