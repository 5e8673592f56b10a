/*
 * Obtains access tokens for three credential sets read from the myapp properties. Two DingTalk
 * apps share one static gettoken helper and differ only in their key and secret. The Alibaba
 * mailbox token comes from an OAuth2 client-credentials form POST. Each public method logs the
 * cause of a failure and returns null instead of throwing, so callers must null-check. Nothing is
 * cached, so every call makes a new HTTP request for a new token.
 */
package com.dravovo.tianpai.service.impl;

import com.alibaba.fastjson.JSON;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.dravovo.tianpai.service.AccessTokenService;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AccessTokenServiceImpl implements AccessTokenService {

    private static final Logger log = LoggerFactory.getLogger(AccessTokenServiceImpl.class);

    /**
     * The default DingTalk app, used by getAccessToken.
     */
    @Value("${myapp.dingtalk.appKey}")
    private String appKey;

    @Value("${myapp.dingtalk.appSecret}")
    private String appSecret;

    /**
     * A second DingTalk app, used only by getAccessToken_YunpuPOC.
     */
    @Value("${myapp.dingtalkYunpuPOC.appKey}")
    private String yunpuPocAppKey;

    @Value("${myapp.dingtalkYunpuPOC.appSecret}")
    private String yunpuPocAppSecret;

    /**
     * Client credentials sent as form fields to the mailbox token endpoint.
     */
    @Value("${myapp.alibabaMailbox.clientId}")
    private String mailboxClientId;

    @Value("${myapp.alibabaMailbox.clientSecret}")
    private String mailboxClientSecret;

    /**
     * 获取钉钉中的access_token
     */
    @Override
    public String getAccessToken_YunpuPOC() {
        return getDingtalkAccessToken(yunpuPocAppKey, yunpuPocAppSecret);
    }

    /**
     * 获取钉钉的access_token
     */
    @Override
    public String getAccessToken() {
        return getDingtalkAccessToken(appKey, appSecret);
    }

    /**
     * 按应用的 appkey、appsecret 获取钉钉 access_token，失败时为null
     */
    private static String getDingtalkAccessToken(String appKey, String appSecret) {
        try {
            // A new client is built on each call and the helper keeps no state, so both apps can
            // share it safely with different credential pairs.
            DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/gettoken");
            OapiGettokenRequest req = new OapiGettokenRequest();
            req.setAppkey(appKey);
            req.setAppsecret(appSecret);
            req.setHttpMethod("GET");
            OapiGettokenResponse rsp = client.execute(req);
            // isSuccess is false when DingTalk returns a non-zero errcode; the body is logged so
            // that errcode and errmsg can be seen.
            if (!rsp.isSuccess()) {
                log.error("获取钉钉access_token失败：" + rsp.getBody());
                return null;
            }
            return rsp.getAccessToken();
        } catch (Exception e) {
            log.error("获取钉钉access_token异常：" + e.getMessage());
            return null;
        }
    }

    /**
     * 获取阿里邮箱的access_token
     */
    @Override
    public String getAlibabaMailboxAccessToken() {
        try {
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            FormBody body = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", mailboxClientId)
                    .add("client_secret", mailboxClientSecret)
                    .build();
            Request request = new Request.Builder()
                    .url("https://alimail-cn.aliyuncs.com/oauth2/v2.0/token")
                    .post(body)
                    .build();
            // try-with-resources closes the response. The body is read before the status check so
            // that an error body can be logged.
            try (Response response = client.newCall(request).execute()) {
                String resStr = response.body().string();
                if (!response.isSuccessful()) {
                    log.error("获取阿里邮箱access_token失败：" + resStr);
                    return null;
                }
                // Only access_token is taken from the body. If that key is missing, getString
                // returns null, the same result as a failure.
                return JSON.parseObject(resStr).getString("access_token");
            }
        } catch (Exception e) {
            log.error("获取阿里邮箱access_token异常：" + e.getMessage());
            return null;
        }
    }
}
