/*
 * A JAXB bean for a Vertex element's X, Y and Z attributes, which are mapped through the getters.
 * Both constructors leave z at 0.
 */
package com.jallaro.roi_converter.aperio;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One point of a region, in pixels.
 */
@XmlRootElement(name = "Vertex")
public class Vertex {

  private double x;
  private double y;
  private double z;

  /**
   * JAXB needs this no-argument constructor to create instances while unmarshalling.
   */
  public Vertex() {
  }

  /**
   * Leaves z at 0, so a vertex built here is marshalled with a Z attribute of zero.
   */
  public Vertex(double x, double y) {
      this.x = x;
      this.y = y;
  }

  @XmlAttribute(name = "X")
  public double getX() {
      return x;
  }
  public void setX(double x) {
      this.x = x;
  }

  @XmlAttribute(name = "Y")
  public double getY() {
      return y;
  }
  public void setY(double y) {
      this.y = y;
  }

  @XmlAttribute(name = "Z")
  public double getZ() {
      return z;
  }
  public void setZ(double z) {
      this.z = z;
  }
}
