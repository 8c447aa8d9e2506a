/*
 * Represents a circle as a centre and one radius, and converts it between a 28-byte binary record,
 * an OME-XML Ellipse, a Java2D ellipse and a WKT polygon. The record is a 4-byte int, which
 * fromBytes skips and writeShapeBytes writes as 0, followed by three doubles in the order x, y,
 * radius. Incoming values pass through the pixel-to-MM methods of ImageDimensions, and outgoing
 * values pass through its convert methods. asOMERoi adds its shape to the inherited shapes list
 * before the superclass builds the ROI.
 */
package com.jallaro.roi_converter.visiopharm.layer_objects;

import com.jallaro.roi_converter.visiopharm.ImageDimensions;
import com.jallaro.roi_converter.visiopharm.LayerConfig;
import com.jallaro.roi_converter.visiopharm.LayerObject;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.nio.ByteBuffer;

import loci.common.RandomAccessOutputStream;

import ome.xml.model.ROI;

public class Circle extends LayerObject {
    private final double x;
    private final double y;
    private final double radius;

    public Circle(double x, double y, double radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public static Circle fromBytes(ByteBuffer objBuffer) {
        byte[] garbage = new byte[4]; // magic int
        objBuffer.get(garbage);
        double x = objBuffer.getDouble();
        double y = objBuffer.getDouble();
        double radius = objBuffer.getDouble();

        return new Circle(x, y, radius);
    }

    public static Circle fromOMERoi(ome.xml.model.Ellipse ellipse, ImageDimensions dimensions) {
        double x = dimensions.pixelXToMM(ellipse.getX());
        double y = dimensions.pixelYToMM(ellipse.getY());
        // Only radiusX is read and the OME radiusY is ignored, so any incoming ellipse becomes a
        // circle sized by its horizontal radius.
        double radius = dimensions.pixelWidthToMM(ellipse.getRadiusX());

        return new Circle(x, y, radius);
    }

    @Override
    public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig, int currId) {
        ome.xml.model.Ellipse ellipse = new ome.xml.model.Ellipse();
        ellipse.setX(imageDimensions.convertX(x));
        ellipse.setY(imageDimensions.convertY(y));
        // The one radius goes through convertWidth and convertHeight separately, so if the two
        // scales differ the exported shape is an ellipse.
        ellipse.setRadiusX(imageDimensions.convertWidth(radius));
        ellipse.setRadiusY(imageDimensions.convertHeight(radius));
        shapes.add(ellipse);

        return super.asOMERoi(imageDimensions, layerConfig, currId);
    }

    @Override
    public Shape asShape(ImageDimensions dimensions) {
        double radiusX = dimensions.convertWidth(this.radius);
        double radiusY = dimensions.convertHeight(this.radius);
        // Ellipse2D takes the top-left corner and size of the bounding box, so the corner is the
        // centre minus each radius and the size is twice each radius.
        return new Ellipse2D.Double(
                dimensions.convertX(this.x) - radiusX, dimensions.convertY(this.y) - radiusY,
                radiusX * 2, radiusY * 2
        );
    }

    @Override
    public void writeShapeBytes(RandomAccessOutputStream output) throws IOException {
        output.writeInt(0); // magic int
        output.writeDouble(this.x);
        output.writeDouble(this.y);
        output.writeDouble(this.radius);
    }

    @Override
    public String asWKT(ImageDimensions dimensions) {
        StringBuffer approx = new StringBuffer("Polygon ((");

        double realX = dimensions.convertX(this.x);
        double realY = dimensions.convertY(this.y);
        // Only the horizontal conversion is used here, so the WKT outline stays a true circle even
        // where asShape would give a different height.
        double realRadius = dimensions.convertWidth(this.radius);
        int step = 4;
        // Stepping 4 degrees from 0 to 360 inclusive gives 91 vertices, and the 360-degree vertex
        // rounds to the same point as the 0-degree one, which closes the ring. With centre
        // (100,100) and radius 10, the 0-degree vertex is "110 100" and the 90-degree vertex is
        // "100 110".
        for (int degrees = 0; degrees <= 360; degrees += step) {
            if (degrees > 0) {
                approx.append(", ");
            }

            double theta = Math.toRadians(degrees);
            double xx = realRadius * Math.cos(theta);
            double yy = realRadius * Math.sin(theta);

            String point = String.format("%.0f %.0f", realX + xx, realY + yy);
            approx.append(point);
        }
        approx.append("))");

        return approx.toString();
    }
}
