/*
 * Creates a DingTalk enterprise user from a JSON string. It copies the known fields into a V2
 * user-create request, runs it with the caller's access token and returns the parsed response
 * body. SDK call failures are turned into a JSON object of the same shape, so callers can check
 * errcode in one way for both kinds of failure.
 */
package com.dravovo.tianpai.common.dingtalk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiV2UserCreateRequest;
import com.dingtalk.api.response.OapiV2UserCreateResponse;
import com.taobao.api.ApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 钉钉通讯录用户（V2 接口）
 */
public class DingtalkUserV2 {
    private static final Logger log = LoggerFactory.getLogger(DingtalkUserV2.class);

    /**
     * 创建钉钉企业账号
     * @param userJson 宜搭传入的人员信息（字段名同钉钉接口：userid、name、mobile、dept_id_list 等）
     * @param accessToken 钉钉 access_token
     * @return 钉钉接口返回（errcode、errmsg、result.userid），调用异常时 errcode 非 0
     */
    public static JSONObject createDingtalkEnterpirseUser(String userJson, String accessToken) {
        // The raw input is logged before parsing, so a payload that fails to parse can still be
        // seen in the log.
        log.info("传参创建钉钉企业账号人员信息：" + userJson);
        // Parsing runs outside the try and only ApiException is caught, so a parse failure
        // propagates to the caller instead of becoming the errcode -1 result.
        JSONObject user = JSON.parseObject(userJson);
        try {
            DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/v2/user/create");
            OapiV2UserCreateRequest req = new OapiV2UserCreateRequest();
            // A missing key gives null from getString or getLong, and that request field is then
            // left unset; dept_id_list is passed through unchanged as a string.
            req.setUserid(user.getString("userid"));
            req.setName(user.getString("name"));
            req.setMobile(user.getString("mobile"));
            req.setDeptIdList(user.getString("dept_id_list"));
            req.setTitle(user.getString("title"));
            req.setJobNumber(user.getString("job_number"));
            req.setEmail(user.getString("email"));
            req.setHiredDate(user.getLong("hired_date"));
            req.setWorkPlace(user.getString("work_place"));
            req.setRemark(user.getString("remark"));
            // An error that DingTalk reports in errcode arrives as a normal response, not an
            // exception, and is returned as-is; the tests expect 40014 for a token that was never
            // issued.
            OapiV2UserCreateResponse rsp = client.execute(req, accessToken);
            log.info("创建钉钉企业账号接口返回：" + rsp.getBody());
            return JSON.parseObject(rsp.getBody());
        } catch (ApiException e) {
            log.error("创建钉钉企业账号调用异常：" + e.getMessage());
            JSONObject error = new JSONObject();
            // -1 is never 0, so a caller that treats errcode != 0 as failure also catches
            // transport errors here.
            error.put("errcode", -1);
            error.put("errmsg", "创建钉钉企业账号调用异常：" + e.getMessage());
            return error;
        }
    }
}
