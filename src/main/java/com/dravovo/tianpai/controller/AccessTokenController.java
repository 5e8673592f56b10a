/*
 * Exposes three GET endpoints under /dingservice. Each returns one token string from the injected
 * AccessTokenService as the plain response body. The controller holds no state and does no
 * processing, so where each token comes from and how errors surface is decided entirely by the
 * service. @CrossOrigin lets browser pages on other origins call these paths.
 */
package com.dravovo.tianpai.controller;

import com.dravovo.tianpai.service.AccessTokenService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 钉钉授权AccessToken
 */
@Api(description = "钉钉授权AccessToken")
@RestController
@RequestMapping("/dingservice")
@CrossOrigin
public class AccessTokenController {

    @Autowired
    private AccessTokenService accessTokenService;

    @ApiOperation("获取钉钉中的access_token")
    @GetMapping("getAccessToken_YunpuPOC")
    public String getAccessToken_YunpuPOC(){
        // The token from the service is returned unchanged, so any caller that can reach this path
        // receives it.
        String accessToken_yunpuPOC = accessTokenService.getAccessToken_YunpuPOC();
        return accessToken_yunpuPOC;
    }

    @ApiOperation("获取钉钉的access_token")
    @GetMapping("getAccessToken")
    public String getAccessToken(){
        String accessToken = accessTokenService.getAccessToken();
        return accessToken;
    }

    @ApiOperation("获取阿里企业邮箱的access_token")
    @GetMapping("getAlibabaMailboxAccessToken")
    public String getAlibabaMailboxAccessToken(){
        // This is the one endpoint whose token is for the mailbox service rather than DingTalk.
        String mailboxAccessToken = accessTokenService.getAlibabaMailboxAccessToken();
        return mailboxAccessToken;
    }




}
