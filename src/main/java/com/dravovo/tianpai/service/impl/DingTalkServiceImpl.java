/*
 * Carries out the DingTalk operations by pairing an access token from AccessTokenService with
 * helper classes and the HRM SDK client. Account creation passes the request JSON to
 * DingtalkUserV2 and turns its errcode into R.ok or R.error. The roster update maps each request
 * key to a RosterSystemField, updates one field per call and collects the failures. The rank
 * lookup queries one user's roster and pulls out the label of the RANK field. getAccessToken is
 * called for every remote request; nothing is cached in this class.
 */
package com.dravovo.tianpai.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.dingtalkhrm_1_0.Client;
import com.aliyun.dingtalkhrm_1_0.models.GetEmployeeRosterByFieldRequest;
import com.aliyun.dingtalkhrm_1_0.models.GetEmployeeRosterByFieldResponse;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;
import com.aliyun.teautil.models.RuntimeOptions;
import com.dravovo.tianpai.common.R;
import com.dravovo.tianpai.common.dingtalk.DingtalkEmployee;
import com.dravovo.tianpai.common.dingtalk.DingtalkUserV2;
import com.dravovo.tianpai.common.dingtalk.RosterSystemField;
import com.dravovo.tianpai.service.AccessTokenService;
import com.dravovo.tianpai.service.DingTalkService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DingTalkServiceImpl implements DingTalkService {

    private static final Logger log = LoggerFactory.getLogger(DingTalkServiceImpl.class);

    @Autowired
    private AccessTokenService accessTokenService;

    /**
     * 初始化账号Client
     *
     */
    public static Client createClient() throws Exception {
        // A new client is built on each call with only protocol and region set; the token travels
        // in the request headers instead.
        Config config = new Config();
        config.protocol = "https";  //协议
        config.regionId = "central";
        return new Client(config);
    }

    /**
     * 员工入职创建钉钉企业账号
     * @param obj
     * @return
     */
    @Override
    public R createUserEntryAccountNumber(JSONObject obj) {

        log.info("进入方法，开始获取宜搭数据......");
        log.info("接收宜搭传参--->"+obj);

        log.info("开始进行创建钉钉企业账号===");
        // The helper must return an object holding an integer errcode; an absent one would make
        // getInteger return null and the unboxing below throw.
        JSONObject dingtalkEnterpirseUser = DingtalkUserV2.createDingtalkEnterpirseUser(obj.toJSONString(), accessTokenService.getAccessToken());
        log.info("钉钉创建企业账号结果--->"+dingtalkEnterpirseUser);

        //判断方法执行结果，如果过程出了问题则方法执行不通过并返回
        if(dingtalkEnterpirseUser.getInteger("errcode") != 0){
            log.error("创建钉钉企业账号异常！");
            // On failure the helper's raw response is returned as data so the caller can see the
            // error details.
            return R.error().message("创建钉钉企业账号异常！").data(dingtalkEnterpirseUser);
        }

        log.info("钉钉创建企业账号成功！");
        return R.ok().message("钉钉创建企业账号成功！").data(dingtalkEnterpirseUser);
    }

    /**
     * 更新花名册字段值
     * @param obj
     * @return
     */
    @Override
    public R updateHuamingce(JSONObject obj) {

        log.info("进入方法，开始获取宜搭数据......");
        log.info("接收宜搭传参--->"+obj);

        log.info("开始进行更新该人员钉钉花名册字段值===");

        //更新对象人员的userId
        String userid = obj.getString("userid");
        //更新失败的字段名
        List<String> failedFields = new ArrayList<>();

        // 遍历 JSONObject 中的键值对
        for (Map.Entry<String, Object> entry : obj.entrySet()) {
            String key = entry.getKey();
            // Values are sent as strings: a JSON null stays null, and nested objects or arrays
            // become their toString text.
            String value = entry.getValue() == null ? null : entry.getValue().toString();

            System.out.println("key：" + key);
            System.out.println("value：" + value);

            // 跳过键名为 "userid" 的条目
            if (key.equals("userid")) {
                continue;
            }

            //在该类中查找对应的枚举对象
            Optional<RosterSystemField> optional = RosterSystemField.findByName(key);

            // 如果找到匹配的枚举实例，则输出对应值并更新该字段
            if (optional.isPresent()) {
                RosterSystemField field = optional.get();
                System.out.println("字段名称：" +field.getFieldName());
                System.out.println("字段分组 ID："+field.getFieldId());
                System.out.println("字段 code："+field.getFieldCode());

                log.info("开始进行更新该人员钉钉花名册字段值===");
                // A null return from the helper is the only failure signal; a token is requested
                // again for every matched key.
                if (DingtalkEmployee.updateHuamingce(userid,field.getFieldId(),field.getFieldCode(),value,accessTokenService.getAccessToken()) == null) {
                    failedFields.add(key);
                }
                log.info("钉钉更新花名册结束！开始下一个字段===");
            }

        }

        // Example: a body with userid, recognized keys a and b, and unknown key c, where only b's
        // update returns null, gives an error listing [b]; with no recognized keys the result is
        // ok.
        if (!failedFields.isEmpty()) {
            return R.error().message("钉钉更新花名册字段失败：" + failedFields);
        }
        log.info("钉钉更新花名册结束！");
        return R.ok().message("钉钉更新花名册结束！");
    }

    /**
     * 【钉钉连接器使用】获取员工职级
     * @param userId
     * @return
     */
    @Override
    public R getUserRank(String userId) {

        log.info("【钉钉OA连接器】表单打开时加载...");

        System.out.println("连接器传参钉钉员工userId："+userId);

        //需查询的职级在花名册中的字段code值
        String fieldCode = RosterSystemField.RANK.getFieldCode();
        //查询钉钉花名册获取到的职级
        String userRank = null;

        try {
            Client client = createClient();

            com.aliyun.dingtalkhrm_1_0.models.GetEmployeeRosterByFieldHeaders getEmployeeRosterByFieldHeaders = new com.aliyun.dingtalkhrm_1_0.models.GetEmployeeRosterByFieldHeaders();

            getEmployeeRosterByFieldHeaders.xAcsDingtalkAccessToken = accessTokenService.getAccessToken();

            // Only this one userId is queried, so the result array is read at index 0 below.
            GetEmployeeRosterByFieldRequest getEmployeeRosterByFieldRequest = new GetEmployeeRosterByFieldRequest()
                    .setUserIdList(Arrays.asList(
                            userId
                    ))
                    .setAppAgentId(4574746416l)
                    .setText2SelectConvert(true);

            GetEmployeeRosterByFieldResponse getEmployeeRosterByFieldResponse = client.getEmployeeRosterByFieldWithOptions(getEmployeeRosterByFieldRequest, getEmployeeRosterByFieldHeaders, new RuntimeOptions());

            // The SDK body is round-tripped through JSON so fastjson can walk it by key name.
            String jsonString = JSON.toJSONString(getEmployeeRosterByFieldResponse.getBody());

            // 解析 JSON 字符串为 JSONObject
            JSONObject jsonObject = JSON.parseObject(jsonString);

            System.out.println("获取钉钉花名册接口返回："+jsonObject);

            //获取花名册数据
            // 获取 "result" 数组
            JSONArray jsonArray = jsonObject.getJSONArray("result");

            // 获取 "result" 数组的第一个对象（假设数组中只有一个对象）
            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
            //获取花名册数据
            JSONArray jsonArray1 = jsonObject1.getJSONArray("fieldDataList");

            // 使用流式处理查找目标字段值
            userRank = jsonArray1.stream()
                    .map(JSONObject.class::cast)
                    .filter(field -> fieldCode.equals(field.getString("fieldCode")))
                    .flatMap(field -> field.getJSONArray("fieldValueList").stream())
                    .map(JSONObject.class::cast)
                    .map(item -> item.getString("label"))
                    .findFirst()
                    .orElse(null);

        } catch (TeaException err) {
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
            }
            // SDK errors and all other exceptions are only logged; execution then continues with
            // userRank still null.
            log.error("获取钉钉花名册职级异常：" + err.getMessage());
        } catch (Exception _err) {
            TeaException err = new TeaException(_err.getMessage(), _err);
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
            }
            log.error("获取钉钉花名册职级异常：" + err.getMessage());

        }

        System.out.println("该人员钉钉花名册职级："+userRank);

        // The data always carries both userId and userRank, even when the lookup failed.
        Map map = new HashMap();
        map.put("userId",userId);
        map.put("userRank",userRank);

        // A null rank is reported as an error, whether it came from an exception, an absent field
        // or an empty value list.
        if (userRank == null){
            return R.error().message("未获取该人员钉钉花名册职级！").data(map);
        }
        return R.ok().message("已获取该人员钉钉花名册职级！").data(map);
    }


}
