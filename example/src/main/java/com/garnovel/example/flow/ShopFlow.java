package com.garnovel.example.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/**
 * Serves ExampleService.shop over HTTP (the rest plugin, rest.ShopRest): a GET for the greeting,
 * then a POST of the order, answered together.
 */
@Flow("exampleservice.shop")
public class ShopFlow extends SyncFlow {
    static {
        addRule("name", ".+");
    }

    @Override
    public FlowRes entry(FlowReq req) {
        FlowRes greeting = invoke("shopRest.greet", req("name", req.s("name")));
        if (greeting.retCode() != 0) {
            return greeting;
        }
        FlowRes order = invoke("shopRest.order", req("item", req.s("item"), "amount", req.i("amount")));
        if (order.retCode() != 0) {
            return order;
        }
        return res("greeting", greeting.s("greeting"), "orderNo", order.s("orderNo"), "item", order.s("item"),
                "amount", order.i("amount"));
    }
}
