/*
 * A JAXB root bean for an Aperio ImageScope file: each Annotation child element becomes one list
 * entry, in document order. addAnnotation appends to the same list that JAXB marshals.
 */
package com.jallaro.roi_converter.aperio;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of an Aperio ImageScope XML file: a list of annotations.
 */
@XmlRootElement(name = "Annotations")
public class Annotations {

  private List<Annotation> annotations = new ArrayList<Annotation>();
  @XmlElement(name = "Annotation")
  public List<Annotation> getAnnotations() {
      return annotations;
  }
  public void setAnnotations(List<Annotation> annotations) {
      this.annotations = annotations;
  }

  public void addAnnotation(Annotation annotation) {
      annotations.add(annotation);
  }
}
