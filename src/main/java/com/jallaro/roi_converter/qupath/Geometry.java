/*
 * Models a GeoJSON geometry and turns its nested coordinate lists into point lists and WKT polygon
 * strings. getShapeCount infers whether the data is a single polygon or a multipolygon from the
 * length of the first innermost array. getCoordinates, getTotalShapeCount and both asWKT overloads
 * all depend on that same test.
 */
package com.jallaro.roi_converter.qupath;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Geometry {
    private static final Logger log = LoggerFactory.getLogger(Geometry.class);

    @JsonProperty("type") private String type;
    /**
     * For a single polygon the code reads each innermost array as one number, so a point [x, y]
     * appears as two one-element arrays. For a multipolygon each innermost array is a whole [x, y]
     * point.
     */
    @JsonProperty("coordinates") private List<List<List<Double[]>>> coordinates;
    @JsonProperty("isEllipse") private boolean isEllipse;

    public String getType() {
        return type;
    }

    public int[] getShapeCount() {
        // An innermost array of length 2 marks the multipolygon layout; an empty coordinate list
        // makes these get calls throw. Example: a polygon with an outer ring and one hole gives
        // {2}, and a multipolygon of two polygons with 1 and 3 rings gives {1, 3}.
        boolean multiPolygon = coordinates.get(0).get(0).get(0).length == 2;
        if (!multiPolygon) {
            return new int[] {coordinates.size()};
        } else {
            int[] size = new int[coordinates.size()];
            for (int i=0; i<size.length; i++) {
                size[i] = coordinates.get(i).size();
            }
            return size;
        }
    }

    /**
     * Example: shape counts {1, 3} sum to 4 rings in total.
     */
    public int getTotalShapeCount() {
        int[] shapeCount = getShapeCount();
        int total = 0;
        for (int c : shapeCount) {
            total += c;
        }
        return total;
    }

    public List<Double[]> getCoordinates(int containerIndex, int shapeIndex) {
        // In the single-polygon layout containerIndex is ignored, and new [x, y] arrays are built
        // from each point's two one-element arrays. The multipolygon branch returns the stored
        // ring list itself.
        boolean multiPolygon = coordinates.get(0).get(0).get(0).length == 2;
        if (!multiPolygon) {
            ArrayList<Double[]> coords = new ArrayList<Double[]>();
            for (List<Double[]> p : coordinates.get(shapeIndex)) {
                Double[] point = {p.get(0)[0], p.get(1)[0]};
                coords.add(point);
            }
            return coords;
        }
        return coordinates.get(containerIndex).get(shapeIndex);
    }

    public boolean isEllipse() {
        return isEllipse;
    }

    /**
     * Writes one ring, rounding each coordinate to a whole number with %.0f. Example: points (1.4,
     * 2.6) and (3, 4) give "Polygon ((1 3, 3 4))".
     */
    public String asWKT(int containerIndex, int shapeIndex) {
        StringBuffer polygon = new StringBuffer();
        for (Double[] p : getCoordinates(containerIndex, shapeIndex)) {
            if (polygon.length() > 0) {
                polygon.append(", ");
            }
            polygon.append(String.format("%.0f %.0f", p[0], p[1]));
        }
        // The prefix is inserted only after the loop, so the length check above sees point text
        // alone.
        polygon.insert(0, "Polygon ((");
        polygon.append("))");
        return polygon.toString();
    }

    /**
     * Puts every ring of one container into a single polygon, giving "Polygon ((ring0), (ring1))"
     * for two rings.
     */
    public String asWKT(int containerIndex) {
        StringBuffer polygon = new StringBuffer("Polygon (");

        int shapeCount = getShapeCount()[containerIndex];
        for (int shape=0; shape<shapeCount; shape++) {
            polygon.append("(");
            List<Double[]> points = getCoordinates(containerIndex, shape);
            for (int i=0; i<points.size(); i++) {
                if (i > 0) {
                    polygon.append(", ");
                }
                Double[] p = points.get(i);
                polygon.append(String.format("%.0f %.0f", p[0], p[1]));
            }
            polygon.append(")");
            if (shape < shapeCount - 1) {
                polygon.append(", ");
            }
        }

        polygon.append(")");
        return polygon.toString();
    }

}
