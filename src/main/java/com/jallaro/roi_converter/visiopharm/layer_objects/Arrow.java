/*
 * Represents an arrow as a head point and a tail point, and converts it between a 16-byte binary
 * record, an OME-XML Line, a Java2D line and a WKT LineString. fromBytes and writeShapeBytes use
 * the same field order, so a record that is read and then written keeps its layout. fromOMERoi
 * passes pixel coordinates through pixelXToMM/pixelYToMM, and the output methods pass stored
 * coordinates back through convertX/convertY. asOMERoi adds its Line to the inherited shapes list,
 * lets the superclass build the ROI, and then sets a stroke width from the shaft length.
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

import ome.units.UNITS;
import ome.units.quantity.Length;
import ome.xml.model.ROI;

public class Arrow extends LayerObject {
    private final Point head;
    private final Point tail;

    public Arrow(Point head, Point tail) {
        this.head = head;
        this.tail = tail;
    }

    /**
     * Reads head x, head y, tail x and tail y as four floats from the current position, in the
     * buffer's byte order, and moves the position on by 16 bytes.
     */
    public static Arrow fromBytes(ByteBuffer objBuffer) {
        Point head = new Point(
                objBuffer.getFloat(),
                objBuffer.getFloat()
        );
        Point tail = new Point(
                objBuffer.getFloat(),
                objBuffer.getFloat()
        );

        return new Arrow(head, tail);
    }

    public static Arrow fromOMERoi(ome.xml.model.Line line, ImageDimensions dimensions) {
        Point head = new Point(
                dimensions.pixelXToMM(line.getX1()).floatValue(),
                dimensions.pixelYToMM(line.getY1()).floatValue()
        );
        Point tail = new Point(
                dimensions.pixelXToMM(line.getX2()).floatValue(),
                dimensions.pixelYToMM(line.getY2()).floatValue()
        );

        return new Arrow(head, tail);
    }

    @Override
    public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig, int currId) {
        ome.xml.model.Line line = new ome.xml.model.Line();
        line.setX1(imageDimensions.convertX(head.x));
        line.setY1(imageDimensions.convertY(head.y));
        line.setX2(imageDimensions.convertX(tail.x));
        line.setY2(imageDimensions.convertY(tail.y));
        shapes.add(line);

        // The shaft length is the Euclidean distance between the converted endpoints in pixels;
        // for example, (0,0) to (30,40) gives 50.
        double shaftLength = Math.sqrt(Math.pow(line.getX1() - line.getX2(), 2) + Math.pow(line.getY1() - line.getY2(), 2));

        ROI roi = super.asOMERoi(imageDimensions, layerConfig, currId);
        // The width is set after the superclass has built the ROI and goes on the first entry of
        // shapes. A 50-pixel shaft gets width 10; shafts of 5 pixels or less get no width from
        // this method.
        if (shaftLength > 5) {
            shapes.get(0).setStrokeWidth(new Length(shaftLength / 5, UNITS.PIXEL));
        }
        return roi;
    }

    @Override
    public Shape asShape(ImageDimensions dimensions) {
        return new Line2D.Double(
                dimensions.convertX(this.head.x), dimensions.convertY(this.head.y),
                dimensions.convertX(this.tail.x), dimensions.convertY(this.tail.y)
        );
    }

    @Override
    public void writeShapeBytes(RandomAccessOutputStream output) throws IOException {
        output.writeFloat(this.head.x);
        output.writeFloat(this.head.y);
        output.writeFloat(this.tail.x);
        output.writeFloat(this.tail.y);
    }

    @Override
    public String asWKT(ImageDimensions dimensions) {
        // %.0f rounds each coordinate to a whole number, so 12.6 becomes 13 and sub-pixel
        // positions are lost.
        return String.format("LineString (%.0f %.0f, %.0f %.0f)",
                dimensions.convertX(this.head.x), dimensions.convertY(this.head.y),
                dimensions.convertX(this.tail.x), dimensions.convertY(this.tail.y)
        );
    }
}
