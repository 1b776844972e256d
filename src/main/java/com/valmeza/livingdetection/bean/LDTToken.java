/*
 * Reads the host's token JSON into two strings, token and baseURL, through fromJsonStr only.
 */
package com.valmeza.livingdetection.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 调用方传入的 token（JSON），包含算法使用的 token 和服务地址 baseURL
 */
public class LDTToken {
    private String token;
    private String baseURL;

    /**
     * Throws on text that is not a JSON object; callers treat that as an unparsable token.
     */
    public static LDTToken fromJsonStr(String jsonStr) {
        JSONObject jo = JSONObject.parseObject(jsonStr);
        LDTToken ldtToken = new LDTToken();
        // A missing key leaves its field null; other keys in the JSON are ignored.
        ldtToken.token = jo.getString("token");
        ldtToken.baseURL = jo.getString("baseURL");
        return ldtToken;
    }

    public String getToken() {
        return token;
    }

    public String getBaseURL() {
        return baseURL;
    }
}
