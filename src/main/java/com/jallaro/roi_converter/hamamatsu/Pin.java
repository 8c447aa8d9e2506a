/*
 * Holds a pin annotation's position in nanometres and its two icon names, bound from the x, y,
 * icon and stricon child elements.
 */
package com.jallaro.roi_converter.hamamatsu;

import javax.xml.bind.annotation.XmlElement;

/**
 * Pin at one point; its icon names its colour.
 */
public class Pin extends Annotation {

    /**
     * These are boxed, so a pin without an x or y element keeps null here.
     */
    private Long x;
    private Long y;
    private String icon;
    private String strIcon;

    @XmlElement(name = "x")
    public Long getX() {
        return x;
    }

    public void setX(Long x) {
        this.x = x;
    }

    @XmlElement(name = "y")
    public Long getY() {
        return y;
    }

    public void setY(Long y) {
        this.y = y;
    }

    @XmlElement(name = "icon")
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @XmlElement(name = "stricon")
    public String getStrIcon() {
        return strIcon;
    }

    public void setStrIcon(String strIcon) {
        this.strIcon = strIcon;
    }
}
