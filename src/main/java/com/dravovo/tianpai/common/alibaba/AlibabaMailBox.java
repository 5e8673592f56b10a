/*
 * Calls the Alimail REST API with a bearer access token to list a message's attachments and to
 * download one attachment into a dated local directory under invoice. Every method is static, and
 * each call builds its own OkHttpClient, so calls share no state. downLoadMailFile picks a branch
 * from the type string. A PDF body is copied straight to disk. A ZIP or RAR body is streamed to
 * PackageFlie, which writes the extracted file into the directory and returns its name. Most
 * failures are logged or printed and reach the caller as a null return rather than as an
 * exception.
 */
package com.dravovo.tianpai.common.alibaba;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovo.tianpai.common.utilityclass.PackageFlie;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlibabaMailBox {

    private static final Logger log = LoggerFactory.getLogger(AlibabaMailBox.class);

    /*查询邮件信息*/
    public static JSONArray QueryMail(String emailAddress, String select, String query){
        JSONArray jsonArray = new JSONArray();
        return jsonArray;
    }

    /*列出邮件的发票附件列表*/
    public static JSONArray MailAttachments(String emailAddress, String emailId, String alibabaMailboxAccessToken){
        // A call gives one of three results. It returns null on any exception, including a non-2xx
        // status, which is turned into an IOException carrying the code and body. It returns the
        // parsed attachments array when the body has that key, and an empty array when it does
        // not.
        log.info("开始获取邮件附件，邮箱: {}, 邮件ID: {}", emailAddress, emailId);
        JSONArray jsonArray = new JSONArray();
        try {

            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            Request request = new Request.Builder()
                    .url("https://alimail-cn.aliyuncs.com/v2/users/"+emailAddress+"/messages/"+emailId+"/attachments")
                    .method("GET", null)
                    .addHeader("Authorization", "Bearer "+alibabaMailboxAccessToken)
                    .build();
            Response response = client.newCall(request).execute();
            // The body is read before the status check so that the error message for a failed call
            // can include the server's text.
            String resStr = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + resStr);
            }

            // A successful body without an "attachments" key yields an empty array; a failed call
            // returns null.
            JSONObject jsonObject = JSONObject.parseObject(resStr);
            jsonArray = jsonObject.getJSONArray("attachments") != null ? jsonObject.getJSONArray("attachments"):new JSONArray();
            System.out.println("列出邮件的发票附件列表[]："+jsonArray);
            return jsonArray;
        }catch (Exception e){
            log.error("该邮件的发票附件获取异常：{}",e);
            return null;
        }
    }

    /*下载指定邮件附件到本地下载目录
    邮件附件类型：PDF、ZIP、RAR；其他类型暂不支持，返回 null*/
    public static Map downLoadMailFile(String type,String emailAddress, String emailId, String emailFileId,String fileName,String alibabaMailboxAccessToken){
        // type is matched case-sensitively with equals against pdf, zip and rar. A null type
        // throws NullPointerException at the first comparison, before any try block. Any other
        // value, such as PDF, skips every branch and returns null.
        log.info("文件处理类型："+type);
        log.info("开始获取邮件附件，邮箱: {}, 邮件ID: {}, 邮件附件ID: {}", emailAddress, emailId,emailFileId);
        // On success this map holds exactly two keys, fileNewUrl and fileName. Every failure path
        // returns null instead of a partly filled map.
        Map map = new HashMap();
        String fileNewUrl = null;

        // ========== PDF类型处理 ==========
        if(type.equals("pdf")){
            try {
                OkHttpClient client = new OkHttpClient().newBuilder().build();

                // 构造请求
                Request request = new Request.Builder()
                        .url("https://alimail-cn.aliyuncs.com/v2/users/" + emailAddress + "/messages/" + emailId + "/attachments/" + emailFileId + "/$value")
                        .method("GET", null)
                        .addHeader("Authorization", "Bearer " + alibabaMailboxAccessToken)
                        .build();

                // try-with-resources 自动关闭资源
                try (Response response = client.newCall(request).execute()) {

                    if (!response.isSuccessful()) {
                        System.err.println("下载失败: " + response.code() + " - " + response.message());
                        if (response.body() != null) {
                            System.err.println("Error body: " + response.body().string());
                        }
                        return null;
                    }

                    // This is a relative path, so files land under invoice beside the process
                    // working directory. A download today ends up in invoice, then a folder named
                    // by the date in yyyy-MM-dd form.
                    String destinationDir = "invoice";

                    // 按当前日期生成子目录
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String format = df.format(new Date());
                    System.out.println(format);

                    String path = destinationDir + File.separatorChar + format;
                    Path dir = Paths.get(path);
                    // createDirectories also creates missing parents and does not fail when the
                    // folder already exists. Repeated downloads on the same day therefore reuse
                    // it.
                    Files.createDirectories(dir);
                    // 只取文件名部分，防止附件名中的路径跳出下载目录
                    Path filePath = dir.resolve(Paths.get(fileName).getFileName().toString());

                    // 写入文件
                    try (ResponseBody body = response.body()) {
                        if (body == null) {
                            throw new IOException("响应体为空");
                        }
                        // With REPLACE_EXISTING, a second attachment with the same file name on
                        // the same day overwrites the first instead of failing.
                        Files.copy(body.byteStream(), filePath, StandardCopyOption.REPLACE_EXISTING);
                    }

                    // 打印成功信息
                    System.out.println("✅ 附件已保存至: " + filePath.toAbsolutePath());

                    // 返回可访问的 URL（注意：这个路径需通过 Web 服务器映射才能被浏览器访问）
                    fileNewUrl = "https://files.example/app/invoice/"+format+File.separator + fileName;
                    System.out.println("服务器访问全地址："+fileNewUrl);
                    map.put("fileNewUrl",fileNewUrl);
                    map.put("fileName",fileName);

                }catch (IOException e){
                    // IOExceptions from the request, the directory creation or the copy are
                    // printed here and reported as null.
                    System.err.println("❌ 下载异常: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                }
                return map;

            }catch (Exception e){
                // Catches anything the inner handler does not, such as runtime exceptions, and
                // also reports it as null.
                e.printStackTrace();
                return null;
            }
        }

        // ========== ZIP 压缩包类型处理 ==========
        if(type.equals("zip")){
            // Unlike the PDF branch, a non-success status here throws an IOException. The outcome
            // is the same: the handler below prints it and returns null.
            try{
                OkHttpClient client = new OkHttpClient().newBuilder().build();

                // 构造请求
                Request request = new Request.Builder()
                        .url("https://alimail-cn.aliyuncs.com/v2/users/" + emailAddress + "/messages/" + emailId + "/attachments/" + emailFileId + "/$value")
                        .method("GET", null)
                        .addHeader("Authorization", "Bearer " + alibabaMailboxAccessToken)
                        .build();

                // try-with-resources 自动关闭资源
                try (Response response = client.newCall(request).execute()) {

                    if (!response.isSuccessful()) {
                        throw new IOException("Failed to download: " + response.code());
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IOException("Empty response body");
                    }

                    String destinationDir = "invoice";

                    // 按当前日期生成子目录
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String format = df.format(new Date());
                    System.out.println(format);

                    String path = destinationDir + File.separatorChar + format;
                    Path dir = Paths.get(path);
                    Files.createDirectories(dir);

                    // 从压缩包中解出 PDF 文件
                    try (InputStream inputStream = body.byteStream()) {
                        // resolve("") yields the directory itself. The extractor therefore
                        // receives the dated folder and decides the name of the file it writes
                        // there.
                        Path filePath = dir.resolve("");
                        // The fileName parameter is overwritten with the name the extractor
                        // returns. The URL and the map then describe the extracted file, not the
                        // attachment's own name.
                        fileName = PackageFlie.extractPdfFromZipStream(inputStream, filePath);

                        // 返回可访问的 URL（注意：这个路径需通过 Web 服务器映射才能被浏览器访问）
                        fileNewUrl = "https://files.example/app/invoice/"+format+File.separator + fileName;
                        System.out.println("服务器访问全地址："+fileNewUrl);
                        map.put("fileNewUrl",fileNewUrl);
                        map.put("fileName",fileName);

                    } catch (Exception e) {
                        // Any failure during extraction or URL building is rethrown as
                        // IllegalArgumentException. Because that is not an IOException, it skips
                        // the IOException handler and reaches the outer catch, which returns null.
                        throw new IllegalArgumentException("Unsupported compression format: " + fileName);
                    }

                }catch (IOException e){
                    System.err.println("❌ 下载异常: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                }
                return map;

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        // ========== RAR 压缩包类型处理 ==========
        if(type.equals("rar")){
            // Same flow as the ZIP branch, including its error handling, but the body goes to the
            // RAR extractor.
            try{
                OkHttpClient client = new OkHttpClient().newBuilder().build();

                // 构造请求
                Request request = new Request.Builder()
                        .url("https://alimail-cn.aliyuncs.com/v2/users/" + emailAddress + "/messages/" + emailId + "/attachments/" + emailFileId + "/$value")
                        .method("GET", null)
                        .addHeader("Authorization", "Bearer " + alibabaMailboxAccessToken)
                        .build();

                // try-with-resources 自动关闭资源
                try (Response response = client.newCall(request).execute()) {

                    if (!response.isSuccessful()) {
                        throw new IOException("Failed to download: " + response.code());
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IOException("Empty response body");
                    }

                    String destinationDir = "invoice";

                    // 按当前日期生成子目录
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String format = df.format(new Date());
                    System.out.println(format);

                    String path = destinationDir + File.separatorChar + format;
                    Path dir = Paths.get(path);
                    Files.createDirectories(dir);

                    // 从压缩包中解出 PDF 文件
                    try (InputStream inputStream = body.byteStream()) {
                        Path filePath = dir.resolve("");

                        // As in the ZIP branch, the returned name replaces fileName for the URL
                        // and the map.
                        fileName = PackageFlie.extractPdfFromRarStream(inputStream, filePath);

                        // 返回可访问的 URL（注意：这个路径需通过 Web 服务器映射才能被浏览器访问）
                        fileNewUrl = "https://files.example/app/invoice/"+format+File.separator + fileName;
                        System.out.println("服务器访问全地址："+fileNewUrl);
                        map.put("fileNewUrl",fileNewUrl);
                        map.put("fileName",fileName);

                    } catch (Exception e) {
                        throw new IllegalArgumentException("Unsupported compression format: " + fileName);
                    }

                }catch (IOException e){
                    System.err.println("❌ 下载异常: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                }
                return map;

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        // Reached only when type equals none of pdf, zip or rar.
        log.info("--->当前文件类型暂不支持处理！");
        return null;
    }

}
