/*
 * Computes a polygon's size from a closed ring of coordinates using the shoelace sum. GeoFences
 * uses it to give each fence an area figure for ranking, and main prints results for six sample
 * rings.
 */
package com.garnovel.common.cfgpub;

import com.vividsolutions.jts.geom.Coordinate;

public class AreaUtil {

    /**
     * Returns the absolute shoelace sum, which is twice the planar area in squared coordinate
     * units. Because of the absolute value, the result is the same whatever the winding direction
     * and whether x holds longitude or latitude. A null array, or fewer than four points (a
     * triangle plus its closing point), gives 0.
     */
    public static double computeArea(Coordinate[] coordinates) {
        double area = 0.0;
        if (null != coordinates && coordinates.length >= 4) {
            for (int i = 0; i < coordinates.length - 1; i++) {
                Coordinate p1 = coordinates[i];
                Coordinate p2 = coordinates[i + 1];
                // Cross term of consecutive vertices, opposite in sign to the usual x1*y2 - x2*y1;
                // the final Math.abs cancels the sign.
                area += p2.x * p1.y - p1.x * p2.y;
            }
            // Closes the ring from the last point back to the first; when the last point repeats
            // the first, this term is 0. Example: the square (0,0),(1,0),(1,1),(0,1),(0,0) sums to
            // -2 in the loop, the closing term is 0, and the result is 2.
            area += coordinates[0].x * coordinates[coordinates.length - 1].y -
                    coordinates[coordinates.length - 1].x * coordinates[0].y;
            return Math.abs(area);
        } else {
            return area;
        }
    }

    /**
     * Prints results for rings that share three vertices, each given as (longitude, latitude) and
     * closed by repeating its first point.
     */
    public static void main(String[] args) {
        Coordinate[] coordinates1 = {
                new Coordinate(116.323206, 39.997453),
                new Coordinate(116.480158, 39.984629),
                new Coordinate(116.454861, 39.853147),
                new Coordinate(116.312282, 39.854033),
                new Coordinate(116.323206, 39.997453)
        };
        Coordinate[] coordinates2 = {
                new Coordinate(116.323206, 39.997453),
                new Coordinate(116.480158, 39.984629),
                new Coordinate(116.454861, 39.853147),
                new Coordinate(116.312282, 39.854033),
                new Coordinate(116.395645, 39.924453),
                new Coordinate(116.323206, 39.997453)
        };
        Coordinate[] coordinates3 = {
                new Coordinate(116.323206, 39.997453),
                new Coordinate(116.480158, 39.984629),
                new Coordinate(116.454861, 39.853147),
                new Coordinate(116.312282, 39.854033),
                new Coordinate(116.165391, 39.916706),
                new Coordinate(116.323206, 39.997453)
        };
        Coordinate[] coordinates4 = {
                new Coordinate(116.050983, 39.998559),
                new Coordinate(116.480158, 39.984629),
                new Coordinate(116.454861, 39.853147),
                new Coordinate(116.312282, 39.854033),
                new Coordinate(116.050983, 39.998559)
        };
        Coordinate[] coordinates5 = {
                new Coordinate(116.050983, 39.998559),
                new Coordinate(116.480158, 39.984629),
                new Coordinate(116.454861, 39.853147),
                new Coordinate(116.312282, 39.854033),
                new Coordinate(116.114224, 39.850266),
                new Coordinate(116.050983, 39.998559)
        };
        Coordinate[] coordinates6 = {
                new Coordinate(116.050983, 39.998559),
                new Coordinate(116.480158, 39.984629),
                new Coordinate(116.454861, 39.853147),
                new Coordinate(116.312282, 39.854033),
                new Coordinate(116.154468, 39.717636),
                new Coordinate(116.050983, 39.998559)
        };

        System.out.println(computeArea(coordinates1));
        System.out.println(computeArea(coordinates2));
        System.out.println(computeArea(coordinates3));
        System.out.println(computeArea(coordinates4));
        System.out.println(computeArea(coordinates5));
        System.out.println(computeArea(coordinates6));

    }
}
