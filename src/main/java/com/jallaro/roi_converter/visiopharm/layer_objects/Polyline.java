/*
 * Represents an open chain of vertices, and converts it between a binary record (a point count
 * followed by float pairs), an OME-XML Polyline, a Java2D path and a WKT LineString. Unlike
 * Polygon, fromBytes reads every vertex at once, so points is populated from construction.
 * Incoming coordinates go through Point's pixel-to-MM conversions and outgoing ones through
 * convertX/convertY. asOMERoi adds its shape to the inherited shapes list before passing to the
 * superclass.
 */
package com.jallaro.roi_converter.visiopharm.layer_objects;

import com.jallaro.roi_converter.visiopharm.ImageDimensions;
import com.jallaro.roi_converter.visiopharm.LayerConfig;
import com.jallaro.roi_converter.visiopharm.LayerObject;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import loci.common.RandomAccessOutputStream;

import ome.xml.model.ROI;

public class Polyline extends LayerObject {
    private final List<Point> points;

    public Polyline(List<Point> points) {
        this.points = points;
    }

    public static Polyline fromBytes(ByteBuffer objBuffer) {
        // The count and the floats are read in the buffer's byte order. The count is not checked
        // against the remaining bytes, so a count larger than the data throws
        // BufferUnderflowException partway through the loop.
        int pointCount = objBuffer.getInt();
        List<Point> points = new ArrayList<>();
        for (int pointIdx = 0; pointIdx < pointCount; pointIdx++) {
            points.add(new Point(
                    objBuffer.getFloat(),
                    objBuffer.getFloat()
            ));
        }

        return new Polyline(points);
    }

    public static Polyline fromOMERoi(ome.xml.model.Polyline polyline, ImageDimensions dimensions) {
        // Each space-separated token must be "x,y". The order is kept as given, with no reversal
        // as in Polygon.
        String[] points = polyline.getPoints().split(" ");
        List<Point> pointList = Arrays.stream(points)
                .map(p -> new Point(p, dimensions))
                .collect(Collectors.toList());

        return new Polyline(pointList);
    }

    @Override
    public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig, int currId) {
        ome.xml.model.Polyline polyline = new ome.xml.model.Polyline();
        // The points become "x,y" pairs in pixels joined by single spaces, such as
        // "12.000000,3.000000 4.000000,5.000000", which is the form fromOMERoi splits.
        String pointsString = String.join(" ", // NOTE: string contains spaces, not commas
                points.stream().map(p -> p.toDimensions(imageDimensions)).collect(Collectors.toList())
        );
        polyline.setPoints(pointsString);
        shapes.add(polyline);

        return super.asOMERoi(imageDimensions, layerConfig, currId);
    }

    @Override
    public Shape asShape(ImageDimensions dimensions) {
        Path2D.Double path = new Path2D.Double();
        for (Point p : this.points) {
            // The first vertex starts the path with moveTo and each later vertex adds a lineTo
            // segment.
            if (path.getCurrentPoint() == null) {
                path.moveTo(
                        dimensions.convertX(p.x), dimensions.convertY(p.y)
                );
            } else {
                path.lineTo(
                        dimensions.convertX(p.x), dimensions.convertY(p.y)
                );
            }
        }

        // There is no closePath, so the last vertex is not joined back to the first.
        return path;
    }

    @Override
    public void writeShapeBytes(RandomAccessOutputStream output) throws IOException {
        // little-endian point count followed by x,y float pairs
        ByteBuffer bb = ByteBuffer.allocate(4 + 8 * this.points.size());
        // Writes 4 + 8n bytes, little-endian whatever the stream's own order; three points take 28
        // bytes.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.putInt(this.points.size());
        for (Point p : this.points) {
            bb.putFloat(p.x);
            bb.putFloat(p.y);
        }

        output.write(bb);
    }

    @Override
    public String asWKT(ImageDimensions dimensions) {
        StringBuffer line = new StringBuffer();
        for (Point p : this.points) {
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(p.asWKT(dimensions));
        }
        // The prefix is inserted after the loop so the length check only sees coordinates; two
        // points give "LineString (0 0, 10 5)".
        line.insert(0, "LineString (");
        line.append(")");

        return line.toString();
    }
}
