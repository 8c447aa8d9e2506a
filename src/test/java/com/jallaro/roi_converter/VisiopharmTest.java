/*
 * Builds small MLD files byte by byte and runs the converter commands on them. It checks the
 * OME-XML, WKT, CSV and mask output against pixel values worked out from the fixed test image.
 * object encodes one shape record, mld wraps the fixed object tables in layers and a LayerConfigs
 * section, and command puts the shared image options after the command name. Each test writes into
 * its own temporary directory and reads OME output back with ROIConverter.readOME. The last test
 * converts OME to MLD and back.
 */
package com.jallaro.roi_converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.Inflater;

import ome.xml.model.Ellipse;
import ome.xml.model.Label;
import ome.xml.model.Line;
import ome.xml.model.Mask;
import ome.xml.model.OME;
import ome.xml.model.Polygon;
import ome.xml.model.Polyline;
import ome.xml.model.ROI;
import ome.xml.model.Rectangle;
import ome.xml.model.primitives.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MLD files made here: a 1000 x 1000 image of 1 um pixels, whose centre is the MLD origin.
 */
class VisiopharmTest {

    /**
     * With 0.001 per pixel and the origin at pixel (500, 500), the expected values put an MLD
     * coordinate c at 500 + c / 0.001 across and 500 - c / 0.001 down. For example, (-0.1, 0.1)
     * lands on (400, 400).
     */
    static final String[] IMAGE =
        {"--width", "1000", "--height", "1000", "--pixel-width", "0.001", "--pixel-height", "0.001"};

    /**
     * The tests expect Color 255 back as opaque red and 65280 as opaque green, and PenSize 2 as a
     * stroke width of 2. The Label layer defines no type 2, so such objects get the generated name
     * Label 002.
     */
    static final String CONFIGS = "<?xml version=\"1.0\"?><LayerConfigs>"
        + "<Layer Name=\"ROI\"><PenSize>2</PenSize>"
        + "<Type Index=\"1\"><Name>Tumor</Name><Color>255</Color><Fill>true</Fill></Type>"
        + "<Type Index=\"2\"><Name>Stroma</Name><Color>65280</Color></Type></Layer>"
        + "<Layer Name=\"Label\"><Type Index=\"1\"><Name>Mark</Name><Color>16711680</Color></Type>"
        + "</Layer></LayerConfigs>";

    /**
     * Each row gives the shape id, type, text and values. Ids 0 and 3 take an int point count and
     * float pairs, id 1 a centre, radii and 0.0 as doubles, and id 2 a centre and radius. The last
     * row has type 0, read back as Clear; its Float.MAX_VALUE size is what --omit-large-clear
     * drops.
     */
    static final byte[][] ROI_LAYER = {
        object(0, 1, "poly", 3, -0.1f, 0.1f, 0.1f, 0.1f, 0.1f, -0.1f),
        object(1, 2, "", 0, 0.2, 0.2, 0.05, 0.02, 0.0),
        object(2, 1, "", 0, -0.2, -0.2, 0.05),
        object(3, 2, "", 3, 0f, 0f, 0.1f, 0f, 0.1f, 0.1f),
        object(5, 0, "", 0, 0.0, 0.0, (double) Float.MAX_VALUE, (double) Float.MAX_VALUE, 0.0)};
    /**
     * Ids 4 and 9 hold two float points, expected as (500, 500)-(800, 500) and (500, 500)-(500,
     * 200). Id 5 around centre (0.3, -0.3), that is pixel (800, 800), is expected as a 100 x 50
     * rectangle at (750, 775). Id 6 is expected as a 50-pixel square at (100, 100).
     */
    static final byte[][] LABEL_LAYER = {
        object(4, 1, "", 0f, 0f, 0.3f, 0f),
        object(9, 1, "", 0f, 0f, 0f, 0.3f),
        object(5, 2, "", 0, 0.3, -0.3, 0.05, 0.025, 0.0),
        object(6, 1, "", 0, -0.4, 0.4, 0.05, 0.0)};
    /**
     * Added only by mld(true), because WKT output rejects text. By the mapping above it sits at
     * pixel (950, 50).
     */
    static final byte[] TEXT = object(7, 1, "hello", 0, 0.45, 0.45);

