/*
 * Supplies access-token strings; DingTalkServiceImpl uses getAccessToken for every DingTalk call
 * it makes.
 */
package com.dravovo.tianpai.service;

public interface AccessTokenService {

    /**
     * 获取钉钉中的access_token
     * @return
     */
    String getAccessToken_YunpuPOC();

    /**
     * 获取钉钉的access_token
     * @return
     */
    String getAccessToken();

    /**
     * 获取阿里邮箱的access_token
     * @return
     */
    String getAlibabaMailboxAccessToken();
}
