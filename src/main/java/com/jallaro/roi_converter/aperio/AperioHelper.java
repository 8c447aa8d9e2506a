/*
 * Converts between Aperio regions, given as a type and vertices in pixels, and OME shapes, in both
 * directions, using getBoundingRectangle from ConversionHelper. describeShape builds an OME shape
 * from the vertices. convertOMEShape reverses it for the first shape of an ROI. For rectangles and
 * ellipses the round trip keeps the shape: a rectangle becomes four corners, an ellipse two
 * opposite box corners, and both rebuild to the same box.
 */
package com.jallaro.roi_converter.aperio;

import com.jallaro.roi_converter.ConversionHelper;

import java.util.ArrayList;
import java.util.List;

import ome.xml.model.Ellipse;
import ome.xml.model.Line;
import ome.xml.model.Point;
import ome.xml.model.Polygon;
import ome.xml.model.Polyline;
import ome.xml.model.ROI;
import ome.xml.model.Rectangle;
import ome.xml.model.Shape;
import ome.xml.model.enums.Marker;

/**
 * Converts Aperio region shapes to OME shapes and back.
 */
public class AperioHelper extends ConversionHelper {

    /**
     * @param type the Aperio region type
     * @param vertices the region's vertices, in pixels
     * @return the OME shape of the type's own name; a rectangle or an ellipse fills the vertices'
     *         bounding box
     */
    public Shape describeShape(RegionType type, List<Vertex> vertices) {
        // The coordinate arrays are built for every type but used only by the rectangle and
        // ellipse cases.
        double[] xs = new double[vertices.size()];
        double[] ys = new double[vertices.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = vertices.get(i).getX();
            ys[i] = vertices.get(i).getY();
        }
        switch (type) {
            case POLYLINE: {
                Polyline polyline = new Polyline();
                polyline.setPoints(toPoints(vertices));
                return polyline;
            }
            case POLYGON: {
                Polygon polygon = new Polygon();
                polygon.setPoints(toPoints(vertices));
                return polygon;
            }
            // Uses the bounding box of all vertices, so a skewed four-point region becomes an
            // axis-aligned box. Corners (10,20), (40,20), (40,60) and (10,60) give x 10, y 20,
            // width 30 and height 40.
            case RECTANGLE:
                return getBoundingRectangle(xs, ys);
            case ELLIPSE: {
                // The ellipse fills the box. A box from (0,0) to (20,10) gives radii 10 and 5 and
                // centre (10,5).
                Rectangle box = getBoundingRectangle(xs, ys);
                Ellipse ellipse = new Ellipse();
                ellipse.setRadiusX(box.getWidth() / 2);
                ellipse.setRadiusY(box.getHeight() / 2);
                ellipse.setX(box.getX() + ellipse.getRadiusX());
                ellipse.setY(box.getY() + ellipse.getRadiusY());
                return ellipse;
            }
            // Both types need at least two vertices. Only the first two are used, and only ARROW
            // gets an end marker.
            case ARROW:
            case RULER: {
                Line line = new Line();
                line.setX1(vertices.get(0).getX());
                line.setY1(vertices.get(0).getY());
                line.setX2(vertices.get(1).getX());
                line.setY2(vertices.get(1).getY());
                if (type == RegionType.ARROW) {
                    line.setMarkerEnd(Marker.ARROW);
                }
                return line;
            }
            // Every other type, PIN included, becomes a point at the first vertex, so at least one
            // vertex is needed.
            default: {
                Point point = new Point();
                point.setX(vertices.get(0).getX());
                point.setY(vertices.get(0).getY());
                return point;
            }
        }
    }

    /**
     * Formats points as "x,y" pairs separated by spaces with Java's double formatting: (1,2) and
     * (3.5,4) give "1.0,2.0 3.5,4.0".
     */
    private String toPoints(List<Vertex> vertices) {
        StringBuilder points = new StringBuilder();
        for (Vertex v : vertices) {
            if (points.length() > 0) {
                points.append(' ');
            }
            points.append(v.getX()).append(',').append(v.getY());
        }
        return points.toString();
    }

    /**
     * @param roi OME ROI whose first shape is converted
     * @return an Aperio region with the shape's type and vertices, or null if the shape has no
     *         Aperio equivalent
     */
    public Region convertOMEShape(ROI roi) {
        // Only the ROI's first shape is converted, and any others are ignored.
        Shape shape = roi.getUnion().getShape(0);
        Region region = new Region();
        List<Vertex> vertices = new ArrayList<Vertex>();
        if (shape instanceof Polygon || shape instanceof Polyline) {
            boolean polygon = shape instanceof Polygon;
            region.setType(polygon ? RegionType.POLYGON : RegionType.POLYLINE);
            String points = polygon ?
                ((Polygon) shape).getPoints() : ((Polyline) shape).getPoints();
            // Splits on runs of whitespace, then on the comma, so "1,2  3,4" gives two vertices. A
            // space beside a comma would break a pair.
            for (String p : points.trim().split("\\s+")) {
                String[] xy = p.split(",");
                vertices.add(new Vertex(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
            }
        }
        else if (shape instanceof Rectangle) {
            Rectangle r = (Rectangle) shape;
            region.setType(RegionType.RECTANGLE);
            double x2 = r.getX() + r.getWidth();
            double y2 = r.getY() + r.getHeight();
            // The corners run from (x, y) to (x2, y), (x2, y2) and (x, y2). describeShape's
            // bounding box of them gives back the same rectangle.
            vertices.add(new Vertex(r.getX(), r.getY()));
            vertices.add(new Vertex(x2, r.getY()));
            vertices.add(new Vertex(x2, y2));
            vertices.add(new Vertex(r.getX(), y2));
        }
        else if (shape instanceof Ellipse) {
            Ellipse e = (Ellipse) shape;
            region.setType(RegionType.ELLIPSE);
            // Stores two opposite corners of the ellipse's bounding box, from which describeShape
            // rebuilds the same centre and radii.
            vertices.add(new Vertex(e.getX() - e.getRadiusX(), e.getY() - e.getRadiusY()));
            vertices.add(new Vertex(e.getX() + e.getRadiusX(), e.getY() + e.getRadiusY()));
        }
        else if (shape instanceof Line) {
            Line l = (Line) shape;
            // An ARROW end marker gives ARROW and any other marker gives RULER, the reverse of
            // describeShape's choice.
            region.setType(l.getMarkerEnd() == Marker.ARROW ? RegionType.ARROW : RegionType.RULER);
            vertices.add(new Vertex(l.getX1(), l.getY1()));
            vertices.add(new Vertex(l.getX2(), l.getY2()));
        }
        else if (shape instanceof Point) {
            Point p = (Point) shape;
            region.setType(RegionType.PIN);
            vertices.add(new Vertex(p.getX(), p.getY()));
        }
        else {
            // Any other shape class has no Aperio type, and the caller receives null.
            return null;
        }
        region.setVertices(vertices);
        return region;
    }
}
