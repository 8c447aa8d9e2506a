/*
 * Stand-in for Bio-Formats' loci.formats.ImageReader, which no package registry here serves.
 * It reads only what roi-converter asks of a TIFF-based NDPI file, with the JDK's TIFF reader:
 * the size of the first image, its physical pixel size and its position on the slide.
 */
package loci.formats;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.stream.ImageInputStream;

import ome.units.UNITS;
import ome.units.quantity.Length;
import ome.xml.meta.MetadataStore;
import ome.xml.model.primitives.PositiveInteger;

public class ImageReader {

    /** NDPI tags: offset of the image centre from the slide centre, in nanometres. */
    private static final int TAG_X_OFFSET_FROM_SLIDE_CENTRE = 65422;
    private static final int TAG_Y_OFFSET_FROM_SLIDE_CENTRE = 65423;

    private MetadataStore store;
    private int sizeX;
    private int sizeY;

    /**
     * Only the first, full-resolution image is read, flattened or not.
     */
    public void setFlattenedResolutions(boolean flattened) {
    }

    public void setMetadataStore(MetadataStore store) {
        this.store = store;
    }

    /**
     * Any file gets the JDK TIFF reader here, whereas Bio-Formats' ImageReader first picks a
     * reader that matches the format.
     */
    public void setId(String id) throws IOException {
        File file = new File(id);
        if (!file.isFile()) {
            throw new FileNotFoundException(id);
        }
        Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
        javax.imageio.ImageReader reader = readers.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            // private tags are kept only when the first read asks for them
            TIFFImageReadParam param = new TIFFImageReadParam();
            param.setReadUnknownTags(true);
            param.setSourceRegion(new Rectangle(0, 0, 1, 1));
            reader.read(0, param);
            sizeX = reader.getWidth(0);
            sizeY = reader.getHeight(0);
            TIFFDirectory ifd = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));

            store.setImageID("Image:0", 0);
            store.setPixelsID("Pixels:0", 0);
            store.setPixelsSizeX(new PositiveInteger(sizeX), 0);
            store.setPixelsSizeY(new PositiveInteger(sizeY), 0);
            TIFFField unit = ifd.getTIFFField(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT);
            double micronsPerUnit = 25400;
            if (unit != null && unit.getAsInt(0) == BaselineTIFFTagSet.RESOLUTION_UNIT_CENTIMETER) {
                micronsPerUnit = 10000;
            }
            TIFFField xResolution = ifd.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION);
            TIFFField yResolution = ifd.getTIFFField(BaselineTIFFTagSet.TAG_Y_RESOLUTION);
            if (xResolution != null && yResolution != null) {
                store.setPixelsPhysicalSizeX(
                    new Length(micronsPerUnit / xResolution.getAsDouble(0), UNITS.MICROMETER), 0);
                store.setPixelsPhysicalSizeY(
                    new Length(micronsPerUnit / yResolution.getAsDouble(0), UNITS.MICROMETER), 0);
            }
            TIFFField xOffset = ifd.getTIFFField(TAG_X_OFFSET_FROM_SLIDE_CENTRE);
            TIFFField yOffset = ifd.getTIFFField(TAG_Y_OFFSET_FROM_SLIDE_CENTRE);
            if (xOffset != null && yOffset != null) {
                store.setPlanePositionX(new Length(xOffset.getAsDouble(0), UNITS.NANOMETER), 0, 0);
                store.setPlanePositionY(new Length(yOffset.getAsDouble(0), UNITS.NANOMETER), 0, 0);
            }
        }
        catch (IIOException e) {
            throw new IOException("Not a TIFF-based file: " + id, e);
        }
        finally {
            reader.dispose();
        }
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    /**
     * This only drops the store, since setId already closed the stream; in Bio-Formats, close also
     * releases the open file.
     */
    public void close() throws IOException {
        store = null;
    }
}
