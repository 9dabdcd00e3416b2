package com.garnovel.common.bpe;

import java.util.Map;

public class BpeRoute
{
    String name;

    String targetName;

    Map<String, String> convertReqMap;

    Map<String, String> convertResMap;

    public String getTargetName()
    {
        return targetName;
    }

    /**
     * convert req: copy each mapped value to its new key name
     */
    public Map<String, Object> convertReq(Map<String, Object> reqMap)
    {
        // With no mapping the caller's own map comes back unchanged.
        if (convertReqMap == null || convertReqMap.size() == 0)
        {
            return reqMap;
        }
        // Copies the value under k to key v in place; k stays, and a missing k puts null under v.
        convertReqMap.forEach((k, v) -> {
            reqMap.put(v, reqMap.get(k));
        });
        return reqMap;
    }

    /**
     * convert res: copy each mapped value to its new key name
     */
    public Map<String, Object> convertRes(Map<String, Object> resMap)
    {
        if (convertResMap == null || convertResMap.size() == 0)
        {
            return resMap;
        }
        convertResMap.forEach((k, v) -> {
            resMap.put(v, resMap.get(k));
        });
        return resMap;
    }

}
