/*
 * Calls the public static helpers for Yida forms, the Alibaba mailbox, OCR, VAT invoice checks and
 * EIC from inside the Spring context, so that injected properties and tokens from
 * AccessTokenService are in place. The Yida test is one chain: create or update, search and
 * update, query, read detail rows, then the failure cases, with each step reading what the earlier
 * steps wrote. The EIC test changes a shared address and restores it in finally so that later
 * tests still see the configured value.
 */
package com.dravovo.tianpai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.tea.TeaException;
import com.dravovo.tianpai.common.alibaba.AlibabaMailBox;
import com.dravovo.tianpai.common.alibaba.AliyunInvoice;
import com.dravovo.tianpai.common.dingtalkyida.YiDaFormData;
import com.dravovo.tianpai.common.dingtalkyida.YiDaFormDataV2;
import com.dravovo.tianpai.common.tencent.TencentInvoice;
import com.dravovo.tianpai.common.thirdparty.EicFormData;
import com.dravovo.tianpai.service.AccessTokenService;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 宜搭、阿里邮箱、OCR、发票验真与 EIC 的公共方法，在应用上下文中经 stubs/server.py 调用。
 */
@SpringBootTest
class PublicCallsTest {

    /**
     * The mailbox account used by the mail download and OCR tests.
     */
    private static final String MAILBOX = "invoice@tianpai.example";

    /** stubs/server.py 的明文 HTTP 地址，它也在此提供样例邮件文件 */
    private static final String STUB = "http://127.0.0.1:" + System.getProperty("https.proxyPort", "18443");

    @Autowired
    private AccessTokenService accessTokenService;

    /**
     * Injected only so eicExpenseForm can restore the EIC address after changing it.
     */
    @Value("${myapp.eic.eicUrlAddress}")
    private String eicUrlAddress;

    @Test
    void yidaFormData() {
        String token = accessTokenService.getAccessToken();
        String formUuid = "FORM-" + UUID.randomUUID();
        String serial = "SN-" + UUID.randomUUID();
        // The condition matches the text field exactly against a serial that is unique to this
        // run. The first call therefore creates an instance, and the second call finds and updates
        // that same instance.
        String condition = "[{\"key\":\"textField_mnh2jodr\",\"value\":\"" + serial + "\",\"type\":\"TEXT\",\"operator\":\"eq\"}]";
        List<JSONObject> rows = new ArrayList<>();
        // 120 detail rows; the later reads must return all of them, and the check on row index 119
        // confirms the last one.
        for (int i = 1; i <= 120; i++) {
            rows.add(new JSONObject().fluentPut("numberField_row", i));
        }
        JSONObject form = new JSONObject().fluentPut("textField_mnh2jodr", serial).fluentPut("tableField_mx", rows);

        // The new instance id is the first element of the result array.
        String id = YiDaFormData.CreateOrUpdateFormData(formUuid, condition, form.toJSONString(), token).getJSONArray("result").getString(0);
        assertNotNull(id);
        // The same condition returns the same id. The note written here is read back at 477
        // together with the status fields.
        assertEquals(id, YiDaFormData.CreateOrUpdateFormData(formUuid, condition, "{\"textField_note\":\"二次提交\"}", token).getJSONArray("result").getString(0));

        // searchAndUpdateFormData returns the id of the instance it matched, or null when no
        // instance has the serial (see 478).
        assertEquals(id, YiDaFormDataV2.searchAndUpdateFormData(formUuid, serial, "已推送", "推送成功", token));
        JSONObject formData = YiDaFormDataV2.getYidaFormData(id, token).getJSONObject("formData");
        assertEquals("已推送", formData.getString("radioField_mm5zuw4o"));
        assertEquals("推送成功", formData.getString("textField_mm5zuw4m"));
        assertEquals("二次提交", formData.getString("textField_note"));
        assertNull(YiDaFormDataV2.searchAndUpdateFormData(formUuid, "SN-none", "已推送", "推送成功", token));

        YiDaFormDataV2.updateFormData(id, "{\"textField_mm5zuw4m\":\"重新推送\"}", token);
        assertEquals("重新推送", YiDaFormDataV2.getYidaFormData(id, token).getJSONObject("formData").getString("textField_mm5zuw4m"));

        JSONObject query = YiDaFormDataV2.getQueryYidaForm(formUuid, "{\"textField_mnh2jodr\":\"" + serial + "\"}", token);
        // totalCount of 1 confirms that the two submits above did not create a second instance.
        assertEquals(1, query.getIntValue("totalCount"));
        assertEquals(id, query.getJSONArray("data").getJSONObject(0).getString("formInstanceId"));

        JSONArray mx = YiDaFormDataV2.getYidaMX(formUuid, id, "tableField_mx", token);
        assertEquals(120, mx.size());
        assertEquals(120, mx.getJSONObject(119).getIntValue("numberField_row"));
        assertEquals(120, YiDaFormDataV2.getYidaTable(id, formUuid, "tableField_mx", token).size());

        String fileUrl = "https://www.aliwork.com/ossFile/invoice.pdf";
        // The temporary URL is the original URL with a query string added.
        assertTrue(YiDaFormDataV2.getYidaTemporaryFileURL(fileUrl, token).startsWith(fileUrl + "?"));

        // 调用失败时抛出带原因的 TeaException，不返回空结果，也不以空指针结束
        assertThrows(TeaException.class, () -> YiDaFormData.CreateOrUpdateFormData(formUuid, condition, "{}", "expired-token"));
        assertThrows(TeaException.class, () -> YiDaFormDataV2.updateFormData("FINST-none", "{}", token));
        assertThrows(TeaException.class, () -> YiDaFormDataV2.getYidaMX(formUuid, "FINST-none", "tableField_mx", token));
        assertThrows(TeaException.class, () -> YiDaFormDataV2.getYidaTable("FINST-none", formUuid, "tableField_mx", token));
    }

