package com.jallaro.roi_converter.aperio;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Aperio Regions object represents the a list of regions Aperio has.
 * This object also contains a list of header elements which translate the
 * Id of the region attribute to a name.
 * Example for a (slightly cleaned up) single region + header.
 * <Regions>
    <Region Id="0" Type="4" Zoom="0.004597259" Selected="0"
        ImageLocation="0x0023B5A6" ImageFocus="-1" Length="0"
        Area="0" LengthMicrons="0" AreaMicrons="0"
        Text="&#xd;&#xa;An amazing region!" NegativeROA="0"
        InputRegionId="0" Analyze="1" DisplayId="1">
      <Attributes>
        <Attribute Name="City" Value="Testerville, CA"/>
        <Attribute Name="Zip Code" Value="12345"/>
      </Attributes>
      <Vertices>
        <V X="17306.7" Y="54743.8" Z="0"/><V X="19168.7" Y="54790.1" Z="0"/>
      </Vertices>
    </Region>
    <RegionAttributeHeaders>
      <AttributeHeader Id="9999" Name="City" Description="City (Input Data)"
          Visible="1" ReadOnly="1" Width="75"/>
      <AttributeHeader Id="9997" Name="Zip Code"
          Description="Zip Code (Input Data)" Visible="1" ReadOnly="1"
          Width="65"/>
    </RegionAttributeHeaders>
  </Regions>


 */

@XmlRootElement(name = "Regions")
public class Regions {

  // List of region elements
  private List<Region> regionList = new ArrayList<Region>();
  @XmlElement(name = "Region")
  public List<Region> getRegionList() {
      return regionList;
  }
  public void setRegionList(List<Region> regionList) {
      this.regionList = regionList;
  }

  public void addRegion(Region r) {
    // If setRegionList was given null, added regions are silently dropped.
    if (regionList != null) {
      regionList.add(r);
    }
  }

  public String toString(String prefix) {
    String result = "";
    for (Region r : regionList) {
      result += r.toString(prefix) + "\n";
    }

    result += String.format("%sRegionAttributeHeaders\n", prefix);
    // Throws NullPointerException if setAttributeHeader was given null.
    for (AttributeHeader ah : regionHeader) {
      result += "\t" + ah.toString(prefix) + "\n";
    }
    return result;
  }

  @Override
  public String toString() {
    return toString("");
  }

  /*
   * These are attribute headers that are shared by all of the regions.
   */
  private List<AttributeHeader> regionHeader = new ArrayList<AttributeHeader>();
  /**
   * Headers map attribute ids to names, e.g. 9999 to "City"; AperioOMEConverter looks attributes
   * up by these ids as strings.
   */
  @XmlElement(name = "AttributeHeader")
  @XmlElementWrapper(name = "RegionAttributeHeaders")
  public List<AttributeHeader> getAttributeHeader() {
      return regionHeader;
  }
  public void setAttributeHeader(List<AttributeHeader> attrList) {
      this.regionHeader = attrList;
  }
}
