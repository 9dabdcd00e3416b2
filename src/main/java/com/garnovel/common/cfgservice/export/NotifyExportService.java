/*
 * Sends config-export notifications as JSON POSTs to a configured endpoint, running each send on a
 * pooled worker so callers are not blocked. The public notifyExport overloads reduce the user to a
 * name and numeric id, then post a task that builds the payload, picks the URL and calls the HTTP
 * client. A reply whose retCode is not 0 is handed to the Retrier as a task naming retryNotify,
 * carrying the same content and URL. The HTTP client is created in init, so init must run before
 * any notification, and close releases it.
 */
package com.garnovel.common.cfgservice.export;

import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import krpc.common.Json;
import krpc.httpclient.DefaultHttpClient;
import krpc.httpclient.HttpClientReq;
import krpc.httpclient.HttpClientRes;
import krpc.rpc.impl.TracablePool;
import krpc.rpc.util.IpUtils;
import krpc.rpc.util.TypeSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class NotifyExportService {
    private static final Logger log = LoggerFactory.getLogger(NotifyExportService.class);
    
    /**
     * Both URLs default to empty; the export URL wins when set, otherwise the general service URL
     * is used, and with neither set nothing is sent.
     */
    @Value("${envconfig.cfgservice.url:}")
    private String notifyUrl;
    
    @Value("${envconfig.cfgservice.export.url:}")
    private String exportUrl;
    
    private DefaultHttpClient httpClient;
    @Autowired
    TracablePool notifyExportPool;
    @Autowired
    Retrier retrier;
    
    public void init() {
        httpClient = new DefaultHttpClient();
        httpClient.init();
    }
    
    public void close() {
        if (httpClient != null) {
            httpClient.close();
        }
    }
    
    private void notify(String userName, long userId, String configNames, String reqPath) {
        if (StringUtils.isEmpty(exportUrl) && StringUtils.isEmpty(notifyUrl)) {
            log.error("缺少配置导出url的配置，导致导出失败。请参考：http://wiki.example:8090/pages/viewpage.action?pageId=305884925");
            return;
        }
        Map<String,Object> paramMap = buildParam(userName, userId, configNames, reqPath);
        String content = Json.toJson(paramMap);
        // With exportUrl empty and notifyUrl set to base B, the request goes to B +
        // "/notifyExport".
        String url = (isEmpty(exportUrl) ? notifyUrl : exportUrl) + "/notifyExport";
        HttpClientReq req = new HttpClientReq("POST", url);
        req.setContent(content);
        req.setTimeout(3000);
        long t1 = System.currentTimeMillis();
        HttpClientRes res = httpClient.call(req);
        long ts = System.currentTimeMillis() - t1;
        // A body that does not parse or lacks a retCode counts as -1, so it also schedules a
        // retry.
        if (checkRetCode(res.getContent()) == 0) {
            log.info("已通知导出：{}  耗时：{} 毫秒  res={}", paramMap, ts, res.getContent());
        } else {
            log.error("通知接口报错, retCode={} ,req={} ,res={} ,耗时={} 毫秒",
                    res.getRetCode(), paramMap, res.getContent(), ts);
            // The retry task keeps the already serialized body and resolved URL, configured for up
            // to 240 attempts with a 15-second wait, roughly an hour in total.
            RetryTask t = new RetryTask("notifyExportService", "retryNotify", content, url)
                .setMaxTimes(240).setWaitSeconds(15);
            retrier.submit(t);
        }
    }
    
    public void notifyExport(String userName, long userId, String configNames, String reqPath) {
        // The calling thread only queues the work; timing, logging and any retry happen on the
        // pool.
        notifyExportPool.post(() -> this.notify(userName, userId, configNames, reqPath));
    }
    
    public void notifyExport(Map<String, Object> currentUser, String configNames, String reqPath) {
        if (CollectionUtils.isEmpty(currentUser)) {
            currentUser = new HashMap<>();
        }
        this.notifyExport(TypeSafe.anyToString(currentUser.get("userName")),
                TypeSafe.anyToLong(currentUser.get("userId")), configNames, reqPath);
    }
    
    /**
     * Used when no user is known: sends an empty name and id 0.
     */
    public void notifyExport(String configNames, String reqPath) {
        this.notifyExport("",0,configNames,reqPath);
    }
    
    /**
     * Invoked by name through the retry task; it repeats the POST with the same 3-second timeout
     * and returns the parsed retCode, 0 on success and -1 when the body has none.
     */
    int retryNotify(String content, String url) {
        HttpClientReq req = new HttpClientReq("POST", url);
        req.setContent(content);
        req.setTimeout(3000);
        HttpClientRes res = httpClient.call(req);
        return checkRetCode(res.getContent());
    }
    
    private Map<String,Object> buildParam(String userName, long userId, String configNames, String reqPath) {
        final String nUserName = userName;
        final long nUserId = userId;
        Map<String,Object> paramMap = new LinkedHashMap<>();
        paramMap.put("serviceId", EnvGlobal.globalServiceId);
        paramMap.put("configName", configNames);
        paramMap.put("clientIp", IpUtils.localIp());
        paramMap.put("reqPath", reqPath);
        paramMap.put("env", EnvGlobal.globalProfile);
        // The user is nested as its own object under currentUser in the JSON body.
        paramMap.put("currentUser", new HashMap<String, Object>() {{
            put("userName", nUserName);
            put("userId", nUserId);
            }});
        return paramMap;
    }
    
    /**
     * Returns -1 when the body does not parse to a map or its retCode cannot be read as an int.
     */
    private int checkRetCode(String resContent) {
        Map<String,Object> resMap = Json.toMap(resContent);
        if (resMap == null) return -1;
        return TypeSafe.anyToInt(resMap.get("retCode"), -1);
    }
    
    private static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
