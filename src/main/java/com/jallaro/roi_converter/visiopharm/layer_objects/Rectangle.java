/*
 * Represents an axis-aligned rectangle kept as a reference point plus half-width and half-height
 * in the layer's own units, and converts it between the binary layer record, OME-XML rectangles,
 * AWT shapes and WKT polygons. fromBytes and writeShapeBytes mirror each other: four leading
 * bytes, then x, y, width, height and angle as doubles. The pixel-space outputs treat x and y as
 * the centre and double each half-extent.
 */
package com.jallaro.roi_converter.visiopharm.layer_objects;

import com.jallaro.roi_converter.visiopharm.ImageDimensions;
import com.jallaro.roi_converter.visiopharm.LayerConfig;
import com.jallaro.roi_converter.visiopharm.LayerObject;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.ByteBuffer;

import loci.common.RandomAccessOutputStream;

import ome.xml.model.ROI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rectangle extends LayerObject {

  private static final Logger log =
    LoggerFactory.getLogger(Rectangle.class);

  /**
   * width and height are half side lengths: fromOMERoi halves them and every pixel-space output
   * doubles them back.
   */
  private final double x, y, width, height, angle;

  public Rectangle(double x, double y, double width, double height,
                   double angle) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.angle = angle;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public static Rectangle fromBytes(ByteBuffer objBuffer) {
    // Skips four leading bytes; 44 bytes are consumed in all, four plus five 8-byte doubles.
    byte[] garbage = new byte[4];
    objBuffer.get(garbage);

    double x = objBuffer.getDouble();
    double y = objBuffer.getDouble();
    double width = objBuffer.getDouble();
    double height = objBuffer.getDouble();
    double angle = objBuffer.getDouble();
    // Rotated rectangles come back as null rather than a Rectangle, so callers must handle a null
    // result.
    if (Math.abs(angle) > 1e-6) {  // check if angle is near non-zero
      log.warn("Excluding rectangle with unsupported rotation angle: {}",
               angle);
      return null;
    }
    return new Rectangle(x, y, width, height, angle);
  }

  /**
   * Converts an OME rectangle to a Visiopharm rectangle.
   *
   * @param rectangle OME rectangle
   * @param dimensions ImageDimensions for the associated image
   * @return equivalent Visiopharm Rectangle
   */
  public static Rectangle fromOMERoi(
    ome.xml.model.Rectangle rectangle,
    ImageDimensions dimensions
  ) {
    double x = dimensions.pixelXToMM(rectangle.getX());
    double y = dimensions.pixelYToMM(rectangle.getY());
    // If the converted width and height are 10 and 4, w is 5 and h is 2, and the stored point is
    // (x + 5, y - 2) with the angle fixed at zero.
    double w = dimensions.pixelWidthToMM(rectangle.getWidth()) * 0.5;
    double h = dimensions.pixelHeightToMM(rectangle.getHeight()) * 0.5;
    return new Rectangle(x + w, y - h, w, h, 0.0);
  }

  @Override
  public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig,
                      int currId) {
    ome.xml.model.Rectangle rectangle = new ome.xml.model.Rectangle();
    double w = imageDimensions.convertWidth(width);
    double h = imageDimensions.convertHeight(height);
    // With convertX(x) = 10 and a converted half-width of 3, X is 7 and the width set below is 6.
    rectangle.setX(imageDimensions.convertX(x) - w);
    rectangle.setY(imageDimensions.convertY(y) - h);
    rectangle.setWidth(w * 2);
    rectangle.setHeight(h * 2);
    // The shape goes into the inherited list before delegating, as the superclass call is passed
    // only dimensions, config and id.
    shapes.add(rectangle);

    return super.asOMERoi(imageDimensions, layerConfig, currId);
  }

  @Override
  public Shape asShape(ImageDimensions dimensions) {
    double w = dimensions.convertWidth(width);
    double h = dimensions.convertHeight(height);
    return new Rectangle2D.Double(
      dimensions.convertX(x) - w,
      dimensions.convertY(y) - h,
      w * 2,
      h * 2);
  }

  @Override
  public void writeShapeBytes(
    RandomAccessOutputStream output
  ) throws IOException {
    // Leading 4 bytes, skipped when reading
    output.writeInt(0);

    // Double vars
    output.writeDouble(x);
    output.writeDouble(y);
    output.writeDouble(width);
    output.writeDouble(height);
    output.writeDouble(angle);
  }

  @Override
  public String asWKT(ImageDimensions dimensions) {
    double realWidth = dimensions.convertWidth(width);
    double realHeight = dimensions.convertHeight(height);
    double x0 = dimensions.convertX(x) - realWidth;
    double y0 = dimensions.convertY(y) - realHeight;
    realWidth *= 2;
    realHeight *= 2;

    int[] add = { 0, 0, 1, 0, 1, 1, 0, 1, 0, 0 };
    StringBuffer polygon = new StringBuffer("Polygon ((");
    for (int p=0; p<add.length; p+=2) {
      double px = x0 + realWidth * add[p];
      double py = y0 + realHeight * add[p + 1];
      // %.0f rounds each coordinate to a whole number; with x0 = 7, y0 = 2, full width 6 and
      // height 4 this gives Polygon ((7 2, 13 2, 13 6, 7 6, 7 2)).
      String point = String.format("%.0f %.0f", px, py);
      polygon.append(point);
      if (p < add.length - 2) {
        polygon.append(", ");
      }
    }
    polygon.append("))");
    return polygon.toString();
  }

}
