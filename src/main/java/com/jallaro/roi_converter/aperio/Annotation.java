/*
 * A JAXB-bound bean for one Annotation element of an Aperio ImageScope file. Each getter carries
 * the mapping, so JAXB reads and writes the Id, Name, Type, LineColor, MacroName and
 * MarkupImagePath attributes through the getters and setters. The child Attributes and Regions
 * elements become the attributes list and the regions object.
 */
package com.jallaro.roi_converter.aperio;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Aperio annotation: a named layer of regions with one line colour.
 */
@XmlRootElement(name = "Annotation")
public class Annotation {

  private long id;
  @XmlAttribute(name = "Id")
  public long getId() {
      return id;
  }
  public void setId(long id) {
      this.id = id;
  }

  private String name;
  @XmlAttribute(name = "Name")
  public String getName() {
      return name;
  }
  public void setName(String name) {
      this.name = name;
  }

  private long type;
  @XmlAttribute(name = "Type")
  public long getType() {
      return type;
  }
  public void setType(long type) {
      this.type = type;
  }

  /**
   * Red in the low byte, then green, then blue.
   */
  private long lineColor;
  /**
   * For example, 255 (0x0000FF) is pure red. Passed as an int to getOMEColorFromInt, it needs bgr
   * true.
   */
  @XmlAttribute(name = "LineColor")
  public long getLineColor() {
      return lineColor;
  }
  public void setLineColor(long lineColor) {
      this.lineColor = lineColor;
  }

  private String macroName;
  @XmlAttribute(name = "MacroName")
  public String getMacroName() {
      return macroName;
  }
  public void setMacroName(String macroName) {
      this.macroName = macroName;
  }

  private String markupImagePath;
  @XmlAttribute(name = "MarkupImagePath")
  public String getMarkupImagePath() {
      return markupImagePath;
  }
  public void setMarkupImagePath(String markupImagePath) {
      this.markupImagePath = markupImagePath;
  }

  /**
   * Starts as an empty list, so an annotation without an Attributes element still iterates without
   * a null check.
   */
  private List<Attribute> attributes = new ArrayList<Attribute>();
  /**
   * The Attribute elements sit inside a single wrapper element: <Attributes><Attribute
   * .../></Attributes>.
   */
  @XmlElement(name = "Attribute")
  @XmlElementWrapper(name = "Attributes")
  public List<Attribute> getAttributes() {
      return attributes;
  }
  public void setAttributes(List<Attribute> attributes) {
      this.attributes = attributes;
  }

  /**
   * Has no default, so it is null when the element has no Regions child.
   */
  private Regions regions;
  @XmlElement(name = "Regions")
  public Regions getRegions() {
      return regions;
  }
  public void setRegions(Regions regions) {
      this.regions = regions;
  }
}
