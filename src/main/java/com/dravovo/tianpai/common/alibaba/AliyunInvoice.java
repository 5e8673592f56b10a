/*
 * Sends an image URL to the Aliyun OCR RecognizeAllText API in the cn-hangzhou region and returns
 * the SDK response as is. Spring creates this component and calls the two @Value setters, which
 * copy the configured key pair into static fields. The static performOcrRecognition reads those
 * fields, so it has credentials only after the bean has been initialised.
 */
package com.dravovo.tianpai.common.alibaba;

import com.aliyun.ocr_api20210707.Client;
import com.aliyun.ocr_api20210707.models.RecognizeAllTextRequest;
import com.aliyun.ocr_api20210707.models.RecognizeAllTextResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AliyunInvoice {

    private static final Logger log = LoggerFactory.getLogger(AliyunInvoice.class);

    private static String accessKeyId;
    private static String accessKeySecret;

    @Value("${myapp.aliyun.accessKeyId}")
    public void setAccessKeyId(String accessKeyId) {
        AliyunInvoice.accessKeyId = accessKeyId;
    }

    @Value("${myapp.aliyun.accessKeySecret}")
    public void setAccessKeySecret(String accessKeySecret) {
        AliyunInvoice.accessKeySecret = accessKeySecret;
    }

    /**
     * Builds a new client on every call. The endpoint is fixed here, so configuration cannot
     * change the region.
     */
    private static Client createClient(String accessKeyId, String accessKeySecret) throws Exception {
        Config config = new Config()
                // 配置 AccessKey ID
                .setAccessKeyId(accessKeyId)
                // 配置 AccessKey Secret
                .setAccessKeySecret(accessKeySecret);
        // 配置访问的域名：华东1（杭州）地域服务入口
        config.endpoint = "ocr-api.cn-hangzhou.aliyuncs.com";
        return new Client(config);
    }

    /**
     * 识别图片中的文字（支持图片URL）
     * @param imageUrl 图片的URL地址
     * @return OCR识别结果响应
     */
    public static RecognizeAllTextResponse performOcrRecognition(String imageUrl) throws Exception {
        // 创建客户端
        Client client = createClient(accessKeyId, accessKeySecret);

        // 构建请求对象
        RecognizeAllTextRequest recognizeAllTextRequest = new RecognizeAllTextRequest();
        
        // 设置图片URL
        recognizeAllTextRequest.setUrl(imageUrl);
        
        // 设置识别类型为 Advanced
        recognizeAllTextRequest.setType("Advanced");

        // 创建运行时选项
        RuntimeOptions runtime = new RuntimeOptions();
        // A server slower than these limits makes the SDK call fail. Because the method declares
        // throws Exception, that failure reaches the caller unhandled.
        runtime.readTimeout = 10000; // 读取超时时间（毫秒）
        runtime.connectTimeout = 5000; // 连接超时时间（毫秒）

        // 调用方法
        return client.recognizeAllTextWithOptions(recognizeAllTextRequest, runtime);
    }

}
