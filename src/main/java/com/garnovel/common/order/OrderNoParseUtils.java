/*
 * Builds and parses order numbers that pack an environment letter, a date, a city code, an order
 * type and, optionally, a product id and order source into base-36 text ahead of a 32-character
 * dashless UUID. generateOrderNo and generatePidOrderNo fill an OrderNoInfo and pass it to encode.
 * encode converts each numeric field with integer2ThirtySix and pads the date and city with
 * addZeroForString. decode works in reverse: it picks a layout purely by string length (32, 40, 42
 * or 44) and reads fixed character positions back through thirtySix2Integer. Decoded dates take
 * their century, or in one layout the whole year, from the current clock rather than from the
 * number.
 */
package com.garnovel.common.order;

import com.garnovel.common.envconfig.EnvGlobal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class OrderNoParseUtils {

    /**
     * Base-36 digit table indexed by value 0..35. integer2ThirtySix relies on index order matching
     * digit value, and thirtySix2Integer assumes the same lowercase alphabet without reading this
     * table.
     */
    public static String[] param = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};

    /**
     * 老订单号长度, 只有租车使用
     */
    public static final int OLD_ORDER_LENGTH = 32;

    /**
     * 租车一期订单号长度
     */
    public static final int CUR_ORDER_LENGTH = 40;

    /**
     * 分时租赁订单号长度
     */
    public static final int NEW_ORDER_LENGTH = 42;

    /**
     * 多产品订单号新规则
     */
    public static final int PID_ORDER_LENGTH = 44;

    /**
     * Maps the global profile to the one-letter prefix that encode puts on every number. Several
     * profiles share a letter, and unlisted profiles get X. A null profile makes the String switch
     * throw NullPointerException.
     */
    public static String getEnvChar() {
        String result = "X";
        switch (EnvGlobal.globalProfile) {
            case "dev":
                result = "D";
                break;
            case "devab":
                result = "D";
                break;
            case "sit":
                result = "T";
                break;
            case "uat":
                result = "U";
                break;
            case "stress":
                result = "S";
                break;
            case "uat2":
                result = "P";
                break;
            case "prd":
                result = "P";
                break;
            case "grey":
                result = "G";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Stamps the number with the current time and a fresh random UUID. Product id and order source
     * are not set here, so the layout encode emits depends on what OrderNoInfo returns for them
     * when they are unset.
     */
    public static String generateOrderNo(String cityCode, int orderType) {
        OrderNoInfo orderEntity = new OrderNoInfo();
        orderEntity.setCityCode(cityCode);
        orderEntity.setOrderType(orderType);
        // Removing the dashes leaves 32 characters, which decode treats as the guid tail.
        orderEntity.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        orderEntity.setDate(new Date(System.currentTimeMillis()));
        return encode(orderEntity);
    }

    /**
     * 多产品多业务生成订单号
     * @param cityCode  城市
     * @param now  当前时间
     * @param productId 产品id
     * @param orderType 业务类型
     * @param orderFrom 订单来源
     * @return  订单号
     */
    public static String generatePidOrderNo(String cityCode,Date now, int productId,int orderType,int orderFrom){
        // Unlike generateOrderNo, this takes the date from the caller. Product id and order source
        // appear in the number only when both are positive, and each must fit in one base-36
        // character (1..35) for decode's 44-character layout to line up.
        OrderNoInfo orderNoInfo = new OrderNoInfo();
        orderNoInfo.setCityCode(cityCode);
        orderNoInfo.setOrderType(orderType);
        orderNoInfo.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        orderNoInfo.setDate(now);
        orderNoInfo.setProductId(productId);
        orderNoInfo.setOrderFrom(orderFrom);
        return encode(orderNoInfo);
    }
    /*
     * 环境标志（1位）+年月日（36进制4位）+城市编码（36进制4位）+订单类型+[产品id+订单来源]+guid（32位）
     */
    private static String encode(OrderNoInfo orderNoInfo) {
        // 生成年月日字符串
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // 由20180920 截取为180920
        String dateStr = sdf.format(orderNoInfo.getDate()).substring(2);
        // 转为数字进行计算
        Integer dateNum = Integer.parseInt(dateStr);
        // 转36进制
        String dateRes = addZeroForString(integer2ThirtySix(dateNum),4);
        // 城市编码 定长4位 前补0
        String cityStr = orderNoInfo.getCityCode();
        // 转为数字进行计算
        Integer cityNum = Integer.parseInt(cityStr);
        // 转36进制
        String cityRes = addZeroForString(integer2ThirtySix(cityNum),4);
        // 记录租车（1位0）/分时租赁（1位1）
        Integer orderTypeNum = orderNoInfo.getOrderType();
        // Type 0 converts to an empty string and a type above 35 takes two or more characters;
        // either way every field decode reads from position 9 onward is shifted.
        String orderTypeRes = integer2ThirtySix(orderTypeNum);

        // yyMMdd values stay below 36^4 = 1679616, so the date always fits in four base-36 digits.
        // A city code at or above that bound produces a longer string, because addZeroForString
        // never truncates.
        String environmentRes = getEnvChar();


        // Both values must be positive to get the 44-character form; otherwise both are dropped
        // and the result is 1+4+4+1+32 = 42 characters.
        if(orderNoInfo.getProductId() > 0 && orderNoInfo.getOrderFrom() > 0){
            String productIdRes = integer2ThirtySix(orderNoInfo.getProductId());
            String orderFromRes = integer2ThirtySix(orderNoInfo.getOrderFrom());
            // 带产品id和订单来源的版本
            return environmentRes + dateRes + cityRes + orderTypeRes + productIdRes + orderFromRes + orderNoInfo.getGuid();
        }else{
            return environmentRes + dateRes + cityRes + orderTypeRes + orderNoInfo.getGuid();
        }
    }

    /**
     * 将订单号转换为orderNoInfo
     * @param orderNo
     * @return
     */
    public static OrderNoInfo decode(String orderNo) {
        // Null, empty or any unmatched length returns this fresh OrderNoInfo, with no fields set
        // by this method.
        OrderNoInfo orderNoInfo = new OrderNoInfo();
        // A new formatter is created per call because SimpleDateFormat holds mutable parse state
        // and is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // 判空
        if(orderNo != null && !orderNo.isEmpty()) {
            if (orderNo.length() == NEW_ORDER_LENGTH) {
                orderNoInfo = decodeOrderNoInfo(orderNo, sdf);

                // The guid starts after env(1) + date(4) + city(4) + type(1) = 10 characters.
                String guidStr = orderNo.substring(10);
                orderNoInfo.setGuid(guidStr);
            } else if (orderNo.length() == OLD_ORDER_LENGTH) {
                // This layout carries no date, city or type, so fixed values are filled in and all
                // 32 characters become the guid. If parsing fails, the catch falls back to the
                // current time.
                String dateString = "20180930";
                try {
                    orderNoInfo.setDate(sdf.parse(dateString));
                } catch (Exception ex) {
                    orderNoInfo.setDate(new Date(System.currentTimeMillis()));
                }
                orderNoInfo.setCityCode("310100");
                orderNoInfo.setOrderType(1);
                orderNoInfo.setGuid(orderNo);
            } else if (orderNo.length() == CUR_ORDER_LENGTH) {
                String dateStr = "";
                // An uppercase first character means chars 2..5 hold MMdd, and the four-digit
                // current year is prepended. Otherwise chars 0..5 hold yyMMdd and only the two
                // century digits are prepended.
                if ('A' <= orderNo.charAt(0) && orderNo.charAt(0) <= 'Z') {
                    dateStr = getCurrentYearStr_Ex() + orderNo.substring(2, 6);
                } else {
                    dateStr = getCurrentYearStr() + orderNo.substring(0, 6);
                }

                try {
                    orderNoInfo.setDate(sdf.parse(dateStr));
                } catch (ParseException ex) {
                    // A date that fails to parse is stored as null instead of propagating the
                    // exception.
                    orderNoInfo.setDate(null);
                }
                orderNoInfo.setCityCode("310100");
                orderNoInfo.setOrderType(1);

                // The guid is everything after the first 8 characters, 32 in all.
                String guidStr = orderNo.substring(8);
                orderNoInfo.setGuid(guidStr);
            } else if (orderNo.length() == PID_ORDER_LENGTH) {
                orderNoInfo = decodeOrderNoInfo(orderNo, sdf);

                // Product id and order source take exactly one base-36 character each, at
                // positions 10 and 11, so values above 35 cannot round-trip.
                String productIdStr = orderNo.substring(10,11);
                Integer productId = thirtySix2Integer(productIdStr);
                orderNoInfo.setProductId(productId);

                String orderFromStr = orderNo.substring(11,12);
                Integer orderFrom = thirtySix2Integer(orderFromStr);
                orderNoInfo.setOrderFrom(orderFrom);

                // The remaining 32 characters, from position 12, are the guid.
                String guidStr = orderNo.substring(12);
                orderNoInfo.setGuid(guidStr);
            }
        }
        return orderNoInfo;
    }

    /**
     * 解析订单号，返回部分订单号信息
     * @param orderNo
     * @param sdf
     * @return
     */
    private static OrderNoInfo decodeOrderNoInfo(String orderNo,SimpleDateFormat sdf) {
        // Reads the fields shared by the 42 and 44 layouts: date at 1..4, city at 5..8 and type at
        // 9. The environment letter at 0 is skipped.
        OrderNoInfo orderNoInfo = new OrderNoInfo();

        // 日期串，直接转化为date（环境标志不需要存储）
        String dateStr = orderNo.substring(1, 5);
        // 提取36进制日期
        Integer dateNum = thirtySix2Integer(dateStr);
        // The base-36 date becomes decimal yyMMdd, and the current century digits are put in
        // front, e.g. 3vlk → 180920 → 20180920.
        StringBuilder dateBuilder = new StringBuilder(dateNum.toString());
        dateBuilder.insert(0, getCurrentYearStr());
        try {
            orderNoInfo.setDate(sdf.parse(dateBuilder.toString()));
        } catch (ParseException ex) {
            orderNoInfo.setDate(null);
        }

        // 城市编码
        String cityStr = orderNo.substring(5, 9);
        Integer cityNum = thirtySix2Integer(cityStr);
        // The city comes back as a decimal string without leading zeros, so a code that was
        // encoded from a zero-prefixed string does not round-trip unchanged.
        orderNoInfo.setCityCode(cityNum.toString());
        // 租车（1位0）/分时租赁（1位1）
        String orderTypeStr = orderNo.substring(9, 10);
        Integer orderTypeNum = thirtySix2Integer(orderTypeStr);
        orderNoInfo.setOrderType(orderTypeNum);

        return orderNoInfo;
    }

    /**
     * 十进制转36进制
     * @param sourceNum
     * @return
     */
    private static String integer2ThirtySix(Integer sourceNum){
        // Repeated division produces the least significant digit first, and each digit is inserted
        // at the front. For example, 71 gives remainder 35 'z' and quotient 1 → '1', so the result
        // is 1z. Zero or negative input skips the loop and yields an empty string.
        StringBuilder result = new StringBuilder();
        while(sourceNum > 0){
            int temp = sourceNum%36;
            // 除数进位
            sourceNum = sourceNum/36;
            // 取余 查表 阿拉伯数字都是按照0~9顺序来的 故可以直接转成相应数字
            String cc = param[temp];
            result.insert(0,cc);
        }
        return result.toString();
    }
    /**
     * 36进制转十进制
     * @param source
     * @return
     */
    private static Integer thirtySix2Integer(String source){
        // 返回结果
        Integer result = 0;
        // 用于遍历字符串
        String copy = source;
        int length = source.length();
        // Walks from the last character and weights each by 36^position, e.g. 1z = 1*36 + 35 = 71.
        // Characters outside 0-9 and lowercase a-z, including uppercase letters, add nothing.
        for(int i = length; i > 0; i--){
            // 从后往前 从个位遍历到高位
            char c = copy.charAt(i - 1);
            // 如果是数字就按照数字算
            if(c >= '0' && c <= '9'){
                // 位数从0开始
                result += (c - 48) * ((int) Math.round(Math.pow(36,(length - i))));
            }// 如果是字母就把a~z转化为10~35
            else if(c >= 'a' && c <= 'z'){
                // 10代表十进制最后一个数字+1
                result += ((c - 97) + 10 )*((int) Math.round(Math.pow(36,(length - i))));
            }
        }
        return result;
    }

    /**
     * 定长补数
     * @param sourceStr 不足定长时前补0
     * @param length 定长
     * @return 定长数字量
     */
    private static String addZeroForString(String sourceStr,int length){
        String result = sourceStr;
        int sourceStrLength = sourceStr.length();
        // Strings already at or above the target length are returned unchanged. Shorter ones are
        // left-padded from a 16-zero prefix, e.g. k with length 4 → 000k, so length must not
        // exceed the input length plus 16.
        if(sourceStrLength < length){
            // 前面拼接0串
            String t = "0000000000000000" + sourceStr;
            // 补到length位
            result = t.substring(t.length()-length);
        }
        return result;
    }

    /**
     * 获取当前年份的前两位
     * @return
     */
    private static String getCurrentYearStr(){
        // Returns the first two digits of the current year, e.g. 20 for any year in the 2000s.
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(currentDate).substring(0,2);
    }

    // 获取当前四位年份
    private static String getCurrentYearStr_Ex(){
        // Returns the full four-digit current year; only the 40-character decode branch uses it.
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(currentDate).substring(0,4);
    }
}
