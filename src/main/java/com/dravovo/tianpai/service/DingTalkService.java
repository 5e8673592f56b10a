package com.dravovo.tianpai.service;

import com.alibaba.fastjson.JSONObject;
import com.dravovo.tianpai.common.R;

public interface DingTalkService {

    /**
     * 员工入职创建钉钉企业账号
     * @param obj
     * @return
     */
    R createUserEntryAccountNumber(JSONObject obj);

    /**
     * 更新花名册字段值
     * @param obj
     * @return
     */
    R updateHuamingce(JSONObject obj);

    /**
     * 【钉钉连接器使用】获取员工职级
     * @param userId
     * @return
     */
    R getUserRank(String userId);

}
