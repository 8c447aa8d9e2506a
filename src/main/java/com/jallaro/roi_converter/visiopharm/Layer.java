/*
 * Holds one named layer of shape objects, filled either from a binary layer record or from OME
 * ROIs, and writes it back in the same binary layout. readObjects pulls length-prefixed buffers
 * from the stream and hands each to LayerObject.parseObject until the expected object count is
 * reached. The expected count shrinks whenever an object is dropped, so the read loop still ends.
 * writeBytes emits the name, a zero byte, the object count and a size field that is patched once
 * the objects have been written.
 */
package com.jallaro.roi_converter.visiopharm;

import com.jallaro.roi_converter.visiopharm.layer_objects.Rectangle;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import loci.common.RandomAccessInputStream;
import loci.common.RandomAccessOutputStream;

import ome.xml.model.OME;
import ome.xml.model.ROI;
import ome.xml.model.Union;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Layer {

  private static final Logger log = LoggerFactory.getLogger(Layer.class);

  private final String name;
  /**
   * Expected number of objects; it is decremented for every dropped object so that objects.size()
   * can still reach it.
   */
  private int objCount;
  private final List<LayerObject> objects;
  /**
   * When true, readObjectBuffer drops type-0 rectangles whose width or height reaches
   * Float.MAX_VALUE.
   */
  private boolean omitLargeClear;

  public Layer(String layerName, int objCount) {
    this(layerName, objCount, false);
  }

  public Layer(String layerName, int objCount, boolean omitLargeClear) {
    this.name = layerName;
    this.objCount = objCount;
    this.objects = new ArrayList<LayerObject>(objCount);
    this.omitLargeClear = omitLargeClear;
  }

  public void readObjects(RandomAccessInputStream in) throws IOException {
    // One buffer may hold several objects, so the count is checked per buffer and not per object.
    while (objects.size() < objCount) {
      readObjectBuffer(in);
    }
  }

  private void readObjectBuffer(RandomAccessInputStream in) throws IOException {
    int buffSize = in.readInt();
    log.debug("Object buffer size: {}", buffSize);
    log.debug("  reading object from file pointer = {}", in.getFilePointer());
    // A negative size, or one larger than the bytes left in the stream, is rejected before the
    // array is allocated.
    if (buffSize < 0 || buffSize > in.length() - in.getFilePointer()) {
      throw new IOException("Invalid object buffer size: " + buffSize);
    }
    byte[] objBytes = new byte[buffSize];
    // The offset of the buffer's first byte is passed to every parser in this buffer; only the
    // polygon parser takes it.
    long startPointer = in.getFilePointer();
    in.read(objBytes);
    ByteBuffer objBuffer = ByteBuffer.wrap(objBytes).order(ByteOrder.LITTLE_ENDIAN);

    // Objects are parsed back to back until the buffer is used up; each parse advances the buffer
    // position.
    while (objBuffer.hasRemaining()) {
      LayerObject object = LayerObject.parseObject(name, objBuffer, startPointer);
      if (object != null) {
        // clear rectangles of unbounded size are dropped when requested
        if (omitLargeClear && object instanceof Rectangle && object.type == 0) {
          Rectangle r = (Rectangle) object;
          // Width or height equal to Float.MAX_VALUE counts as unbounded, so such a rectangle is
          // skipped and the expected count drops by one.
          if (r.getWidth() < Float.MAX_VALUE && r.getHeight() < Float.MAX_VALUE) {
            objects.add(object);
          }
          else {
            log.debug("Omitting rectangle: file pointer = {}, size = {}x{}",
                startPointer, r.getWidth(), r.getHeight());
            objCount--;
          }
        }
        else {
          objects.add(object);
        }
      }
      else {
        // A null from the parser still consumed its bytes, so it is only uncounted.
        objCount--;
      }
    }
    log.debug("Read {} of {} objects", objects.size(), objCount);
  }

  public String getName() {
    return name;
  }

  public List<LayerObject> getObjects() {
    return objects;
  }

  public void setObjects(OME ome, ImageDimensions dimensions) {
    // The ROI list is read from the whole OME model, so objects from every ROI in it are appended
    // to this layer.
    List<ROI> rois = ome.copyROIList();
    setObjects(rois, dimensions);
  }

  /**
   * Each shape in a ROI's union becomes its own object; a shape that cannot be converted is logged
   * and skipped, and existing objects are kept.
   */
  public void setObjects(List<ROI> rois, ImageDimensions dimensions) {
    for (ROI roi : rois) {
      Union union = roi.getUnion();
      for (int i=0; i<union.sizeOfShapeList(); i++) {
        LayerObject obj = LayerObject.fromOMERoi(roi, i, dimensions);
        if (obj != null) {
          objects.add(obj);
        }
        else {
          log.warn("Failed to convert ROI {}", roi.getID());
        }
      }
    }
  }

  public void writeBytes(RandomAccessOutputStream out) throws IOException {
    // The name is padded with NUL characters to 64 bytes, then one more zero byte follows.
    out.writeBytes(Strings.padEnd(name, 64, (char) 0));
    out.write(0);
    out.writeInt(objects.size());

    // placeholder for the object buffer size, filled in after the objects are written
    long pos = out.getFilePointer();
    out.writeInt(0);
    for (LayerObject obj : objects) {
      obj.writeBytes(out);
    }
    // The size counts only the bytes after the 4-byte placeholder; for example pos 100 and an end
    // pointer of 160 give 56.
    int size = (int) (out.getFilePointer() - pos - 4);
    out.seek(pos);
    out.writeInt(size);
    // Return to the end of the layer so that the next write follows the objects.
    out.seek(pos + size + 4);
  }

}
