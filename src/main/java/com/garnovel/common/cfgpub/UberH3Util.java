/*
 * Static helpers around a single H3Core instance that turn coordinates into H3 cells and back,
 * list neighbouring cells, and cover polygons with cells. The instance is created once in the
 * static initializer. If that throws IOException, only the stack trace is printed and h3 stays
 * null, so every later call fails with a NullPointerException. The getInnerH3s variants differ
 * only in how they shrink the resolution-9 cover of a polygon.
 */
package com.garnovel.common.cfgpub;

import com.uber.h3core.H3Core;
import com.uber.h3core.util.GeoCoord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class UberH3Util {

    private static H3Core h3;

    static {
        try {
            h3 = H3Core.newInstance();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String geoToH3AddressRes9(double lat, double lon) {
        return h3.geoToH3Address(lat, lon, 9);
    }

    public static String geoToH3Address(double lat, double lon, int index) {
        return h3.geoToH3Address(lat, lon, index);
    }

    public static Long geoToH3(double lat, double lon, int index) {
        return h3.geoToH3(lat, lon, index);
    }

    public static List<Long> geoToH3Res789(double lat, double lon) {
        List<Long> l = new ArrayList<>(3);
        // Cells are added coarsest first: resolutions 7, 8, then 9.
        l.add(geoToH3(lat, lon, 7));
        l.add(geoToH3(lat, lon, 8));
        l.add(geoToH3(lat, lon, 9));
        return l;
    }

    public static GeoCoord h3ToGeo(String hexAddress) {
        GeoCoord geoCoord = h3.h3ToGeo(hexAddress);
        return geoCoord;
    }

    public static Set<String> getNeighbours(String hexAddr, int loop) {
        // kRing returns the origin plus all cells within loop steps, so loop 1 gives the cell and
        // its ring; the set drops any duplicates.
        List<String> list = h3.kRing(hexAddr, loop);
        Set<String> set = new HashSet<>(list);
        return set;
    }

    public static List<String> h3ToGeoBoundary(String hexAddress) {
        List<GeoCoord> geoCoords = h3.h3ToGeoBoundary(hexAddress);
        // Each boundary vertex becomes a "lat,lng" string in degrees.
        List<String> list = geoCoords.stream().map(g -> g.lat + "," + g.lng).collect(Collectors.toList());
        return list;
    }

    public static List<String> getHexagonCoordinates(double lat, double lng, int level) {
        String hexAddress = geoToH3Address(lat, lng, level);
        List<GeoCoord> geoCoords = h3.h3ToGeoBoundary(hexAddress);
        List<String> list = geoCoords.stream().map(g -> g.lat + "," + g.lng).collect(Collectors.toList());
        return list;
    }

    /**
     * 获取多边形内的h3
     */
    public static List<Long> polyfill(List<GeoCoord> points, List<List<GeoCoord>> holes, int res) {
        return h3.polyfill(points, holes, res);
    }

    /**
     * 得到指定层的父
     */
    public static Long h3ToParent(long hex, int res) {
        return h3.h3ToParent(hex, res);
    }

    /**
     * V0版本，多边形内的9级H3
     */
    public static Set<Long> getInnerH3s(List<GeoCoord> points) {
        List<Long> hex9 = h3.polyfill(points, null, 9);

        // LinkedHashSet keeps polyfill order while dropping duplicates.
        Set<Long> all = new LinkedHashSet<>(hex9);
        return all;
    }

    /**
     * V1版本，7级H3加上不被上一级包含的8级和9级H3
     */
    public static Set<Long> getInnerH3sV1(List<GeoCoord> points) {
        List<Long> hex7 = h3.polyfill(points, null, 7);
        List<Long> hex8 = h3.polyfill(points, null, 8);
        List<Long> hex9 = h3.polyfill(points, null, 9);

        Set<Long> set8 = new LinkedHashSet<>(hex8);
        Set<Long> set7 = new LinkedHashSet<>(hex7);
        // A resolution-9 cell is dropped when its resolution-8 parent is in the full resolution-8
        // cover. For example, if parent P is in hex8, all P's children in hex9 go, and the ones
        // whose parent lies outside hex8 stay.
        List<Long> hex9Temp = excludeInParent(hex9, set8, 8);
        // Likewise, resolution-8 cells whose resolution-7 parent is already in hex7 are dropped,
        // leaving hex7 plus only the finer edge cells.
        List<Long> hex8Temp = excludeInParent(hex8, set7, 7);

        Set<Long> all = new LinkedHashSet<>();
        all.addAll(hex7);
        all.addAll(hex8Temp);
        all.addAll(hex9Temp);

        return all;
    }

    /**
     * V2版本，用H3自带紧凑方式压缩
     */
    public static Set<Long> getInnerH3sV2(List<GeoCoord> points) {
        List<Long> hex9 = h3.polyfill(points, null, 9);
        // compact replaces each complete set of sibling cells with their parent, repeating upward,
        // so the result mixes resolutions but covers the same area.
        List<Long> newHex = h3.compact(hex9);

        Set<Long> all = new LinkedHashSet<>();
        all.addAll(newHex);
        return all;
    }

    /**
     * 多边形内的7级H3
     */
    public static Set<Long> getInnerH3sRes7(List<GeoCoord> points) {
        List<Long> hex7 = h3.polyfill(points, null, 7);

        Set<Long> all = new HashSet<Long>();
        all.addAll(hex7);

        return all;
    }

    static List<Long> excludeInParent(List<Long> hexList, Set<Long> parentSet, int level) {
        List<Long> hexTemp = new ArrayList<Long>();
        for (Long hex : hexList) {
            // level is the parent's resolution, which must be coarser than the cell's own for
            // h3ToParent.
            if (!containedByParent(parentSet, hex, level)) {
                hexTemp.add(hex);
            }
        }

        return hexTemp;
    }

    static boolean containedByParent(Set<Long> parentSet, Long hex, int level) {
        Long parent = h3.h3ToParent(hex, level);
        return parentSet.contains(parent);
    }

}
