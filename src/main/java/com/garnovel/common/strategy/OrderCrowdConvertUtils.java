/*
 * Returns orderCrowd when it is non-zero; otherwise returns 2 when isEnt is 0, else 1.
 */
package com.garnovel.common.strategy;

public class OrderCrowdConvertUtils {

    public static int convert(int isEnt, int orderCrowd) {
        if (orderCrowd != 0) {
            return orderCrowd;
        }

        return (isEnt == 0) ? 2 : 1;
    }
}
