/*
 * Intercepts methods annotated with NotifyExport, lets the call run first, and afterwards reports
 * a config export through NotifyExportService. A report is only considered when the call took one
 * protobuf request and returned a protobuf response. The reported user is read from the request by
 * converting it to a map and looking up the field names the annotation supplies. A response whose
 * return code is not zero produces no report, and failures while reporting are logged and never
 * replace the method's own response.
 */
package com.garnovel.common.cfgservice.export;

import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.Map;

import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.util.MessageToMap;
import krpc.rpc.util.TypeSafe;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class NotifyExportConfigAspect {
    private static final Logger logger = LoggerFactory.getLogger(CfgExportService.class);
    @Autowired
    NotifyExportService notifyExportService;
    
    @Around("@annotation(notifyExport)")
    public Object doAround(ProceedingJoinPoint joinPoint, NotifyExport notifyExport) throws Throwable {
        Object[] args = joinPoint.getArgs();
        // The target runs before any notification, so its exceptions propagate unchanged and no
        // report is attempted for them.
        Object response = joinPoint.proceed(args);
        // Only single-argument protobuf calls are reported; any other shape just returns the
        // response.
        if (args.length == 1 && args[0] instanceof Message && response instanceof Message) {
             try {
                 notifyWithAnnotation(joinPoint.getSignature().getName(), notifyExport, (Message)args[0], (Message)response);
             } catch (Exception e) {
                 logger.error("notify export exception", e);
             }
        }
        return response;
    }
    
    public void notifyWithAnnotation(String interfaceName, NotifyExport notifyExport, Message request, Message response) {
        int retCode = ReflectionUtils.getRetCode(response);
        if (retCode != 0) return;
        Map<String, Object> currentUser = getCurrentUser(notifyExport, request);
        // Several config names become one comma-joined string, e.g. {"a","b"} gives "a,b".
        String configNames = String.join(",", notifyExport.value());
        notifyExportService.notifyExport(currentUser, configNames, interfaceName);
    }
    
    private Map<String, Object> getCurrentUser(NotifyExport notifyExport, Message request) {
        Map<String, Object> currentUser = new HashMap<>(2);
        Map<String, Object> reqMap = MessageToMap.toMap(request);
        Map<String, Object> currentUserMap = TypeSafe.anyToMap(reqMap.get(notifyExport.currentUserField()));
        // When the request has no user sub-map, an empty map is returned, which the service treats
        // as having no user.
        if(currentUserMap == null) {
            return currentUser;
        }
        
        String userId = TypeSafe.anyToString(currentUserMap.get(notifyExport.userIdField()));
        String userName = TypeSafe.anyToString(currentUserMap.get(notifyExport.userNameField()));
        currentUser.put("userId", userId);
        currentUser.put("userName", userName);
        return currentUser;
    }

}
