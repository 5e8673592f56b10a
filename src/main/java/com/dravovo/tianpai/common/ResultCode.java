/*
 * Response status codes: 200 marks success and 201 marks an error.
 */
package com.dravovo.tianpai.common;

/**
 * 功能描述：统一相应状态码
 */
public interface ResultCode {
    Integer SUCCESS = 200;
    Integer ERROR = 201;
}