    @Test
    void mailAttachmentsAndDownload() throws Exception {
        String token = accessTokenService.getAlibabaMailboxAccessToken();
        JSONArray attachments = AlibabaMailBox.MailAttachments(MAILBOX, "msg-pdf", token);
        assertEquals(1, attachments.size());
        String pdfName = attachments.getJSONObject(0).getString("name");
        // Downloads are written under a path relative to the working directory, named after
        // today's date, and read back from there.
        String dir = "invoice/" + LocalDate.now() + "/";

        // Each case gives the attachment type, the message id and the PDF name expected after
        // saving. For zip and rar, the name is that of the PDF inside the archive.
        String[][] cases = {{"pdf", "msg-pdf", pdfName}, {"zip", "msg-zip", "invoice-24310000000000000002.pdf"},
                {"rar", "msg-rar", "invoice-24310000000000000003.pdf"}};
        for (String[] c : cases) {
            JSONObject attachment = AlibabaMailBox.MailAttachments(MAILBOX, c[1], token).getJSONObject(0);
            Map saved = AlibabaMailBox.downLoadMailFile(c[0], MAILBOX, c[1], attachment.getString("id"), attachment.getString("name"), token);
            assertEquals(c[2], saved.get("fileName"), c[0]);
            assertTrue(saved.get("fileNewUrl").toString().endsWith(c[2]));
            assertTrue(new String(Files.readAllBytes(Paths.get(dir + c[2])), StandardCharsets.UTF_8).startsWith("%PDF"));
        }
        // An unsupported type returns null, and so does an attachment id the message does not have
        // (the next line).
        assertNull(AlibabaMailBox.downLoadMailFile("docx", MAILBOX, "msg-pdf", "1", "a.docx", token));
        assertNull(AlibabaMailBox.downLoadMailFile("pdf", MAILBOX, "msg-pdf", "99", "a.pdf", token));
    }

    @Test
    void ocrReturnsTheDocumentText() throws Exception {
        String url = STUB + "/mailbox/" + MAILBOX + "/msg-pdf/invoice-24310000000000000001.pdf";
        // The Aliyun OCR response text must contain the invoice number from the sample PDF.
        assertTrue(AliyunInvoice.performOcrRecognition(url).getBody().getData().getContent().contains("发票号码：24310000000000000001"));

        assertTrue(TencentInvoice.doRecognizeGeneralInvoice(url).toJSONString().contains("24310000000000000001"));
        // The Tencent call accepts base64 content as well as a URL. Plain text falls under
        // OtherInvoice, and its first list item carries the number 123.
        String base64 = Base64.getEncoder().encodeToString("发票号码：123\n".getBytes(StandardCharsets.UTF_8));
        JSONObject other = TencentInvoice.doRecognizeGeneralInvoice(base64).getJSONArray("MixedInvoiceItems")
                .getJSONObject(0).getJSONObject("SingleInvoiceInfos").getJSONObject("OtherInvoice");
        assertEquals("123", other.getJSONArray("OtherInvoiceListItems").getJSONObject(0).getString("Value"));
    }

    @Test
    void vatInvoiceVerify() throws Exception {
        // Two invoice types are checked: one with null in the second and sixth arguments, and one
        // that has values there.
        assertEquals("验真成功", TencentInvoice.doVatInvoiceVerifyNew("全电发票（普通发票）", null, "24310000000000000001",
                "2024-03-01", "106.00", null, "100.00").getString("state"));
        assertEquals("验真成功", TencentInvoice.doVatInvoiceVerifyNew("增值税普通发票", "031002300111", "12345678",
                "2024-03-08", "53.00", "11111111111111123456", "50.00").getString("state"));
        // Only the fifth argument differs from the first case (99.00 instead of 106.00), and the
        // state becomes 验真失败.
        assertEquals("验真失败", TencentInvoice.doVatInvoiceVerifyNew("全电发票（普通发票）", null, "24310000000000000001",
                "2024-03-01", "99.00", null, "100.00").getString("state"));
        // An unknown invoice number ends in TencentCloudSDKException, not in a 验真失败 state.
        assertThrows(TencentCloudSDKException.class, () -> TencentInvoice.doVatInvoiceVerifyNew("全电发票（普通发票）", null,
                "00000000000000000000", "2024-03-01", "106.00", null, "100.00"));
    }

    @Test
    void eicExpenseForm() {
        JSONObject created = EicFormData.createEidFormData("{\"applicant\":\"张三\",\"amount\":106.00}");
        assertTrue(created.getBoolean("success"));
        assertNotNull(created.getJSONObject("data").getString("id"));
        // Invalid JSON gives a response with code 400 instead of an exception.
        assertEquals(400, EicFormData.createEidFormData("not json").getIntValue("code"));
        try {
            // Setting the address on a new instance changes what the static createEidFormData
            // uses, so the address is shared state. With port 1 the call fails and returns null.
            new EicFormData().setEicUrlAddress("http://127.0.0.1:1/eic");
            assertNull(EicFormData.createEidFormData("{}"));
        } finally {
            new EicFormData().setEicUrlAddress(eicUrlAddress);
        }
    }
}
