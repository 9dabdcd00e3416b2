/*
 * Groups experiments under an optional layer condition. The launch layer (id 0) applies every
 * experiment in list order. A normal layer picks one experiment at random from those whose match
 * passes, so a request gets at most one experiment per normal layer. prepare must run first so the
 * layer condition and its experiments' conditions are in the ExpUtils cache.
 */
package com.garnovel.common.exps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Layer
{
    private int layerId;
    private String condition; // 可选
    private List<Exp> exps = new ArrayList<>();

    public Layer()
    {
    }

    // 运行前调用此方法，以便可以执行内部方法
    public void prepare()
    {
        // Trimming keeps this text equal to the key initCondition stores, which match later looks
        // up.
        if (condition != null) {
            condition = condition.trim();
        }
        ExpUtils.initCondition(condition);

        exps.forEach(t -> t.prepare());
    }

    public int getLayerId()
    {
        return layerId;
    }

    public void setLayerId(int layerId)
    {
        this.layerId = layerId;
    }

    public List<Exp> getExps()
    {
        return exps;
    }

    public void setExps(List<Exp> exps)
    {
        this.exps = exps;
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
        // With no condition, every request enters the layer.
        if (condition == null || condition.isEmpty()) {
            return true;
        }
        return ExpUtils.match(condition, params);
    }

    void initLaunchLayer(Map<String, String> params, Map<Integer, String> values)
    {
        if (!match(params)) {
            return;
        }

        // Every experiment runs in turn, and a later one that assigns the same divId replaces the
        // earlier value.
        for (Exp exp : exps) {
            exp.initExps(layerId, params, values);
        }
    }

    void initNormalLayer(Map<String, String> params, Map<Integer, String> values)
    {
        if (!match(params)) {
            return;
        }

        if (exps.size() == 0) {
            return;
        }

        // Filtering by Exp.match before the pick means an experiment that needs uid is never
        // chosen when uid is missing.
        List<Exp> matchedExps = new ArrayList<>();
        for (Exp exp : exps) {
            if (exp.match(params)) {
                matchedExps.add(exp);
            }
        }

        int n = matchedExps.size();
        if (n == 0) {
            return;
        }

        // The pick is uniform and drawn fresh per call: with n = 3, idx is 0, 1 or 2 at one third
        // each, regardless of cookie or uid.
        int idx = ExpUtils.nextExpInt(n);
        Exp exp = matchedExps.get(idx);
        exp.initExps(layerId, params, values);
    }

}
