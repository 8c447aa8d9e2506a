/*
 * Tests QuPath GeoJSON conversion to OME XML and to WKT on FEATURES, which holds four features: a
 * Tumor polygon with a hole, a two-part Multi multipolygon, a cell with a nucleus, and a point.
 */
package com.jallaro.roi_converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import ome.xml.model.OME;
import ome.xml.model.Polygon;
import ome.xml.model.primitives.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuPathTest {

    static final String FEATURES = "["
        + "{\"type\": \"Feature\", \"id\": \"a1\", \"geometry\": {\"type\": \"Polygon\", \"coordinates\": "
        + "[[[0, 0], [100, 0], [100, 100], [0, 0]], [[10, 10], [20, 10], [20, 20], [10, 10]]]},"
        + " \"properties\": {\"objectType\": \"annotation\", \"name\": \"Tumor\", \"isLocked\": false,"
        + " \"metadata\": {\"ANNOTATION_DESCRIPTION\": \"big\"},"
        + " \"classification\": {\"name\": \"Tumor\", \"color\": [200, 0, 0]}}},"
        + "{\"type\": \"Feature\", \"id\": \"m1\", \"geometry\": {\"type\": \"MultiPolygon\", \"coordinates\": "
        + "[[[[0, 0], [5, 0], [5, 5], [0, 0]]], [[[50, 50], [60, 50], [60, 60], [50, 50]]]]},"
        + " \"properties\": {\"objectType\": \"annotation\", \"name\": \"Multi\"}},"
        + "{\"type\": \"Feature\", \"id\": \"c1\", \"geometry\": {\"type\": \"Polygon\", \"coordinates\": "
        + "[[[0, 0], [3, 0], [3, 3], [0, 0]]]}, \"nucleusGeometry\": {\"type\": \"Polygon\", "
        + "\"coordinates\": [[[1, 1], [2, 1], [2, 2], [1, 1]]]}, \"properties\": {\"objectType\": \"cell\"}},"
        + "{\"type\": \"Feature\", \"id\": \"p1\", \"geometry\": {\"type\": \"Point\", \"coordinates\": [7, 8]},"
        + " \"properties\": {\"objectType\": \"annotation\", \"name\": \"pin\"}}]";

    @TempDir
    Path dir;

    /**
     * Writes the text as UTF-8 to the named file in the temporary directory, replacing any earlier
     * file.
     */
    File write(String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    void qupathToOMESkipsCellsWithNucleiAndPoints() throws Exception {
        // A bare feature array and a FeatureCollection wrapping it must give the same ROIs.
        for (String json : new String[] {FEATURES,
                "{\"type\": \"FeatureCollection\", \"features\": " + FEATURES + "}"}) {
            File output = dir.resolve("out.ome.xml").toFile();
            // Locale.GERMANY uses a decimal comma by default, yet the expected points use dots.
            assertEquals(0, ROIConverterTest.run(Locale.GERMANY, "qupath-to-ome",
                write("in.geojson", json).getPath(), output.getPath()));
            OME ome = ROIConverter.readOME(output);
            // Four ROIs result: the Tumor outline, its hole, and one per Multi polygon; the cell
            // and the point add none.
            assertEquals(4, ome.sizeOfROIList());
            assertEquals(Arrays.asList("Tumor", "Tumor Exclusion", "Multi", "Multi"),
                Arrays.asList(ome.getROI(0).getName(), ome.getROI(1).getName(),
                    ome.getROI(2).getName(), ome.getROI(3).getName()));
            // The hole becomes its own ROI named with the Exclusion suffix, and it shares the
            // classification colour [200, 0, 0] and the ANNOTATION_DESCRIPTION metadata.
            Polygon hole = (Polygon) ome.getROI(1).getUnion().getShape(0);
            // Coordinates are written with six decimals.
            assertEquals("10.000000,10.000000 20.000000,10.000000 20.000000,20.000000 "
                + "10.000000,10.000000", hole.getPoints());
            assertEquals(new Color(200, 0, 0, 255), hole.getStrokeColor());
            assertEquals("big", ome.getROI(1).getDescription());
            // The second Multi ROI holds the second polygon of the multipolygon.
            assertEquals("50.000000,50.000000 60.000000,50.000000 60.000000,60.000000 "
                + "50.000000,50.000000",
                ((Polygon) ome.getROI(3).getUnion().getShape(0)).getPoints());
        }
    }

    @Test
    void qupathToWKTWritesALinePerPolygon() throws Exception {
        File output = dir.resolve("out.wkt").toFile();
        assertEquals(0, ROIConverter.run("qupath-to-wkt",
            write("in.geojson", FEATURES).getPath(), output.getPath()));
        // WKT keeps the hole inside its polygon's line, splits the multipolygon into two lines,
        // includes the cell outline but not its nucleus, omits the point, and writes integers
        // without decimals.
        assertEquals(Arrays.asList(
            "Polygon ((0 0, 100 0, 100 100, 0 0), (10 10, 20 10, 20 20, 10 10))",
            "Polygon ((0 0, 5 0, 5 5, 0 0))",
            "Polygon ((50 50, 60 50, 60 60, 50 50))",
            "Polygon ((0 0, 3 0, 3 3, 0 0))"), Files.readAllLines(output.toPath()));
    }
}
