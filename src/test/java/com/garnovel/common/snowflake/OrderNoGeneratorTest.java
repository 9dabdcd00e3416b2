package com.garnovel.common.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class OrderNoGeneratorTest {

    @Test
    void orderNumbersAreUniqueAndOrdered() {
        // 7 sequence bits: 128 numbers a millisecond, so 3000 numbers cross many milliseconds.
        OrderNoGenerator generator = new OrderNoGenerator(new IdGenerator(1L, 2L, false, 10L, null, 3L, 2L, 7L));
        String prefix = "315" + new SimpleDateFormat("yyMMddHH").format(new Date());
        Set<String> seen = new HashSet<>();
        long last = -1;
        for (int i = 0; i < 3000; i++) {
            String no = generator.getOrderNo("3", "1", "5", null);
            assertTrue(no.startsWith(prefix.substring(0, 9)), no);
            assertTrue(seen.add(no), no);
            long id = Long.parseLong(no.substring(prefix.length()));
            assertTrue(id > last, no);
            last = id;
        }
        assertTrue(new OrderNoGenerator().getOrderNo("3", "1", "5", "yyyy").startsWith("315" + new SimpleDateFormat("yyyy").format(new Date())));
    }

    @Test
    void layoutLimitsAndClockSteps() {
        long before = System.currentTimeMillis();
        long id = new IdGenerator(5L, 3L, true, 0L, new Date(0), 3L, 2L, 7L).nextId();
        // From high to low: milliseconds since the epoch, datacenter (2 bits), worker (3 bits), sequence (7 bits).
        long millis = id >>> 12;
        assertTrue(millis >= before && millis <= System.currentTimeMillis(), "millis " + millis);
        assertEquals(3, (id >>> 10) & 3);
        assertEquals(5, (id >>> 7) & 7);
        assertTrue((id & 127) < 64);    // a random start lies in the lower half

        assertThrows(IllegalArgumentException.class, () -> new IdGenerator(8L, 0L, false, 0L, null, 3L, 2L, 7L));
        assertThrows(IllegalArgumentException.class, () -> new IdGenerator(0L, 0L, false, 0L, null, 10L, 10L, 10L));

        long[] clock = {1_600_000_000_000L};
        IdGenerator steps = new IdGenerator(0L, 0L, false, 5L, null, 0L, 0L, 1L) {
            @Override
            protected long currentMillis() {
                return clock[0]++;  // every read moves on one millisecond
            }
        };
        long a = steps.nextId();
        clock[0] -= 4;              // back within the tolerance: waited out, still increasing
        long b = steps.nextId();
        assertTrue(b > a);
        clock[0] -= 50;             // too far back
        assertThrows(IllegalStateException.class, steps::nextId);
    }
}
