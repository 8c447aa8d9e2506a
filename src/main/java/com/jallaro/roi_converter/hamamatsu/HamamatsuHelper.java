package com.jallaro.roi_converter.hamamatsu;

import com.jallaro.roi_converter.ConversionHelper;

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
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (PointList.Point p : ((Rectangle) annotation).getPoints().getPoints()) {
                minX = Math.min(minX, annotation.toPixelX(p.getX()));
                minY = Math.min(minY, annotation.toPixelY(p.getY()));
                maxX = Math.max(maxX, annotation.toPixelX(p.getX()));
                maxY = Math.max(maxY, annotation.toPixelY(p.getY()));
            }
            ome.xml.model.Rectangle rectangle = new ome.xml.model.Rectangle();
            rectangle.setX(minX);
            rectangle.setY(minY);
            rectangle.setWidth(maxX - minX);
            rectangle.setHeight(maxY - minY);
            return rectangle;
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
        return getOMEColorFromInt(Integer.parseInt(hex.substring(1), 16), bgr);
    }
}
