/*
 * Holds one geographic fence and tests whether a latitude/longitude falls inside it. Polygon
 * fences use coordinatesMap, which GeoFences fills from the points grouped by Point.group, with
 * each Coordinate holding latitude as x and longitude as y. Type 3 fences are circles around the
 * center with a radius in meters. Type 10 fences are an outer polygon minus an inner one.
 * proportion carries the area figure from GeoFences, which RuleUtil uses to rank fences.
 */
package com.garnovel.common.cfgpub;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;
import java.util.Map;

public class GeoFence {
    private String id;
    private String cityCode;
    private String geoFenceName;
    private String areaCode;
    private int geoFenceType;
    private int geoLevel;
    private double centerLon;
    private double centerLat;
    private int radius;
    private List<Point> points;
    /**
     * Maps each group number to its closed ring; stays null until GeoFences builds it.
     */
    private Map<Integer, Coordinate[]> coordinatesMap;
    /**
     * The sum of the group areas, or for type 10 the difference of the two; see GeoFences.
     */
    private double proportion;
    private String combineId;       // 子围栏id的组合
    private String regionLevel;     // 区域级别

    public double getProportion() {
        return proportion;
    }

    public void setProportion(double proportion) {
        this.proportion = proportion;
    }

    public static class Point {
        private double lon;
        private double lat;
        private int group; // 多边形区块序号(只用于内部处理)

        public Point() {

        }

        /**
         * Latitude comes before longitude in both constructors, so swapped arguments silently
         * transpose the point.
         */
        public Point(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public Point(double lat, double lon, int group) {
            this.lat = lat;
            this.lon = lon;
            this.group = group;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public int getGroup() {
            return group;
        }

        public void setGroup(int group) {
            this.group = group;
        }

        @Override
        public String toString() {
            return "lat=" + lat + ",lon=" + lon;
        }
    }

    /**
     * True when the point lies strictly inside any group's polygon; under JTS rules a point on an
     * edge is not within. Rings of three or fewer coordinates are skipped because JTS cannot build
     * a polygon from them. A fence with no map yields false.
     */
    public boolean contains(double lat, double lon) {
        if (null == this.coordinatesMap) {
            return false;
        }
        // Built as (lat, lon) to match the axis order GeoFences uses for the rings.
        Coordinate coordinate = new Coordinate(lat, lon);
        for (Coordinate[] coordinates : this.coordinatesMap.values()) {
            if (null != coordinates && coordinates.length > 3) {
                if (JTSGeometryUtil.intersects(coordinates, coordinate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Haversine great-circle distance from the center on a sphere of radius 6378.137 km, converted
     * to meters and compared with radius inclusively; only type 3 fences can return true. Example:
     * a point 0.001 degrees of latitude north of the center is about 111 m away. It is inside when
     * radius is 120 but not when it is 100.
     */
    public boolean containsCircle(double lat, double lon) {
        if (this.geoFenceType != 3) {
            return false;
        }

        double r = lat * Math.PI / 180;
        double r_c = this.centerLat * Math.PI / 180;
        double a = r - r_c;
        double b = lon * Math.PI / 180 - this.centerLon * Math.PI / 180;
        double dis = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(r) * Math.cos(r_c) * Math.pow(Math.sin(b / 2), 2)));
        dis = dis * 6378.137 * 1000;
        if (dis <= this.radius) {
            return true;
        }
        return false;
    }

    /**
     * Only type 10 fences with exactly two rings qualify. The point must be inside ring 1 (outer)
     * and not inside ring 0 (inner). A point on the inner ring's edge is not within that ring, so
     * it counts when it lies within the outer ring.
     */
    public boolean containsComposite(double lat, double lon) {
        if (this.geoFenceType != 10) {
            return false;
        }
        if (null == this.coordinatesMap || this.coordinatesMap.size() != 2) {  // 需要两个多边形
            return false;
        }
        // Keys 0 and 1 must be the group numbers; any other pair of keys leaves a lookup null and
        // returns false.
        Coordinate[] coordinatesInner = this.coordinatesMap.get(0);
        Coordinate[] coordinatesOuter = this.coordinatesMap.get(1);
        Coordinate coordinate = new Coordinate(lat, lon);
        if (null != coordinatesInner && coordinatesInner.length > 3 && null != coordinatesOuter && coordinatesOuter.length > 3) {
            // 需要被大多边形包含 且 不被小多边形包含
            if (!JTSGeometryUtil.intersects(coordinatesInner, coordinate) && JTSGeometryUtil.intersects(coordinatesOuter, coordinate)) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getGeoFenceName() {
        return geoFenceName;
    }

    public void setGeoFenceName(String geoFenceName) {
        this.geoFenceName = geoFenceName;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public Map<Integer, Coordinate[]> getCoordinatesMap() {
        return coordinatesMap;
    }

    public void setCoordinatesMap(Map<Integer, Coordinate[]> coordinatesMap) {
        this.coordinatesMap = coordinatesMap;
    }

    public double getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(double centerLon) {
        this.centerLon = centerLon;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(double centerLat) {
        this.centerLat = centerLat;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getGeoFenceType() {
        return geoFenceType;
    }

    public void setGeoFenceType(int geoFenceType) {
        this.geoFenceType = geoFenceType;
    }

    public int getGeoLevel() {
        return geoLevel;
    }

    public void setGeoLevel(int geoLevel) {
        this.geoLevel = geoLevel;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCombineId() {
        return combineId;
    }

    public void setCombineId(String combineId) {
        this.combineId = combineId;
    }

    public String getRegionLevel() {
        return regionLevel;
    }

    public void setRegionLevel(String regionLevel) {
        this.regionLevel = regionLevel;
    }
}
