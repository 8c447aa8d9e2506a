/*
 * JAXB-bound "Layer" element: a Name attribute, a PenSize element defaulting to 3, and repeated
 * Type elements. LayerObject looks up a LayerType by index here for names, colors and fill, and
 * uses PenSize as the pixel stroke width.
 */
package com.jallaro.roi_converter.visiopharm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Layer")
public class LayerConfig {

  private String name;
  private int penSize = 3;
  private List<LayerType> layerTypes = new ArrayList<LayerType>();

  @XmlAttribute(name = "Name")
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  @XmlElement(name = "PenSize")
  public int getPenSize() {
    return penSize;
  }
  public void setPenSize(int penSize) {
    this.penSize = penSize;
  }

  @XmlElement(name = "Type")
  public List<LayerType> getLayerTypes() {
    return layerTypes;
  }
  public void setLayerTypes(List<LayerType> layerTypes) {
    this.layerTypes = layerTypes;
  }

}
