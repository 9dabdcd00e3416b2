/*
 * Derives a short order number from the tail of a full one.
 */
package com.garnovel.common.order;

public class OrderNoUtils {

    /**
     * 短订单号长度
     */
    public static final int SHORT_ORDER_NO_LENGTH = 10;

    /**
     * 获取短订单号
     * @param orderNo
     * @return
     */
    public static String getShortOrderNo(String orderNo){
        // Only strings longer than 10 are cut to their last 10 characters. Shorter strings, or
        // exactly 10, yield an empty string, and null throws.
        String shortOrderNo = "";
        // 短订单号，截取订单号后为10位
        if(orderNo.length() > SHORT_ORDER_NO_LENGTH) {
            shortOrderNo = orderNo.substring(orderNo.length() - SHORT_ORDER_NO_LENGTH);
        }
        return shortOrderNo;
    }
}
