/*
 * Sends a JSON string that the caller has already built to the configured EIC address as an HTTP
 * POST using OkHttp, then returns the parsed response. The address is injected into a static field
 * by a Spring setter, so the static method works only after the bean exists.
 */
package com.dravovo.tianpai.common.thirdparty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 创建EIC报销单接口
 */
@Component
public class EicFormData {

    private final static Logger log = LoggerFactory.getLogger(EicFormData.class);

    /**
     * 地址
     */
    private static String eicUrlAddress;

    /**
     * 注入EIC地址
     * @param eicUrlAddress
     */
    @Value("${myapp.eic.eicUrlAddress}")
    public void setEicUrlAddress(String eicUrlAddress) {
        EicFormData.eicUrlAddress = eicUrlAddress;
    }


    /**
     * 创建EIC报销单
     * @param bodyStr  EIC平台要求的标准报文格式
     * @return 返回结果，异常时为null
     */
    public static JSONObject createEidFormData(String bodyStr) {


        log.info("开始接收宜搭报销单传递参数......");
        log.info("接收宜搭报销单传递的封装body参数：" + bodyStr);
        // The result stays null whenever any step below throws, so callers have to check it for
        // null.
        JSONObject result = null;
        try {
            // A new client is built for each call.
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType,bodyStr);
            Request request = new Request.Builder()
                    .url(eicUrlAddress)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .build();
            // The call blocks until a response arrives, and an HTTP error status does not throw
            // here, so the error body is parsed like any other.
            Response response = client.newCall(request).execute();

            String resStr = response.body().string();
            // A body that is not valid JSON throws here and is caught below, which leaves the
            // result null.
            result = JSON.parseObject(resStr);
            log.info("创建EIC报销单返回结果：" + result);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.error("创建EIC报销单异常：" + e.getMessage());
        }

        return result;
    }

}
