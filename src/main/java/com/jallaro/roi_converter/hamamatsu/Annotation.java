/*
 * Reads one NDPA annotation element into the subclass its type attribute names, then converts its
 * nanometre coordinates to pixels when asked. fromElement looks the type up in TYPES and
 * unmarshals the element with a JAXB context shared by all those classes. setImageDimensions and
 * setCenterNM store the image geometry that toPixelX and toPixelY use. Each axis falls back to the
 * raw value until both its scale and its centre are set.
 */
package com.jallaro.roi_converter.hamamatsu;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;

import org.w3c.dom.Element;

/**
 * An NDPA annotation; its coordinates are nanometres from the slide centre, converted to pixels
 * once the image dimensions and centre are known.
 */
public abstract class Annotation {

    /**
     * Keys are the exact type attribute values; freehand annotations bind to Rectangle, and any
     * other value makes fromElement throw.
     */
    private static final Map<String, Class<? extends Annotation>> TYPES =
            new HashMap<String, Class<? extends Annotation>>();
    static {
        TYPES.put("pin", Pin.class);
        TYPES.put("pointer", Pointer.class);
        TYPES.put("linearmeasure", LinearMeasure.class);
        TYPES.put("freehand", Rectangle.class);
    }
    /**
     * Built on the first fromElement call from every class in TYPES and reused by later calls.
     */
    private static JAXBContext context;

    private String type;
    private String displayName;
    private String color;

    private int sizeX;
    private int sizeY;
    private Double nmPerPixelX;
    private Double nmPerPixelY;
    private Double centerNmX;
    private Double centerNmY;

    /**
     * @param element an annotation element
     * @return the annotation of the class that the element's type attribute names
     */
    static Annotation fromElement(Element element) throws JAXBException {
        String type = element.getAttribute("type");
        Class<? extends Annotation> annotationClass = TYPES.get(type);
        if (annotationClass == null) {
            throw new JAXBException(String.format("Type %s not supported", type));
        }
        if (context == null) {
            context = JAXBContext.newInstance(TYPES.values().toArray(new Class<?>[0]));
        }
        return context.createUnmarshaller().unmarshal(element, annotationClass).getValue();
    }

    @XmlAttribute(name = "type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlAttribute(name = "displayname")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @XmlAttribute(name = "color")
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setImageDimensions(int sizeX, int sizeY, Double nmPerPixelX, Double nmPerPixelY) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.nmPerPixelX = nmPerPixelX;
        this.nmPerPixelY = nmPerPixelY;
    }

    public void setCenterNM(Double centerNmX, Double centerNmY) {
        this.centerNmX = centerNmX;
        this.centerNmY = centerNmY;
    }

    /**
     * @return the pixel column of an x coordinate in nanometres, or the coordinate itself
     *         without an image
     */
    double toPixelX(long nm) {
        if (nmPerPixelX == null || centerNmX == null) {
            return nm;
        }
        // The offset from the centre is scaled to pixels, then shifted so the image centre lands
        // at half the width: nm 1002500 with centre 1000000, 250 nm per pixel and width 200 gives
        // 2500 / 250 + 100 = 110.
        return (nm - centerNmX) / nmPerPixelX + sizeX / 2.0;
    }

    double toPixelY(long nm) {
        if (nmPerPixelY == null || centerNmY == null) {
            return nm;
        }
        return (nm - centerNmY) / nmPerPixelY + sizeY / 2.0;
    }
}
