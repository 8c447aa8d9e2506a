/*
 * Parses the command line with picocli and runs one subcommand, each of which converts between one
 * annotation format and another or the OME model, then writes the output file. Aperio and
 * Hamamatsu XML are read with JAXB and QuPath GeoJSON with Jackson. Visiopharm MLD files are read
 * through a RandomAccessInputStream that MLDOptions.convert keeps open while a callback does the
 * conversion. OME-XML is read by readOME and written by writeOME, which every command producing
 * OME-XML shares. run installs two handlers: argument errors exit with 2, and any exception inside
 * a command exits with 1 after printing the first line of its root cause.
 */
package com.jallaro.roi_converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jallaro.roi_converter.aperio.AperioOMEConverter;
import com.jallaro.roi_converter.hamamatsu.HamamatsuOMEConverter;
import com.jallaro.roi_converter.qupath.Geometry;
import com.jallaro.roi_converter.qupath.QuPathFeature;
import com.jallaro.roi_converter.visiopharm.Annotations;
import com.jallaro.roi_converter.visiopharm.ImageDimensions;
import com.jallaro.roi_converter.visiopharm.Layer;
import com.jallaro.roi_converter.visiopharm.LayerConfig;
import com.jallaro.roi_converter.visiopharm.LayerConfigs;
import com.jallaro.roi_converter.visiopharm.LayerObject;
import com.jallaro.roi_converter.visiopharm.LayerType;
import com.jallaro.roi_converter.visiopharm.VisiopharmOMEConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import loci.common.RandomAccessInputStream;
import loci.common.RandomAccessOutputStream;

import ome.xml.model.OME;
import ome.xml.model.OMEModel;
import ome.xml.model.OMEModelImpl;
import ome.xml.model.ROI;
import ome.xml.model.primitives.Color;

import org.w3c.dom.Document;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * The command line: one command for each conversion.
 */
@Command(name = "roi-converter", mixinStandardHelpOptions = true, version = "roi-converter 0.1.0",
    description = "Converts regions of interest between Aperio XML, Hamamatsu NDPA, "
        + "Visiopharm MLD, QuPath GeoJSON and OME-XML.")
public class ROIConverter {

    /**
     * Passes run's exit code to System.exit, so the process status is the command's result.
     */
    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs one command; a failure ends with a one-line message.
     * @return the exit code: 0 when the output was written
     */
    public static int run(String... args) {
        // A fresh ROIConverter per call; picocli binds the chosen subcommand's parameters and
        // options to it.
        CommandLine commandLine = new CommandLine(new ROIConverter());
        // Parsing errors, such as an unknown option, a missing INPUT or a non-numeric --width,
        // print only picocli's message. The usage text that picocli's default handler adds is left
        // out, and the exit code is 2.
        commandLine.setParameterExceptionHandler((ex, arguments) -> {
            ex.getCommandLine().getErr().println(ex.getMessage());
            return 2;
        });
        commandLine.setExecutionExceptionHandler((ex, cl, parseResult) -> {
            // Walks to the innermost cause, so an exception that wraps another reports the inner
            // exception's message rather than the wrapper's.
            Throwable cause = ex;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            // Some exceptions, such as a NullPointerException, can have a null message, and
            // toString then gives at least the class name.
            String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            cl.getErr().println("roi-converter: " + message.split("\\R")[0]);
            return 1;
        });
        // Returns 0 when the command method returns normally, otherwise the code from one of the
        // two handlers.
        return commandLine.execute(args);
    }

    /**
     * Reads an OME-XML file into the OME model.
     */
    public static OME readOME(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getLocalName below: a document parsed without namespace awareness returns
        // null local names, so the OME check would reject every file.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(file);
        // Compares the local name only, so an OME root is accepted whatever prefix or namespace it
        // carries.
        if (!"OME".equals(document.getDocumentElement().getLocalName())) {
            throw new IOException(file + " is not OME-XML");
        }
        OMEModel model = new OMEModelImpl();
        // The OME constructor fills the model from the DOM tree. resolveReferences must come after
        // it, once every referenced object has been read, to link the references between them.
        OME ome = new OME(document.getDocumentElement(), model);
        model.resolveReferences();
        return ome;
    }

    /**
     * Writes the OME model to an OME-XML file.
     */
    public static void writeOME(OME ome, File file) throws Exception {
        // An empty DOM document that asXMLElement builds the OME tree into, before the tree is
        // serialised.
        Document document =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(ome.asXMLElement(document));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent amount is an Apache-specific output property that the JDK's built-in
        // transformer honours; without it, indentation may be zero spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    /**
     * Builds a JAXB context for the root class on each call. type.cast fails with
     * ClassCastException if the file's root element maps to another class.
     */
    private static <T> T unmarshal(Class<T> type, File input) throws Exception {
        return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(input));
    }

