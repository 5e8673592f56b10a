/*
 * Calls the Tencent Cloud OCR service for two jobs: reading an invoice from an image URL or base64
 * text, and verifying VAT invoice fields. The secret id, secret key and region are written into
 * static fields by Spring through instance setters, so the static methods depend on this bean
 * having been created first. Each call builds its own credential and OcrClient against the same
 * endpoint. Verification sends the request, compares the returned Code, Number, Date and both
 * amounts with the caller's values, and returns a JSONObject holding only state and message.
 */
package com.dravovo.tianpai.common.tencent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.ocr.v20181119.OcrClient;
import com.tencentcloudapi.ocr.v20181119.models.RecognizeGeneralInvoiceRequest;
import com.tencentcloudapi.ocr.v20181119.models.RecognizeGeneralInvoiceResponse;
import com.tencentcloudapi.ocr.v20181119.models.VatInvoiceVerifyNewRequest;
import com.tencentcloudapi.ocr.v20181119.models.VatInvoiceVerifyNewResponse;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TencentInvoice {

    private final static Logger log = LoggerFactory.getLogger(TencentInvoice.class);

    /**
     * 腾讯云 secretId
     */
    private static String secretId;

    /**
     * 腾讯云 secretKey
     */
    private static String secretKey;

    /**
     * 腾讯云 region
     */
    private static String region;

    /**
     * 注入腾讯 secretId 静态变量
     * @param secretId
     */
    @Value("${myapp.tengxun.secretId}")
    public void setSecretId(String secretId) {
        // The value goes into a static field so the static methods can read it, and it is shared
        // by every instance of the class.
        TencentInvoice.secretId = secretId;
    }

    /**
     * 注入腾讯 secretKey 静态变量
     * @param secretKey
     */
    @Value("${myapp.tengxun.secretKey}")
    public void setSecretKey(String secretKey) {
        TencentInvoice.secretKey = secretKey;
    }

    /**
     * 注入腾讯 region 静态变量
     * @param region
     */
    @Value("${myapp.tengxun.region}")
    public void setRegion(String region) {
        TencentInvoice.region = region;
    }

    /**
     * 创建client profile对象——终端节点配置
     * @param endPoint  终端节点信息
     * @return 客户端配置
     */
    private static ClientProfile createClientProfile(String endPoint) {
        // Only the endpoint is set here, so other HTTP and signing settings keep the SDK defaults.
        HttpProfile httpProfile = new HttpProfile();
        httpProfile.setEndpoint(endPoint);
        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setHttpProfile(httpProfile);
        return clientProfile;
    }

    /**
     * 通过腾讯云·发票识别接口，返回OCR识别发票后的结果
     * @param invoiceUrl 发票地址或发票 base64 编码
     * @return   OCR识别发票后的结果
     * @throws TencentCloudSDKException tencent云异常
     */
    public static JSONObject doRecognizeGeneralInvoice(String invoiceUrl) throws TencentCloudSDKException {
        /* 实例化一个认证对象，入参需要传入腾讯云账户secretId，secretKey,此处还需注意密钥对的保密 */
        Credential cred = new Credential(secretId, secretKey);
        /* 实例化client */
        ClientProfile clientProfile = createClientProfile("ocr.tencentcloudapi.com");
        // A new client is built on every call and nothing is cached between calls.
        OcrClient client = new OcrClient(cred, region, clientProfile);
        /* 通用票据识别 */
        RecognizeGeneralInvoiceRequest req = new RecognizeGeneralInvoiceRequest();
        // 是否为url地址
        if (invoiceUrl.startsWith("http")) {
            // 发票 url地址
            req.setImageUrl(invoiceUrl);
        } else {
            // 发票 base64 编码
            req.setImageBase64(invoiceUrl);
        }
        // 是否开启多PDF识别功能 true代表开启 false不开启
        req.setEnableMultiplePage(true);
        // 是否开启切边增强
        req.setEnableCutImage(false);
        // 发送请求
        RecognizeGeneralInvoiceResponse resp = client.RecognizeGeneralInvoice(req);
        // The SDK response is turned into a JSON string and then parsed with fastjson, so the keys
        // follow the SDK model's field names.
        String result = RecognizeGeneralInvoiceResponse.toJsonString(resp);
        JSONObject jsonObject = JSON.parseObject(result);
        // Logging happens after parsing, so a response that fails to parse throws before it is
        // logged.
        log.debug("请求响应, {}", result);
        return jsonObject;
    }

    /**
     * 通用发票信息验真
     * @param invoiceKind  发票种类
     * @param invoiceCode 发票代码
     * @param invoiceNo  发票号码
     * @param invoiceDate 开票日期
     * @param amount 金额（含税）
     * @param checkCode 校验码
     * @param excludingTax 金额（不含税）
     * @return 验真结果（state、message）
     * @throws TencentCloudSDKException tencent云异常
     */
    public static JSONObject doVatInvoiceVerifyNew(String invoiceKind,  String invoiceCode,   String invoiceNo,  String invoiceDate, String amount, String checkCode, String excludingTax) throws TencentCloudSDKException {
        /* 实例化一个认证对象，入参需要传入腾讯云账户secretId，secretKey,此处还需注意密钥对的保密 */
        Credential cred = new Credential(secretId, secretKey);
        /* 实例化client */
        ClientProfile clientProfile = createClientProfile("ocr.tencentcloudapi.com");
        OcrClient client = new OcrClient(cred, region, clientProfile);

        // Blank values and values of six characters or fewer pass through unchanged; a longer
        // value keeps only its last six characters, for example "12345678901234567890" becomes
        // "567890".
        if (StringUtils.isNotBlank(checkCode) && checkCode.length() > 6) {
            // 对校验码进行再处理 保存后6位数
            checkCode = checkCode.substring(checkCode.length() - 6);
        }

        // 通用发票验真查验请求对象
        VatInvoiceVerifyNewRequest req = new VatInvoiceVerifyNewRequest();
        // These four fields are set for every kind first, and the branch below may then clear or
        // replace some of them.
        req.setInvoiceNo(invoiceNo);            // 发票号码
        req.setInvoiceDate(invoiceDate);        // 开票日期
        req.setInvoiceCode(invoiceCode);        // 发票代码
        req.setCheckCode(checkCode);            // 校验码
        // 判断是否是全电
        if (invoiceKind.contains("全电")) {
            // For kinds containing "全电", the code and check code are removed and the tax-inclusive
            // amount is sent; a null invoiceKind throws NullPointerException at the contains
            // check.
            req.setCheckCode(null);         // 校验码
            req.setInvoiceCode(null);       // 发票代码
            req.setAmount(amount);          // 金额
        } else {
            // For all other kinds the tax-excluded amount ends up in the request, because the
            // second call replaces the null from the first.
            req.setAmount(null);            // 金额
            req.setAmount(excludingTax);    // 金额(非全电发票)
        }

        // The outgoing request is logged before it is sent, so it is still recorded if the call
        // throws.
        log.debug("发票验真, {}, {}", invoiceKind, JSON.toJSONString(req));
        // 向腾讯云发起验真请求
        VatInvoiceVerifyNewResponse resp = client.VatInvoiceVerifyNew(req);
        String result = VatInvoiceVerifyNewResponse.toJsonString(resp);
        log.info("发票验真, {}, {}", invoiceKind, result);
        JSONObject jsonObject = JSON.parseObject(result);
        // The comparisons below read every field from this nested Invoice object.
        JSONObject invoice = jsonObject.getJSONObject("Invoice");

        // 进行比对
        if (invoiceCode == null) {
            // Null inputs become empty strings so the equals call below cannot throw; because
            // invoiceCode is compared here, a 全电 invoice passes only if the returned Code equals
            // "".
            invoiceCode = "";
        }
        if (checkCode == null) {
            checkCode = "";
        }
        // 发票代码
        String fpdm = invoice.getString("Code");
        System.out.println("发票代码: " + fpdm);
        // 发票号码
        String fphm = invoice.getString("Number");
        System.out.println("发票号码: " + fphm);
        // 开票日期
        String kprq = invoice.getString("Date");
        System.out.println("开票日期: " + kprq);
        // 含税金额
        float hsje = invoice.getFloat("AmountWithTax");
        System.out.println("含税金额: " + hsje);
        // 不含税金额
        float bhsje = invoice.getFloat("AmountWithoutTax");
        System.out.println("不含税金额: " + bhsje);


        // Both amounts are parsed whichever kind is used, so a null amount throws
        // NullPointerException and non-numeric text throws NumberFormatException; "100", "100.0"
        // and "100.00" all parse to 100.0.
        float amountFloat = Float.parseFloat(amount);
        float excludingTaxFloat = Float.parseFloat(excludingTax);

        // 获取当前日期和时间
        LocalDateTime now = LocalDateTime.now();
        // 定义日期时间格式化器（格式：年-月-日 时:分:秒）
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 格式化输出当前时间
        String formattedDate = now.format(formatter);
        // The timestamp uses the JVM's default time zone and appears in both result messages.
        System.out.println("当前时间: " + formattedDate);

        Map invoiceMapResult = new HashMap();
        // 匹配成功
        if (invoiceCode.equals(fpdm) && invoiceNo.equals(fphm) && invoiceDate.equals(kprq) && (amountFloat == hsje) && (excludingTaxFloat == bhsje)) {
            // Success requires all five checks: code, number and date must match as exact strings,
            // and both amounts must match as float values. The check code is not compared.
            invoiceMapResult.put("state", "验真成功");
            invoiceMapResult.put("message", "✅发票验真成功！执行时间：" + formattedDate);
        } else {
            // Any single mismatch, including a date written in a different format, leads to this
            // branch.
            invoiceMapResult.put("state", "验真失败");
            invoiceMapResult.put("message", "⚠️发票存在疑问！执行时间：" + formattedDate);
        }

        // The map is sent through a JSON string to produce a JSONObject with exactly the two keys
        // state and message.
        String jsonString = JSON.toJSONString(invoiceMapResult);
        JSONObject invoiceJsonObject = JSONObject.parseObject(jsonString);
        log.info("发票验真结果: {}", invoiceJsonObject);
        return invoiceJsonObject;
    }
}