    @TempDir
    Path dir;

    /**
     * @param values ints, floats and doubles, in the order the shape reads them
     */
    static byte[] object(int shapeId, int type, String text, Object... values) {
        // 1024 bytes holds any record here; copyOf at the end trims the array to the bytes
        // actually written.
        ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) shapeId).put((byte) type);
        for (Object value : values) {
            // The boxed type chooses the width: Integer and Float write 4 bytes, and anything else
            // is cast to Double and writes 8. So 0.0 and 0f encode differently.
            if (value instanceof Integer) {
                buffer.putInt((Integer) value);
            } else if (value instanceof Float) {
                buffer.putFloat((Float) value);
            } else {
                buffer.putDouble((Double) value);
            }
        }
        // ASCII text is followed by two zero bytes; an empty string leaves just the two zeros.
        buffer.put(text.getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) 0);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * An MLD file of a ROI layer, its objects in one buffer, and a Label layer, an object a
     * buffer, then the LayerConfigs section.
     */
    File mld(boolean withText) throws Exception {
        return mld(withText, CONFIGS);
    }

    File mld(boolean withText, String configs) throws Exception {
        List<byte[]> labels = new ArrayList<byte[]>(Arrays.asList(LABEL_LAYER));
        if (withText) {
            labels.add(TEXT);
        }
        ByteBuffer file = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        file.put("LDFF".getBytes(StandardCharsets.US_ASCII)).putInt(3).putInt(2);
        // Layer names are zero-padded to 65 bytes, and the object count follows.
        file.put(Arrays.copyOf("ROI".getBytes(StandardCharsets.US_ASCII), 65)).putInt(ROI_LAYER.length);
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        for (byte[] object : ROI_LAYER) {
            objects.write(object);
        }
        // The ROI layer stores all its objects in one block, preceded by the block's total byte
        // length.
        file.putInt(objects.size()).put(objects.toByteArray());
        file.put(Arrays.copyOf("Label".getBytes(StandardCharsets.US_ASCII), 65)).putInt(labels.size());
        for (byte[] object : labels) {
            // The Label layer instead puts each object's own length before it, so both layouts are
            // read in one file.
            file.putInt(object.length).put(object);
        }
        // The section is a zero-terminated name followed by a 64-bit length. configs.length()
        // equals the byte count only because the text is ASCII.
        file.put("[LayerConfigs]\0".getBytes(StandardCharsets.US_ASCII)).putLong(configs.length());
        file.put(configs.getBytes(StandardCharsets.US_ASCII));
        // The file name depends on withText, so a text and a no-text file can sit side by side in
        // the temp directory.
        File mld = dir.resolve(withText ? "slide.mld" : "notext.mld").toFile();
        Files.write(mld.toPath(), Arrays.copyOf(file.array(), file.position()));
        return mld;
    }

    static String[] command(String name, Object... args) {
        List<String> command = new ArrayList<String>();
        command.add(name);
        command.addAll(Arrays.asList(IMAGE));
        for (Object arg : args) {
            command.add(arg.toString());
        }
        return command.toArray(new String[0]);
    }

    static List<String> names(OME ome) {
        List<String> names = new ArrayList<String>();
        for (ROI roi : ome.copyROIList()) {
            names.add(roi.getName());
        }
        return names;
    }

    @Test
    void visiopharmToOMEConvertsEveryObjectInPixels() throws Exception {
        File output = dir.resolve("out.ome.xml").toFile();
        // Runs with a default locale that writes decimal commas; numbers written that way would
        // break the split on spaces and commas below.
        assertEquals(0, ROIConverterTest.run(Locale.GERMANY, command("visiopharm-to-ome", mld(true),
            output)));
        OME ome = ROIConverter.readOME(output);
        // Ten ROIs in file order: five from the ROI layer, then five from the Label layer, text
        // last. Type 0 is named Clear.
        assertEquals(Arrays.asList("Tumor", "Stroma", "Tumor", "Stroma", "Clear",
            "Mark", "Mark", "Label 002", "Mark", "Mark"), names(ome));

        Polygon polygon = (Polygon) ome.getROI(0).getUnion().getShape(0);
        String[] points = polygon.getPoints().split("[ ,]");
        // points[0] is the first x, 500 + (-0.1) / 0.001 = 400; points[5] is the third y, 500 -
        // (-0.1) / 0.001 = 600.
        assertEquals(400, Double.parseDouble(points[0]), 1e-3);
        assertEquals(600, Double.parseDouble(points[5]), 1e-3);
        assertEquals(new Color(255, 0, 0, 255), polygon.getStrokeColor());
        // Fill true in the Tumor config is expected to give the same red as a fill colour.
        assertEquals(new Color(255, 0, 0, 255), polygon.getFillColor());
        assertEquals(2, polygon.getStrokeWidth().value().intValue());
        assertEquals("poly", polygon.getText());

        Ellipse ellipse = (Ellipse) ome.getROI(1).getUnion().getShape(0);
        assertEquals(new Color(0, 255, 0, 255), ellipse.getStrokeColor());
        // Centre (0.2, 0.2) maps to (700, 300), and the second radius 0.02 to 20 pixels.
        assertEquals(700, ellipse.getX(), 1e-3);
        assertEquals(300, ellipse.getY(), 1e-3);
        assertEquals(20, ellipse.getRadiusY(), 1e-3);
        Ellipse circle = (Ellipse) ome.getROI(2).getUnion().getShape(0);
        assertEquals(50, circle.getRadiusX(), 1e-3);
        // Shape id 3 comes back as an open Polyline, while id 0 came back as a closed Polygon.
        assertTrue(ome.getROI(3).getUnion().getShape(0) instanceof Polyline);

        // ROI 6 is the Label object with shape id 9; its end (0, 0.3) maps to y = 500 - 300 = 200.
        Line arrow = (Line) ome.getROI(6).getUnion().getShape(0);
        assertEquals(200, arrow.getY2(), 1e-3);
        Rectangle rectangle = (Rectangle) ome.getROI(7).getUnion().getShape(0);
        // Centre (800, 800) less half of 100 x 50 gives the corner (750, 775).
        assertEquals(750, rectangle.getX(), 1e-3);
        assertEquals(775, rectangle.getY(), 1e-3);
        assertEquals(100, rectangle.getWidth(), 1e-3);
        assertEquals(50, rectangle.getHeight(), 1e-3);
        Rectangle square = (Rectangle) ome.getROI(8).getUnion().getShape(0);
        assertEquals(100, square.getX(), 1e-3);
        assertEquals(50, square.getHeight(), 1e-3);
        assertEquals("hello", ((Label) ome.getROI(9).getUnion().getShape(0)).getText());

        // The LayerConfigs XML travels as the first XML annotation.
        assertTrue(ome.getStructuredAnnotations().getXMLAnnotation(0).getValue()
            .contains("<Name>Stroma</Name>"));
        // ROI 4 and ROI 7 both come from shape id 5, one in each layer, yet their shape IDs must
        // differ.
        assertNotEquals(ome.getROI(4).getUnion().getShape(0).getID(), rectangle.getID());

        // a layer config without types, and a file cut short inside a section
        File input = mld(false, "<LayerConfigs><Layer Name=\"ROI\"/></LayerConfigs>");
        assertEquals(0, ROIConverter.run(command("visiopharm-to-ome", input, output)));
        // With no types configured, type 1 is expected as Default and type 2 as the layer name
        // plus a three-digit index.
        assertEquals(Arrays.asList("Default", "ROI 002"),
            names(ROIConverter.readOME(output)).subList(0, 2));
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        cut.write(Files.readAllBytes(input.toPath()));
        cut.write("[LayerAtlas]\0".getBytes(StandardCharsets.US_ASCII));
        // The appended section declares 100 bytes, but only the 8 bytes of "<Atlas/>" follow.
        cut.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(100).array());
        cut.write("<Atlas/>".getBytes(StandardCharsets.US_ASCII));
        Files.write(input.toPath(), cut.toByteArray());
        try {
            // The timeout turns a read that waits or loops on the missing bytes into a failure
            // instead of a hang.
            assertEquals("1 roi-converter: MLD file ends inside the section for layer-atlas.xml\n",
                assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> ROIConverterTest.run(command("visiopharm-to-ome", input, output))));
        } finally {
            // The error names layer-atlas.xml, and any such file lies in the working directory
            // rather than the temp directory, so it is removed either way.
            Files.deleteIfExists(Paths.get("layer-atlas.xml"));
        }
    }

    @Test
    void filtersLeaveOutLayersAndObjects() throws Exception {
        File input = mld(true);
        File output = dir.resolve("out.ome.xml").toFile();
        // Drops the whole Label layer and the Clear object. The configs annotation still carries
        // the Label layer's Mark type.
        ROIConverter.run(command("visiopharm-to-ome", "--exclude", "Label", "--omit-large-clear",
            input, output));
        OME ome = ROIConverter.readOME(output);
        assertEquals(Arrays.asList("Tumor", "Stroma", "Tumor", "Stroma"), names(ome));
        assertTrue(ome.getStructuredAnnotations().getXMLAnnotation(0).getValue()
            .contains("<Name>Mark</Name>"));
        // Excluding a type name drops both Stroma objects and keeps everything else, Clear
        // included.
        ROIConverter.run(command("visiopharm-to-ome", "--exclude", "Stroma", input, output));
        assertEquals(Arrays.asList("Tumor", "Tumor", "Clear", "Mark", "Mark", "Label 002", "Mark",
            "Mark"), names(ROIConverter.readOME(output)));
        // --include accepts a type and a layer together. Clear and Stroma are dropped because
        // neither was named.
        ROIConverter.run(command("visiopharm-to-ome", "--include", "Tumor", "--include", "Label",
            input, output));
        assertEquals(Arrays.asList("Tumor", "Tumor", "Mark", "Mark", "Label 002", "Mark", "Mark"),
            names(ROIConverter.readOME(output)));
    }

    @Test
    void batchesHoldAtMostNROIsAndTheLastOneTheConfigs() throws Exception {
        File output = dir.resolve("out.ome.xml").toFile();
        // The ten ROIs split into 4, 4 and 2, written as out_1, out_2 and out_3 beside the named
        // output.
        assertEquals(0, ROIConverter.run(command("visiopharm-to-ome", "--batch-size", "4",
            mld(true), output)));
        int[] sizes = {4, 4, 2};
        for (int batch = 1; batch <= 3; batch++) {
            OME ome = ROIConverter.readOME(dir.resolve("out_" + batch + ".ome.xml").toFile());
            assertEquals(sizes[batch - 1], ome.sizeOfROIList());
            // Only the last batch carries the configs annotation.
            assertEquals(batch == 3, ome.getStructuredAnnotations() != null);
        }
        // IDs keep counting across batches: the fifth ROI overall, counted from 0, is ROI-4.
        assertEquals("ROI-4", ROIConverter.readOME(dir.resolve("out_2.ome.xml").toFile())
            .getROI(0).getID());
        // Ten ROIs leave no fourth, empty batch file.
        assertTrue(!dir.resolve("out_4.ome.xml").toFile().exists());
    }

    @Test
    void visiopharmToWKTAndCSVWriteEachObjectsGeometry() throws Exception {
        File wkt = dir.resolve("out.wkt").toFile();
        // mld(false) has no text, which WKT rejects. The output is one line per layer.
        assertEquals(0, ROIConverter.run(command("visiopharm-to-wkt", mld(false), wkt)));
        List<String> lines = Files.readAllLines(wkt.toPath());
        assertEquals(2, lines.size());
        // The ellipse is written as a polygon that starts at (750, 300): centre x 700 plus radius
        // 50.
        assertTrue(lines.get(0).startsWith(
            "GeometryCollection (Polygon ((400 400, 600 400, 600 600, 400 400)), Polygon ((750 300, "),
            lines.get(0));
        String label = "LineString (500 500, 800 500), LineString (500 500, 500 200), "
            + "Polygon ((750 775, 850 775, 850 825, 750 825, 750 775)), "
            + "Polygon ((100 100, 150 100, 150 150, 100 150, 100 100))";
        assertEquals("GeometryCollection (" + label + ")", lines.get(1));

        File csv = dir.resolve("out.csv").toFile();
        assertEquals(0, ROIConverter.run(command("visiopharm-to-csv", mld(false), csv)));
        // CSV output is split per layer into files named from the output stem and the layer name.
        // Objects are numbered from 1 within each layer.
        assertEquals(Arrays.asList("polygon,label,object",
            "\"LineString (500 500, 800 500)\",Mark,1", "\"LineString (500 500, 500 200)\",Mark,2",
            "\"Polygon ((750 775, 850 775, 850 825, 750 825, 750 775))\",Label 002,3",
            "\"Polygon ((100 100, 150 100, 150 150, 100 150, 100 100))\",Mark,4"),
            Files.readAllLines(dir.resolve("out_Label.csv")));
        // A header and five ROI-layer objects, Clear included.
        assertEquals(6, Files.readAllLines(dir.resolve("out_ROI.csv")).size());

        String text = ROIConverterTest.run(command("visiopharm-to-wkt", mld(true), wkt));
        // With the text object, WKT conversion fails with exit 1 and one error line.
        assertTrue(text.startsWith("1 ")
            && text.endsWith("roi-converter: Text annotations not supported by WKT\n"), text);
    }

    @Test
    void masksLieOnTheObjectsOutlines() throws Exception {
        File output = dir.resolve("mask.ome.xml").toFile();
        // After the Clear object is dropped, one mask is expected per layer.
        assertEquals(0, ROIConverter.run(command("visiopharm-to-mask", "--omit-large-clear",
            mld(true), output)));
        OME ome = ROIConverter.readOME(output);
        assertEquals(2, ome.sizeOfROIList());
        // polygon, ellipse and circle of the ROI layer; rectangle of the Label layer
        int[][] set = {{500, 400}, {600, 500}, {650, 300}, {700, 280}, {250, 700}, {300, 650}};
        // The circle and ellipse centres stay clear, so outlines are drawn unfilled despite Fill
        // true. (450, 500) lies off the triangle.
        int[][] unset = {{300, 700}, {700, 300}, {450, 500}};
        assertBits(ome.getROI(0), set, unset);
        // Rectangle 750..850 by 775..825: points on its edges are set, and points inside are
        // clear.
        assertBits(ome.getROI(1), new int[][] {{750, 800}, {800, 775}, {850, 825}},
            new int[][] {{800, 800}, {825, 812}});
    }

    static void assertBits(ROI roi, int[][] set, int[][] unset) throws Exception {
        Mask mask = (Mask) roi.getUnion().getShape(0);
        assertEquals(1000, mask.getWidth(), 0);
        Inflater inflater = new Inflater();
        inflater.setInput(mask.getBinData().getBase64Binary());
        byte[] bits = new byte[1000 * 1000 / 8];
        // The inflated data must be exactly one bit per pixel, 1000 * 1000 / 8 = 125000 bytes.
        assertEquals(bits.length, inflater.inflate(bits));
        for (int[][] points : new int[][][] {set, unset}) {
            for (int[] p : points) {
                // Bits run row by row, highest bit first. For example, (500, 400) is bit 400500,
                // byte 50062, shift 7 - 4 = 3.
                int bit = p[1] * 1000 + p[0];
                assertEquals(points == set, (bits[bit / 8] >> (7 - bit % 8) & 1) == 1,
                    Arrays.toString(p));
            }
        }
    }

    @Test
    void omeToVisiopharmIsReadBackToTheSameROIs() throws Exception {
        // StrokeColor is a signed RGBA int: -16776961 is 0xFF0000FF, opaque red, and 16711935 is
        // 0x00FF00FF, opaque green.
        String ome = "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">"
            + "<ROI ID=\"ROI:0\" Name=\"Tumor\"><Union><Polygon ID=\"Shape:0\" "
            + "Points=\"400,400 600,400 600,600\" StrokeColor=\"-16776961\"/></Union></ROI>"
            + "<ROI ID=\"ROI:1\" Name=\"Stroma\"><Union><Rectangle ID=\"Shape:1\" X=\"750\" Y=\"775\" "
            + "Width=\"100\" Height=\"50\" StrokeColor=\"16711935\"/></Union></ROI>"
            + "<ROI ID=\"ROI:2\" Name=\"Tumor\"><Union><Polyline ID=\"Shape:2\" "
            + "Points=\"500,500 600,500\"/></Union></ROI>"
            + "<ROI ID=\"ROI:3\" Name=\"Tumor Exclusion\"><Union><Ellipse ID=\"Shape:3\" X=\"700\" "
            + "Y=\"300\" RadiusX=\"50\" RadiusY=\"20\"/></Union></ROI>"
            + "<ROI ID=\"ROI:4\" Name=\"Stroma\"><Union><Ellipse ID=\"Shape:4\" X=\"300\" Y=\"700\" "
            + "RadiusX=\"50\" RadiusY=\"50\"/></Union></ROI>"
            + "<ROI ID=\"ROI:5\" Name=\"R\u00e8gle\"><Union><Line ID=\"Shape:5\" X1=\"500\" Y1=\"500\" "
            + "X2=\"800\" Y2=\"500\"/></Union></ROI>"
            + "<ROI ID=\"ROI:6\" Name=\"Pin\"><Union><Point ID=\"Shape:6\" X=\"100\" Y=\"200\"/>"
            + "</Union></ROI><ROI ID=\"ROI:7\" Name=\"Note\"><Union><Label ID=\"Shape:7\" X=\"950\" "
            + "Y=\"50\" Text=\"hello\"/></Union></ROI></OME>";
        File input = dir.resolve("in.ome.xml").toFile();
        Files.write(input.toPath(), ome.getBytes(StandardCharsets.UTF_8));
        File mld = dir.resolve("out.mld").toFile();
        // The target MLD already exists, holding 100000 zero bytes, before the conversion runs.
        Files.write(mld.toPath(), new byte[100000]);
        assertEquals(0, ROIConverter.run(command("ome-to-visiopharm", input, mld)));
        File output = dir.resolve("back.ome.xml").toFile();
        assertEquals(0, ROIConverter.run(command("visiopharm-to-ome", mld, output)));

        OME back = ROIConverter.readOME(output);
        // Tumor Exclusion comes back as Clear; the accented name survives the round trip.
        assertEquals(Arrays.asList("Tumor", "Stroma", "Tumor", "Clear", "Stroma", "R\u00e8gle", "Pin",
            "Note"), names(back));
        Polygon polygon = (Polygon) back.getROI(0).getUnion().getShape(0);
        assertEquals(new Color(255, 0, 0, 255), polygon.getStrokeColor());
        assertEquals(600, Double.parseDouble(polygon.getPoints().split("[ ,]")[5]), 1e-3);
        Rectangle rectangle = (Rectangle) back.getROI(1).getUnion().getShape(0);
        assertEquals(new Color(0, 255, 0, 255), rectangle.getStrokeColor());
        assertEquals(775, rectangle.getY(), 1e-3);
        assertEquals(100, rectangle.getWidth(), 1e-3);
        Ellipse ellipse = (Ellipse) back.getROI(3).getUnion().getShape(0);
        assertEquals(20, ellipse.getRadiusY(), 1e-3);
        // A Point comes back as a zero-length Line at (100, 200).
        Line point = (Line) back.getROI(6).getUnion().getShape(0);
        assertEquals(point.getX1(), point.getX2());
        assertEquals(200, point.getY2(), 1e-3);
        assertEquals("hello", ((Label) back.getROI(7).getUnion().getShape(0)).getText());

        // --layer has to name one of the three layers; anything else fails with exit 1.
        String bad = ROIConverterTest.run(command("ome-to-visiopharm", "--layer", "Tissue", input,
            mld));
        assertEquals("1 roi-converter: Layer Tissue is not one of [ROI, Label, Annotation]\n", bad);
    }
}
