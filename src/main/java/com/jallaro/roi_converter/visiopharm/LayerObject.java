/*
 * Base for every shape stored in a layer, bridging the binary layer format and the OME ROI model.
 * parseObject reads a shape id and a type byte, dispatches to the subclass parser for that id,
 * then reads two NUL-terminated strings. fromOMERoi works the other way, picking a subclass and
 * shape id from the OME shape class. writeBytes emits the same layout that parseObject reads, and
 * asOMERoi builds an OME ROI whose name, color, stroke width and fill come from an optional
 * LayerConfig.
 */
package com.jallaro.roi_converter.visiopharm;

import com.jallaro.roi_converter.visiopharm.layer_objects.Arrow;
import com.jallaro.roi_converter.visiopharm.layer_objects.Circle;
import com.jallaro.roi_converter.visiopharm.layer_objects.Ellipse;
import com.jallaro.roi_converter.visiopharm.layer_objects.Line;
import com.jallaro.roi_converter.visiopharm.layer_objects.Polygon;
import com.jallaro.roi_converter.visiopharm.layer_objects.Polyline;
import com.jallaro.roi_converter.visiopharm.layer_objects.Rectangle;
import com.jallaro.roi_converter.visiopharm.layer_objects.Square;
import com.jallaro.roi_converter.visiopharm.layer_objects.Text;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import loci.common.RandomAccessInputStream;
import loci.common.RandomAccessOutputStream;

