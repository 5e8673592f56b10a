/*
 * Wraps several DingTalk Yida form calls as static helpers. They cover search by a caller-built
 * field condition, search-then-update of a record's status fields, instance update, fetch by
 * instance id, paged fetch of a detail table, and a temporary attachment URL. Spring injects
 * appType and appSecret into static fields through the instance setters, and each request method
 * sends them with a fixed user id and the caller's access token, so the bean must be initialized
 * first. Each call builds a new SDK client, converts the response body to fastjson objects and
 * rethrows failures as unchecked TeaException. Only getYidaFormData uses the 2.0 client; the
 * others use 1.0.
 */
package com.dravovo.tianpai.common.dingtalkyida;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.dingtalkyida_1_0.models.SearchFormDatasHeaders;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class YiDaFormDataV2 {

    private static final Logger log = LoggerFactory.getLogger(YiDaFormDataV2.class);

    /**
     * Uses the same property key as YiDaFormData but is a separate static copy, set only when this
     * bean's own setter runs.
     */
    private static String appType;

    private static String appSecret;

    @Value("${myapp.yida.appType}")
    public void setAppType(String appType) {
        this.appType = appType;
    }
    @Value("${myapp.yida.appSecret}")
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public static com.aliyun.dingtalkyida_1_0.Client createClient() throws Exception {
        Config config = new Config();
        config.protocol = "https";
        config.regionId = "central";
        return new com.aliyun.dingtalkyida_1_0.Client(config);
    }

    /**
     * Uses the same connection settings as createClient but builds the 2.0 SDK client, which
     * getYidaFormData needs for its fetch-by-id call.
     */
    public static com.aliyun.dingtalkyida_2_0.Client createClient2() throws Exception {
        Config config = new Config();
        config.protocol = "https";
        config.regionId = "central";
        return new com.aliyun.dingtalkyida_2_0.Client(config);
    }

    /**
     * 按流水号查询宜搭表单实例并更新推送状态--1.0新版高级查询接口
     * @param formUuid 表单ID
     * @param serialNumber 推送流水号
     * @param state 状态
     * @param  message 推送信息
     * @param  accessToken token
     * @return 实例ID，未查到时为null
     */
    public static String searchAndUpdateFormData(String formUuid, String serialNumber, String state, String message, String accessToken) {
        // Stays null when the search matches nothing, and the update below is then skipped. A
        // failed search or update is thrown to the caller.
        String shiliID = null;

        // A raw map that is serialized into the searchFieldJson string. Its single entry pairs a
        // form field id with the serial number passed in.
        Map mapAll = new HashMap(); //封装查询的字段参数

        mapAll.put("textField_mnh2jodr", serialNumber);

        String mapAllStr = JSON.toJSONString(mapAll);
        System.out.println("封装查询的字段参数："+mapAllStr);
        // Only page 1, with up to 100 rows, is requested, and only its first row is used below.
        Integer size = 100 ;
        Integer page = 1 ;

        try {
            // Each helper builds its own client per call, so calls share nothing except the two
            // static settings.
            com.aliyun.dingtalkyida_1_0.Client client = YiDaFormDataV2.createClient();
            com.aliyun.dingtalkyida_1_0.models.SearchFormDatasHeaders searchFormDatasHeaders = new SearchFormDatasHeaders();
            searchFormDatasHeaders.xAcsDingtalkAccessToken = accessToken ;
            com.aliyun.dingtalkyida_1_0.models.SearchFormDatasRequest searchFormDatasRequest = new com.aliyun.dingtalkyida_1_0.models.SearchFormDatasRequest()
                    .setSystemToken(YiDaFormDataV2.appSecret)
                    .setSearchFieldJson(mapAllStr)
                    .setCurrentPage(page)
                    .setPageSize(size)
                    .setFormUuid(formUuid)
                    .setUserId("yida_pub_account")
                    .setAppType(appType);
            // The body is serialized to JSON and parsed back so that fields such as data and
            // formInstanceId can be read by key.
            com.aliyun.dingtalkyida_1_0.models.SearchFormDatasResponse searchFormDatasResponse = client.searchFormDatasWithOptions(searchFormDatasRequest, searchFormDatasHeaders, new com.aliyun.teautil.models.RuntimeOptions());
            String jsonString = JSON.toJSONString(searchFormDatasResponse.getBody());
            JSONObject jsonObject = JSON.parseObject(jsonString);
            System.out.println("宜搭数据高级条件查询【报销档案】接口object对象："+jsonObject);
            // The response must contain a "data" array. When it is non-empty, the first element's
            // formInstanceId becomes the result, so if several records share a serial number, only
            // the first one returned is updated.
            JSONArray data = jsonObject.getJSONArray("data");
            if(data.isEmpty()){
                System.out.println("查询【报销档案】返回数据为空！");
            }else{
                //根据流水号匹配查询到的实例ID
                shiliID = data.getJSONObject(0).getString("formInstanceId");
                System.out.println("实例ID===>"+shiliID);

            }


        } catch (TeaException err) {
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        } catch (Exception _err) {
            // Other failures are wrapped the same way, including a NullPointerException from a
            // response with no "data" array.
            TeaException err = new TeaException(_err.getMessage(), _err);
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        }
        // 更新【推送状态】和【推送消息】
        if(shiliID != null){
            // Runs only when an instance was found.
            try {
                // The two entries map form field ids to the new state and message. The map is
                // serialized into the updateFormDataJson string, so only these two fields are
                // sent.
                Map formMap = new HashMap(); //封装更新的字段参数
                formMap.put("radioField_mm5zuw4o", state);
                formMap.put("textField_mm5zuw4m", message);

                String mapJson = JSON.toJSONString(formMap);
                System.out.println("mapJson："+mapJson);

                com.aliyun.dingtalkyida_1_0.Client client = YiDaFormDataV2.createClient();
                com.aliyun.dingtalkyida_1_0.models.UpdateFormDataHeaders updateFormDataHeaders = new com.aliyun.dingtalkyida_1_0.models.UpdateFormDataHeaders();
                updateFormDataHeaders.xAcsDingtalkAccessToken = accessToken ;
                // A second client is built for the update. The instance id comes from the search
                // above, so this call targets the first record that search returned.
                com.aliyun.dingtalkyida_1_0.models.UpdateFormDataRequest updateFormDataRequest = new com.aliyun.dingtalkyida_1_0.models.UpdateFormDataRequest()
                        .setSystemToken(YiDaFormDataV2.appSecret)
                        .setFormInstanceId(shiliID)
                        .setUserId("yida_pub_account")
                        .setUseLatestVersion(true)
                        .setAppType(appType)
                        .setUpdateFormDataJson(mapJson);
                // The update's response body is not read; success shows only as the absence of an
                // exception.
                client.updateFormDataWithOptions(updateFormDataRequest, updateFormDataHeaders, new com.aliyun.teautil.models.RuntimeOptions());
            } catch (TeaException err) {
                if (!Common.empty(err.code) && !Common.empty(err.message)) {
                    // err 中含有 code 和 message 属性，可帮助开发定位问题
                }
                throw err;

            } catch (Exception _err) {
                TeaException err = new TeaException(_err.getMessage(), _err);
                if (!Common.empty(err.code) && !Common.empty(err.message)) {
                    // err 中含有 code 和 message 属性，可帮助开发定位问题
                }
                throw err;

            }
        }


        // The id is returned once the update succeeded.
        return shiliID;
    }

    /**
     * 【新版接口】更新实例数据(主表单或者子表单)--V1.0
     * @param shiliID 实例ID
     * @param formDataJson 封装参数formDataJson
     * @param accessToken 应用的accessToken。
     */
    public static void updateFormData(String shiliID, String formDataJson, String accessToken) {
        // Both catch blocks rethrow, so a failed update reaches the caller.
        try {
            com.aliyun.dingtalkyida_1_0.Client client = YiDaFormDataV2.createClient();
            com.aliyun.dingtalkyida_1_0.models.UpdateFormDataHeaders updateFormDataHeaders = new com.aliyun.dingtalkyida_1_0.models.UpdateFormDataHeaders();
            updateFormDataHeaders.xAcsDingtalkAccessToken = accessToken ;
            // formDataJson is passed through unchanged as updateFormDataJson, so the caller builds
            // the field-id-to-value JSON, as searchAndUpdateFormData does for its two fields.
            com.aliyun.dingtalkyida_1_0.models.UpdateFormDataRequest updateFormDataRequest = new com.aliyun.dingtalkyida_1_0.models.UpdateFormDataRequest()
                    .setSystemToken(appSecret)
                    .setFormInstanceId(shiliID)
                    .setUserId("yida_pub_account")
                    .setUseLatestVersion(true)
                    .setAppType(appType)
                    .setUpdateFormDataJson(formDataJson);
            // As in the search-and-update path, the response is discarded and only an exception
            // signals failure.
            client.updateFormDataWithOptions(updateFormDataRequest, updateFormDataHeaders, new com.aliyun.teautil.models.RuntimeOptions());
        } catch (TeaException err) {
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        } catch (Exception _err) {
            TeaException err = new TeaException(_err.getMessage(), _err);
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        }
    }

    /**
     * 宜搭-【钉钉宜搭】根据实例ID获取表单数据--2.0新版
     * @param shiliID 实例ID
     * @param accessToken 应用的accessToken。
     * @return
     */
    public static JSONObject getYidaFormData(String shiliID,String accessToken) {
        // A failed call is thrown to the caller.
        JSONObject jsonObject = null ;
        try {
            com.aliyun.dingtalkyida_2_0.Client client = YiDaFormDataV2.createClient2();
            com.aliyun.dingtalkyida_2_0.models.GetFormDataByIDHeaders getFormDataByIDHeaders = new com.aliyun.dingtalkyida_2_0.models.GetFormDataByIDHeaders();
            getFormDataByIDHeaders.xAcsDingtalkAccessToken = accessToken;
            com.aliyun.dingtalkyida_2_0.models.GetFormDataByIDRequest getFormDataByIDRequest = new com.aliyun.dingtalkyida_2_0.models.GetFormDataByIDRequest()
                    .setSystemToken(appSecret)
                    .setUserId("yida_pub_account")
                    .setAppType(appType);
            // In the 2.0 API the instance id is a separate path argument rather than a request
            // field. The request itself carries only the app type, system token and user id.
            com.aliyun.dingtalkyida_2_0.models.GetFormDataByIDResponse getFormDataByIDResponse = client.getFormDataByIDWithOptions(shiliID, getFormDataByIDRequest, getFormDataByIDHeaders, new com.aliyun.teautil.models.RuntimeOptions());
            String jsonString = JSON.toJSONString(getFormDataByIDResponse.getBody());
            jsonObject = JSON.parseObject(jsonString);
        } catch (TeaException err) {
            if (!com.aliyun.teautil.Common.empty(err.code) && !com.aliyun.teautil.Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        } catch (Exception _err) {
            TeaException err = new TeaException(_err.getMessage(), _err);
            if (!com.aliyun.teautil.Common.empty(err.code) && !com.aliyun.teautil.Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        }
        System.out.println("获取宜搭表单数据，表单object对象："+jsonObject);

        return jsonObject;
    }

    /**
     * 宜搭-【钉钉宜搭】根据实例ID获取明细表单数据--V1.0
     * @param formUuid 表单ID
     * @param shiliID 实例ID
     * @param  tabeId 表格id
     * @param  accessToken 应用的accessToken。
     * @return
     */
    public static JSONArray getYidaMX(String formUuid, String shiliID, String tabeId, String accessToken) {


        // Detail rows are read 50 per page, starting at page 1. nowNum and totalCount are floats
        // so the page-end row count can be compared with the float totalCount read from each
        // response.
        Integer pageNumber=1;
        Integer pageSize=50;
        float nowNum = 0;
        float totalCount = 0;
        // Collects every row across all pages. At the end, its toString (the JSON text of each
        // JSONObject, joined inside brackets) is parsed again into the returned JSONArray.
        List listAll = new ArrayList<>();

        // Loops while the rows covered so far, pageNumber*pageSize, do not exceed totalCount. With
        // totalCount 120, page 1 gives 50 <= 120, page 2 gives 100 <= 120, and page 3 gives 150 >
        // 120 and stops, collecting 50+50+20 rows. With totalCount 100, a third page is still
        // requested because 100 <= 100. With totalCount 0, exactly one page is fetched.
        do{
            JSONObject jsonObject = null ;
            try {
                // A new client is built for every page request.
                com.aliyun.dingtalkyida_1_0.Client client = YiDaFormDataV2.createClient();
                com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdHeaders listTableDataByFormInstanceIdTableIdHeaders = new com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdHeaders();
                listTableDataByFormInstanceIdTableIdHeaders.xAcsDingtalkAccessToken = accessToken;
                com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdRequest listTableDataByFormInstanceIdTableIdRequest = new com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdRequest()
                        .setFormUuid(formUuid)
                        .setPageNumber(pageNumber)
                        .setAppType(appType)
                        .setSystemToken(appSecret)
                        .setPageSize(pageSize)
                        .setTableFieldId(tabeId)
                        .setUserId("yida_pub_account");
                com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdResponse listTableDataByFormInstanceIdTableIdResponse = client.listTableDataByFormInstanceIdTableIdWithOptions(shiliID, listTableDataByFormInstanceIdTableIdRequest, listTableDataByFormInstanceIdTableIdHeaders, new com.aliyun.teautil.models.RuntimeOptions());

                String jsonString = JSON.toJSONString(listTableDataByFormInstanceIdTableIdResponse.getBody());
                jsonObject = JSON.parseObject(jsonString);

            } catch (TeaException err) {
                if (!com.aliyun.teautil.Common.empty(err.code) && !com.aliyun.teautil.Common.empty(err.message)) {
                    // err 中含有 code 和 message 属性，可帮助开发定位问题
                }
                throw err;
            } catch (Exception _err) {
                TeaException err = new TeaException(_err.getMessage(), _err);
                if (!com.aliyun.teautil.Common.empty(err.code) && !com.aliyun.teautil.Common.empty(err.message)) {
                    // err 中含有 code 和 message 属性，可帮助开发定位问题
                }
                throw err;

            }

            System.out.println("获取宜搭表单数据，明细数据object对象："+jsonObject);

            // Each page's response must contain a "data" array and a numeric "totalCount". These
            // are read outside the try, so a missing one surfaces as a plain NullPointerException,
            // from the array access or from unboxing getFloat into the float, not as a
            // TeaException.
            JSONArray data = jsonObject.getJSONArray("data");

            System.out.println("返回的宜搭明细列表data："+data);


            // Rows are appended in page order, so the result keeps the server's order within and
            // across pages. totalCount is read again from every page, and the latest value drives
            // the loop test.
            for(int j=0;j<data.size();j++){
                JSONObject jsonObject1 = data.getJSONObject(j);
                listAll.add(jsonObject1);
            }


            //获取明细总数
            totalCount = jsonObject.getFloat("totalCount");
            System.out.println("明细总数："+totalCount);


            //计算当前分页应查询的总数
            nowNum=pageNumber*pageSize;

            System.out.println("当前分页应查询出来的总数："+nowNum);

            //下次查询的分页
            pageNumber++;
            System.out.println("下次查询的分页："+pageNumber);
        }while(nowNum<=totalCount);


        //封装所有的明细数据到jsonArray
        JSONArray jsonArray = JSON.parseArray(listAll.toString());
        System.out.println("封装所有的明细分页数据jsonArray："+jsonArray);
        return jsonArray;
    }

    /**
     * 查询宜搭数据--1.0新版高级查询接口
     * @param formUuid 表单ID
     * @param  queryMapAllStr 封装查询参数
     * @param  accessToken token
     * @return
     */
    public static JSONObject getQueryYidaForm(String formUuid, String queryMapAllStr, String accessToken) {

        // A failed call is thrown to the caller, not returned as an empty object.
        JSONObject jsonObject = new JSONObject();
        // Only page 1, with up to 100 rows, is requested. The caller gets the raw response object
        // with its data array and totals, and rows past the first 100 are not fetched by this
        // method.
        Integer size = 100 ;
        Integer page = 1 ;

        try {
            com.aliyun.dingtalkyida_1_0.Client client = YiDaFormDataV2.createClient();
            com.aliyun.dingtalkyida_1_0.models.SearchFormDatasHeaders searchFormDatasHeaders = new SearchFormDatasHeaders();
            searchFormDatasHeaders.xAcsDingtalkAccessToken = accessToken ;
            // queryMapAllStr goes directly into searchFieldJson, so the caller supplies the
            // field-id-to-value JSON that searchAndUpdateFormData builds for itself.
            com.aliyun.dingtalkyida_1_0.models.SearchFormDatasRequest searchFormDatasRequest = new com.aliyun.dingtalkyida_1_0.models.SearchFormDatasRequest()
                    .setSystemToken(YiDaFormDataV2.appSecret)
                    .setSearchFieldJson(queryMapAllStr)
                    .setCurrentPage(page)
                    .setPageSize(size)
                    .setFormUuid(formUuid)
                    .setUserId("yida_pub_account")
                    .setAppType(appType);
            com.aliyun.dingtalkyida_1_0.models.SearchFormDatasResponse searchFormDatasResponse = client.searchFormDatasWithOptions(searchFormDatasRequest, searchFormDatasHeaders, new com.aliyun.teautil.models.RuntimeOptions());
            String jsonString = JSON.toJSONString(searchFormDatasResponse.getBody());
            jsonObject = JSON.parseObject(jsonString);
            System.out.println("宜搭数据高级条件查询到接口object对象："+jsonObject);
        } catch (TeaException err) {
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        } catch (Exception _err) {
            TeaException err = new TeaException(_err.getMessage(), _err);
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        }
        return jsonObject;



    }

    /**
     * 获取宜搭附件免登地址
     * @param  url url
     * @param  accessToken token
     * @return
     */
    public static String getYidaTemporaryFileURL(String url, String accessToken) {

        // A failed call is thrown to the caller. It is null if the response has no "result" key.
        String fileUrl = "" ;
        JSONObject jsonObject = null ;
        try {
            com.aliyun.dingtalkyida_1_0.Client client = YiDaFormDataV2.createClient();

            com.aliyun.dingtalkyida_1_0.models.GetOpenUrlHeaders getOpenUrlHeaders = new com.aliyun.dingtalkyida_1_0.models.GetOpenUrlHeaders();
            getOpenUrlHeaders.xAcsDingtalkAccessToken = accessToken;
            // The timeout expression 24*60*60*1000L evaluates to 86,400,000, the number of
            // milliseconds in one day. The long literal keeps the product in long arithmetic.
            com.aliyun.dingtalkyida_1_0.models.GetOpenUrlRequest getOpenUrlRequest = new com.aliyun.dingtalkyida_1_0.models.GetOpenUrlRequest()
                    .setSystemToken(appSecret)
                    .setFileUrl(url)
                    .setUserId("yida_pub_account")
                    .setTimeout(24*60*60*1000L);
            // Unlike the other calls, appType is passed as the first path argument of
            // getOpenUrlWithOptions rather than set on the request.
            com.aliyun.dingtalkyida_1_0.models.GetOpenUrlResponse getOpenUrlResponse = client.getOpenUrlWithOptions(appType, getOpenUrlRequest, getOpenUrlHeaders, new com.aliyun.teautil.models.RuntimeOptions());

            String jsonString = JSON.toJSONString(getOpenUrlResponse.getBody());
            jsonObject = JSON.parseObject(jsonString);
            System.out.println("获取宜搭附件免登地址："+jsonObject);
            fileUrl = jsonObject.getString("result");
        } catch (TeaException err) {
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        } catch (Exception _err) {
            TeaException err = new TeaException(_err.getMessage(), _err);
            if (!Common.empty(err.code) && !Common.empty(err.message)) {
                // err 中含有 code 和 message 属性，可帮助开发定位问题
            }
            throw err;

        }



        System.out.println("获取宜搭附件免登地址："+fileUrl);
        return fileUrl;
    }

    /**
     * 宜搭-【钉钉宜搭】根据实例ID获取表单数据明细--V1.0
     * @param shiliID 实例ID
     * @param formId 表单ID
     * @param  tableField tableField
     * @param  accessToken token
     * @return JSONArray
     */
    public static JSONArray getYidaTable(String shiliID, String formId, String tableField, String accessToken) {


        // Pages the same way as getYidaMX, but takes the instance id as the first parameter and
        // the form id second. Rows are fetched 50 per page until pageNumber*pageSize exceeds
        // totalCount.
        Integer pageNumber=1;
        Integer pageSize=50;
        float nowNum = 0;
        float totalCount = 0;
        // Accumulates rows from every page; it is parsed again into a JSONArray through its
        // toString after the loop.
        List listAll = new ArrayList<>();

        do{
            JSONObject jsonObject = null ;
            try {
                com.aliyun.dingtalkyida_1_0.Client client = YiDaFormDataV2.createClient();
                com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdHeaders listTableDataByFormInstanceIdTableIdHeaders = new com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdHeaders();
                listTableDataByFormInstanceIdTableIdHeaders.xAcsDingtalkAccessToken = accessToken;
                com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdRequest listTableDataByFormInstanceIdTableIdRequest = new com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdRequest()
                        .setFormUuid(formId)
                        .setPageNumber(pageNumber)
                        .setAppType(appType)
                        .setSystemToken(appSecret)
                        .setPageSize(pageSize)
                        .setTableFieldId(tableField)
                        .setUserId("yida_pub_account");
                // The instance id is passed as a path argument, while the form id and table field
                // id are set on the request.
                com.aliyun.dingtalkyida_1_0.models.ListTableDataByFormInstanceIdTableIdResponse listTableDataByFormInstanceIdTableIdResponse = client.listTableDataByFormInstanceIdTableIdWithOptions(shiliID, listTableDataByFormInstanceIdTableIdRequest, listTableDataByFormInstanceIdTableIdHeaders, new com.aliyun.teautil.models.RuntimeOptions());

                String jsonString = JSON.toJSONString(listTableDataByFormInstanceIdTableIdResponse.getBody());
                jsonObject = JSON.parseObject(jsonString);

            } catch (TeaException err) {
                if (!com.aliyun.teautil.Common.empty(err.code) && !com.aliyun.teautil.Common.empty(err.message)) {
                    // err 中含有 code 和 message 属性，可帮助开发定位问题
                }
                throw err;
            } catch (Exception _err) {
                TeaException err = new TeaException(_err.getMessage(), _err);
                if (!com.aliyun.teautil.Common.empty(err.code) && !com.aliyun.teautil.Common.empty(err.message)) {
                    // err 中含有 code 和 message 属性，可帮助开发定位问题
                }
                throw err;

            }

            System.out.println("获取宜搭表单数据明细数据object对象："+jsonObject);

            // As in getYidaMX, the response needs a "data" array and a numeric "totalCount". Both
            // are read outside the try, so if either is missing, a NullPointerException is raised
            // and is not wrapped.
            JSONArray data = jsonObject.getJSONArray("data");

            System.out.println("返回的宜搭明细列表data："+data);


            for(int j=0;j<data.size();j++){
                JSONObject jsonObject1 = data.getJSONObject(j);
                listAll.add(jsonObject1);
            }


            //获取明细总数
            totalCount = jsonObject.getFloat("totalCount");
            System.out.println("明细总数："+totalCount);


            //计算当前分页应查询的总数
            nowNum=pageNumber*pageSize;

            // For example, after page 2 nowNum is 100, so the loop continues whenever totalCount
            // is 100 or more.
            System.out.println("当前分页应查询出来的总数："+nowNum);

            //下次查询的分页
            pageNumber++;
            System.out.println("下次查询的分页："+pageNumber);
        }while(nowNum<=totalCount);


        //封装所有的明细数据到jsonArray
        JSONArray jsonArray = JSON.parseArray(listAll.toString());
        System.out.println("封装所有的明细分页数据jsonArray："+jsonArray);
        return jsonArray;
    }


}
