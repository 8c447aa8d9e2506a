/*
 * Binds one ndpviewstate element: JAXB fills the id, title, details and lens and collects every
 * other child element into elements, and afterUnmarshal then builds the annotation from the child
 * named annotation.
 */
package com.jallaro.roi_converter.hamamatsu;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;

/**
 * A titled view of the slide holding one annotation.
 */
public class NdpViewState {

    private long id;
    private String title;
    private String details;
    private double lens;
    /**
     * Stays null when the view state has no annotation child.
     */
    private Annotation annotation;

    /**
     * The annotation element and the elements not bound here; the annotation is built from its
     * element after unmarshalling, since its type attribute picks its class.
     */
    @XmlAnyElement
    private List<Element> elements = new ArrayList<Element>();

    @XmlAttribute(name = "id")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @XmlElement(name = "title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlElement(name = "details")
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @XmlElement(name = "lens")
    public double getLens() {
        return lens;
    }

    public void setLens(double lens) {
        this.lens = lens;
    }

    /**
     * Marked transient so JAXB does not map this property, which has no setter and is filled only
     * by afterUnmarshal.
     */
    @XmlTransient
    public Annotation getAnnotation() {
        return annotation;
    }

    /**
     * JAXB calls this once the object is filled. With several annotation children the last one
     * wins, and a JAXBException for an unsupported type propagates out of this callback.
     */
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) throws JAXBException {
        for (Element element : elements) {
            if ("annotation".equals(element.getLocalName())) {
                annotation = Annotation.fromElement(element);
            }
        }
    }
}
