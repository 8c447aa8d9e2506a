/*
 * Binds one Aperio Region element through annotated getters: scalar XML attributes become
 * properties, and the Attributes, Comments and Vertices wrapper elements become lists. Boxed types
 * are left null when an attribute is absent, while primitive longs fall back to their defaults.
 * The type and the boolean flags pass through adapters rather than JAXB's default conversion.
 * toString(prefix) builds an indented debug dump, and Regions.toString relies on it.
 */
package com.jallaro.roi_converter.aperio;

import com.jallaro.roi_converter.adapters.BooleanAdapter;
import com.jallaro.roi_converter.adapters.RegionTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Object representation for the region.
 * key-value pairs for map annotations.
 */
@XmlRootElement(name = "Region")
public class Region {

  /**
   * The id starts at -1, so a region read without an Id attribute keeps a negative value;
   * processRegions then replaces any negative id with the region's list index plus the count of
   * ROIs already present.
   */
  private long id = -1;
  @XmlAttribute(name = "Id")
  public long getId() {
      return id;
  }
  public void setId(long id) {
      this.id = id;
  }

  private RegionType type;
  /**
   * The Type attribute text is converted by RegionTypeAdapter rather than by JAXB's default enum
   * mapping, so the accepted and written forms are decided there.
   */
  @XmlJavaTypeAdapter(RegionTypeAdapter.class)
  @XmlAttribute(name = "Type")
  public RegionType getType() {
      return type;
  }
  public void setType(RegionType type) {
      this.type = type;
  }

  /**
   * JAXB leaves these boxed fields null when the attribute is absent and writes no attribute for a
   * null value.
   */
  private Double zoom;
  @XmlAttribute(name = "Zoom")
  public Double getZoom() {
      return zoom;
  }
  public void setZoom(Double zoom) {
      this.zoom = zoom;
  }

  private Boolean selected;
  /**
   * The Selected, NegativeROA and Analyze flags use BooleanAdapter; the sample in Regions shows
   * them as 0 and 1.
   */
  @XmlJavaTypeAdapter(BooleanAdapter.class)
  @XmlAttribute(name = "Selected")
  public Boolean getSelected() {
      return selected;
  }
  public void setSelected(Boolean selected) {
      this.selected = selected;
  }

  private String imageLocation;
  @XmlAttribute(name = "ImageLocation")
  public String getImageLocation() {
      return imageLocation;
  }
  public void setImageLocation(String imageLocation) {
      this.imageLocation = imageLocation;
  }

  private Double imageFocus;
  @XmlAttribute(name = "ImageFocus")
  public Double getImageFocus() {
      return imageFocus;
  }
  public void setImageFocus(Double imageFocus) {
      this.imageFocus = imageFocus;
  }

  private Double length;
  @XmlAttribute(name = "Length")
  public Double getLength() {
      return length;
  }
  public void setLength(Double length) {
      this.length = length;
  }

  private Double area;
  @XmlAttribute(name = "Area")
  public Double getArea() {
      return area;
  }
  public void setArea(Double area) {
      this.area = area;
  }

  private Double lengthMicrons;
  @XmlAttribute(name = "LengthMicrons")
  public Double getLengthMicrons() {
      return lengthMicrons;
  }
  public void setLengthMicrons(Double lengthMicrons) {
      this.lengthMicrons = lengthMicrons;
  }

  private Double areaMicrons;
  @XmlAttribute(name = "AreaMicrons")
  public Double getAreaMicrons() {
      return areaMicrons;
  }
  public void setAreaMicrons(Double areaMicrons) {
      this.areaMicrons = areaMicrons;
  }

  private String text;
  @XmlAttribute(name = "Text")
  public String getText() {
      return text;
  }
  public void setText(String text) {
      this.text = text;
  }

  /**
   * convertOMEAnnotations sets this flag to true for exclusion and Clear ROIs. In the other
   * direction it becomes a Region - NegativeROA pair of 1 or 0.
   */
  private Boolean negativeROA;
  @XmlJavaTypeAdapter(BooleanAdapter.class)
  @XmlAttribute(name = "NegativeROA")
  public Boolean getNegativeROA() {
      return negativeROA;
  }
  public void setNegativeROA(Boolean negativeROA) {
      this.negativeROA = negativeROA;
  }

  /**
   * InputRegionId and DisplayId are primitive, so they read as 0 when absent and are always
   * present when written.
   */
  private long inputRegionId;
  @XmlAttribute(name = "InputRegionId")
  public long getInputRegionId() {
      return inputRegionId;
  }
  public void setInputRegionId(long inputRegionId) {
      this.inputRegionId = inputRegionId;
  }

  private Boolean analyze;
  @XmlJavaTypeAdapter(BooleanAdapter.class)
  @XmlAttribute(name = "Analyze")
  public Boolean getAnalyze() {
      return analyze;
  }
  public void setAnalyze(Boolean analyze) {
      this.analyze = analyze;
  }

  private long displayId;
  @XmlAttribute(name = "DisplayId")
  public long getDisplayId() {
      return displayId;
  }
  public void setDisplayId(long displayId) {
      this.displayId = displayId;
  }

  /**
   * Output is one header line with the id, the enum constant name (for example RULER), the text
   * and the display id, then a line with the vertex count, then each attribute prefixed by a tab.
   * Comments are left out.
   */
  public String toString(String prefix) {
    String result = "";
    result += String.format("%sRegion [%s, %s, %s, %s]\n",
        prefix, id, type, text, displayId);
    result += String.format("%s\tVertices: %s\n", prefix, vertices.size());
    for (Attribute a : attributes) {
      result += "\t" + a.toString(prefix) + "\n";
    }
    return result;
  }

  @Override
  public String toString() {
    return toString("");
  }

  /**
   * The lists start out empty rather than null, so a region with no wrapper element iterates over
   * nothing.
   */
  private List<Attribute> attributes = new ArrayList<Attribute>();
  @XmlElement(name = "Attribute")
  @XmlElementWrapper(name = "Attributes")
  public List<Attribute> getAttributes() {
      return attributes;
  }
  public void setAttributes(List<Attribute> attributes) {
      this.attributes = attributes;
  }

  private List<Comment> comments = new ArrayList<Comment>();
  @XmlElement(name = "Comment")
  @XmlElementWrapper(name = "Comments")
  public List<Comment> getComments() {
      return comments;
  }
  public void setComments(List<Comment> comments) {
      this.comments = comments;
  }

  private List<Vertex> vertices = new ArrayList<Vertex>();
  /**
   * Both Vertex and the short V element, as used in the Regions sample, read into this same list.
   */
  @XmlElements({
    @XmlElement(name = "Vertex"),
    @XmlElement(name = "V")
  })
  @XmlElementWrapper(name = "Vertices")
  public List<Vertex> getVertices() {
      return vertices;
  }
  public void setVertices(List<Vertex> vertices) {
      this.vertices = vertices;
  }
}
