/*
 * Holds all experiment layers sorted by layerId and prepared once at construction. For each
 * request, initExps fills one divId-to-value map from the launch layer (id 0) and then from the
 * other layers in ascending id order. It encodes the ids and values as strings and stores them as
 * RPC trace tags, where ExpHits reads them back.
 */
package com.garnovel.common.exps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.core.ServerContext;
import krpc.rpc.core.ServerContextData;
import krpc.trace.Trace;

public class ExpConfigs
{
    List<Layer> layers;

    public ExpConfigs(List<Layer> layers)
    {
        // 按layerId排序
        Collections.sort(layers,
                (a, b) -> a.getLayerId() < b.getLayerId() ? -1 : a.getLayerId() == b.getLayerId() ? 0 : 1);
        this.layers = layers;

        for (Layer l : layers) {
            // Preparing here parses every layer and experiment condition before the first request
            // reaches match.
            l.prepare();
        }
    }

    public void initExps(Map<String, String> params)
    {
        ServerContextData data = ServerContext.get();
        // Without a server context nothing is computed and no tags are set.
        if (data == null) {
            return;
        }

        // LinkedHashMap keeps insertion order, so the id and value strings list divisions in the
        // order the layers assigned them.
        Map<Integer, String> values = new LinkedHashMap<>();

        // 发布层(layerId=0)
        initLaunchLayer(params, values);

        // 其他层
        initNormalLayers(params, values);

        // key: divId, value: 分流值
        String divIds = toDivIds(values); // e.g. "16789_33455"
        // When no division was assigned, no tags are written at all.
        if (divIds.isEmpty()) {
            return;
        }

        String divValues = ExpUtils.toDivValues(values);

        // 放入rpc上下文
        Trace.tagForRpc("expDivIds", divIds);
        Trace.tagForRpc("expDivValues", divValues);
    }

    String toDivIds(Map<Integer, String> values)
    {
        StringBuilder b = new StringBuilder();
        for (Integer divId : values.keySet()) {
            if (b.length() > 0) {
                b.append("_");
            }
            b.append(divId);
        }
        return b.toString();
    }

    void initLaunchLayer(Map<String, String> params, Map<Integer, String> values)
    {
        for (Layer layer : layers) {
            // Only the first layer with id 0 is run as the launch layer.
            if (layer.getLayerId() == 0) {
                layer.initLaunchLayer(params, values);
                return;
            }
        }
    }

    void initNormalLayers(Map<String, String> params, Map<Integer, String> values)
    {
        for (Layer layer : layers) {
            if (layer.getLayerId() != 0) {
                layer.initNormalLayer(params, values);
            }
        }
    }

}
