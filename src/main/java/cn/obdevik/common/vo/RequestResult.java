/*
 * Response body made by static factories with a fixed code and message, plus a data map that
 * chained appendData calls fill; Lombok getters expose all three for serialization.
 */
package cn.obdevik.common.vo;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * 请求返回结果
 */
@Getter
public class RequestResult {

    private final int code;

    private final String message;

    private final Map<String, Object> data = new HashMap<>();

    private RequestResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static RequestResult success(String message) {
        return new RequestResult(StateCodeConst.SUCCESS, message);
    }

    public static RequestResult error(String message) {
        return error(StateCodeConst.ERROR, message);
    }

    public static RequestResult error(int code, String message) {
        return new RequestResult(code, message);
    }

    /**
     * Returns this so calls can chain; a repeated key replaces the earlier value.
     */
    public RequestResult appendData(String key, Object value) {
        data.put(key, value);
        return this;
    }

}
