package kd.fi.bcm.common.json;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;

/** JSON by Jackson. */
public class JacksonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage())); // a parse failure is a business error, as the readers catch it
        }
    }

    public static <T> T fromJson(String json, com.alibaba.fastjson.TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(type.getType()));
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage())); // a parse failure is a business error, as the readers catch it
        }
    }

    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage())); // a parse failure is a business error, as the readers catch it
        }
    }
}
