package com.jallaro.roi_converter.aperio;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Name and value of an annotation or region attribute; a region attribute's name may be the id
 * of an AttributeHeader.
 */
@XmlRootElement(name = "Attribute")
public class Attribute {

  private String name;
  @XmlAttribute(name = "Name")
  public String getName() {
      return name;
  }
  public void setName(String name) {
      this.name = name;
  }

  /**
   * Reads as 0 when the Id attribute is absent.
   */
  private long id;
  @XmlAttribute(name = "Id")
  public long getId() {
      return id;
  }
  public void setId(long id) {
      this.id = id;
  }

  private String value;
  @XmlAttribute(name = "Value")
  public String getValue() {
      return value;
  }
  public void setValue(String value) {
      this.value = value;
  }

  /**
   * Overloads rather than overrides toString. Prefix "> ", id 3, name "Area" and value "12" give
   * "> Attribute [3, Area, 12]".
   */
  public String toString(String prefix) {
    return String.format("%sAttribute [%s, %s, %s]", prefix, id, name, value);
  }
}
