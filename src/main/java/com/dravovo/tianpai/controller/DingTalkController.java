/*
 * Forwards three /dingservice requests to DingTalkService and returns its R result unchanged. The
 * two POST endpoints bind the whole JSON body into a JSONObject. The GET endpoint takes userId
 * from the query string. No validation happens here, so missing or unexpected keys reach the
 * service as they are.
 */
package com.dravovo.tianpai.controller;

import com.alibaba.fastjson.JSONObject;
import com.dravovo.tianpai.common.R;
import com.dravovo.tianpai.service.DingTalkService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 钉钉
 */
@Api(description = "钉钉")
@RestController
@RequestMapping("/dingservice")
@CrossOrigin
public class DingTalkController {

    @Autowired
    private DingTalkService dingTalkService;

    @ApiOperation("员工入职创建钉钉企业账号")
    @PostMapping("createUserEntryAccountNumber")
    public R createUserEntryAccountNumber(@RequestBody JSONObject obj){

        // The body is passed on whole; the service serializes it again and hands it to the
        // account-creation helper.
        R createUserEntryAccountNumber = dingTalkService.createUserEntryAccountNumber(obj);
        return createUserEntryAccountNumber;
    }

    @ApiOperation("更新花名册信息")
    @PostMapping("updateHuamingce")
    public R updateHuamingce(@RequestBody JSONObject obj){

        // The body should carry "userid" plus keys named after RosterSystemField entries; the
        // service ignores any other keys.
        R updateHuamingce = dingTalkService.updateHuamingce(obj);
        return updateHuamingce;
    }

    @ApiOperation("【钉钉连接器使用】获取员工职级")
    @GetMapping("getUserRank")
    public R getUserRank(String userId){

        // userId has no annotation, so Spring binds it as an optional request parameter; if it is
        // absent, null is passed on.
        R getUserRank = dingTalkService.getUserRank(userId);
        return getUserRank;
    }

}