    /**
     * Aperio ImageScope XML is unmarshalled into the aperio Annotations tree, then converted to an
     * OME model and written.
     */
    @Command(name = "aperio-to-ome", description = "Aperio ImageScope XML to OME-XML.")
    void aperioToOME(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output) throws Exception {
        com.jallaro.roi_converter.aperio.Annotations annotations =
            unmarshal(com.jallaro.roi_converter.aperio.Annotations.class, input);
        writeOME(new AperioOMEConverter(annotations).convertAnnotations(), output);
    }

    @Command(name = "ome-to-aperio", description = "OME-XML to Aperio ImageScope XML.")
    void omeToAperio(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output,
            @Option(names = "--no-hierarchy",
                description = "Put every region in the annotation of the first ROI.")
            boolean noHierarchy) throws Exception {
        com.jallaro.roi_converter.aperio.Annotations annotations =
            new AperioOMEConverter(readOME(input), noHierarchy).convertOMEAnnotations();
        // The context comes from the result's runtime class; formatted output makes JAXB indent
        // the XML.
        Marshaller marshaller = JAXBContext.newInstance(annotations.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(annotations, output);
    }

    /**
     * Hamamatsu NDPA to OME. The optional slide path is handed to the converter, and null means no
     * slide was given.
     */
    @Command(name = "hamamatsu-to-ome", description = "Hamamatsu NDPA to OME-XML.")
    void hamamatsuToOME(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output,
            @Option(names = "--image", paramLabel = "SLIDE.ndpi",
                description = "The slide, to convert the coordinates to its pixels.")
            File image) throws Exception {
        // Checked before the input is read, so a missing slide or a directory fails at once
        // through the execution handler, with exit code 1.
        if (image != null && !image.isFile()) {
            throw new FileNotFoundException(image + " (No such file)");
        }
        com.jallaro.roi_converter.hamamatsu.Annotations annotations =
            unmarshal(com.jallaro.roi_converter.hamamatsu.Annotations.class, input);
        HamamatsuOMEConverter converter = new HamamatsuOMEConverter(annotations,
            image == null ? null : image.getPath());
        writeOME(converter.convertAnnotations(), output);
    }

    /**
     * Reads a QuPath GeoJSON export: a FeatureCollection or a bare array of features.
     */
    static List<QuPathFeature> readFeatures(File input) throws Exception {
        // ACCEPT_SINGLE_VALUE_AS_ARRAY turns a lone feature object into a one-element list.
        // Ignoring unknown properties lets GeoJSON fields that QuPathFeature does not map pass
        // without error.
        ObjectMapper mapper = new ObjectMapper()
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        JsonNode root = mapper.readTree(input);
        // A FeatureCollection's "features" array is used. Otherwise the root itself is read,
        // either as an array of features or as a single feature.
        if (root.has("features")) {
            root = root.get("features");
        }
        return mapper.convertValue(root, new TypeReference<List<QuPathFeature>>() { });
    }

    @Command(name = "qupath-to-ome", description = "QuPath GeoJSON to OME-XML.")
    void qupathToOME(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output) throws Exception {
        OME ome = new OME();
        // Each feature may give any number of ROIs, and a null list adds none. ROIs are added in
        // feature order.
        for (QuPathFeature feature : readFeatures(input)) {
            List<ROI> rois = feature.asROIs();
            if (rois != null) {
                rois.forEach(ome::addROI);
            }
        }
        writeOME(ome, output);
    }

    @Command(name = "qupath-to-wkt",
        description = "QuPath GeoJSON to WKT, one line per polygon.")
    void qupathToWKT(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output) throws Exception {
        List<QuPathFeature> features = readFeatures(input);
        try (PrintWriter writer = new PrintWriter(output, "UTF-8")) {
            for (QuPathFeature feature : features) {
                Geometry geometry = feature.getGeometry();
                String type = geometry.getType();
                // Only Polygon and MultiPolygon geometries are written, matched without regard to
                // case; other geometry types are skipped without output.
                if (type.equalsIgnoreCase("Polygon") || type.equalsIgnoreCase("MultiPolygon")) {
                    // Writes one WKT line for each index c from 0 up to the length of the array
                    // that getShapeCount returns.
                    for (int c = 0; c < geometry.getShapeCount().length; c++) {
                        writer.println(geometry.asWKT(c));
                    }
                }
            }
        }
    }

    /**
     * The image that Visiopharm coordinates are converted against.
     */
    static class ImageOptions {
        /**
         * The four size options are required by picocli, and parsing fails with exit 2 without
         * them. The origins are boxed Floats, so an omitted origin stays null.
         */
        @Option(names = "--width", required = true, paramLabel = "PX",
            description = "Image width in pixels.")
        int width;
        @Option(names = "--height", required = true, paramLabel = "PX",
            description = "Image height in pixels.")
        int height;
        @Option(names = "--pixel-width", required = true, paramLabel = "MM",
            description = "Pixel width in millimetres.")
        float pixelWidth;
        @Option(names = "--pixel-height", required = true, paramLabel = "MM",
            description = "Pixel height in millimetres.")
        float pixelHeight;
        @Option(names = "--origin-x", paramLabel = "PX",
            description = "X origin offset; the image centre if not given.")
        Float originX;
        @Option(names = "--origin-y", paramLabel = "PX",
            description = "Y origin offset; the image centre if not given.")
        Float originY;

        ImageDimensions getDimensions() {
            // Height comes before width in this constructor. Null origins are passed on unchanged.
            return new ImageDimensions(height, width, pixelHeight, pixelWidth, originX, originY);
        }
    }

    /**
     * The image and the filters with which an MLD file is read.
     */
    static class MLDOptions {
        /**
         * The image options join the options of every command that mixes in MLDOptions.
         */
        @Mixin
        ImageOptions image;
        /**
         * Both lists stay null when the option is never given, and they are passed to Annotations
         * as they are.
         */
        @Option(names = "--include", paramLabel = "NAME",
            description = "Convert only this layer or object name (repeatable).")
        List<String> include;
        @Option(names = "--exclude", paramLabel = "NAME",
            description = "Leave out this layer or object name (repeatable).")
        List<String> exclude;
        @Option(names = "--omit-large-clear",
            description = "Leave out clear rectangles of unbounded size.")
        boolean omitLargeClear;

        /**
         * Parses the MLD file and converts it while the file, from which polygon points are
         * read as they are needed, is still open.
         */
        void convert(File input, MLDConversion conversion) throws Exception {
            // try-with-resources closes the stream after the callback returns or throws, so the
            // Annotations object must not be used once convert returns.
            try (RandomAccessInputStream in = new RandomAccessInputStream(input.getPath())) {
                Annotations annotations = new Annotations(in);
                annotations.setIncludedNames(include);
                annotations.setExcludedNames(exclude);
                annotations.setImageDimensions(image.getDimensions());
                annotations.parseMLD(omitLargeClear);
                // The callback runs last, inside the try block, after the filters and dimensions
                // are set and parseMLD has run.
                conversion.convert(annotations);
            }
        }
    }

    /**
     * A callback like Consumer that may throw checked exceptions, so the command lambdas can call
     * writeOME or write files directly.
     */
    interface MLDConversion {
        void convert(Annotations annotations) throws Exception;
    }

    /**
     * @return the file of one batch: out.ome.xml gives out_1.ome.xml for batch 1
     */
    static File batchFile(File output, int batch) {
        String name = output.getName();
        // A case-insensitive ".ome.xml" counts as one extension, otherwise the last dot is used.
        // "out.ome.xml" gives end 3 and "out_1.ome.xml", "rois.xml" gives "rois_2.xml", and "rois"
        // has no dot, so end becomes its length and gives "rois_3".
        int end = name.toLowerCase().endsWith(".ome.xml") ?
            name.length() - ".ome.xml".length() : name.lastIndexOf('.');
        if (end < 0) {
            end = name.length();
        }
        // A null parent, for a bare file name, puts the batch file in the current directory, like
        // the original.
        return new File(output.getParentFile(),
            name.substring(0, end) + "_" + batch + name.substring(end));
    }

    @Command(name = "visiopharm-to-ome", description = "Visiopharm MLD to OME-XML.")
    void visiopharmToOME(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output,
            @Mixin MLDOptions options,
            @Option(names = "--batch-size", paramLabel = "N",
                description = "Write at most N ROIs a file, to OUTPUT_1, OUTPUT_2, ...")
            Integer batchSize) throws Exception {
        options.convert(input, annotations -> {
            // Without --batch-size, every converted object goes into one OME file at OUTPUT.
            if (batchSize == null) {
                writeOME(new VisiopharmOMEConverter(annotations).convertAnnotations(), output);
                return;
            }
            // The loop runs until the ROIs written across all batch files reach this count.
            int total = annotations.convertedObjectCount();
            int written = 0;
            int batch = 0;
            // Each call returns the position to resume from, which is passed back as the next
            // call's starting pair. The first call starts from {0, 0}.
            int[] offsets = {0, 0};
            // do-while writes at least one file, so a total of zero still produces an empty
            // OUTPUT_1. If the calls add 100, 100 and 50 ROIs toward a total of 250, three files
            // are written.
            do {
                OME ome = new OME();
                offsets = annotations.convert(ome, offsets[0], offsets[1], batchSize);
                written += ome.sizeOfROIList();
                // Pre-increment, so batch numbers start at 1.
                writeOME(ome, batchFile(output, ++batch));
            } while (written < total);
        });
    }

    @Command(name = "visiopharm-to-wkt", description = "Visiopharm MLD to WKT, a line a layer.")
    void visiopharmToWKT(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output,
            @Mixin MLDOptions options) throws Exception {
        options.convert(input, annotations -> {
            // One writer holds the WKT of every layer, in getLayers order, and is closed after the
            // last layer.
            try (FileWriter writer = new FileWriter(output)) {
                for (Layer layer : annotations.getLayers()) {
                    annotations.writeWKT(writer, layer);
                }
            }
        });
    }

    @Command(name = "visiopharm-to-csv",
        description = "Visiopharm MLD to CSV: OUTPUT's stem, _LAYER.csv for each layer.")
    void visiopharmToCSV(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output,
            @Mixin MLDOptions options) throws Exception {
        options.convert(input, annotations -> {
            // OUTPUT is passed to writeCSV unchanged for each layer, and writeCSV derives each
            // layer's file from it.
            for (Layer layer : annotations.getLayers()) {
                annotations.writeCSV(output, layer);
            }
        });
    }

    @Command(name = "visiopharm-to-mask",
        description = "Visiopharm MLD to OME-XML with one mask ROI a layer.")
    void visiopharmToMask(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output,
            @Mixin MLDOptions options) throws Exception {
        options.convert(input, annotations -> {
            // All layers' masks go into one OME model, which is written once.
            OME ome = new OME();
            for (Layer layer : annotations.getLayers()) {
                annotations.addMask(ome, layer);
            }
            writeOME(ome, output);
        });
    }

    @Command(name = "ome-to-visiopharm", description = "OME-XML to a Visiopharm MLD layer.")
    void omeToVisiopharm(@Parameters(index = "0", paramLabel = "INPUT") File input,
            @Parameters(index = "1", paramLabel = "OUTPUT") File output,
            @Mixin ImageOptions image,
            @Option(names = "--layer", defaultValue = "ROI", paramLabel = "NAME",
                description = "The layer: ROI, Label or Annotation (default: ${DEFAULT-VALUE}).")
            String layerName) throws Exception {
        // The layer name is checked before the input is read. The exception is thrown inside the
        // command, so it exits with 1 and lists the valid names.
        if (!Arrays.asList(Annotations.VALID_LAYERS).contains(layerName)) {
            throw new IllegalArgumentException("Layer " + layerName + " is not one of "
                + Arrays.toString(Annotations.VALID_LAYERS));
        }
        OME ome = readOME(input);
        ImageDimensions dimensions = image.getDimensions();
        Layer layer = new Layer(layerName, 0);
        // Converts the ROIs into the layer's objects against the given image dimensions.
        layer.setObjects(ome, dimensions);

        // Maps each ROI name to the stroke colour of its first shape, as seen first. A null colour
        // does not block a later one, because HashMap.putIfAbsent treats a key mapped to null as
        // absent.
        Map<String, Color> colors = new HashMap<String, Color>();
        for (ROI roi : ome.copyROIList()) {
            colors.putIfAbsent(roi.getName(), roi.getUnion().getShape(0).getStrokeColor());
        }
        // Type indices start at 1 in the order names first appear. For objects named Tumor,
        // Stroma, Tumor Exclusion, Tumor, the types are Tumor 1, Stroma 2, then 0, then 1 again.
        Map<String, Integer> types = new LinkedHashMap<String, Integer>();
        List<LayerType> layerTypes = new ArrayList<LayerType>();
        for (LayerObject object : layer.getObjects()) {
            String name = object.getLayerName();
            // "Clear" and names ending in " Exclusion" get type 0 and no LayerType entry.
            if ("Clear".equals(name) || ConversionHelper.isExclusionROI(name)) {
                object.setType(0);
                continue;
            }
            if (!types.containsKey(name)) {
                LayerType layerType = new LayerType();
                layerType.setIndex(types.size() + 1);
                layerType.setName(name);
                // The colour is set only when one is known; otherwise the LayerType keeps its
                // default.
                if (colors.get(name) != null) {
                    layerType.setColor(colors.get(name));
                }
                layerTypes.add(layerType);
                types.put(name, layerType.getIndex());
            }
            object.setType(types.get(name));
        }
        LayerConfig config = new LayerConfig();
        config.setName(layerName);
        config.setLayerTypes(layerTypes);
        LayerConfigs configs = new LayerConfigs();
        configs.getLayerConfigs().add(config);

        // Opening for random access writes over an existing file without truncating it, so a
        // longer old file would leave stale bytes at the end.
        Files.deleteIfExists(output.toPath());
        try (RandomAccessOutputStream out = new RandomAccessOutputStream(output.getPath())) {
            // The file gets the one layer, its single config and the dimensions, and the stream is
            // closed when writeMLD returns.
            new Annotations(Collections.singletonList(layer), configs, dimensions).writeMLD(out);
        }
    }
}
