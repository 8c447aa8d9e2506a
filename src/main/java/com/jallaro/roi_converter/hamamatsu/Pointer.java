/*
 * Annotation subtype with four nullable Long coordinates, x1, x2, y1 and y2, each bound by JAXB
 * from the element named on its getter. Missing elements leave fields null, which toString renders
 * as "null" after the "Pointer" label.
 */
package com.jallaro.roi_converter.hamamatsu;

import javax.xml.bind.annotation.XmlElement;

public class Pointer extends Annotation {

    private Long x1;
    private Long x2;
    private Long y1;
    private Long y2;

    @Override
    public String toString() {
        return String.format("Pointer x1: %s, x2: %s, y1: %s, y2: %s",
            x1, x2, y1, y2);
    }

    @XmlElement(name = "x1")
    public Long getX1() {
        return x1;
    }

    public void setX1(Long x1) {
        this.x1 = x1;
    }

    @XmlElement(name = "x2")
    public Long getX2() {
        return x2;
    }

    public void setX2(Long x2) {
        this.x2 = x2;
    }

    @XmlElement(name = "y1")
    public Long getY1() {
        return y1;
    }

    public void setY1(Long y1) {
        this.y1 = y1;
    }

    @XmlElement(name = "y2")
    public Long getY2() {
        return y2;
    }

    public void setY2(Long y2) {
        this.y2 = y2;
    }

}
