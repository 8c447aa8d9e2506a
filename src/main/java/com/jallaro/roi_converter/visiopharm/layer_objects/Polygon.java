/*
 * Represents a closed polygon whose vertices can be loaded lazily from the source file. fromBytes
 * reads only the point count, records the file offset of the point data and skips past it.
 * fillInPoints later seeks to that offset to read the vertices, and clearPoints drops them again
 * but keeps the count so they can be reloaded. A polygon built from an OME-XML Polygon holds its
 * points directly. asOMERoi, asShape, writeShapeBytes and asWKT all use whatever is in points at
 * the time of the call, so the points must be filled in first.
 */
package com.jallaro.roi_converter.visiopharm.layer_objects;

import com.jallaro.roi_converter.visiopharm.ImageDimensions;
import com.jallaro.roi_converter.visiopharm.LayerConfig;
import com.jallaro.roi_converter.visiopharm.LayerObject;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import loci.common.RandomAccessInputStream;
import loci.common.RandomAccessOutputStream;

import ome.xml.model.ROI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Polygon extends LayerObject {
    private static final Logger log = LoggerFactory.getLogger(Polygon.class);

    private final List<Point> points;
    /**
     * The expected number of vertices; fillInPoints compares it with the list size to decide
     * whether to reload.
     */
    private int pointCount;
    /**
     * The absolute file offset of the first vertex, which fromBytes sets through setFilePointer.
     */
    private long filePointer;

    public Polygon(List<Point> points) {
        this.points = points;
        this.pointCount = points.size();
    }

    public Polygon(int pointCount) {
        this.pointCount = pointCount;
        this.points = new ArrayList<>(this.pointCount);
    }

    public static Polygon fromBytes(ByteBuffer objBuffer, long startPointer) {
        int pointCount = objBuffer.getInt();
        // Each vertex takes 8 bytes (two floats), so a count that is negative or larger than the
        // remaining bytes divided by 8 cannot fit. Such a count is reported before the list is
        // sized from it; with 100 bytes remaining, the most allowed is 12.
        if (pointCount < 0 || pointCount > objBuffer.remaining() / 8) {
            throw new BufferUnderflowException();
        }
        Polygon rtn = new Polygon(pointCount);
        // Limit minus remaining equals the position just after the count, so the offset is
        // startPointer plus that position; a buffer that starts at file offset 1000 with the count
        // at index 0 gives 1004.
        rtn.setFilePointer(startPointer + (objBuffer.limit() - objBuffer.remaining()));
        objBuffer.position(objBuffer.position() + 8 * pointCount); // skip over the point data
        return rtn;
    }

    public void setFilePointer(long pt) {
        this.filePointer = pt;
    }

    public static Polygon fromOMERoi(ome.xml.model.Polygon polygon, ImageDimensions dimensions) {
        String[] points = polygon.getPoints().split(" ");
        List<Point> pointList = Arrays.stream(points)
                .map(p -> new Point(p, dimensions))
                .collect(Collectors.toList());

        // reverse the point order if the first point lies right of the second
        if (pointList.get(0).x > pointList.get(1).x) {
            // The comparison uses the converted values, so "10,0 5,5 0,0" becomes "0,0 5,5 10,0".
            // Reading index 1 needs at least two points, otherwise IndexOutOfBoundsException is
            // thrown.
            Collections.reverse(pointList);
        }

        return new Polygon(pointList);
    }

    @Override
    public void fillInPoints(RandomAccessInputStream in) throws IOException {
        // Nothing is read when the list already holds pointCount points. Otherwise any partial
        // contents are discarded and the vertices are read in the stream's own byte order.
        if (points.size() != pointCount) {
            clearPoints();
            in.seek(filePointer);
            for (int pointIdx = 0; pointIdx < pointCount; pointIdx++) {
                points.add(new Point(in.readFloat(), in.readFloat()));
            }
        }
    }

    @Override
    public void clearPoints() {
        points.clear();
        // trimToSize frees the backing array, which is what clearing is for; the type check is
        // needed because Collectors.toList does not guarantee the list type.
        if (points instanceof ArrayList) {
            ((ArrayList) points).trimToSize();
        }
    }

    @Override
    public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig, int currId) {
        ome.xml.model.Polygon polygon = new ome.xml.model.Polygon();
        // The points become "x,y" pairs in pixels joined by single spaces, such as
        // "12.000000,3.000000 4.000000,5.000000", which is the form fromOMERoi splits.
        String pointsString = String.join(" ", // NOTE: string contains spaces, not commas
                points.stream().map(p -> p.toDimensions(imageDimensions)).collect(Collectors.toList())
        );
        polygon.setPoints(pointsString);
        shapes.add(polygon);

        return super.asOMERoi(imageDimensions, layerConfig, currId);
    }

    @Override
    public Shape asShape(ImageDimensions dimensions) {
        Path2D.Double path = new Path2D.Double();

        for (Point p : this.points) {
            // The first vertex starts the path with moveTo and each later vertex adds a lineTo
            // segment; closePath then joins the last vertex back to the first.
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
        path.closePath();

        return path;
    }

    @Override
    public void writeShapeBytes(RandomAccessOutputStream output) throws IOException {
        // little-endian point count followed by x,y float pairs
        ByteBuffer bb = ByteBuffer.allocate(4 + 8 * this.points.size());
        // Writes 4 + 8n bytes, little-endian. The count written is points.size() and not
        // pointCount, so a lazy polygon whose points were never filled in writes a count of 0.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.putInt(this.points.size());
        for (int i = 0; i < this.points.size(); i++) {
            Point p = this.points.get(i);
            bb.putFloat(p.x);
            bb.putFloat(p.y);
        }

        output.write(bb);
    }

    @Override
    public String asWKT(ImageDimensions dimensions) {
        StringBuffer polygon = new StringBuffer();
        for (Point p : this.points) {
            if (polygon.length() > 0) {
                polygon.append(", ");
            }
            polygon.append(p.asWKT(dimensions));
        }

        // repeat the first point to close the ring
        polygon.append(", ");
        // get(0) throws on an empty list. Three vertices produce four WKT coordinates, because the
        // first vertex is repeated to close the ring. The prefix is inserted only now so that the
        // length check above sees coordinates alone.
        polygon.append(this.points.get(0).asWKT(dimensions));
        polygon.insert(0, "Polygon ((");
        polygon.append("))");

        return polygon.toString();
    }
}
