/*
 * Lists the Aperio region shapes, each with a display name and the numeric code used in the Type
 * attribute. getType accepts either form.
 */
package com.jallaro.roi_converter.aperio;

/**
 * Create a type that maps an Aperio region type to the appropriate
 * ROI type.
 *
 */
public enum RegionType {
  POLYLINE("Polyline", 0),
  RECTANGLE("Rectangle", 1),
  ELLIPSE("Ellipse", 2),
  ARROW("Arrow", 3),
  RULER("Ruler", 4),
  PIN("Pin", 5),
  POLYGON("Polygon", -1);
  private final String name;
  private final int id;

  private RegionType(String name, int id) {
    this.name = name;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public int getID() {
    return id;
  }

  /**
   * A numeric string is matched by code first, so "4" gives RULER and "-1" gives POLYGON. Other
   * text is then compared to the names exactly, and an unmatched value returns null.
   */
  public static RegionType getType(String type) {
    try {
      int id = Integer.parseInt(type);
      for (RegionType t : RegionType.values()) {
        if (t.getID() == id) {
          return t;
        }
      }
    } catch (NumberFormatException ex) {
    }
    for (RegionType t : RegionType.values()) {
      if (t.getName().equals(type)) {
        return t;
      }
    }
    return null;
  }
}
