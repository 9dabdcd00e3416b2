/*
 * Shared helpers for the experiment code: a process-wide cache of parsed condition expressions
 * keyed by trimmed text, random and hashed buckets in 0..999, the current date string, and
 * encoding and decoding of the "divId=value,..." list with its separators escaped. Conditions must
 * be passed to initCondition before match can succeed for them.
 */
package com.garnovel.common.exps;

import com.garnovel.common.exps.expr.ConditionExpr;
import com.garnovel.common.exps.expr.ConditionExprParser;
import com.garnovel.common.exps.expr.DummyConditionExpr;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import krpc.rpc.util.MurmurHash;
import krpc.rpc.util.TypeSafe;

public class ExpUtils
{
    /**
     * Two separate generators are used, one for division buckets and one for picking an experiment
     * within a layer.
     */
    private static SecureRandom r1 = new SecureRandom();
    private static SecureRandom r2 = new SecureRandom();

    /**
     * dummyExpr is cached for text the parser returns null for, so that text is not parsed again,
     * and match treats it as never satisfied.
     */
    private static DummyConditionExpr dummyExpr = new DummyConditionExpr();
    private static ConcurrentHashMap<String, ConditionExpr> exprMap = new ConcurrentHashMap<>();

    // 初始化条件表达式
    public static void initCondition(String condition)
    {
        if (condition != null) {
            condition = condition.trim();
        }
        if (condition == null || condition.isEmpty()) {
            return;
        }

        // A condition shared by several layers or experiments is parsed only once.
        if (exprMap.containsKey(condition)) {
            return;
        }

        ConditionExprParser parser = new ConditionExprParser();
        ConditionExpr expr = parser.parse(condition);
        if (expr == null) {
            expr = dummyExpr;
        }
        exprMap.put(condition, expr);
    }

    // 条件是否满足
    public static boolean match(String condition, Map<String, String> params)
    {
        ConditionExpr expr = exprMap.get(condition);
        // A condition that never went through initCondition is absent from the cache, so it never
        // matches.
        if (expr == null) {
            return false;
        }
        if (expr == dummyExpr) {
            return false;
        }
        return expr.eval(params);
    }

    // 随机分流，按照千分之一来分，取值在[0,999]之间
    public static int nextDivInt()
    {
        return r1.nextInt(1000);
    }

    // 在[0,n)之间取随机数，用于在层内匹配的实验中随机选一个
    public static int nextExpInt(int n)
    {
        return r2.nextInt(n);
    }

    // 取今天的日期，yyyyMMdd格式
    public static String today()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        return f.format(new Date());
    }

    // 计算hash值，在[0,999]之间
    public static int hash(String value)
    {
        long v = MurmurHash.hash(value);
        // A negative hash is negated before the modulo; for example, -123456 becomes 123456 and
        // then bucket 456.
        if (v < 0L) {
            v = -1L * v;
        }
        int vi = (int) (v % 1000);
        return vi;
    }

    public static String generateCookie()
    {
        // Gives 32 hex characters from a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    // values格式: key=>实验divId,value=>分流值
    private static final char sep1 = ',';
    private static final String sep1str = String.valueOf(sep1);
    private static final char sep2 = '=';
    private static final String sep2str = String.valueOf(sep2);

    public static String toDivValues(Map<Integer, String> values)
    {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, String> e : values.entrySet()) {
            int divId = e.getKey();
            String value = e.getValue();
            // Null or empty values are skipped, so this list can name fewer ids than the
            // "_"-joined id list.
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (b.length() > 0) {
                b.append(sep1);
            }
            // For example, {2001:"yes", 2002:"a,b"} gives "2001=yes,2002=" followed by "a", char 1
            // and "b", because escape replaces the comma inside the value.
            b.append(divId).append(sep2).append(escape(value));
        }
        return b.toString();
    }

    // expId：实验id
    public static int getDivId(String expDivIds, int expId)
    {
        if (expDivIds == null || expDivIds.isEmpty()) {
            return 0;
        }
        String expIdStr = String.valueOf(expId);
        // Returns the first id whose text starts with expId's digits; divIds carry their expId as
        // a prefix, so for "16789_33455" and expId 334 the result is 33455.
        String ss[] = expDivIds.split("_");
        for (String s : ss) {
            // divId以expId开头
            if (s.startsWith(expIdStr)) {
                return TypeSafe.anyToInt(s);
            }
        }
        return 0;
    }

    // expId：实验id
    public static String getDivValue(String values, int expId)
    {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String expIdStr = String.valueOf(expId);
        String[] ss = values.split(sep1str);
        for (String s : ss) {
            // Because escape removed any '=' from values, an encoded pair splits into at most two
            // parts; the key is tested against the expId prefix just as getDivId does.
            String[] tt = s.split(sep2str);
            // s格式: divId=value
            if (tt[0].startsWith(expIdStr)) {
                if (tt.length == 2) {
                    return unescape(tt[1]);
                }
                return "";
            }
        }
        return "";
    }

    // 将分隔字符替换掉
    static String escape(String input)
    {
        // Swaps ',' for char 1 and '=' for char 2 so a value cannot break the list format;
        // unescape reverses the same two swaps.
        char[] ca = input.toCharArray();
        for (int i = 0; i < ca.length; ++i) {
            switch (ca[i]) {
                // replace ',' to 1
                case sep1:
                    ca[i] = 1;
                    break;
                // replace '=' to 2
                case sep2:
                    ca[i] = 2;
                    break;
            }
        }
        return new String(ca);
    }

    static String unescape(String input)
    {
        char[] ca = input.toCharArray();
        for (int i = 0; i < ca.length; ++i) {
            switch (ca[i]) {
                // replace 1 to ','
                case 1:
                    ca[i] = sep1;
                    break;
                // replace 2 to '='
                case 2:
                    ca[i] = sep2;
                    break;
            }
        }
        return new String(ca);
    }

}
