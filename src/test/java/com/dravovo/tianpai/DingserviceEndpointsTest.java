/*
 * Spring Boot integration tests that drive the /dingservice endpoints through MockMvc. Tokens
 * returned by the endpoints are checked by passing them to the static DingTalk and mailbox
 * helpers, and then checking that a token that was never issued is rejected. User ids and mobile
 * numbers are made from UUIDs, hash codes or nanoTime, so reruns do not collide with users created
 * earlier. The last test reads the generated API docs to check the summaries and the endpoint
 * list.
 */
package com.dravovo.tianpai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSONObject;
import com.dravovo.tianpai.common.dingtalk.DingtalkUserV2;
import com.dravovo.tianpai.common.alibaba.AlibabaMailBox;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * /dingservice 下的接口，经 stubs/server.py 调用钉钉和阿里邮箱。
 */
@SpringBootTest
@AutoConfigureMockMvc
class DingserviceEndpointsTest {

    @Autowired
    private MockMvc mvc;

    /**
     * Only the body is returned and the status is not checked, so a failing endpoint shows up
     * later as a failed assertion on its output.
     */
    private String body(String url) throws Exception {
        return mvc.perform(get(url)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    private ResultActions postJson(String path, String json) throws Exception {
        return mvc.perform(post("/dingservice/" + path).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    /**
     * The mobile number is "138" plus abs(hashCode % 100000000). Taking the remainder first keeps
     * the value in 0..99999999, so Math.abs cannot overflow. There is no zero padding, so a hash
     * code of -123 gives 138123.
     */
    private static String newHire(String userid) {
        return "{\"userid\":\"" + userid + "\",\"name\":\"张三\",\"mobile\":\"138" + Math.abs(userid.hashCode() % 100000000)
                + "\",\"dept_id_list\":\"1\",\"title\":\"工程师\",\"hired_date\":1709251200000}";
    }

    @Test
    void accessTokensAreIssuedByTheirServers() throws Exception {
        String user = "{\"name\":\"令牌\",\"mobile\":\"139%d\",\"dept_id_list\":\"1\"}";
        for (String path : new String[]{"/dingservice/getAccessToken", "/dingservice/getAccessToken_YunpuPOC"}) {
            // The string each endpoint returns is used directly as the token. The mobile number
            // comes from nanoTime % 100000000, so each run usually gets new numbers.
            JSONObject created = DingtalkUserV2.createDingtalkEnterpirseUser(String.format(user, System.nanoTime() % 100000000), body(path));
            assertEquals(0, created.getInteger("errcode"), path);
        }
        // A token that was not issued must be rejected with errcode 40014, which shows the success
        // above depends on the real token.
        assertEquals(40014, DingtalkUserV2.createDingtalkEnterpirseUser(String.format(user, 1), "not-issued").getInteger("errcode"));

        String mailToken = body("/dingservice/getAlibabaMailboxAccessToken");
        assertFalse(AlibabaMailBox.MailAttachments("invoice@tianpai.example", "msg-pdf", mailToken).isEmpty());
        // MailAttachments returns null, not an empty array, when the token is rejected.
        assertNull(AlibabaMailBox.MailAttachments("invoice@tianpai.example", "msg-pdf", "not-issued"));
    }

    @Test
    void createUserEntryAccountNumber() throws Exception {
        // Eight characters of a random UUID give a userid that has not been created before.
        String userid = "hire" + UUID.randomUUID().toString().substring(0, 8);
        postJson("createUserEntryAccountNumber", newHire(userid))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.result.userid").value(userid));
        // A payload without a mobile number must fail. The endpoint reports a failure as code 201
        // with a fixed message, not as an HTTP error status.
        postJson("createUserEntryAccountNumber", "{\"name\":\"无手机\",\"dept_id_list\":\"1\"}")
                .andExpect(jsonPath("$.code").value(201))
                .andExpect(jsonPath("$.message").value("创建钉钉企业账号异常！"));
    }

    @Test
    void updateHuamingceThenGetUserRank() throws Exception {
        String userid = "rank" + UUID.randomUUID().toString().substring(0, 8);
        postJson("createUserEntryAccountNumber", newHire(userid)).andExpect(jsonPath("$.code").value(200));
        // updateHuamingce takes userid plus roster field names as keys, and both kinds of label
        // are accepted. This user was created just above, so the update can succeed.
        postJson("updateHuamingce", "{\"userid\":\"" + userid + "\",\"zhiji\":\"P7\",\"邮箱\":\"x@tianpai.example\"}")
                .andExpect(jsonPath("$.code").value(200));
        // An unknown userid must give code 201.
        postJson("updateHuamingce", "{\"userid\":\"nobody-" + userid + "\",\"zhiji\":\"P7\"}")
                .andExpect(jsonPath("$.code").value(201));
        // Reads back the value written under zhiji as data.userRank, so this check depends on the
        // create and update earlier in this method.
        mvc.perform(get("/dingservice/getUserRank").param("userId", userid))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.userRank").value("P7"));
        mvc.perform(get("/dingservice/getUserRank").param("userId", "nobody-" + userid))
                .andExpect(jsonPath("$.code").value(201));
    }

    @Test
    void apiDocsListTheEndpoints() throws Exception {
        // The Swagger document lists each mapped path under paths. The summary check ties the
        // endpoint to its annotation text.
        JSONObject paths = JSONObject.parseObject(body("/v2/api-docs")).getJSONObject("paths");
        assertEquals("【钉钉连接器使用】获取员工职级", paths.getJSONObject("/dingservice/getUserRank").getJSONObject("get").getString("summary"));
        assertTrue(paths.keySet().containsAll(Arrays.asList("/dingservice/getAccessToken", "/dingservice/getAccessToken_YunpuPOC",
                "/dingservice/getAlibabaMailboxAccessToken", "/dingservice/createUserEntryAccountNumber",
                "/dingservice/updateHuamingce", "/dingservice/getUserRank")));
    }
}
