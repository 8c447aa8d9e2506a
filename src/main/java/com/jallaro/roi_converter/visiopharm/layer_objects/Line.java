/*
 * Represents a straight segment as a start point and an end point, and converts it between a
 * 16-byte record of four floats, an OME-XML Line, a Java2D line and a WKT LineString. fromBytes
 * and writeShapeBytes share the field order start x, start y, end x, end y. Incoming coordinates
 * go through pixelXToMM/pixelYToMM and outgoing ones through convertX/convertY. Unlike Arrow,
 * asOMERoi sets no stroke width.
 */
package com.jallaro.roi_converter.visiopharm.layer_objects;

import com.jallaro.roi_converter.visiopharm.ImageDimensions;
import com.jallaro.roi_converter.visiopharm.LayerConfig;
import com.jallaro.roi_converter.visiopharm.LayerObject;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.nio.ByteBuffer;

import loci.common.RandomAccessOutputStream;

import ome.xml.model.ROI;

public class Line extends LayerObject {
    private final Point start;
    private final Point end;

    public Line(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads four floats from the current position in the buffer's byte order and moves the
     * position on by 16 bytes.
     */
    public static Line fromBytes(ByteBuffer objBuffer) {
        Point start = new Point(
                objBuffer.getFloat(),
                objBuffer.getFloat()
        );
        Point end = new Point(
                objBuffer.getFloat(),
                objBuffer.getFloat()
        );

        return new Line(start, end);
    }

    public static Line fromOMERoi(ome.xml.model.Line line, ImageDimensions dimensions) {
        // The converted values are narrowed to float because Point stores floats, so precision
        // beyond float is dropped.
        Point start = new Point(
                dimensions.pixelXToMM(line.getX1()).floatValue(),
                dimensions.pixelYToMM(line.getY1()).floatValue()
        );
        Point end = new Point(
                dimensions.pixelXToMM(line.getX2()).floatValue(),
                dimensions.pixelYToMM(line.getY2()).floatValue()
        );

        return new Line(start, end);
    }

    @Override
    public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig, int currId) {
        ome.xml.model.Line line = new ome.xml.model.Line();
        line.setX1(imageDimensions.convertX(this.start.x));
        line.setY1(imageDimensions.convertY(this.start.y));
        line.setX2(imageDimensions.convertX(this.end.x));
        line.setY2(imageDimensions.convertY(this.end.y));
        // The Line is added to the inherited shapes list before the call to super.asOMERoi, which
        // returns the ROI.
        shapes.add(line);

        return super.asOMERoi(imageDimensions, layerConfig, currId);
    }

    @Override
    public Shape asShape(ImageDimensions dimensions) {
        return new Line2D.Double(
                dimensions.convertX(this.start.x), dimensions.convertY(this.start.y),
                dimensions.convertX(this.end.x), dimensions.convertY(this.end.y)
        );
    }

    @Override
    public void writeShapeBytes(RandomAccessOutputStream output) throws IOException {
        output.writeFloat(this.start.x);
        output.writeFloat(this.start.y);
        output.writeFloat(this.end.x);
        output.writeFloat(this.end.y);
    }

    @Override
    public String asWKT(ImageDimensions dimensions) {
        // %.0f rounds each coordinate to a whole number, so 12.6 becomes 13.
        return String.format("LineString (%.0f %.0f, %.0f %.0f)",
                dimensions.convertX(this.start.x), dimensions.convertY(this.start.y),
                dimensions.convertX(this.end.x), dimensions.convertY(this.end.y)
        );
    }
}
