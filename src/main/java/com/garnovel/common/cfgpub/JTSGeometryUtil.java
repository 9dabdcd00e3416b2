/*
 * Wraps JTS point-in-polygon testing around one shared GeometryFactory. Its main times repeated
 * tests and checks whether two sample polygons overlap.
 */
package com.garnovel.common.cfgpub;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

public class JTSGeometryUtil {

    /**
     * Shared by every call and used only to build geometries.
     */
    private static GeometryFactory fact = new GeometryFactory();

    /**
     * 方法描述：判断坐标是否在当前所在服务区的polygon中
     *
     * @param coordinates :判断区域
     * @param coord       :用户所选坐标
     * @return 坐标在polygon中则返回true
     */
    public static boolean intersects(Coordinate[] coordinates, Coordinate coord) {
        // A non-empty array must form a closed ring of at least four coordinates, or polygon
        // creation throws. within is true only for a point in the interior, so a point on an edge
        // or vertex returns false.
        Point vvPoint = fact.createPoint(coord);
        Polygon polygon = fact.createPolygon(coordinates);
        return vvPoint.within(polygon);
    }

    public static void main(String[] args) {
        Coordinate[] coordinates1 =
                {
                        new Coordinate(39.954713, 116.378901),
                        new Coordinate(39.955488, 116.441135),
                        new Coordinate(39.914880, 116.442429),
                        new Coordinate(39.906910, 116.380913),
                        new Coordinate(39.954713, 116.378901)//此点必须跟第一个点相同
                };

        Coordinate[] coordinates2 =
                {
                        new Coordinate(118.9, 33.8),
                        new Coordinate(120.8, 33.8),
                        new Coordinate(120.8, 32.6),
                        new Coordinate(118.9, 32.6),
                        new Coordinate(118.9, 33.8)//此点必须跟第一个点相同
                };

        Coordinate coordinate3 = new Coordinate(39.931259, 116.405059);
        // Repeats the test 20 times; each line prints the result immediately followed by the
        // elapsed milliseconds, with no separator.
        for (int i = 0; i < 20; i++) {
            long begin = System.currentTimeMillis();
            boolean flag = JTSGeometryUtil.intersects(coordinates1, coordinate3);
            long end = System.currentTimeMillis();
            System.out.println("判断坐标是否包含：" + flag + (end - begin));
        }

        Geometry g1 = new GeometryFactory().createPolygon(coordinates1);
        Geometry g2 = new GeometryFactory().createPolygon(coordinates2);
        // Polygon-to-polygon intersects is true when the shapes share any point, boundaries
        // included, unlike the within test above.
        boolean isIter = g1.intersects(g2);
        System.out.println("does g1 intersects g2?" + isIter);


    }
}
