package com.garnovel.common.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class StrategyIdTest {

    @Test
    void decodeGivesDriverThenPassengerKid() {
        StrategyIdInfo decoupled = StrategyIdParseUtils.decode("d1, p2");
        assertTrue(decoupled.isDecoupling());
        List<KidInfo> kids = decoupled.getKidInfos();
        assertEquals(List.of("d1", 1, "p2", 2),
                List.of(kids.get(0).getKid(), kids.get(0).getUserType(), kids.get(1).getKid(), kids.get(1).getUserType()));

        StrategyIdInfo shared = StrategyIdParseUtils.decode("k9");
        assertFalse(shared.isDecoupling());
        assertEquals(List.of("k9", "k9"), List.of(shared.getKidInfos().get(0).getKid(), shared.getKidInfos().get(1).getKid()));
    }

    @Test
    void estimateIdSuffixesAndAppIdConversion() {
        assertNull(StrategyIdParseUtils.decode("").getKidInfos());
        // More than two parts are not decoupled: the first kid serves both roles.
        assertEquals(2, StrategyIdParseUtils.decode("a,b,c").getKidInfos().size());
        assertFalse(StrategyIdParseUtils.decode("a,b,c").isDecoupling());

        String id38 = "x".repeat(38);
        assertEquals(Constant.NULL_EXCEPTION, StrategyIdParseUtils.estimateIdParse(null));
        assertEquals(Constant.ORIGIN_VERSION, StrategyIdParseUtils.estimateIdParse(id38.substring(1)));
        assertEquals(Constant.DECOUPLING_VERSION, StrategyIdParseUtils.estimateIdParse(id38 + "1"));

        EstimateIdParam p = StrategyIdParseUtils.commonEstimateIdParse(id38 + "71");
        assertEquals("1", p.getDecouplingMark());
        assertEquals("7", p.getFixedMark());
        assertEquals("decouplingMark:0,fixedMark:0", StrategyIdParseUtils.commonEstimateIdParse("short").toString());
        assertEquals("decouplingMark:-1,fixedMark:0", StrategyIdParseUtils.commonEstimateIdParse(null).toString());

        // Not enterprise, or a public-cloud order crowd (2, the default without enterprise): the app id stays.
        assertEquals("up", AppIdConvertUtils.convert("up", 0, 1));
        assertEquals("up", AppIdConvertUtils.convert("up", 0, 1, 0));
        assertEquals("saic_car", AppIdConvertUtils.convert("up", 1, 1));
        assertEquals("saic_car", AppIdConvertUtils.convert("up", 0, 1, 1));
        assertEquals("saic_com", AppIdConvertUtils.convert("saic_car", 1, 2));
        assertEquals("banma", AppIdConvertUtils.convert("banma", 1, 2, 0));
        assertEquals("", AppIdConvertUtils.convert("up", 1, 9));
    }
}
