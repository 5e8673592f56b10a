/*
 * Builds and sends one DingTalk smart-HRM employee update request that writes a single field value
 * into one roster group of one user. The static updateHuamingce nests one field inside one section
 * inside one group, attaches the group list to the user id, executes the call with the caller's
 * access token, and reports the outcome through its return value and the log. No state is kept
 * between calls.
 */
package com.dravovo.tianpai.common.dingtalk;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiSmartworkHrmEmployeeV2UpdateRequest;
import com.dingtalk.api.request.OapiSmartworkHrmEmployeeV2UpdateRequest.EmpFieldVo;
import com.dingtalk.api.request.OapiSmartworkHrmEmployeeV2UpdateRequest.EmpGroupFieldVo;
import com.dingtalk.api.request.OapiSmartworkHrmEmployeeV2UpdateRequest.EmpListFieldVo;
import com.dingtalk.api.request.OapiSmartworkHrmEmployeeV2UpdateRequest.EmpUpdateByCustomParam;
import com.dingtalk.api.response.OapiSmartworkHrmEmployeeV2UpdateResponse;
import com.taobao.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: 钉钉人员信息
 */
@Component
public class DingtalkEmployee {
    private static final Logger log = LoggerFactory.getLogger(DingtalkEmployee.class);

/**
 * 更新员工花名册中单个字段的值，section 的 oldIndex 固定为 0；更新失败时返回 null。
 */
    public static String updateHuamingce(String userid,String groupId,String fieldCode,String fieldValue,String accessToken) {
        log.info("传参钉钉人员userid：" + userid);
        log.info("传参花名册分组id：" + groupId);
        log.info("传参花名册字段code：" + fieldCode);
        log.info("传参花名册字段值：" + fieldValue);
        try {
            // A new client is created on every call for the fixed update endpoint; nothing is
            // cached or reused.
            DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/smartwork/hrm/employee/v2/update");
            OapiSmartworkHrmEmployeeV2UpdateRequest req = new OapiSmartworkHrmEmployeeV2UpdateRequest();
            // The agent id is a fixed constant, so every update is sent under it whoever the
            // caller is.
            req.setAgentid(4574746416L);
            OapiSmartworkHrmEmployeeV2UpdateRequest.EmpUpdateByCustomParam param = new EmpUpdateByCustomParam();
            List<EmpGroupFieldVo> groups = new ArrayList<>();
            EmpGroupFieldVo group = new EmpGroupFieldVo();
            // The group is added to the list before it is filled in; because the list holds the
            // same object, the setters below still reach the request.
            groups.add(group);
            {
                List<EmpListFieldVo> sections = new ArrayList<>();
                EmpListFieldVo section = new EmpListFieldVo();
                sections.add(section);
                {
                    List<EmpFieldVo> fields = new ArrayList<>();
                    EmpFieldVo field = new EmpFieldVo();
                    fields.add(field);
                    {
                        field.setFieldCode(fieldCode);
                        field.setValue(fieldValue);
                    }
                    section.setSection(fields);
                    section.setOldIndex(0L);
                }
                group.setSections(sections);
                //花名册分组id，传入指定的groupID
                group.setGroupId(groupId);
            }
            param.setGroups(groups);
            param.setUserid(userid);
            req.setParam(param);
            // The token is passed on each call, so the caller must obtain a valid one before
            // calling this method.
            OapiSmartworkHrmEmployeeV2UpdateResponse rsp = client.execute(req, accessToken);
            System.out.println(rsp.getBody());
            if (!rsp.isSuccess()) {
                log.error("更新花名册字段失败：" + rsp.getBody());
                return null;
            }
        } catch (ApiException e) {
            e.printStackTrace();
            return null;
        }
        return "===字段id【" + fieldCode + "】更新花名册值，执行结束===";
    }
}
