package com.jallaro.roi_converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ome.xml.model.MapPair;
import ome.xml.model.Rectangle;
import ome.xml.model.primitives.Color;

/**
 * Rules shared by the format helpers: exclusion ROI names, map annotation pairs and colours.
 */
public class ConversionHelper {

    /**
     * The last word of an exclusion ROI's name.
     */
    public static final String EXCLUSION_SUFFIX = " Exclusion";

    /**
     * @param name the name of the ROI that is excluded from
     * @return the name of the exclusion ROI, e.g. "Tumor Exclusion" for "Tumor"
     */
    public static String getExclusionROIName(String name) {
        return name + EXCLUSION_SUFFIX;
    }

    /**
     * A null name is never an exclusion name, and "TumorExclusion" is not one either because the
     * suffix includes its leading space.
     */
    public static boolean isExclusionROI(String name) {
        return name != null && name.endsWith(EXCLUSION_SUFFIX);
    }

    /**
     * @return the name without its exclusion suffix, or the name itself if it has none
     */
    public static String getBaseROIName(String name) {
        if (isExclusionROI(name)) {
            // Only the suffix's own length is cut, so " Exclusion" alone gives an empty base name.
            return name.substring(0, name.length() - EXCLUSION_SUFFIX.length());
        }
        return name;
    }

    /**
     * @return the key-value pairs as OME map pairs, sorted by key
     */
    public List<MapPair> getOmeMapPairs(HashMap<String, String> pairs) {
        List<MapPair> mapPairs = new ArrayList<MapPair>();
        // The TreeMap orders the pairs by key, whatever the HashMap's iteration order; a null map
        // or a null key throws.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(pairs).entrySet()) {
            mapPairs.add(new MapPair(e.getKey(), e.getValue()));
        }
        return mapPairs;
    }

    /**
     * @param xs the points' x coordinates
     * @param ys the points' y coordinates, in the same order
     * @return the rectangle that spans the points
     */
    public Rectangle getBoundingRectangle(double[] xs, double[] ys) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        // Not Double.MIN_VALUE, which is the smallest positive double and would be wrong for
        // negative coordinates.
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // ys must be at least as long as xs. For example, xs {10, 30} and ys {20, 60} give x 10, y
        // 20, width 20, height 40.
        for (int i = 0; i < xs.length; i++) {
            minX = Math.min(minX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxX = Math.max(maxX, xs[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        Rectangle rectangle = new Rectangle();
        rectangle.setX(minX);
        rectangle.setY(minY);
        rectangle.setWidth(maxX - minX);
        rectangle.setHeight(maxY - minY);
        return rectangle;
    }

    /**
     * @param color packed colour
     * @param bgr true if red is in the low byte, then green, then blue; false for 0xRRGGBB
     * @return the opaque OME colour
     */
    public Color getOMEColorFromInt(int color, boolean bgr) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // 0x0000FF gives red 255 with bgr and blue 255 without it.
        if (bgr) {
            int low = red;
            red = blue;
            blue = low;
        }
        return new Color(red, green, blue, 255);
    }
}
