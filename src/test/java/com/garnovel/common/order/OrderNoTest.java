/*
 * Round-trips order numbers through OrderNoParseUtils and OrderNoUtils. It generates 42- and
 * 44-character numbers and decodes them back into OrderNoInfo fields, and it also decodes
 * hand-built strings of other lengths. The second test changes the static EnvGlobal.globalProfile
 * to read the environment letter, then restores it in finally, because every test in the JVM
 * shares that field.
 */
package com.garnovel.common.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnovel.common.envconfig.EnvGlobal;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.jupiter.api.Test;

class OrderNoTest {

    /**
     * Compares dates by calendar day in the JVM's default time zone, so the time of day held in a
     * decoded number does not affect the check.
     */
    static String day(Date d) {
        return new SimpleDateFormat("yyyyMMdd").format(d);
    }

    @Test
    void generateThenParseBothLengthsAndShortNo() {
        Date now = new Date();
        // In the 42-character form the guid is everything from index 10 onward, which is 32
        // characters.
        String no42 = OrderNoParseUtils.generateOrderNo("310100", 1);
        assertEquals(42, no42.length());
        OrderNoInfo i42 = OrderNoParseUtils.decode(no42);
        assertEquals("310100", i42.getCityCode());
        assertEquals(1, i42.getOrderType());
        assertEquals(day(now), day(i42.getDate()));
        assertEquals(no42.substring(10), i42.getGuid());

        // Arguments run city, date, product id, order type and source; the asserts below read back
        // 3 as product id, 2 as order type and 35 as source.
        String no44 = OrderNoParseUtils.generatePidOrderNo("440300", now, 3, 2, 35);
        assertEquals(44, no44.length());
        OrderNoInfo i44 = OrderNoParseUtils.decode(no44);
        assertEquals("440300", i44.getCityCode());
        assertEquals(2, i44.getOrderType());
        assertEquals(3, i44.getProductId());
        assertEquals(35, i44.getOrderFrom());
        assertEquals(day(now), day(i44.getDate()));
        // The two extra fields push the guid start from index 10 to 12, so it is again 32
        // characters.
        assertEquals(no44.substring(12), i44.getGuid());

        // The short number is the last 10 characters, since 44 minus 34 is 10.
        assertEquals(no44.substring(34), OrderNoUtils.getShortOrderNo(no44));
    }

    @Test
    void otherLayoutsEnvCharAndEdges() throws Exception {
        String year = new SimpleDateFormat("yyyy").format(new Date());
        // 32: the guid only, with fixed date, city and type.
        OrderNoInfo old = OrderNoParseUtils.decode("0123456789abcdef0123456789abcdef");
        assertEquals("20180930", day(old.getDate()));
        assertEquals("310100", old.getCityCode());
        // 40: yymmdd first, or an upper-case letter then mmdd at 2..5.
        assertEquals(year.substring(0, 2) + "240315", day(OrderNoParseUtils.decode("240315xx" + "g".repeat(32)).getDate()));
        // Both expectations in the 40-character cases are built from today's clock, because decode
        // fills in the century or the whole year from that clock.
        assertEquals(year + "0315", day(OrderNoParseUtils.decode("PX0315xx" + "g".repeat(32)).getDate()));
        // A leading zero of the city code is not restored; product id and source stay 0 unless both are positive.
        OrderNoInfo noPid = OrderNoParseUtils.decode(OrderNoParseUtils.generatePidOrderNo("010100", new Date(), 0, 1, 2));
        assertEquals("10100", noPid.getCityCode());
        assertEquals(0, noPid.getProductId());
        // Unknown lengths decode to nothing; 10 characters or fewer have no short number.
        assertNull(OrderNoParseUtils.decode("abc").getGuid());
        assertEquals("", OrderNoUtils.getShortOrderNo("0123456789"));

        // The saved profile goes back in finally, so later tests see the original value even if an
        // assert here fails.
        String profile = EnvGlobal.globalProfile;
        try {
            EnvGlobal.globalProfile = "prd";
            assertEquals('P', OrderNoParseUtils.generateOrderNo("310100", 1).charAt(0));
            EnvGlobal.globalProfile = "devab";
            assertEquals("D", OrderNoParseUtils.getEnvChar());
            EnvGlobal.globalProfile = "other";
            assertEquals("X", OrderNoParseUtils.getEnvChar());
        } finally {
            EnvGlobal.globalProfile = profile;
        }
    }
}
