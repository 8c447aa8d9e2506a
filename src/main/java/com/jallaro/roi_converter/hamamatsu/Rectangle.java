/*
 * Annotation subtype describing an outline: a point list plus measure type, closed flag and
 * special type. Each is bound by JAXB from the element named on its getter, so every field stays
 * null when its element is absent.
 */
package com.jallaro.roi_converter.hamamatsu;

import com.jallaro.roi_converter.adapters.BooleanAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class Rectangle extends Annotation {

    private PointList points;
    private Long measureType;
    private Boolean closed;
    private String specialType;

    @Override
    public String toString() {
        // Throws NullPointerException when no pointlist element was read, since points is then null.
        return String.format(
            "Rectangle #Points: %s, closed: %s, mt: %s, st: %s",
            points.getPoints().size(), closed, measureType, specialType);
    }

    /**
     * The "pointlist" element, holding the "point" elements, is bound into one PointList object.
     */
    @XmlElement(name = "pointlist")
    public PointList getPoints() {
        return points;
    }

    public void setPoints(PointList points) {
        this.points = points;
    }

    /**
     * Kept as a raw Long; nothing in this class maps its values to meanings.
     */
    @XmlElement(name = "measuretype")
    public Long getMeasureType() {
        return measureType;
    }

    public void setMeasureType(Long measureType) {
        this.measureType = measureType;
    }

    /**
     * Element text goes through BooleanAdapter during unmarshalling and marshalling instead of
     * JAXB's default boolean conversion.
     */
    @XmlElement(name = "closed")
    @XmlJavaTypeAdapter(BooleanAdapter.class)
    public Boolean getClosed() {
        return closed;
    }

    public void setClosed(Boolean closed) {
        this.closed = closed;
    }

    @XmlElement(name = "specialtype")
    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

}
