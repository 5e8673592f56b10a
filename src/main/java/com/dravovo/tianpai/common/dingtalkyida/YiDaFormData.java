/*
 * Writes one record into a DingTalk Yida form through the 1.0 SDK's create-or-update call and
 * returns the response body as a fastjson JSONObject. Spring creates the component and calls the
 * two @Value setters, which fill static fields. The static CreateOrUpdateFormData method reads
 * those fields, so the bean must be initialized before the method is called. Each call builds a
 * fresh client through createClient and sends the form UUID, search condition and form data JSON
 * with a fixed user id.
 */
package com.dravovo.tianpai.common.dingtalkyida;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.dingtalkyida_1_0.models.CreateOrUpdateFormDataHeaders;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class YiDaFormData {

    private static final Logger log = LoggerFactory.getLogger(YiDaFormData.class);

    /**
     * Static so that the static request method can read it. It is written through the instance
     * setter below when Spring injects myapp.yida.appType, and it is null until then.
     */
    private static String appType;

    private static String appSecret;

    @Value("${myapp.yida.appType}")
    public void setAppType(String appType) {
        this.appType = appType;
    }
    @Value("${myapp.yida.appSecret}")
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * Builds a new 1.0 client over https with region "central" on every call, so no client is kept
     * between requests.
     */
    public static com.aliyun.dingtalkyida_1_0.Client createClient() throws Exception {
        Config config = new Config();
        config.protocol = "https";
        config.regionId = "central";
        return new com.aliyun.dingtalkyida_1_0.Client(config);
    }

    /**
     * 保存或更新宜搭表单
     * @param formUuid
     * @param searchCondition
     * @param formDataJson
     * @param accessToken
     * @return
     */
    public static JSONObject CreateOrUpdateFormData( String formUuid, String searchCondition, String formDataJson,String accessToken) {
        // A failed call is thrown to the caller by both catch blocks.
        JSONObject jsonObject = new JSONObject();
        try {
            com.aliyun.dingtalkyida_1_0.Client client = YiDaFormData.createClient();
            com.aliyun.dingtalkyida_1_0.models.CreateOrUpdateFormDataHeaders createOrUpdateFormDataHeaders = new CreateOrUpdateFormDataHeaders();
            createOrUpdateFormDataHeaders.xAcsDingtalkAccessToken = accessToken;
            com.aliyun.dingtalkyida_1_0.models.CreateOrUpdateFormDataRequest createOrUpdateFormDataRequest = new com.aliyun.dingtalkyida_1_0.models.CreateOrUpdateFormDataRequest()
                    .setSystemToken(appSecret)
                    .setFormUuid(formUuid)
                    .setUserId("yida_pub_account")
                    .setSearchCondition(searchCondition)
                    .setAppType(appType)
                    .setFormDataJson(formDataJson);

            com.aliyun.dingtalkyida_1_0.models.CreateOrUpdateFormDataResponse createOrUpdateFormDataResponse = client.createOrUpdateFormDataWithOptions(createOrUpdateFormDataRequest, createOrUpdateFormDataHeaders, new com.aliyun.teautil.models.RuntimeOptions());
            // Serializes the SDK response model with fastjson and parses it back, so callers get a
            // plain JSONObject keyed by the model's property names.
            String jsonString = JSON.toJSONString(createOrUpdateFormDataResponse.getBody());
            jsonObject = JSON.parseObject(jsonString);
            System.out.println("【创建或更新】表单object对象："+jsonObject);
        } catch (TeaException err) {
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        } catch (Exception _err) {
            // Wraps any other exception in TeaException, which is unchecked, so the method needs
            // no throws clause.
            TeaException err = new TeaException(_err.getMessage(), _err);
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        }
        return  jsonObject;
    }

}
