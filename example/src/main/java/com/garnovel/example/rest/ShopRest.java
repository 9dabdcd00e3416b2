package com.garnovel.example.rest;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.annotations.HttpGet;
import com.garnovel.common.bpe.annotations.HttpPost;
import com.garnovel.common.bpe.annotations.Mapping;

/**
 * The rest plugin's lookups shopRest.greet and shopRest.order, on the shop service at
 * 127.0.0.1:${example.shop.port} (ShopServer); JSON replies are merged into the result.
 */
@Mapping
public interface ShopRest {
    /** GET /greeting: the request's fields go into the query string. */
    @HttpGet("http://127.0.0.1:${example.shop.port}/greeting")
    FlowRes greet(FlowReq req);

    /** POST /orders: the request's fields go as a JSON body. */
    @HttpPost("http://127.0.0.1:${example.shop.port}/orders")
    FlowRes order(FlowReq req);
}
