/*
 * Holds an immutable float coordinate pair. It is parsed from "x,y" strings and OME points through
 * pixelXToMM/pixelYToMM, and formatted for OME point lists and WKT.
 */
package com.jallaro.roi_converter.visiopharm.layer_objects;

import com.jallaro.roi_converter.visiopharm.ImageDimensions;

import java.util.Locale;

public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Expects "x,y". A string without a comma throws ArrayIndexOutOfBoundsException, and any parts
     * after the second are ignored.
     */
    public Point(String point, ImageDimensions dimensions) {
        String[] coords = point.split(",");
        this.x = dimensions.pixelXToMM(Float.parseFloat(coords[0])).floatValue();
        this.y = dimensions.pixelYToMM(Float.parseFloat(coords[1])).floatValue();
    }

    public static Point fromOMERoi(ome.xml.model.Point point, ImageDimensions dimensions) {
        return new Point(
                dimensions.pixelXToMM(point.getX()).floatValue(),
                dimensions.pixelYToMM(point.getY()).floatValue());
    }

    @Override
    public String toString() {
        return String.format("%f,%f", x, y);
    }

    public String toDimensions(ImageDimensions imageDimensions) {
        // Locale.ROOT keeps '.' as the decimal mark, so the comma between the two coordinates
        // stays unambiguous for the String constructor; (12.5, 3), converted unchanged, gives
        // "12.500000,3.000000".
        return String.format(Locale.ROOT, "%f,%f",
                imageDimensions.convertX(this.x),
                imageDimensions.convertY(this.y)
        );
    }

    public String asWKT(ImageDimensions dimensions) {
        // Rounds each coordinate to a whole number and separates the two with a space, giving one
        // WKT coordinate pair.
        return String.format("%.0f %.0f",
                dimensions.convertX(this.x),
                dimensions.convertY(this.y)
        );
    }
}
