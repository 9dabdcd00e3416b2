/*
 * Maps a source app id to the id used for a given enterprise category. One entry point uses the
 * isEnt flag, and the other uses the order crowd resolved by OrderCrowdConvertUtils; both return
 * an empty string for an empty input.
 */
package com.garnovel.common.strategy;

import org.springframework.util.StringUtils;

public class AppIdConvertUtils {

    public static String convert(String oAppId, int isEnt, int enterpriseCategory) {
        if (StringUtils.isEmpty(oAppId)) {
            return "";
        }

        // 是否企业化版本
        if (isEnt == 0) {
            return oAppId;
        }
        // 企业版本分类 0：颜色 1：定制化App 2：版本iAD（特殊）
        return convertAppIdWithEnterpriseCategory(oAppId, enterpriseCategory);
    }

    /**
     * OrderCrowdConvertUtils turns orderCrowd 0 into 2 when isEnt is 0, so that case also returns
     * oAppId unchanged; isEnt 1 with orderCrowd 0 gives 1 and goes through the category switch.
     */
    public static String convert(String oAppId, int isEnt, int enterpriseCategory, int orderCrowd) {
        if (StringUtils.isEmpty(oAppId)) {
            return "";
        }

        // 取订单归属
        int ownerOrderCrowd = OrderCrowdConvertUtils.convert(isEnt, orderCrowd);
        if (ownerOrderCrowd == 2) {//公有云、iAD车企
            return oAppId;
        }

        return convertAppIdWithEnterpriseCategory(oAppId, enterpriseCategory);
    }

    private static String convertAppIdWithEnterpriseCategory(String oAppId, int enterpriseCategory) {
        // In category 2 only "saic_car" is changed, to "saic_com"; any unknown category yields an
        // empty string.
        switch (enterpriseCategory) {
            case 0://公有：up/uc
                return oAppId;
            case 1://定制化版本 定制化App/定制化UC：saic_car
                return "saic_car";
            case 2://定制化版本（特殊）版本iAD：定制化App/定制化UC：saic_car；公有：up/uc/banma
                if ("saic_car".equals(oAppId)) {
                    return "saic_com";
                }
                return oAppId;
            default:
                return "";
        }
    }
}
