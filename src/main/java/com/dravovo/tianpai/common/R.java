package com.dravovo.tianpai.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：统一返回结果 {success, code, message, data}
 */
public class R {

    private Boolean success;

    private Integer code;

    private String message;

    private Map<String, Object> data = new HashMap<String, Object>();

    private R() {
    }

    /**
     * 成功
     */
    public static R ok() {
        R r = new R();
        r.success = true;
        r.code = ResultCode.SUCCESS;
        r.message = "成功";
        return r;
    }

    /**
     * 失败
     */
    public static R error() {
        R r = new R();
        r.success = false;
        r.code = ResultCode.ERROR;
        r.message = "失败";
        return r;
    }

    public R message(String message) {
        this.message = message;
        return this;
    }

    public R data(Map<String, Object> map) {
        this.data = map;
        return this;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
