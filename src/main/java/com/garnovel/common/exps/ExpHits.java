/*
 * Static read-only helpers over the two trace tags that ExpConfigs.initExps sets for the current
 * call. hit tests whether a divId is in the "_"-joined id list. The typed getters find a division
 * value by experiment id in the "divId=value" list and convert it with TypeSafe.
 */
package com.garnovel.common.exps;

import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;

/**
 * 实验命中情况
 *
 */
public class ExpHits
{

    // 获得命中的divId列表，例如："16789_33455"；该信息常放在日志中输出
    public static String getExpDivIds()
    {
        return Trace.getTagForRpc("expDivIds");
    }

    // 获得分流值列表，例如："2001=yes,2002=0.3"，格式为divId=value,divId=value,...；该信息常放在日志中输出
    public static String getExpDivValues()
    {
        return Trace.getTagForRpc("expDivValues");
    }

    private static String getValue(int expId)
    {
        // getDivValue returns "" when the tag is absent or no entry starts with expId.
        String divValues = Trace.getTagForRpc("expDivValues");
        return ExpUtils.getDivValue(divValues, expId);
    }

    // 判断实验divId是否命中
    // divId：实验的每个划分的唯一标识
    // 例如：if (ExpHits.hit(160501)) { // 实现实验逻辑 } else { // 不执行实验逻辑 }
    public static boolean hit(int divId)
    {
        String expDivIds = Trace.getTagForRpc("expDivIds");
        if (expDivIds == null || expDivIds.isEmpty()) {
            return false;
        }
        // Wrapping both sides in "_" matches whole ids only: "_16789_33455_" contains "_33455_",
        // but hit(3345) is false because "_3345_" is not present.
        String divIds = "_" + expDivIds + "_";
        String t = "_" + divId + "_";
        return divIds.contains(t);
    }

    // 根据实验id获得divId值
    // expId: 实验id
    public static int getDivIdByExpId(int expId)
    {
        String expDivIds = Trace.getTagForRpc("expDivIds");
        // Returns 0 when the tag is missing or no id starts with expId's digits.
        return ExpUtils.getDivId(expDivIds, expId);
    }

    // 根据实验id获得整数分流值
    // expId：实验id
    public static int getIntValue(int expId, int defaultValue)
    {
        String v = getValue(expId);
        return TypeSafe.anyToInt(v, defaultValue);
    }

    // 根据实验id获得长整型分流值
    // expId：实验id
    public static long getLongValue(int expId, long defaultValue)
    {
        String v = getValue(expId);
        return TypeSafe.anyToLong(v, defaultValue);
    }

    // 根据实验id获得字符串分流值
    // expId：实验id
    public static String getStringValue(int expId, String defaultValue)
    {
        String v = getValue(expId);
        return TypeSafe.anyToString(v, defaultValue);
    }

    // 根据实验id获得双精度浮点值
    // expId：实验id
    public static double getDoubleValue(int expId, double defaultValue)
    {
        String v = getValue(expId);
        return TypeSafe.anyToDouble(v, defaultValue);
    }

    // 根据实验id获得布尔值
    // expId：实验id
    // 值字符串为空时返回默认值
    public static boolean getBoolValue(int expId, boolean defaultValue)
    {
        String v = getValue(expId);
        // anyToBool takes no default, so a missing value is mapped to defaultValue here.
        if (v == null || v.isEmpty()) {
            return defaultValue;
        }
        return TypeSafe.anyToBool(v);
    }

}
