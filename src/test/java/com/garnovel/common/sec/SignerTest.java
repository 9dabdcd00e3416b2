package com.garnovel.common.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class SignerTest {
    // sha256 and md5 of "121235k" (coreutils sha256sum / md5sum)
    static final String SHA = "1c77e901b7c6f47e6b26540861aff98ec2bfea253decf334cb5ea447239de92c";
    static final String MD5 = "c73ab79e2dbbb489cf5abdb704036ea5";

    static Signer signer(boolean enableMd5) {
        // Values in key order (a, b, d), zero and empty ones left out, doubles as thousandths: "1" "2" "1235", then the salt.
        return new Signer("k", enableMd5).addString("b", "2").addString("a", "1").addInt("c", 0)
                .addString("e", "").addDouble("d", 1.2345);
    }

    @Test
    void shaAndMd5MatchKnownValues() {
        assertEquals(SHA, signer(false).getShal());
        assertEquals(MD5, signer(false).getMd5());
        assertTrue(signer(false).checkMatch(SHA));
        assertFalse(signer(false).checkMatch(MD5));
        assertTrue(signer(true).checkMatch(MD5));
        assertFalse(signer(true).checkMatch(MD5.replace('c', 'd')));
    }

    @Test
    void nestedSignersAddTheirValuesWithoutSalt() {
        Signer inner = new Signer("ignored").addString("y", "y").addString("x", "x");
        // sha256 of "xy12k"
        String sha = "8b21f1c624c6fe85bce3b888fda666a68c3beef0c0b34ec1e1564b19cf0ed7e4";
        assertEquals(sha, new Signer("k").addObject("a", inner).addLong("b", 12).addLong("z", 0).getShal());
        assertEquals(sha, new Signer("k").addObjectArray("a", List.of(new Signer("").addString("x", "x"),
                new Signer("").addString("y", "y"))).addInt("b", 12).getShal());
        assertEquals(sha, new Signer("k").addObjectArray("a", new Signer[] {inner}).addDouble("b", 0.012).getShal());
    }
}
