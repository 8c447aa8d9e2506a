/*
 * Represents an axis-aligned square annotation kept as a corner point and one side length in the
 * layer's own units, converting it between the binary layer record, OME-XML rectangles, AWT shapes
 * and WKT polygons. fromBytes and writeShapeBytes mirror each other: four leading bytes, then x,
 * y, width and angle as doubles. Unlike Rectangle, the point is used directly as the pixel-space
 * corner and the side is not halved, so the one width value is scaled through both the horizontal
 * and vertical conversions.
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

public class Square extends LayerObject {

  private static final Logger log =
    LoggerFactory.getLogger(Square.class);

  private final double x, y, width, angle;

  public Square(double x, double y, double width, double angle) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.angle = angle;
  }

  /**
   * Consumes 36 bytes, the four skipped bytes plus four doubles; a rotated square returns null, so
   * callers must handle a null result.
   */
  public static Square fromBytes(ByteBuffer objBuffer) {
    byte[] garbage = new byte[4];
    objBuffer.get(garbage);

    double x = objBuffer.getDouble();
    double y = objBuffer.getDouble();
    double width = objBuffer.getDouble();
    double angle = objBuffer.getDouble();
    if (Math.abs(angle) > 1e-6) {  // check if angle is near non-zero
      log.warn("Excluding square with unsupported rotation angle: {}",
               angle);
      return null;
    }
    return new Square(x, y, width, angle);
  }

  /**
   * Converts an OME rectangle to a Visiopharm square.
   *
   * @param rectangle OME rectangle
   * @param dimensions ImageDimensions for the associated image
   * @return equivalent Visiopharm Square
   */
  public static Square fromOMERoi(
    ome.xml.model.Rectangle rectangle,
    ImageDimensions dimensions
  ) {
    double x = dimensions.pixelXToMM(rectangle.getX());
    double y = dimensions.pixelYToMM(rectangle.getY());
    // The side is taken from the OME width only; the OME height is not read, so any height
    // differing from the width is lost.
    double width = dimensions.pixelWidthToMM(rectangle.getWidth());
    return new Square(x, y, width, 0.0);
  }

  @Override
  public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig,
                      int currId) {
    ome.xml.model.Rectangle rectangle = new ome.xml.model.Rectangle();
    rectangle.setX(imageDimensions.convertX(x));
    rectangle.setY(imageDimensions.convertY(y));
    rectangle.setWidth(imageDimensions.convertWidth(width));
    // Height reuses the side length, passed through convertHeight instead of convertWidth.
    rectangle.setHeight(imageDimensions.convertHeight(width));
    shapes.add(rectangle);

    return super.asOMERoi(imageDimensions, layerConfig, currId);
  }

  @Override
  public Shape asShape(ImageDimensions dimensions) {
    return new Rectangle2D.Double(
      dimensions.convertX(x),
      dimensions.convertY(y),
      dimensions.convertWidth(width),
      dimensions.convertHeight(width));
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
    output.writeDouble(angle);
  }

  @Override
  public String asWKT(ImageDimensions dimensions) {
    double x0 = dimensions.convertX(x);
    double y0 = dimensions.convertY(y);
    double realWidth = dimensions.convertWidth(width);
    double realHeight = dimensions.convertHeight(width);

    // Corner offsets as (x, y) pairs, ending back at the start to close the ring. The same side
    // length is converted through each axis' scale.
    int[] add = { 0, 0, 1, 0, 1, 1, 0, 1, 0, 0 };
    StringBuffer polygon = new StringBuffer("Polygon ((");
    for (int p=0; p<add.length; p+=2) {
      double px = x0 + realWidth * add[p];
      double py = y0 + realHeight * add[p + 1];
      // With x0 = 5, y0 = 5 and a converted side of 4 on both axes, this yields Polygon ((5 5, 9
      // 5, 9 9, 5 9, 5 5)), each value rounded to a whole number.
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
