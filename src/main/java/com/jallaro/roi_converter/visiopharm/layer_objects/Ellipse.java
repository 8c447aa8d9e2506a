/*
 * Represents an axis-aligned ellipse as a centre, two semi-axes and an angle, and converts it
 * between a 44-byte binary record, an OME-XML Ellipse, a Java2D ellipse and a WKT polygon. The
 * record is a 4-byte int, skipped on read and written as 0, followed by five doubles in the order
 * x, y, xAxis, yAxis, angle. fromBytes returns null for a rotated record, so its callers must
 * handle a missing object. Incoming coordinates pass through the pixel-to-MM methods of
 * ImageDimensions and outgoing ones through its convert methods, and asOMERoi adds its shape to
 * the inherited shapes list before the superclass builds the ROI.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ellipse extends LayerObject {
    /**
     * A shared logger that reports each ellipse excluded for being rotated.
     */
    private static final Logger log = LoggerFactory.getLogger(Ellipse.class);
    private final double x;
    private final double y;
    private final double xAxis;
    private final double yAxis;
    private final double angle;

    public Ellipse(double x, double y, double xAxis, double yAxis, double angle) {
        this.x = x;
        this.y = y;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.angle = angle;
    }

    public static Ellipse fromBytes(ByteBuffer objBuffer) {
        byte[] garbage = new byte[4]; // magic int
        objBuffer.get(garbage);
        double x = objBuffer.getDouble();
        double y = objBuffer.getDouble();
        double xAxis = objBuffer.getDouble();
        double yAxis = objBuffer.getDouble();
        double angle = objBuffer.getDouble();

        // rotated ellipses are not supported
        if (Math.abs(angle) > 1e-06) {
            // All 44 bytes have already been read at this point, so the buffer still moves past a
            // skipped record. Any angle larger than 1e-06 in magnitude, such as 0.5, leads to null
            // instead of an object.
            log.warn("Excluding ellipse with unsupported rotation angle: {}", angle);
            return null;
        }

        return new Ellipse(x, y, xAxis, yAxis, angle);
    }

    public static Ellipse fromOMERoi(ome.xml.model.Ellipse ellipse, ImageDimensions dimensions) {
        double x = dimensions.pixelXToMM(ellipse.getX());
        double y = dimensions.pixelYToMM(ellipse.getY());
        double radiusX = dimensions.pixelWidthToMM(ellipse.getRadiusX());
        double radiusY = dimensions.pixelHeightToMM(ellipse.getRadiusY());
        // asOMERoi never exports an angle, so an angle of 0 keeps the object in line with what it
        // writes out.
        double rotationAngle = 0; // angle on import is not supported

        return new Ellipse(x, y, radiusX, radiusY, rotationAngle);
    }

    @Override
    public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig, int currId) {
        ome.xml.model.Ellipse ellipse = new ome.xml.model.Ellipse();
        // Only the centre and the two radii are set here, each through the conversion for its own
        // axis; the angle field is not carried into the OME ellipse.
        ellipse.setX(imageDimensions.convertX(this.x));
        ellipse.setY(imageDimensions.convertY(this.y));
        ellipse.setRadiusX(imageDimensions.convertWidth(this.xAxis));
        ellipse.setRadiusY(imageDimensions.convertHeight(this.yAxis));

        shapes.add(ellipse);
        return super.asOMERoi(imageDimensions, layerConfig, currId);
    }

    @Override
    public Shape asShape(ImageDimensions dimensions) {
        double radiusX = dimensions.convertWidth(this.xAxis);
        double radiusY = dimensions.convertHeight(this.yAxis);
        // The bounding box starts at the centre minus each radius and spans twice each radius,
        // which is what Ellipse2D expects.
        return new Ellipse2D.Double(
                dimensions.convertX(this.x) - radiusX, dimensions.convertY(this.y) - radiusY,
                radiusX * 2, radiusY * 2
        );
    }

    @Override
    public void writeShapeBytes(RandomAccessOutputStream output) throws IOException {
        // Mirrors fromBytes byte for byte, including the angle, so a record that is read and
        // rewritten keeps its 44-byte layout.
        output.writeInt(0); // magic int
        output.writeDouble(this.x);
        output.writeDouble(this.y);
        output.writeDouble(this.xAxis);
        output.writeDouble(this.yAxis);
        output.writeDouble(this.angle);
    }

    @Override
    public String asWKT(ImageDimensions dimensions) {
        StringBuffer approx = new StringBuffer("Polygon ((");

        double realX = dimensions.convertX(this.x);
        double realY = dimensions.convertY(this.y);
        double realRadiusX = dimensions.convertWidth(this.xAxis);
        double realRadiusY = dimensions.convertHeight(this.yAxis);
        int step = 4;
        // Gives 91 vertices, with x from cosine scaled by the horizontal radius and y from sine
        // scaled by the vertical radius. With centre (100,100) and radii 20 and 10, the 0-degree
        // vertex is "120 100" and the 90-degree vertex is "100 110". The 360-degree vertex repeats
        // the first one, which closes the ring.
        for (int degrees = 0; degrees <= 360; degrees += step) {
            if (degrees > 0) {
                approx.append(", ");
            }

            double theta = Math.toRadians(degrees);
            double xx = realRadiusX * Math.cos(theta);
            double yy = realRadiusY * Math.sin(theta);

            String point = String.format("%.0f %.0f", realX + xx, realY + yy);
            approx.append(point);
        }
        approx.append("))");

        return approx.toString();
    }
}