import ome.units.UNITS;
import ome.units.quantity.Length;
import ome.xml.model.Annotation;
import ome.xml.model.MapAnnotation;
import ome.xml.model.MapPair;
import ome.xml.model.ROI;
import ome.xml.model.Shape;
import ome.xml.model.Union;
import ome.xml.model.primitives.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LayerObject {

  // mask for extracting one color channel from a packed color value
  private static final BigInteger BYTE_MAX = BigInteger.valueOf(0xFF);

  private static final Logger log = LoggerFactory.getLogger(LayerObject.class);

  /**
   * OME shapes exported by asOMERoi, which sets their IDs, stroke color and, where present, text,
   * width and fill in place.
   */
  protected List<Shape> shapes = new ArrayList<>();
  protected String text;
  protected String additional;
  private String layerName;
  /**
   * Selects the subclass and byte layout: 0 polygon, 1 ellipse, 2 circle, 3 polyline, 4 line, 5
   * rectangle, 6 square, 7 text, 9 arrow.
   */
  protected int shapeId;
  /**
   * Class index within the layer; it is matched against LayerType.getIndex and drives the default
   * name and color, with 0 meaning "Clear".
   */
  protected int type;

  public static LayerObject parseObject(String name, ByteBuffer objBuffer, long startPointer) {
    // Every object starts with a shape id byte and then a type byte; both are signed, so bytes
    // above 127 read as negative and hit the default case.
    byte shapeId = objBuffer.get();
    byte type = objBuffer.get();
    log.debug("Shape ID: {}, Type: {}", shapeId, type);
    LayerObject object;

    // Ids 0 and 8 both parse as a polygon, and the id is kept so that writeBytes writes it back
    // unchanged; any other unlisted id throws and stops the layer read.
    switch (shapeId) {
      case 0:
      case 8:
        log.debug("Reading polygon from buffer");
        object = Polygon.fromBytes(objBuffer, startPointer);
        break;
      case 1:
        log.debug("Reading ellipse from buffer");
        object = Ellipse.fromBytes(objBuffer);
        break;
      case 2:
        log.debug("Reading circle from buffer");
        object = Circle.fromBytes(objBuffer);
        break;
      case 3:
        log.debug("Reading polyline from buffer");
        object = Polyline.fromBytes(objBuffer);
        break;
      case 4:
        log.debug("Reading line from buffer");
        object = Line.fromBytes(objBuffer);
        break;
      case 5:
        log.debug("Reading rectangle from buffer");
        object = Rectangle.fromBytes(objBuffer);
        break;
      case 6:
        log.debug("Reading square from buffer");
        object = Square.fromBytes(objBuffer);
        break;
      case 7:
        log.debug("Reading text from buffer");
        object = Text.fromBytes(objBuffer);
        break;
      case 9:
        log.debug("Reading arrow from buffer");
        object = Arrow.fromBytes(objBuffer);
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + shapeId);
    }

    // two null-terminated strings follow the shape data: text, then additional text
    StringBuilder text = new StringBuilder();
    // One byte becomes one character; reading stops at a NUL or at the end of the buffer, so a
    // missing final terminator is accepted.
    while (objBuffer.hasRemaining()) {
      char next = (char) objBuffer.get();
      if (next == '\0') {
        break;
      }
      text.append(next);
    }
    StringBuilder additional = new StringBuilder();
    while (objBuffer.hasRemaining()) {
      char next = (char) objBuffer.get();
      if (next == '\0') {
        break;
      }
      additional.append(next);
    }

    log.debug("Read text for object: {}", text.toString());
    log.debug("Read additional text for object: {}", additional.toString());

    // The strings are read even when the parser returns null, which keeps the buffer aligned on
    // the next object.
    if (object != null) {
      object.text = text.toString();
      object.additional = additional.toString();
      object.layerName = name;
      object.shapeId = shapeId;
      object.type = type;
    }
    return object;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Returns the first configured type whose Index equals this object's type, or null when there is
   * no config or no match.
   */
  public LayerType getLayerType(LayerConfig layerConfig) {
    if (layerConfig != null) {
      for (LayerType t : layerConfig.getLayerTypes()) {
        if (t.getIndex() == type) {
          return t;
        }
      }
    }
    return null;
  }

  /**
   * The configured name wins; otherwise type 0 gives "Clear", type 1 in the layer "ROI" gives
   * "Default", and any other case falls through to the layer name plus a 3-digit type, e.g. layer
   * "Tissue" with type 1 gives "Tissue 001".
   */
  public String getName(LayerConfig config) {
    LayerType layerType = getLayerType(config);
    if (layerType != null) {
      String name = layerType.getName();
      if (name != null)
        return name;
    }
    switch (type) {
      case 0:
        return "Clear";
      case 1:
        if (layerName.equals("ROI")) {
          return "Default";
        }
      default:
        return String.format("%s %03d", layerName, type);
    }
  }

  /**
   * A configured color wins; otherwise a palette slot is taken from UIindex when it is 0 or more,
   * or else from type, and the "Annotation" layer shifts the slot down by one, so Annotation type
   * 1 gives white, type 2 blue, and any slot other than 0 to 4 gives gray.
   */
  public Color getColor(LayerConfig config) {
    LayerType layerType = getLayerType(config);
    if (layerType != null && layerType.getColor() != null) {
      return makeColor(layerType.getColor());
    }

    boolean isAnnotation = "Annotation".equals(getLayerName());
    int colorType = type;
    if (layerType != null && layerType.getUIIndex() >= 0) {
      colorType = layerType.getUIIndex();
    }
    if (isAnnotation) {
      colorType--;
    }

    switch (colorType) {
      case 0: {
        if (isAnnotation) {
          return new Color(255, 255, 255, 255);
        }
        return new Color(0, 0, 0, 255);
      }
      case 1: {
        return new Color(0, 0, 255, 255);
      }
      case 2: {
        return new Color(0, 255, 0, 255);
      }
      case 3: {
        return new Color(255, 0, 0, 255);
      }
      case 4: {
        return new Color(255, 128, 192, 255);
      }
      default: {
        return new Color(128, 128, 128, 255);
      }
    }
  }

  public String getLayerName() {
    return layerName;
  }

  public void setLayerName(String layerName) {
    this.layerName = layerName;
  }

  public void clearShapes() {
    this.shapes.clear();
  }

  public void fillInPoints(RandomAccessInputStream in) throws IOException {
    // no-op in the base class
  }

  public void clearPoints() {
    // no-op in the base class
  }

  /**
   * currId sets the ROI ID "ROI-n" and the shape IDs "Shape:n-i", so callers need a distinct
   * currId per object for unique IDs; stroke width and fill are applied only when a config is
   * given, and fill reuses the stroke color.
   */
  public ROI asOMERoi(ImageDimensions imageDimensions, LayerConfig layerConfig, int currId) {
    ROI roi = new ROI();
    Union union = new Union();
    roi.setID(String.format("ROI-%d", currId));
    IntStream.range(0, shapes.size()).forEach(i -> {
      shapes.get(i).setID(String.format("Shape:%d-%d", currId, i));
    });
    roi.setName(this.getName(layerConfig));
    roi.setDescription(this.getLayerName());

    Color color = getColor(layerConfig);
    shapes.forEach(s -> s.setStrokeColor(color));
    // Empty or null text leaves the shapes' existing text untouched.
    if (this.text != null && !this.text.isEmpty()) {
      shapes.forEach(s -> s.setText(this.text));
    }
    if (layerConfig != null) {
      shapes.forEach(s -> s.setStrokeWidth(new Length(layerConfig.getPenSize(), UNITS.PIXEL)));
      LayerType lt = getLayerType(layerConfig);
      if (lt != null && lt.getFill()) {
        shapes.forEach(s -> s.setFillColor(color));
      }
    }
    shapes.forEach(union::addShape);
    roi.setUnion(union);
    return roi;
  }

  /**
   * Converts one shape of the ROI's union, chosen by index; a Point becomes a zero-length Line,
   * and shape classes not listed return null. type is not set here, so it stays 0 unless setType
   * is called later.
   */
  public static LayerObject fromOMERoi(ROI roi, int shapeIndex, ImageDimensions dimensions) {
    Union union = roi.getUnion();
    Shape shape = union.getShape(shapeIndex);

    LayerObject object = null;
    if (shape instanceof ome.xml.model.Ellipse) {
      ome.xml.model.Ellipse omeEllipse = (ome.xml.model.Ellipse) shape;
      // Radii that differ by more than 1e-6 give an ellipse (id 1); otherwise the shape is stored
      // as a circle (id 2).
      if (Math.abs(omeEllipse.getRadiusX() - omeEllipse.getRadiusY()) > 1e-6) {
        object = Ellipse.fromOMERoi(omeEllipse, dimensions);
        object.shapeId = 1;
      }
      else {
        object = Circle.fromOMERoi(omeEllipse, dimensions);
        object.shapeId = 2;
      }
    }
    else if (shape instanceof ome.xml.model.Line) {
      object = Line.fromOMERoi((ome.xml.model.Line) shape, dimensions);
      object.shapeId = 4;
    }
    else if (shape instanceof ome.xml.model.Point) {
      com.jallaro.roi_converter.visiopharm.layer_objects.Point start =
          com.jallaro.roi_converter.visiopharm.layer_objects.Point.fromOMERoi(
              (ome.xml.model.Point) shape, dimensions);
      object = new Line(start, start);
      object.shapeId = 4;
    }
    else if (shape instanceof ome.xml.model.Polygon) {
      object = Polygon.fromOMERoi((ome.xml.model.Polygon) shape, dimensions);
      object.shapeId = 0;
    }
    else if (shape instanceof ome.xml.model.Polyline) {
      object = Polyline.fromOMERoi((ome.xml.model.Polyline) shape, dimensions);
      object.shapeId = 3;
    }
    else if (shape instanceof ome.xml.model.Rectangle) {
      object = Rectangle.fromOMERoi((ome.xml.model.Rectangle) shape, dimensions);
      object.shapeId = 5;
    }
    else if (shape instanceof ome.xml.model.Label) {
      object = Text.fromOMERoi((ome.xml.model.Label) shape, dimensions);
      object.shapeId = 7;
    }

    // The ROI name becomes the layer name. additional takes the first "qupath:name" value within
    // each map annotation, and a later annotation that also has that key overwrites an earlier
    // one.
    if (object != null) {
      object.text = shape.getText();
      object.layerName = roi.getName();
      for (int i=0; i<roi.sizeOfLinkedAnnotationList(); i++) {
        Annotation ann = roi.getLinkedAnnotation(i);
        if (ann instanceof MapAnnotation) {
          List<MapPair> map = ((MapAnnotation) ann).getValue();
          for (MapPair p : map) {
            if (p.getName().equals("qupath:name")) {
              object.additional = p.getValue();
              break;
            }
          }
        }
      }
    }
    return object;
  }

  /**
   * write(int) keeps only the low byte, so shapeId and type round-trip as the single bytes that
   * parseObject reads.
   */
  public void writeBytes(RandomAccessOutputStream out) throws IOException {
    out.write(shapeId);
    out.write(type);
    writeShapeBytes(out);
    if (text != null) {
      // NULs are stripped because a NUL in the text would end the string early when it is read
      // back; a null string is written as just its terminator.
      String saveText = text.replaceAll("\0", "");
      out.writeBytes(saveText);
    }
    out.write(0);
    if (additional != null) {
      String saveText = additional.replaceAll("\0", "");
      out.writeBytes(saveText);
    }
    out.write(0);
  }

  public abstract String asWKT(ImageDimensions imageDimensions);
  public abstract java.awt.Shape asShape(ImageDimensions imageDimensions);
  public abstract void writeShapeBytes(RandomAccessOutputStream out) throws IOException;

  /**
   * Draws only the outline, in white, and frees the graphics context after drawing.
   */
  public void draw(ImageDimensions imageDimensions, BufferedImage img) {
    Graphics2D graphics = img.createGraphics();
    graphics.setColor(java.awt.Color.WHITE);
    graphics.draw(asShape(imageDimensions));
    graphics.dispose();
  }

  /**
   * Red is the low byte, then green, then blue; alpha is always 255, e.g. 0x00FF8040 gives red 64,
   * green 128, blue 255.
   */
  private Color makeColor(BigInteger color) {
    int red = color.and(BYTE_MAX).intValue();
    int green = color.shiftRight(8).and(BYTE_MAX).intValue();
    int blue = color.shiftRight(16).and(BYTE_MAX).intValue();
    return new Color(red, green, blue, 255);
  }

}
