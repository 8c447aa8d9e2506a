/*
 * Binds a list of point elements, each holding x and y in nanometres, in document order.
 */
package com.jallaro.roi_converter.hamamatsu;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * The points of a freehand annotation.
 */
public class PointList {

    private List<Point> points = new ArrayList<Point>();

    @XmlElement(name = "point")
    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public static class Point {
        /**
         * These are primitive, so a point missing its x or y element reads as 0.
         */
        private long x;
        private long y;

        @XmlElement(name = "x")
        public long getX() {
            return x;
        }

        public void setX(long x) {
            this.x = x;
        }

        @XmlElement(name = "y")
        public long getY() {
            return y;
        }

        public void setY(long y) {
            this.y = y;
        }
    }
}
