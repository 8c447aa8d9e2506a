/*
 * Tests the Aperio converters end to end through ROIConverter.run and also directly through
 * AperioHelper. The end-to-end tests write the APERIO sample to a temporary directory and convert
 * it to OME XML. They then read the result, or convert it back and unmarshal the Aperio output
 * with JAXB. pairs flattens a ROI's map annotation so assertions can look up metadata by name, and
 * HamamatsuTest reuses it.
 */
package com.jallaro.roi_converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallaro.roi_converter.aperio.Annotation;
import com.jallaro.roi_converter.aperio.Annotations;
import com.jallaro.roi_converter.aperio.AperioHelper;
import com.jallaro.roi_converter.aperio.Region;
import com.jallaro.roi_converter.aperio.RegionType;
import com.jallaro.roi_converter.aperio.Vertex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import ome.xml.model.Label;
import ome.xml.model.Line;
import ome.xml.model.MapAnnotation;
import ome.xml.model.MapPair;
import ome.xml.model.OME;
import ome.xml.model.ROI;
import ome.xml.model.Shape;
import ome.xml.model.Union;
import ome.xml.model.enums.Marker;
import ome.xml.model.primitives.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AperioTest {

    /**
     * Two annotations: Tumor holds a three-vertex polyline (Type 0) and an excluded rectangle
     * (Type 1, NegativeROA 1), and Stroma holds an ellipse (Type 2) spanned by (0,0) and (40,20).
     */
    static final String APERIO =
        "<Annotations MicronsPerPixel=\"0.25\">\n"
        + "<Annotation Id=\"1\" Name=\"Tumor\" Type=\"4\" LineColor=\"255\" MacroName=\"\" MarkupImagePath=\"\">\n"
        + " <Attributes><Attribute Name=\"Description\" Id=\"0\" Value=\"main\"/></Attributes>\n"
        + " <Regions><RegionAttributeHeaders><AttributeHeader Id=\"1\" Name=\"Grade\"/></RegionAttributeHeaders>\n"
        + "  <Region Id=\"1\" Type=\"0\" Text=\"core\" NegativeROA=\"0\" InputRegionId=\"0\" DisplayId=\"1\">\n"
        + "   <Attributes><Attribute Name=\"1\" Id=\"0\" Value=\"high\"/></Attributes>\n"
        + "   <Comments><Comment Author=\"me\" Body=\"look\" CreatedTime=\"t1\" ModifiedTime=\"t2\"/></Comments>\n"
        + "   <Vertices><Vertex X=\"100\" Y=\"100\" Z=\"0\"/><Vertex X=\"200\" Y=\"100\" Z=\"0\"/><Vertex X=\"200\" Y=\"200\" Z=\"0\"/></Vertices>\n"
        + "  </Region>\n"
        + "  <Region Id=\"2\" Type=\"1\" Text=\"hole\" NegativeROA=\"1\" InputRegionId=\"0\" DisplayId=\"2\">\n"
        + "   <Vertices><V X=\"110\" Y=\"110\"/><V X=\"150\" Y=\"110\"/><V X=\"150\" Y=\"150\"/><V X=\"110\" Y=\"150\"/></Vertices>\n"
        + "  </Region></Regions></Annotation>\n"
        + "<Annotation Id=\"2\" Name=\"Stroma\" Type=\"4\" LineColor=\"65280\" MacroName=\"\" MarkupImagePath=\"\">\n"
        + " <Regions><Region Id=\"3\" Type=\"2\" Text=\"oval\" NegativeROA=\"0\" InputRegionId=\"0\" DisplayId=\"3\">\n"
        + "   <Vertices><V X=\"0\" Y=\"0\"/><V X=\"40\" Y=\"20\"/></Vertices></Region></Regions></Annotation>\n"
        + "</Annotations>\n";

    @TempDir
    Path dir;

    /**
     * Casts the first linked annotation to MapAnnotation; a repeated pair name keeps its last
     * value, since HashMap.put overwrites.
     */
    static Map<String, String> pairs(ROI roi) {
        Map<String, String> pairs = new HashMap<String, String>();
        for (MapPair p : ((MapAnnotation) roi.getLinkedAnnotation(0)).getValue()) {
            pairs.put(p.getName(), p.getValue());
        }
        return pairs;
    }

    @Test
    void aperioToOMEGivesOneROIPerRegion() throws Exception {
        File input = dir.resolve("slide.xml").toFile();
        File output = dir.resolve("slide.ome.xml").toFile();
        Files.write(input.toPath(), APERIO.getBytes("UTF-8"));
        assertEquals(0, ROIConverter.run("aperio-to-ome", input.getPath(), output.getPath()));

        OME ome = ROIConverter.readOME(output);
        // There is one ROI per region, not per annotation: two regions from Tumor and one from
        // Stroma.
        assertEquals(3, ome.sizeOfROIList());
        ROI core = ome.getROI(0);
        assertEquals("core", core.getName());
        assertEquals("main", core.getDescription());
        Shape polyline = core.getUnion().getShape(0);
        assertEquals("100.0,100.0 200.0,100.0 200.0,200.0",
            ((ome.xml.model.Polyline) polyline).getPoints());
        // LineColor 255, read with its low byte as red, gives opaque red, matching the
        // blue-green-red order checked in colorsAndExclusionNames.
        assertEquals(new Color(255, 0, 0, 255), polyline.getStrokeColor());
        Map<String, String> pairs = pairs(core);
        assertEquals("Tumor", pairs.get("Annotation - Name"));
        assertEquals("high", pairs.get("Region - Grade"));
        // Metadata keys are prefixed by their source: the annotation's name, the region attribute
        // whose header Id 1 names Grade, and the first comment's body.
        assertEquals("look", pairs.get("Comment #1"));

        ROI hole = ome.getROI(1);
        // NegativeROA 1 marks the region as an exclusion, which shows in the ROI name suffix and a
        // dashed stroke.
        assertEquals("hole Exclusion", hole.getName());
        assertEquals("4", hole.getUnion().getShape(0).getStrokeDashArray());
        ome.xml.model.Rectangle rectangle = (ome.xml.model.Rectangle) hole.getUnion().getShape(0);
        assertEquals(110, rectangle.getX());
        // The rectangle spans its vertices: x from 110 to 150 gives X 110 and width 40.
        assertEquals(40, rectangle.getWidth());

        ome.xml.model.Ellipse oval = (ome.xml.model.Ellipse) ome.getROI(2).getUnion().getShape(0);
        assertEquals(new Color(0, 255, 0, 255), oval.getStrokeColor());
        assertEquals(20, oval.getX());
        // The ellipse's two vertices are corners of its box, so X = (0 + 40) / 2 = 20 and radiusY
        // = (20 - 0) / 2 = 10; Stroma's LineColor 65280 gives green.
        assertEquals(10, oval.getRadiusY());
    }

    @Test
    void omeToAperioGroupsRegionsByName() throws Exception {
        File input = dir.resolve("slide.xml").toFile();
        File ome = dir.resolve("slide.ome.xml").toFile();
        File output = dir.resolve("back.xml").toFile();
        // Renaming every region to core gives all three ROIs one name, so the reverse conversion
        // must gather them into a single annotation.
        Files.write(input.toPath(), APERIO.replace("Text=\"oval\"", "Text=\"core\"")
            .replace("Text=\"hole\"", "Text=\"core\"").getBytes("UTF-8"));
        assertEquals(0, ROIConverter.run("aperio-to-ome", input.getPath(), ome.getPath()));
        assertEquals(0, ROIConverter.run("ome-to-aperio", ome.getPath(), output.getPath()));

        Annotations annotations = (Annotations) JAXBContext.newInstance(Annotations.class)
            .createUnmarshaller().unmarshal(output);
        assertEquals(1, annotations.getAnnotations().size());
        Annotation core = annotations.getAnnotations().get(0);
        assertEquals("core", core.getName());
        List<Region> regions = core.getRegions().getRegionList();
        assertEquals(Arrays.asList(RegionType.POLYLINE, RegionType.RECTANGLE, RegionType.ELLIPSE),
            Arrays.asList(regions.get(0).getType(), regions.get(1).getType(), regions.get(2).getType()));
        // The exclusion round-trips as a NegativeROA flag on the second region only.
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(regions.get(0).getNegativeROA(),
            regions.get(1).getNegativeROA(), regions.get(2).getNegativeROA()));
        // 65280 is the LineColor of Stroma, whose oval is the last region in the group.
        assertEquals(65280, core.getLineColor());
        // The ellipse's second vertex comes back as the box corner (40, 20).
        assertEquals(40, regions.get(2).getVertices().get(1).getX());
    }

    @Test
    void noHierarchyPutsEveryRegionInTheFirstAnnotation() throws Exception {
        File input = dir.resolve("slide.xml").toFile();
        File ome = dir.resolve("slide.ome.xml").toFile();
        File output = dir.resolve("back.xml").toFile();
        Files.write(input.toPath(), APERIO.getBytes("UTF-8"));
        ROIConverter.run("aperio-to-ome", input.getPath(), ome.getPath());
        // --no-hierarchy ignores the different ROI names and puts all three regions into one
        // annotation.
        assertEquals(0, ROIConverter.run("ome-to-aperio", "--no-hierarchy", ome.getPath(),
            output.getPath()));
        Annotations annotations = (Annotations) JAXBContext.newInstance(Annotations.class)
            .createUnmarshaller().unmarshal(output);
        assertEquals(1, annotations.getAnnotations().size());
        assertEquals(3, annotations.getAnnotations().get(0).getRegions().getRegionList().size());

        // an exclusion first, and a ROI without a name
        Files.write(ome.toPath(), ("<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">"
            + "<ROI ID=\"ROI:0\" Name=\"Tumor Exclusion\"><Union><Polygon ID=\"Shape:0\" "
            + "Points=\"1,1 5,1 5,5\"/></Union></ROI><ROI ID=\"ROI:1\"><Union><Rectangle "
            + "ID=\"Shape:1\" X=\"1\" Y=\"2\" Width=\"3\" Height=\"4\"/></Union></ROI></OME>")
            .getBytes("UTF-8"));
        // Even when the first ROI is an exclusion, the annotation takes its base name, Tumor, and
        // the unnamed ROI still joins as a second region.
        assertEquals(0, ROIConverter.run("ome-to-aperio", "--no-hierarchy", ome.getPath(),
            output.getPath()));
        annotations = (Annotations) JAXBContext.newInstance(Annotations.class)
            .createUnmarshaller().unmarshal(output);
        assertEquals(1, annotations.getAnnotations().size());
        assertEquals("Tumor", annotations.getAnnotations().get(0).getName());
        assertEquals(2, annotations.getAnnotations().get(0).getRegions().getRegionList().size());
    }

    @Test
    void everyRegionTypeConvertsToItsShapeAndBack() {
        AperioHelper helper = new AperioHelper();
        // Vertices (10,20) and (30,60) give a box 20 wide and 40 high, so each derived number
        // below is distinct.
        List<Vertex> vertices = Arrays.asList(new Vertex(10, 20), new Vertex(30, 60));
        for (RegionType type : RegionType.values()) {
            Shape shape = helper.describeShape(type, vertices);
            // Arrows and rulers both become Lines and pins become Points; for every other type,
            // the name is its OME class name.
            String expected = type == RegionType.ARROW || type == RegionType.RULER ? "Line"
                : type == RegionType.PIN ? "Point" : type.getName();
            assertEquals(expected, shape.getClass().getSimpleName());
            assertEquals(type == RegionType.ARROW ? Marker.ARROW : null,
                shape instanceof Line ? ((Line) shape).getMarkerEnd() : null);

            ROI roi = new ROI();
            roi.setUnion(new Union());
            roi.getUnion().addShape(shape);
            // Converting the single shape back must restore the type and the first vertex.
            Region region = helper.convertOMEShape(roi);
            assertEquals(type, region.getType());
            assertEquals(10, region.getVertices().get(0).getX());
            assertEquals(20, region.getVertices().get(0).getY());
        }
        ome.xml.model.Rectangle rectangle =
            (ome.xml.model.Rectangle) helper.describeShape(RegionType.RECTANGLE, vertices);
        assertEquals(40, rectangle.getHeight());
        ome.xml.model.Ellipse ellipse =
            (ome.xml.model.Ellipse) helper.describeShape(RegionType.ELLIPSE, vertices);
        // The ellipse is centred in the box: Y = (20 + 60) / 2 = 40 and radiusX = (30 - 10) / 2 =
        // 10.
        assertEquals(40, ellipse.getY());
        assertEquals(10, ellipse.getRadiusX());

        ROI label = new ROI();
        label.setUnion(new Union());
        label.getUnion().addShape(new Label());
        // A Label has no region type, so it yields null.
        assertNull(helper.convertOMEShape(label));
    }

    @Test
    void colorsAndExclusionNames() {
        AperioHelper helper = new AperioHelper();
        // With bgr true the low byte is red, so 0x563412 gives red 0x12, green 0x34 and blue 0x56;
        // with false the high byte is red.
        assertEquals(new Color(0x12, 0x34, 0x56, 255), helper.getOMEColorFromInt(0x563412, true));
        assertEquals(new Color(0x12, 0x34, 0x56, 255), helper.getOMEColorFromInt(0x123456, false));

        String name = ConversionHelper.getExclusionROIName("Tumor Core");
        assertTrue(ConversionHelper.isExclusionROI(name));
        // getBaseROIName strips the exclusion suffix and leaves a plain name unchanged.
        assertEquals("Tumor Core", ConversionHelper.getBaseROIName(name));
        assertEquals("Tumor Core", ConversionHelper.getBaseROIName("Tumor Core"));
        assertTrue(!ConversionHelper.isExclusionROI("Tumor Core"));
    }
}
