/*
 * Represents a text label anchored at a single point, converting between the binary layer record,
 * OME-XML labels and AWT shapes. The binary form holds only four leading bytes and the x and y
 * doubles; the label string lives in the inherited text field, which fromOMERoi fills and asOMERoi
 * copies out. WKT output is not available.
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

import ome.xml.model.Label;
import ome.xml.model.ROI;

public class Text extends LayerObject {

  private final double x, y;

  public Text(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public static Text fromBytes(ByteBuffer objBuffer) {
    byte[] garbage = new byte[4];
    // Consumes 20 bytes, four skipped bytes plus two doubles; the text field is not set here.
    objBuffer.get(garbage);

    double x = objBuffer.getDouble();
    double y = objBuffer.getDouble();
    return new Text(x, y);
  }

  /**
   * Converts an OME label to a Visiopharm Text object.
   *
   * @param label OME label
   * @param dimensions ImageDimensions for the associated image
   * @return equivalent Visiopharm Text
   */
  public static Text fromOMERoi(
    Label label,
    ImageDimensions dimensions
  ) {
    double x = dimensions.pixelXToMM(label.getX());
    double y = dimensions.pixelYToMM(label.getY());
    Text t = new Text(x, y);
    t.text = label.getText();
    return t;
  }

  @Override
  public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig,
                      int currId) {
    Label label = new Label();
    label.setX(imageDimensions.convertX(x));
    label.setY(imageDimensions.convertY(y));
    label.setText(text);
    shapes.add(label);

    return super.asOMERoi(imageDimensions, layerConfig, currId);
  }

  @Override
  public Shape asShape(ImageDimensions dimensions) {
    // A zero-width, zero-height rectangle marks the anchor, giving the shape a location but no
    // area.
    return new Rectangle2D.Double(
      dimensions.convertX(x),
      dimensions.convertY(y), 0, 0);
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
  }

  @Override
  public String asWKT(ImageDimensions dimensions) {
    // Always throws, so callers producing WKT must skip or catch Text objects.
    throw new UnsupportedOperationException(
      "Text annotations not supported by WKT");
  }

}
