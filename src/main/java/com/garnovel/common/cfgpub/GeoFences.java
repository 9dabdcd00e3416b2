/*
 * Wraps a list of fences and indexes them by id. The constructor turns each fence's raw points
 * into closed JTS rings and an area figure, both stored back on the fence. GeoFence polygon
 * containment and RuleUtil area ranking both read what this step writes. The class also offers a
 * latitude/longitude range check and a conversion to H3 GeoCoord values.
 */
package com.garnovel.common.cfgpub;

import com.uber.h3core.util.GeoCoord;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class GeoFences {
    private static final Logger log = LoggerFactory.getLogger(GeoFences.class);
    List<GeoFence> list;
    Map<String, GeoFence> map;

    public GeoFences(List<GeoFence> geoFenceList) {
        this.list = geoFenceList;
        this.map = new HashMap<>();
        // For duplicate ids, the later fence replaces the earlier one in map, while list keeps
        // both.
        for (GeoFence geoFence : geoFenceList) {
            map.put(geoFence.getId(), geoFence);
            List<GeoFence.Point> points = geoFence.getPoints();
            // Fences with fewer than three points in total get no rings and keep their previous
            // proportion.
            if (null != points && points.size() >= 3) {
                // Buckets points by group, keeping each group's input order as the ring's vertex
                // order.
                Map<Integer, List<GeoFence.Point>> groupMap = new HashMap();
                for (GeoFence.Point point : points) {
                    List<GeoFence.Point> list = groupMap.get(point.getGroup());
                    if (CollectionUtils.isEmpty(list)) {
                        list = new ArrayList<>();
                    }
                    list.add(point);
                    groupMap.put(point.getGroup(), list);
                }
                Map<Integer, Coordinate[]> coordinatesMap = new HashMap<>();
                double proportion = 0;
                // Non-type-10 fences add up their group areas, so overlapping groups are counted
                // twice.
                if (geoFence.getGeoFenceType() != 10) {
                    for (Map.Entry<Integer, List<GeoFence.Point>> entry : groupMap.entrySet()) {
                        List<GeoFence.Point> list = entry.getValue();
                        // Groups with fewer than three points are left out of the map.
                        if (!CollectionUtils.isEmpty(list) && list.size() >= 3) {
                            List<Coordinate> coordinateList = new ArrayList<>(list.size());
                            for (GeoFence.Point point : list) {
                                Coordinate coordinate = new Coordinate(point.getLat(), point.getLon());
                                coordinateList.add(coordinate);
                            }
                            // One extra slot holds a copy of the first point because JTS requires
                            // a closed ring. A triangle thus becomes four coordinates and passes
                            // the length > 3 checks in GeoFence.
                            Coordinate[] coordinates = new Coordinate[coordinateList.size() + 1];
                            coordinateList.toArray(coordinates);
                            coordinates[coordinateList.size()] = coordinates[0]; //生成面积集合需要起始点和结束点相同，因此将最后一个点添加与第一个点相同
                            proportion += AreaUtil.computeArea(coordinates);//各个子区域围栏面积（可能重叠）
                            coordinatesMap.put(entry.getKey(), coordinates);
                        }
                    }
                } else {
                    for (Map.Entry<Integer, List<GeoFence.Point>> entry : groupMap.entrySet()) {
                        List<GeoFence.Point> list = entry.getValue();
                        if (!CollectionUtils.isEmpty(list) && list.size() >= 3) {
                            List<Coordinate> coordinateList = new ArrayList<>(list.size());
                            for (GeoFence.Point point : list) {
                                Coordinate coordinate = new Coordinate(point.getLat(), point.getLon());
                                coordinateList.add(coordinate);
                            }
                            Coordinate[] coordinates = new Coordinate[coordinateList.size() + 1];
                            coordinateList.toArray(coordinates);
                            coordinates[coordinateList.size()] = coordinates[0];//生成面积集合需要起始点和结束点相同，因此将最后一个点添加与第一个点相同
                            // For the two groups of a type 10 fence, this gives |area0 - area1| in
                            // either iteration order. For example, areas 4 and 1 give |0-4| = 4,
                            // then |4-1| = 3. With one group, the result is that group's area.
                            proportion = Math.abs(proportion - AreaUtil.computeArea(coordinates));//先取大减小的绝对值
                            coordinatesMap.put(entry.getKey(), coordinates);
                        }
                    }
                }

                geoFence.setCoordinatesMap(coordinatesMap);
                geoFence.setProportion(proportion);
            }
        }
    }


    /**
     * Orders points by ascending group number, returning -1, 0 or 1.
     */
    int comparePoint(GeoFence.Point point1, GeoFence.Point point2) {
        if (point1.getGroup() > point2.getGroup()) {
            return 1;
        } else if (point1.getGroup() < point2.getGroup()) {
            return -1;
        } else {
            return 0;
        }
    }

    public List<GeoFence> getList() {
        return list;
    }

    public Map<String, GeoFence> getMap() {
        return map;
    }

    /**
     * Returns null when the fence is null, has no points, or any point fails isValid. Otherwise it
     * returns one GeoCoord per point, in the same order.
     */
    private List<GeoCoord> convertToGeoCoord(GeoFence geoFence) {
        if (geoFence == null || CollectionUtils.isEmpty(geoFence.getPoints())) {
            return null;
        }

        List<GeoCoord> geoCoords = new ArrayList<>(geoFence.getPoints().size());
        for (GeoFence.Point point : geoFence.getPoints()) {
            if (!isValid(point.getLat(), point.getLon())) {
                log.error("invalid point, geoFence=" + geoFence.getGeoFenceName() + ", point=" + point.toString());
                return null;
            }

            geoCoords.add(new GeoCoord(point.getLat(), point.getLon()));
        }

        return geoCoords;
    }

    /**
     * Accepts only latitudes strictly between 0 and 90 and longitudes strictly between 0 and 180;
     * zero, negative and boundary values are rejected.
     */
    public static boolean isValid(double lat, double lon) {
        if (lon > 0 && lon < 180 && lat > 0 && lat < 90) {
            return true;
        }
        return false;
    }
}
