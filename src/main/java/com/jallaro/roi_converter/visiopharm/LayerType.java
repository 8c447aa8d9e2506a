/*
 * JAXB-bound "Type" element keyed by an Index attribute, with an optional name, UI palette index,
 * packed color, and fill and show-text flags. LayerObject matches Index against its type to pick
 * these settings.
 */
package com.jallaro.roi_converter.visiopharm;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ome.xml.model.primitives.Color;

@XmlRootElement(name = "Type")
public class LayerType {

  private String name;
  private int index;
  /**
   * -1 means unset; LayerObject.getColor uses the value only when it is 0 or more.
   */
  private int uiIndex = -1;
  private BigInteger color;
  private boolean fill;
  private boolean showText;

  @XmlAttribute(name = "Index")
  public int getIndex() {
    return index;
  }
  public void setIndex(int index) {
    this.index = index;
  }

  @XmlElement(name = "UIindex")
  public int getUIIndex() {
    return uiIndex;
  }
  public void setUIIndex(int index) {
    this.uiIndex = index;
  }

  @XmlElement(name = "Name")
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  @XmlElement(name = "Color")
  public BigInteger getColor() {
    return color;
  }
  public void setColor(BigInteger color) {
    this.color = color;
  }
  /**
   * Packs the channels in the order makeColor reads them, red in the low byte. An alpha of 128 or
   * more sets the int sign bit, so the stored BigInteger is negative, but two's-complement masking
   * still extracts the same channels.
   */
  public void setColor(Color c) {
    int alpha = c.getAlpha() << 24;
    int blue = c.getBlue() << 16;
    int green = c.getGreen() << 8;
    int red = c.getRed();
    this.color = BigInteger.valueOf(alpha | blue | green | red);
  }

  @XmlElement(name = "Fill")
  public boolean getFill() {
    return fill;
  }
  public void setFill(boolean fill) {
    this.fill = fill;
  }

  @XmlElement(name = "ShowText")
  public boolean getShowText() {
    return showText;
  }
  public void setShowText(boolean showText) {
    this.showText = showText;
  }
}
