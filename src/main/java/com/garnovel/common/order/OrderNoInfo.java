package com.garnovel.common.order;

import java.util.Date;

/**
 * The fields of an order number (OrderNoParseUtils). Product id and order source stay 0 unless
 * set; encode adds them only when both are positive, and only 44-character numbers decode them.
 */
public class OrderNoInfo {
    private String cityCode;
    private Date date;
    private String guid;
    private Integer orderType;
    private Integer productId = 0;
    private Integer orderFrom = 0;

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getOrderType() {
        return orderType;
    }

    public void setOrderType(Integer orderType) {
        this.orderType = orderType;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public Integer getOrderFrom() {
        return orderFrom;
    }

    public void setOrderFrom(Integer orderFrom) {
        this.orderFrom = orderFrom;
    }
}
