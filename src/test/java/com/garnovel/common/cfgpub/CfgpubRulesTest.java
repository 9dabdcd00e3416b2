/*
 * Checks rule lookup in cfgpub. TimeAreaBasedRules matches rules by key fields, a time window and
 * a geo fence. TimeBasedRules matches by keys and time, and BaseRules by keys with a "0" wildcard
 * and a default. Rule windows are built as formatted times relative to a single NOW. Conditions
 * carry the key values, a point and an optional current time. The last test checks the H3 and JTS
 * helpers on fixed coordinates.
 */
package com.garnovel.common.cfgpub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uber.h3core.util.GeoCoord;
import com.vividsolutions.jts.geom.Coordinate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CfgpubRulesTest {

    /**
     * NOW is in seconds and fixed when the class loads, so every window built by at and every
     * queried time share one base.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    static final long DAY = 24 * 3600;

    /** A rule with key names "city" and "area", with an area and a window given relative to NOW in seconds. */
    static class Rule implements TimeAreaBasedRule {
        final String city;
        final String area;
        final String begin;
        final String end;

        /**
         * from and to are offsets from NOW in seconds. Rule("sh", "p", -3600, 3600) is live from
         * one hour before NOW until one hour after.
         */
        Rule(String city, String area, long from, long to) {
            this.city = city;
            this.area = area;
            this.begin = at(from);
            this.end = at(to);
        }

        /**
         * Only the key names "city" and "area" are answered; any other key gives null.
         */
        public String getValue(String key) { return "city".equals(key) ? city : "area".equals(key) ? area : null; }
        public String getArea() { return area; }
        public String getBeginTime() { return begin; }
        public String getEndTime() { return end; }
    }

    /**
     * The formatted time uses the JVM's default time zone, like any other SimpleDateFormat without
     * a zone set.
     */
    static String at(long offsetSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((NOW + offsetSeconds) * 1000));
    }

    static Condition cond(String city, double lat, double lon) {
        return new Condition().put("city", city).put(RuleUtil.LAT, lat).put(RuleUtil.LON, lon);
    }

    /** A fence with one square ring per group; each square is {latFrom, lonFrom, latTo, lonTo}. */
    static GeoFence fence(String id, int type, double[]... squares) {
        // Each square becomes four corners tagged with its group index g, taken in turn around the
        // rectangle, so a fence with several squares has one ring per group.
        GeoFence f = new GeoFence();
        f.setId(id);
        f.setGeoFenceType(type);
        List<GeoFence.Point> points = new ArrayList<>();
        for (int g = 0; g < squares.length; g++) {
            double[] s = squares[g];
            points.addAll(Arrays.asList(new GeoFence.Point(s[0], s[1], g), new GeoFence.Point(s[0], s[3], g),
                    new GeoFence.Point(s[2], s[3], g), new GeoFence.Point(s[2], s[1], g)));
        }
        f.setPoints(points);
        return f;
    }

    /**
     * SMALL lies wholly inside BIG: latitude 31.1–31.2 is within 31.0–31.4, and longitude
     * 121.3–121.4 is within 121.2–121.6.
     */
    static final double[] BIG = {31.0, 121.2, 31.4, 121.6};
    static final double[] SMALL = {31.1, 121.3, 31.2, 121.4};

    static GeoFence circle(String id, double lat, double lon, int radius) {
        GeoFence f = new GeoFence();
        f.setId(id);
        f.setGeoFenceType(3);
        f.setCenterLat(lat);
        f.setCenterLon(lon);
        f.setRadius(radius);
        return f;
    }

    @Test
    void rulesMatchByKeyTimeAndPolygonFence() {
        GeoFences fences = new GeoFences(List.of(fence("p", 1, BIG)));
        Rule inP = new Rule("sh", "p", -3600, 3600);
        Rule anywhere = new Rule("sh", "0", -3600, 3600);
        Rule later = new Rule("sh", "0", 3600, 7200);
        TimeAreaBasedRules<Rule> rules = new TimeAreaBasedRules<>(new String[] {"city"},
                new ArrayList<>(List.of(anywhere, inP, later)), fences);

        // The point (31.3, 121.5) lies in BIG, and the fenced rule wins over the "0" rule even
        // though that rule comes first in the list.
        assertSame(inP, rules.findRule(cond("sh", 31.3, 121.5)));
        assertSame(anywhere, rules.findRule(cond("sh", 30.0, 121.5)));
        // At NOW + 5400 s the first two rules have ended at +3600, and later's window from +3600
        // to +7200 holds.
        assertSame(later, rules.findRule(cond("sh", 31.3, 121.5).put(RuleUtil.CURRENT_TIME, at(5400))));
        assertNull(rules.findRule(cond("bj", 31.3, 121.5)));
    }

    @Test
    void circleAndCompositeFencesMatchTheirOwnShape() {
        // Type 10 joins SMALL as group 0 and BIG as group 1. The assertions below treat the inner
        // square as a hole in the outer one.
        GeoFences fences = new GeoFences(List.of(circle("c", 31.2, 121.5, 1000), fence("ring", 10, SMALL, BIG)));
        Rule inCircle = new Rule("sh", "c", -3600, 3600);
        Rule inRing = new Rule("hz", "ring", -3600, 3600);
        TimeAreaBasedRules<Rule> rules = new TimeAreaBasedRules<>(new String[] {"city"},
                new ArrayList<>(List.of(inCircle, inRing)), fences);

        // 0.0045° of latitude is about 0.0045 × 111 km, roughly 500 m, which is inside the 1000 m
        // radius. 0.02° is about 2.2 km, which is outside it.
        assertSame(inCircle, rules.findRule(cond("sh", 31.2045, 121.5)));   // about 500 m from the centre
        assertNull(rules.findRule(cond("sh", 31.22, 121.5)));               // about 2.2 km
        assertSame(inRing, rules.findRule(cond("hz", 31.3, 121.5)));        // inside the outer ring only
        assertNull(rules.findRule(cond("hz", 31.15, 121.35)));              // in the hole
    }

    @Test
    void rulesBeyondTheThreeDayHorizonAreNotIndexed() {
        // The window opens four days ahead, beyond the three days the rule sets index. Querying at
        // four days plus an hour, inside the window, therefore finds nothing in either kind of
        // rule set.
        Rule farArea = new Rule("sh", "0", 4 * DAY, 5 * DAY);
        TimeAreaBasedRules<Rule> areaRules = new TimeAreaBasedRules<>(new String[] {"city"},
                new ArrayList<>(List.of(farArea)), new GeoFences(List.of()));
        TimeBasedRules<Rule> timeRules = new TimeBasedRules<>(new String[] {"city"}, List.of(farArea));
        Condition at4Days = new Condition().put("city", "sh").put(RuleUtil.CURRENT_TIME, at(4 * DAY + 3600));

        assertNull(areaRules.findRule(at4Days));
        assertNull(timeRules.findRule(at4Days));
    }

    @Test
    void priorityWildcardsAndHalfOpenWindows() {
        // BaseRules: the exact key beats the wildcard "0", then the default.
        Rule shX = new Rule("sh", "x", 0, 0);
        Rule sh0 = new Rule("sh", "0", 0, 0);
        // The window times of these rules are irrelevant here, because BaseRules matches only on
        // city and area.
        BaseRules<Rule> base = new BaseRules<>(new String[] {"city", "area"}, List.of(shX, sh0));
        Rule dflt = new Rule("?", "?", 0, 0);
        assertSame(shX, base.findRule(new Condition().put("city", "sh").put("area", "x"), dflt));
        // Area y has no exact rule, so the wildcard "0" rule for sh answers. For bj nothing
        // matches and the passed default is returned.
        assertSame(sh0, base.findRule(new Condition().put("city", "sh").put("area", "y"), dflt));
        assertSame(dflt, base.findRule(new Condition().put("city", "bj").put("area", "x"), dflt));

        // Within one key: the smaller fence first, then the larger, then no area.
        GeoFences fences = new GeoFences(List.of(fence("big", 1, BIG), fence("small", 1, SMALL)));
        Rule big = new Rule("sh", "big", -3600, 3600);
        Rule small = new Rule("sh", "small", -3600, 3600);
        Rule none = new Rule("sh", "", -3600, 3600);
        TimeAreaBasedRules<Rule> rules = new TimeAreaBasedRules<>(new String[] {"city"},
                new ArrayList<>(List.of(none, big, small)), fences);
        // The point (31.15, 121.35) is inside both squares, so the rules come back ordered small,
        // big, none, regardless of the order in the list.
        assertEquals(List.of(small, big, none), rules.findRules(cond("sh", 31.15, 121.35)));
        assertEquals(List.of(big, none), rules.findRules(cond("sh", 31.3, 121.5)));
        assertSame(none, rules.findRule(new Condition().put("city", "sh")));    // no point: only no-area rules

        // The window is [begin, end): a rule is gone at its end time.
        Rule first = new Rule("sh", "0", -3600, 600);
        Rule second = new Rule("sh", "0", 600, 3600);
        TimeBasedRules<Rule> timed = new TimeBasedRules<>(new String[] {"city"}, List.of(first, second));
        // first ends at +600 and second begins at +600, so +599 gives first and +600 gives second.
        assertSame(first, timed.findRule(new Condition().put("city", "sh").put(RuleUtil.CURRENT_TIME, at(599))));
        assertSame(second, timed.findRule(new Condition().put("city", "sh").put(RuleUtil.CURRENT_TIME, at(600))));
    }

    @Test
    void h3AndJtsHelpers() {
        double lat = 31.2304, lon = 121.4737;
        String cell = UberH3Util.geoToH3AddressRes9(lat, lon);
        GeoCoord centre = UberH3Util.h3ToGeo(cell);
        assertTrue(Math.abs(centre.lat - lat) < 0.005 && Math.abs(centre.lng - lon) < 0.005);
        Set<String> ring = UberH3Util.getNeighbours(cell, 1);
        // A ring of distance 1 holds the cell itself and its six neighbours.
        assertEquals(7, ring.size());
        assertTrue(ring.contains(cell));
        // Taking the res-9 cell's parent at res 7 must give the same cell as indexing the point
        // directly at res 7.
        assertEquals(UberH3Util.geoToH3(lat, lon, 7), UberH3Util.h3ToParent(UberH3Util.geoToH3(lat, lon, 9), 7));

        // V1 keeps no res-8 cell whose res-7 parent is already there.
        List<GeoCoord> square = List.of(new GeoCoord(31.1, 121.3), new GeoCoord(31.1, 121.5),
                new GeoCoord(31.3, 121.5), new GeoCoord(31.3, 121.3));
        Set<Long> v1 = UberH3Util.getInnerH3sV1(square);
        assertTrue(v1.containsAll(UberH3Util.getInnerH3sRes7(square)));
        for (long h : v1) {
            long parent7 = UberH3Util.h3ToParent(h, 7);
            // h counts as a res-8 cell when its res-8 parent is itself and its res-7 parent
            // differs from it.
            boolean res8 = parent7 != h && UberH3Util.h3ToParent(h, 8) == h;
            assertFalse(res8 && v1.contains(parent7));
        }

        Coordinate[] unit = {new Coordinate(0, 0), new Coordinate(1, 0), new Coordinate(1, 1), new Coordinate(0, 1), new Coordinate(0, 0)};
        // The test expects 2.0, within 1e-9, for this closed ring of five coordinates around the
        // unit square.
        assertEquals(2.0, AreaUtil.computeArea(unit), 1e-9);
        assertTrue(JTSGeometryUtil.intersects(unit, new Coordinate(0.5, 0.5)));
        assertFalse(JTSGeometryUtil.intersects(unit, new Coordinate(1, 0.5)));     // on the edge
    }
}
