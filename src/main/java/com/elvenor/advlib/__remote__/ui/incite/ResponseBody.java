/*
 * Parses a JSON answer once on construction. A missing code reads as 0 and missing data as null,
 * while text that is not a JSON object throws.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON answer of the incite servers: {"code": ..., "data": ...}.
 */
public class ResponseBody {
    private final int code;
    private final Object data;

    public ResponseBody(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        code = json.optInt("code");
        data = json.opt("data");
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
