/*
 * Tests the Hamamatsu NDPA converter through ROIConverter.run, once keeping the file's nanometre
 * coordinates and once with a generated TIFF that supplies pixel size, dimensions and centre. NDPA
 * covers each supported annotation type once. The last test edits it to trigger the two
 * unsupported-type errors that end a run.
 */
package com.jallaro.roi_converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import ome.xml.model.Line;
import ome.xml.model.OME;
import ome.xml.model.Point;
import ome.xml.model.Rectangle;
import ome.xml.model.enums.Marker;
import ome.xml.model.primitives.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HamamatsuTest {

    /**
     * View states 1 to 4 hold a pin, a freehand rectangle, a pointer and a ruler, in that order;
     * the coordformat and x children of the first land in NdpViewState's unbound elements.
     */
    static final String NDPA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<annotations>\n"
        + "<ndpviewstate id=\"1\"><title>Pin 1</title><details>first</details><coordformat>nanometers"
        + "</coordformat><lens>2.5</lens><x>0</x>\n"
        + " <annotation type=\"pin\" displayname=\"AnnotatePin\" color=\"#ff0000\"><x>1002500</x>"
        + "<y>-502500</y><icon>pinblue</icon><stricon>iconpinblue</stricon></annotation></ndpviewstate>\n"
        + "<ndpviewstate id=\"2\"><title>Box</title><lens>1</lens>\n"
        + " <annotation type=\"freehand\" displayname=\"AnnotateRectangle\" color=\"#000000\">"
        + "<measuretype>0</measuretype><closed>1</closed><pointlist>"
        + "<point><x>995000</x><y>-505000</y></point><point><x>1005000</x><y>-505000</y></point>"
        + "<point><x>1005000</x><y>-500000</y></point><point><x>995000</x><y>-500000</y></point>"
        + "</pointlist><specialtype>rectangle</specialtype></annotation></ndpviewstate>\n"
        + "<ndpviewstate id=\"3\"><title>Arrow</title><lens>1</lens>\n"
        + " <annotation type=\"pointer\" displayname=\"AnnotatePointer\" color=\"#00ff00\">"
        + "<x1>1000000</x1><y1>-500000</y1><x2>1002500</x2><y2>-500000</y2></annotation></ndpviewstate>\n"
        + "<ndpviewstate id=\"4\"><title>Ruler</title><lens>1</lens>\n"
        + " <annotation type=\"linearmeasure\" displayname=\"AnnotateRuler\" color=\"#0000ff\">"
        + "<x1>1000000</x1><y1>-500000</y1><x2>1000000</x2><y2>-497500</y2></annotation></ndpviewstate>\n"
        + "</annotations>\n";

    @TempDir
    Path dir;

    /**
     * Each call overwrites slide.ndpa, so a test can write a changed sample to the same path.
     */
    File ndpa(String text) throws Exception {
        File file = dir.resolve("slide.ndpa").toFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * A 200 x 100 TIFF of 250 nm pixels, centred 1 mm right of and 0.5 mm above the slide centre.
     */
    File ndpi() throws Exception {
        File file = dir.resolve("slide.ndpi").toFile();
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_GRAY);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        TIFFDirectory ifd = TIFFDirectory.createFromMetadata(
            writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
        BaselineTIFFTagSet baseline = BaselineTIFFTagSet.getInstance();
        // Resolution is in pixels per centimetre: 40000 per cm is 10000000 nm / 40000 = 250 nm per
        // pixel in both x and y.
        ifd.addTIFFField(new TIFFField(baseline.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT),
            TIFFTag.TIFF_SHORT, 1, new char[] {BaselineTIFFTagSet.RESOLUTION_UNIT_CENTIMETER}));
        for (int tag : new int[] {BaselineTIFFTagSet.TAG_X_RESOLUTION,
                BaselineTIFFTagSet.TAG_Y_RESOLUTION}) {
            ifd.addTIFFField(new TIFFField(baseline.getTag(tag), TIFFTag.TIFF_RATIONAL, 1,
                new long[][] {{40000, 1}}));
        }
        int[][] offsets = {{65422, 1000000}, {65423, -500000}};
        for (int[] offset : offsets) {
            // The TIFFTag's last argument is a bitmask of allowed data types, here only signed
            // long, so the negative offset can be stored.
            TIFFTag tag = new TIFFTag("offset", offset[0], 1 << TIFFTag.TIFF_SLONG);
            ifd.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_SLONG, 1, new int[] {offset[1]}));
        }
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // Writing the directory as the image metadata puts the added fields into the file.
            writer.write(null, new IIOImage(image, null, ifd.getAsMetadata()), param);
        }
        return file;
    }

    @Test
    void hamamatsuToOMEWithoutImageKeepsTheFileCoordinates() throws Exception {
        File output = dir.resolve("slide.ome.xml").toFile();
        assertEquals(0, ROIConverter.run("hamamatsu-to-ome", ndpa(NDPA).getPath(),
            output.getPath()));
        OME ome = ROIConverter.readOME(output);
        assertEquals(4, ome.sizeOfROIList());

        // Without an image the pin keeps x 1002500 nm, and its stroke is blue as its icon names
        // say, although its color attribute is #ff0000.
        Point pin = (Point) ome.getROI(0).getUnion().getShape(0);
        // The ROI takes its name from displayname, while the title becomes the point's text and
        // details becomes the description.
        assertEquals("AnnotatePin", ome.getROI(0).getName());
        assertEquals("Pin 1", pin.getText());
        assertEquals("first", ome.getROI(0).getDescription());
        assertEquals(new Color(0, 0, 255, 255), pin.getStrokeColor());
        assertEquals(1002500, pin.getX());
        // The lens value travels as a map pair keyed by its source element.
        assertEquals("2.5", AperioTest.pairs(ome.getROI(0)).get("NdpViewState - Lens"));

        // The box spans the four freehand points: 995000 to 1005000 is 10000 wide, and -505000 to
        // -500000 is 5000 high.
        Rectangle box = (Rectangle) ome.getROI(1).getUnion().getShape(0);
        assertEquals(995000, box.getX());
        assertEquals(-505000, box.getY());
        assertEquals(10000, box.getWidth());
        assertEquals(5000, box.getHeight());
        assertEquals(new Color(0, 0, 0, 255), box.getStrokeColor());

        Line pointer = (Line) ome.getROI(2).getUnion().getShape(0);
        assertEquals(Marker.ARROW, pointer.getMarkerEnd());
        assertEquals(new Color(0, 255, 0, 255), pointer.getStrokeColor());
        Line ruler = (Line) ome.getROI(3).getUnion().getShape(0);
        // A ruler is a plain line with no end marker, and its y2 is kept at -497500.
        assertEquals(null, ruler.getMarkerEnd());
        assertEquals(-497500, ruler.getY2());
    }

    @Test
    void imageConvertsCoordinatesToPixels() throws Exception {
        File output = dir.resolve("slide.ome.xml").toFile();
        assertEquals(0, ROIConverter.run("hamamatsu-to-ome", "--image", ndpi().getPath(),
            ndpa(NDPA).getPath(), output.getPath()));
        OME ome = ROIConverter.readOME(output);
        Point pin = (Point) ome.getROI(0).getUnion().getShape(0);
        // Pin: (1002500 - 1000000) / 250 + 200 / 2 = 110 and (-502500 + 500000) / 250 + 100 / 2 =
        // 40.
        assertEquals(110, pin.getX(), 1e-9);
        assertEquals(40, pin.getY(), 1e-9);
        Rectangle box = (Rectangle) ome.getROI(1).getUnion().getShape(0);
        // Box corner: (995000 - 1000000) / 250 + 100 = 80 and (-505000 + 500000) / 250 + 50 = 30;
        // its 10000 by 5000 nm becomes 40 by 20 pixels.
        assertEquals(80, box.getX(), 1e-9);
        assertEquals(30, box.getY(), 1e-9);
        assertEquals(40, box.getWidth(), 1e-9);
        assertEquals(20, box.getHeight(), 1e-9);
        Line ruler = (Line) ome.getROI(3).getUnion().getShape(0);
        // (-497500 + 500000) / 250 + 50 = 60.
        assertEquals(60, ruler.getY2(), 1e-9);
    }

    @Test
    void unsupportedTypesEndInOneLine() throws Exception {
        String output = dir.resolve("slide.ome.xml").toString();
        // Renaming the pointer to circle hits the type lookup in Annotation.fromElement.
        String circle = ROIConverterTest.run("hamamatsu-to-ome",
            ndpa(NDPA.replace("\"pointer\"", "\"circle\"")).getPath(), output);
        // The result starts with exit status 1 and ends in the error message on one line.
        assertTrue(circle.startsWith("1 ") && circle.endsWith("roi-converter: Type circle not supported\n"), circle);
        // A yellow pin icon is rejected with its icon name reported as the type.
        String yellow = ROIConverterTest.run("hamamatsu-to-ome",
            ndpa(NDPA.replace("iconpinblue", "iconpinyellow")).getPath(), output);
        assertTrue(yellow.startsWith("1 ") && yellow.endsWith("roi-converter: Type iconpinyellow not supported\n"), yellow);
    }
}
