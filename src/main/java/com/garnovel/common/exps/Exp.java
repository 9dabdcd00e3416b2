/*
 * One experiment: a split type (random, cookie, uid or order_no, each keyed type also having a
 * daily "_date" form), an optional condition expression, and divisions that map bucket ranges to
 * values. prepare must run first so the condition is parsed into the ExpUtils cache that match
 * reads. initExps checks match, turns the split key into a bucket from 1 to 1000, and stores the
 * value of the first division whose range contains it under that division's divId.
 */
package com.garnovel.common.exps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Exp
{
    private int expId;
    private String type;
    private String desc;
    private String condition;
    private List<Div> divs = new ArrayList<>();

    public Exp()
    {
    }

    // 运行前调用此方法，以便可以执行内部方法
    public void prepare()
    {
        // The trimmed text is what match later passes to ExpUtils as the cache key; initCondition
        // stores the trimmed form, so an untrimmed key here would never be found and the condition
        // would never match.
        if (condition != null) {
            condition = condition.trim();
        }
        ExpUtils.initCondition(condition);
        divs.forEach(t -> t.prepare());
    }

    public int getExpId()
    {
        return expId;
    }

    public void setExpId(int expId)
    {
        this.expId = expId;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public List<Div> getDivs()
    {
        return divs;
    }

    public void setDivs(List<Div> divs)
    {
        this.divs = divs;
    }

    public String getCondition()
    {
        return condition;
    }

    public void setCondition(String condition)
    {
        this.condition = condition;
    }

    boolean match(Map<String, String> params)
    {

        // 按cookie分流时需要参数cookie
        if ("cookie".equals(type) || "cookie_date".equals(type)) {
            String cookie = params.getOrDefault("cookie", "");
            if (cookie.isEmpty()) {
                return false;
            }
        }

        // 按uid分流时需要参数uid
        if ("uid".equals(type) || "uid_date".equals(type)) {
            String uid = params.getOrDefault("uid", "");
            if (uid.isEmpty()) {
                return false;
            }
        }

        // 按订单号分流时需要参数order_no
        if ("order_no".equals(type) || "order_no_date".equals(type)) {
            String orderNo = params.getOrDefault("order_no", "");
            if (orderNo.isEmpty()) {
                return false;
            }
        }

        // An empty or null condition places no restriction on the request.
        if (condition != null && !condition.isEmpty()) {
            return ExpUtils.match(condition, params);
        }
        return true;
    }

    void initExps(int layerId, Map<String, String> params, Map<Integer, String> values)
    {
        if (!match(params))
            return;

        // hash gives 0..999, or -1 when no bucket can be made, so after +1 a valid bucket is
        // 1..1000 and 0 means skip; for example, a hash of 499 gives h = 500, which falls in a
        // division with min 1 and max 500.
        int h = hash(layerId, params) + 1;
        if (h == 0) {
            return;
        }

        // Division ranges are inclusive and the first one containing h wins; when no range covers
        // h, nothing is stored.
        for (Div d : divs) {
            if (h >= d.getMin() && h <= d.getMax()) {
                values.put(d.getDivId(), d.getValue());
                break;
            }
        }
    }

    int hash(int layerId, Map<String, String> params)
    {
        if (type == null)
            return -1;

        switch (type) {
            case "random":
                // Random buckets ignore layerId and params, so the same user can get a different
                // bucket on every call.
                return ExpUtils.nextDivInt();

            case "cookie": {
                String cookie = params.getOrDefault("cookie", "");
                if (cookie.isEmpty()) {
                    return -1;
                }
                // Prefixing layerId, as in "3-abc", makes the same cookie hash independently in
                // each layer.
                return ExpUtils.hash(layerId + "-" + cookie);
            }
            case "cookie_date": {
                String cookie = params.getOrDefault("cookie", "");
                if (cookie.isEmpty()) {
                    return -1;
                }
                // The date variants append today's yyyyMMdd, so the same cookie can move to a
                // different bucket from one day to the next.
                return ExpUtils.hash(layerId + "-" + cookie + "-" + ExpUtils.today());
            }
            case "uid": {
                String uid = params.getOrDefault("uid", "");
                if (uid.isEmpty()) {
                    return -1;
                }
                return ExpUtils.hash(layerId + "-" + uid);
            }
            case "uid_date": {
                String uid = params.getOrDefault("uid", "");
                if (uid.isEmpty()) {
                    return -1;
                }
                return ExpUtils.hash(layerId + "-" + uid + "-" + ExpUtils.today());
            }
            case "order_no": {
                String orderNo = params.getOrDefault("order_no", "");
                if (orderNo.isEmpty()) {
                    return -1;
                }
                return ExpUtils.hash(layerId + "-" + orderNo);
            }
            case "order_no_date": {
                String orderNo = params.getOrDefault("order_no", "");
                if (orderNo.isEmpty()) {
                    return -1;
                }
                return ExpUtils.hash(layerId + "-" + orderNo + "-" + ExpUtils.today());
            }
            default:
                break;
        }
        return -1;
    }
}
