/*
 * Turns a parsed Hamamatsu annotation into the matching OME shape by testing its subclass: a pin
 * becomes a Point, a pointer a Line ending in an arrow, a linear measure a plain Line, and a
 * freehand annotation a rectangle around its points. Every coordinate goes through the
 * annotation's own toPixelX or toPixelY, so the output is in pixels only once the annotation
 * carries image dimensions and a centre.
 */
package com.jallaro.roi_converter.hamamatsu;

import com.jallaro.roi_converter.ConversionHelper;

import java.util.List;

import ome.xml.model.Line;
import ome.xml.model.Point;
import ome.xml.model.Shape;
import ome.xml.model.enums.Marker;
import ome.xml.model.primitives.Color;

/**
 * Converts Hamamatsu annotations to OME shapes, in pixels where the image is known.
 */
public class HamamatsuHelper extends ConversionHelper {

    public Shape getOmeShapeFromAnnotation(Annotation annotation) throws Exception {
        if (annotation instanceof Pin) {
            Pin pin = (Pin) annotation;
            Point point = new Point();
            point.setX(pin.toPixelX(pin.getX()));
            point.setY(pin.toPixelY(pin.getY()));
            return point;
        }
        if (annotation instanceof Pointer) {
            Pointer pointer = (Pointer) annotation;
            Line line = getLine(annotation, pointer.getX1(), pointer.getY1(),
                    pointer.getX2(), pointer.getY2());
            line.setMarkerEnd(Marker.ARROW);
            return line;
        }
        if (annotation instanceof LinearMeasure) {
            LinearMeasure measure = (LinearMeasure) annotation;
            return getLine(annotation, measure.getX1(), measure.getY1(),
                    measure.getX2(), measure.getY2());
        }
        if (annotation instanceof Rectangle) {
            // Each point is converted before bounding, so with 250 nm pixels, centre 1000000 and
            // width 200, x values 995000 and 1005000 become 80 and 120.
            List<PointList.Point> points = ((Rectangle) annotation).getPoints().getPoints();
            double[] xs = new double[points.size()];
            double[] ys = new double[points.size()];
            for (int i = 0; i < xs.length; i++) {
                xs[i] = annotation.toPixelX(points.get(i).getX());
                ys[i] = annotation.toPixelY(points.get(i).getY());
            }
            return getBoundingRectangle(xs, ys);
        }
        throw new Exception(String.format("Type %s not supported", annotation.getType()));
    }

    private Line getLine(Annotation annotation, long x1, long y1, long x2, long y2) {
        Line line = new Line();
        line.setX1(annotation.toPixelX(x1));
        line.setY1(annotation.toPixelY(y1));
        line.setX2(annotation.toPixelX(x2));
        line.setY2(annotation.toPixelY(y2));
        return line;
    }

    /**
     * @param hex colour as "#rrggbb"
     * @param bgr true if the bytes are blue, green, red
     */
    public Color getOMEColorFromHex(String hex, boolean bgr) {
        // substring(1) drops the leading character, so "#00ff00" parses as 65280; if the remainder
        // is not hex, parseInt throws NumberFormatException.
        return getOMEColorFromInt(Integer.parseInt(hex.substring(1), 16), bgr);
    }
}
