package com.dornemex.bos.qing.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

/**
 * Stand-in for the hosting platform: JSON on Gson. A CustomJsonParser decodes the values declared as a
 * given (e.g. abstract) type through its decoder.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String encodeToString(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T decodeFromString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T decodeFromString(CustomJsonParser parser, String json, Class<T> type) {
        return parser.builder.create().fromJson(json, type);
    }

    public static class CustomJsonParser {
        private final GsonBuilder builder = new GsonBuilder();

        public void addCustomDecoder(Class<?> type, AbstractJsonDecoder<?> decoder) {
            builder.registerTypeAdapter(type, (JsonDeserializer<Object>) (element, t, context) ->
                    decoder.decode(new AbstractJsonDecoder.Json(element)));
        }
    }

    public abstract static class AbstractJsonDecoder<T> {
        protected abstract T decode(Json json);

        protected Object fromJson(Json json, Class type) {
            return GSON.fromJson(json.element, type);
        }

        public static class Json {
            private final JsonElement element;

            Json(JsonElement element) {
                this.element = element;
            }
        }
    }
}
