/*
 * Parses two kinds of identifiers. A comma-separated kid becomes exactly two KidInfo entries,
 * driver then passenger, and is flagged as decoupled when it held two tokens. An estimate id
 * shorter than 39 characters counts as the old format. Longer ids carry a version digit, and a
 * decoupling mark and a fixed mark, in their last characters.
 */
package com.garnovel.common.strategy;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.util.StringUtils;

public class StrategyIdParseUtils {

    /**
     * 司机角色
     */
    private static final int DRIVER = 1;
    /**
     * 乘客角色
     */
    private static final int PASSENGER = 2;

    /**
     * kid数组的长度
     */
    private static final int KID_LENGTH = 2;

    /**
     * Ids below this length are treated as the old format by both estimate parsers.
     */
    private static final int ESTIMATE_ID_LENGTH = 39;

    /**
     * kid解码，实现过程: 先取到kid(如果有解耦会有两个kid,即司机:乘客),然后按照","将其分割分装到KidInfo对象中。
     *
     * @param kid
     * @return StrategyId
     */
    public static StrategyIdInfo decode(String kid) {
        final StrategyIdInfo strategyIdInfo = new StrategyIdInfo();
        if (StringUtils.isEmpty(kid)) {
            return strategyIdInfo;
        }
        // Spring's tokenizer trims tokens and drops empty ones, so "k1, ,k2" yields two tokens.
        String[] kids = StringUtils.tokenizeToStringArray(kid, ",");

        final List<KidInfo> kidInfos = Lists.newArrayList();
        // 有解耦
        if (kids.length == KID_LENGTH) {
            // For example, "k1,k2" gives driver kid k1, passenger kid k2 and decoupling true.
            List<KidInfo> kidInfoList = buildKidInfos(kids[0], kids[1], kidInfos);
            strategyIdInfo.setKidInfos(kidInfoList);
            strategyIdInfo.setDecoupling(true);
            return strategyIdInfo;
        }
        // 没有解耦,司机kid和乘客kid是一样的
        List<KidInfo> kidInfoList = buildKidInfos(kids[0], kids[0], kidInfos);
        strategyIdInfo.setKidInfos(kidInfoList);
        strategyIdInfo.setDecoupling(false);

        return strategyIdInfo;
    }

    /**
     * 产生两个KidInfo对象,分别代表司机和乘客
     *
     * @param driverKid
     * @param passengerKid
     * @param kidInfos
     * @return
     */
    private static List<KidInfo> buildKidInfos(String driverKid, String passengerKid, List<KidInfo> kidInfos) {
        // The entries are appended to the list passed in, and that same list is returned; the
        // driver entry always comes first.
        KidInfo driverKidInfo = new KidInfo();
        driverKidInfo.setKid(driverKid);
        driverKidInfo.setUserType(DRIVER);
        kidInfos.add(driverKidInfo);

        KidInfo passengerKidInfo = new KidInfo();
        passengerKidInfo.setKid(passengerKid);
        passengerKidInfo.setUserType(PASSENGER);
        kidInfos.add(passengerKidInfo);

        return kidInfos;
    }


    /**
     * 获取估算id解码
     *
     * @param estimateId
     * @return
     */
    public static int estimateIdParse(final String estimateId) {
        if (StringUtils.isEmpty(estimateId)) {
            return -1;
        }
        // The result uses the Constant codes: -1 for an empty id and 0 for a short id.
        if (estimateId.length() < ESTIMATE_ID_LENGTH) {
            // 旧的算法
            return 0;
        }

        // 取到version
        String type = estimateId.substring(estimateId.length() - 1);
        // The last character must be a digit; otherwise parseInt throws NumberFormatException.
        return Integer.parseInt(type);
    }

    /**
     * 从估算id末尾解析解耦标记和通用标记
     */
    public static EstimateIdParam commonEstimateIdParse(final String estimateId) {
        final EstimateIdParam param = new EstimateIdParam();
        if (StringUtils.isEmpty(estimateId)) {
            param.setDecouplingMark("-1");
            param.setFixedMark("0");
            return param;
        }
        if (estimateId.length() < ESTIMATE_ID_LENGTH) {
            // 旧的算法
            param.setDecouplingMark("0");
            param.setFixedMark("0");
            return param;
        }
        // 取到version,取第39个字符起的后缀
        String rex = estimateId.substring(ESTIMATE_ID_LENGTH - 1);
        StringBuffer rexSb = new StringBuffer(rex);
        // 将后缀字符串进行反转
        rexSb = rexSb.reverse();
        //0-解耦标记  1-通用标记
        for(int i =0;i<rexSb.length();i++){
            if(i ==0){
                param.setDecouplingMark(rexSb.substring(i,i+1));
            }
            if(i==1){
                param.setFixedMark(rexSb.substring(i,i+1));
            }
        }
        return param;
    }
}
