/*
 * A JAXB bean for an AttributeHeader element's Id and Name. toString("  ") with id 3 and name
 * "Area" gives "  AttributeHeader [3, Area]"; the prefix comes first for indented printing.
 */
package com.jallaro.roi_converter.aperio;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Gives the name of a region attribute id.
 */
@XmlRootElement(name = "AttributeHeader")
public class AttributeHeader {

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

  public String toString(String prefix) {
    return String.format("%sAttributeHeader [%s, %s]", prefix, id, name);
  }
}
