package com.jallaro.roi_converter.visiopharm;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import loci.common.RandomAccessInputStream;
import loci.common.RandomAccessOutputStream;
import loci.formats.gui.AWTImageTools;

import ome.codecs.BitWriter;
import ome.codecs.CodecException;
import ome.codecs.ZlibCodec;
import ome.xml.model.BinData;
import ome.xml.model.Mask;
import ome.xml.model.OME;
import ome.xml.model.ROI;
import ome.xml.model.StructuredAnnotations;
import ome.xml.model.Union;
import ome.xml.model.XMLAnnotation;
import ome.xml.model.enums.Compression;
import ome.xml.model.primitives.NonNegativeLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the annotations from a MLD file.
 * The annotations are a set of layers, where
 * each layer may contain 0 or more objects.
 */
public class Annotations {
    private static final Logger log = LoggerFactory.getLogger(Annotations.class);
    public static final String[] VALID_LAYERS = new String[] {"ROI", "Label", "Annotation"};

    private static final String MLD_MAGIC = "LDFF";
    private static final int MLD_VERSION_MAJOR = 3;

    private final RandomAccessInputStream input;

    private boolean parsed;

    private List<Layer> layers;
    private LayerConfigs layerConfigs;
    private ImageDimensions imageDimensions;
    private String layerConfigsXML = null;

    private List<String> exclude = null;
    private List<String> include = null;

    public Annotations(RandomAccessInputStream inputStream) {
        input = inputStream;
    }

    public Annotations(List<Layer> layers, LayerConfigs configs, ImageDimensions dimensions) {
        this.layers = layers;
        this.layerConfigs = configs;
        this.imageDimensions = dimensions;
        input = null;
    }

    /**
     * Sets a list of layer/object names that should be excluded
     * from the output OME-XML.
     * Both layers and objects can be excluded.  If a layer name
     * matches an item in the list, that layer will be excluded
     * with all of its objects.  If an object name matches, that
     * object will be excluded, but other objects in the same
     * layer will be included.
     *
     * @param ex list of names to exclude
     */
    public void setExcludedNames(List<String> ex) {
        exclude = ex;
    }

    /**
     * Sets a list of layer/object names that should be included
     * in the output OME-XML.
     * Both layers and objects can be included.  If a layer name
     * matches an item in the list, that layer will be included
     * with all of its objects.  If an object name matches, that
     * object will be included, but other objects in the same
     * layer will be excluded.
     *
     * @param in list of names to include
     */
    public void setIncludedNames(List<String> in) {
        include = in;
    }

    /**
     * Check if a layer or object should be left out of the output
     * OME-XML according to the include/exclude rules.
     *
     * @param name the name of the current layer or object
     * @param parentName the name of the layer containing this object
     *   is null if 'name' refers to a layer
     * @return true if the object should be skipped, false otherwise
     */
    public boolean skipObject(String name, String parentName) {
        if (exclude != null) {
            return exclude.contains(name);
        } else if (include != null) {
            if (parentName == null) {
                // current object is a layer
                return false;
            } else {
                // current object is an actual shape
                return !(include.contains(name) || include.contains(parentName));
            }
        }
        return false;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public LayerConfigs getLayerConfigs() {
        return layerConfigs;
    }

    public void setImageDimensions(ImageDimensions imageDimensions) {
        this.imageDimensions = imageDimensions;
    }

    public void parseMLD() throws IOException, JAXBException {
        parseMLD(false);
    }

    public void parseMLD(boolean omitLargeClear)
            throws IOException, JAXBException {
        if (!parsed) {
            input.order(true);
            String magic = input.readString(MLD_MAGIC.length());
            assert MLD_MAGIC.equals(magic);
            int version = input.readInt();
            assert version == MLD_VERSION_MAJOR;
            int layerCount = input.readInt();
            log.debug("MLD file contains {} layers", layerCount);
            layers = new ArrayList<Layer>(layerCount);
            for (int layerIdx = 0; layerIdx < layerCount; layerIdx++) {
                String layerName = input.readString(64);
                int nullTerminator = layerName.indexOf(0);
                if (nullTerminator >= 0) {
                    layerName = layerName.substring(0, nullTerminator);
                }
                log.debug("Layer name: {}", layerName);
                int inImageCoords = input.read();
                assert inImageCoords == 0;
                int objCount = input.readInt();
                log.debug("{} objects in layer {}", objCount, layerIdx);
                Layer layer = new Layer(layerName, objCount, omitLargeClear);
                layer.readObjects(input);
                layers.add(layer);
            }

            while (input.getFilePointer() < input.length()) {
                String sectionMagic = readNullTerminatedString();
                switch (sectionMagic) {
                    case "[LayerConfigs]":
                        parseLayerConfigs();
                        break;
                    case "[LayerAtlas]":
                        parseLayerAtlas();
                        break;
                    case "[LayerImage]":
                        parseLayerImage();
                        break;
                    default:
                        log.debug("Un-recognized section: {}", sectionMagic);
                }
            }
        }
        parsed = true;
    }

    public void writeMLD(RandomAccessOutputStream out) throws IOException, JAXBException {
        out.order(true);
        out.writeBytes(MLD_MAGIC);
        out.writeInt(MLD_VERSION_MAJOR);
        out.writeInt(layers.size());

        for (Layer layer : layers) {
            layer.writeBytes(out);
        }

        out.writeBytes("[LayerConfigs]\u0000");
        JAXBContext context = JAXBContext.newInstance(LayerConfigs.class);
        Marshaller marshaller = context.createMarshaller();
        StringWriter writer = new StringWriter();
        marshaller.marshal(layerConfigs, writer);
        byte[] xml = writer.toString().getBytes(StandardCharsets.UTF_8);
        out.writeLong(xml.length);
        out.write(xml);

        out.writeBytes(MLD_MAGIC);
        out.writeBytes(" 4.0\u0000");
    }

    private void parseLayerConfigs() throws IOException, JAXBException {
        log.debug("Parsing layer configs");
        long length = input.readLong();
        log.debug("Layer configs contains {} bytes", length);
        if (length > 0) {
            JAXBContext context = JAXBContext.newInstance(LayerConfigs.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            byte[] layerConfigsBytes = new byte[(int) length];
            input.read(layerConfigsBytes);
            layerConfigsXML = new String(layerConfigsBytes, "UTF-8");
            // external entities and DTDs are not processed
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            try {
                XMLStreamReader reader =
                    xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream(layerConfigsBytes));
                layerConfigs = (LayerConfigs) unmarshaller.unmarshal(reader);
            }
            catch (XMLStreamException e) {
                throw new JAXBException(e);
            }
            if (log.isDebugEnabled()) {
                try (FileOutputStream output = new FileOutputStream("debug-layer-configs.xml")) {
                    output.write(layerConfigsBytes);
                }
            }
            log.debug("Read {} layer configs", layerConfigs.getLayerConfigs().size());
        }
    }

    private void parseLayerAtlas() throws IOException {
        log.debug("Parsing layer atlas");
        long length = input.readLong();
        log.debug("Layer atlas contains {} bytes", length);
        writeFileBytes(length, "layer-atlas.xml");
    }

    private void parseLayerImage() throws IOException {
        log.debug("Parsing layer image");
        String name = readNullTerminatedString();
        long length = input.readLong();
        log.debug("Layer image '{}' contains {} bytes", name, length);
        String fileName = name + "-layer-image.tiff";
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base)) {
            log.warn("Skipping layer image '{}' outside of the working directory", name);
            input.seek(input.getFilePointer() + length);
            return;
        }
        writeFileBytes(length, fileName);
    }

    private void writeFileBytes(long length, String fileName) throws IOException {
        try (FileOutputStream output = new FileOutputStream(fileName)) {
            while (length > 0) {
                byte[] copyBuffer = new byte[(int) Math.min(length, 100 * 1024 * 1024)];
                int read = input.read(copyBuffer);
                if (read < 0) {
                    throw new EOFException("MLD file ends inside the section for " + fileName);
                }
                length -= read;
                output.write(copyBuffer, 0, read);
            }
        }
    }

    private String readNullTerminatedString() throws IOException {
        String v = input.readCString();
        return (v == null) ? "" : v.trim();
    }

    /**
     * @param layer {@link Layer} object to find a config for
     * @return the {@link LayerConfig} matching the object, based on the name,
     *         or null if no match was found
     */
    public LayerConfig getConfig(Layer layer) {
        if (getLayerConfigs() != null && getLayerConfigs().getLayerConfigs() != null) {
            for (LayerConfig c : getLayerConfigs().getLayerConfigs()) {
                if (c != null) {
                    String name = c.getName();
                    if (name != null && name.equals(layer.getName())) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes a layer's shapes to a WKT string in the provided FileWriter
     *
     * @param writer FileWriter for shapes to be written into
     * @param layer Annotation layer object
     * @throws IOException
     */
    public void writeWKT(FileWriter writer, Layer layer) throws IOException {
        List<LayerObject> objects = getFilteredObjects(layer);
        if (objects != null && objects.size() > 0) {
            writer.write("GeometryCollection (");
            for (int i = 0; i < objects.size(); i++) {
                LayerObject object = objects.get(i);
                object.fillInPoints(input);
                writer.write(object.asWKT(imageDimensions));
                object.clearPoints();
                if (i < objects.size() - 1) {
                    writer.write(", ");
                }
            }
            writer.write(")\n");
        }
    }

    /**
     * Writes a layer's shapes to a CSV file named based on the layer
     *
     * @param output File whose name and directory are used for output file naming
     * @param layer Annotation layer object
     * @throws IOException
     */
    public void writeCSV(File output, Layer layer) throws IOException {
        List<LayerObject> objects = getFilteredObjects(layer);
        LayerConfig config = getConfig(layer);
        if (objects != null && objects.size() > 0) {
            StringBuilder sb = new StringBuilder();
            String csvPathTemplate = output.getName();
            int extension = csvPathTemplate.lastIndexOf(".");
            sb.append(extension < 0 ? csvPathTemplate : csvPathTemplate.substring(0, extension));
            sb.append("_");
            sb.append(layer.getName());
            sb.append(".csv");
            File output_layer = new File(output.getParent(), sb.toString());
            Path base = output.getAbsoluteFile().getParentFile().toPath().normalize();
            if (!output_layer.getAbsoluteFile().toPath().normalize().startsWith(base)) {
                log.warn("Skipping CSV of layer '{}' outside of the output directory",
                        layer.getName());
                return;
            }
            CsvWriterSettings settings = new CsvWriterSettings();
            CsvWriter csvWriter = new CsvWriter(output_layer, settings);
            try {
                csvWriter.writeHeaders("polygon", "label", "object");
                for (int i = 0; i < objects.size(); i++) {
                    LayerObject object = objects.get(i);
                    object.fillInPoints(input);
                    csvWriter.addValue("polygon", object.asWKT(imageDimensions));
                    object.clearPoints();
                    csvWriter.addValue("label", object.getName(config));
                    csvWriter.addValue("object", i + 1);
                    csvWriter.writeValuesToRow();
                }
            } finally {
                csvWriter.close();
            }
        }
    }

    /**
     * Construct and add a mask shape to the provded {@link OME} object
     * based on the list of {@link LayerObject objects} in the given
     * {@link Layer layer}.
     *
     * @param ome OME object for mask to be added to
     * @param layer the layer to use for creating the mask
     * @throws IOException
     */
    public void addMask(OME ome, Layer layer) throws IOException {
        List<LayerObject> objects = getFilteredObjects(layer);
        if (objects != null) {
            addMask(ome, objects);
        }
    }

    /**
     * Retrieve a list of {@link LayerObject} objects from the given {@link Layer layer}
     * according to the include/exclude lists.
     * Objects that would be excluded from the OME are not present in the returned list.
     *
     * @param layer {@link Layer} object to retrieve objects from
     * @return the list of {@link LayerObject} objects, or null if the layer is skipped
     */
    private List<LayerObject> getFilteredObjects(Layer layer) {
        if (!skipObject(layer.getName(), null)) {
            List<LayerObject> objects = layer.getObjects();
            LayerConfig config = getConfig(layer);
            for (int i=0; i<objects.size(); i++) {
                String name = objects.get(i).getName(config);
                if (skipObject(name, layer.getName())) {
                    // current object is excluded
                    objects.remove(i);
                    i--;
                }
            }
            return objects;
        }
        return null;
    }

    /**
     * Construct and add a mask shape to the provded {@link OME} object
     * based on the given list of {@link LayerObject objects}.
     *
     * @param ome OME object for mask to be added to
     * @param objects list of LayerObjects to use for creating the mask
     * @throws IOException
     */
    public void addMask(OME ome, List<LayerObject> objects) throws IOException {
        int width = imageDimensions.getImageWidth();
        int height = imageDimensions.getImageHeight();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (LayerObject object : objects) {
            object.fillInPoints(input);
            object.draw(imageDimensions, img);
            object.clearPoints();
        }

        try {
            byte[] pixels = AWTImageTools.getBytes(img, false);
            int nBytes = pixels.length / 8;
            if (nBytes * 8 < pixels.length) {
                nBytes++;
            }
            BitWriter bits = new BitWriter(nBytes);
            for (byte b : pixels) {
                bits.write(b == 0 ? 0 : 1, 1);
            }
            byte[] encoded = bits.toByteArray();
            ZlibCodec codec = new ZlibCodec();
            // the OME model writes BinData as base64 itself
            encoded = codec.compress(encoded, null);
            BinData binData = new BinData();
            binData.setLength(new NonNegativeLong((long) encoded.length));
            binData.setCompression(Compression.ZLIB);
            binData.setBase64Binary(encoded);

            Mask mask = new Mask();
            mask.setID("Shape:" + ome.sizeOfROIList() + ":0");
            mask.setX(0.0);
            mask.setY(0.0);
            mask.setWidth((double) width);
            mask.setHeight((double) height);
            mask.setBinData(binData);

            ROI roi = new ROI();
            roi.setID("ROI:" + ome.sizeOfROIList());
            Union union = new Union();
            union.addShape(mask);
            roi.setUnion(union);

            ome.addROI(roi);
        }
        catch (CodecException e) {
            log.warn("Could not create mask", e);
        }
    }

    /**
     * Construct and add OME-XML shapes objects defined in the MLD file.
     *
     * @param ome OME object for shapes to be added to
     * @param layerOffset the layer to start converting at
     * @param objectOffset the object within the given layer to start converting at
     * @param batchSize maximum number of objects to convert
     * @return an int array with two elements, these are the next layer offset
     *         and next object offset to use when resuming
     * @throws IOException
     */
    public int[] convert(OME ome, int layerOffset, int objectOffset, int batchSize)
            throws IOException {
        log.debug("Writing objects {} starting at layer {}, object {}",
                batchSize, layerOffset, objectOffset);

        int currId = 0;
        int written = 0;

        int[] endOffsets = new int[2];

        for (int layerIndex=0; layerIndex<layerOffset; layerIndex++) {
            currId += layers.get(layerIndex).getObjects().size();
        }

        for (int layerIndex=layerOffset; layerIndex<layers.size(); layerIndex++) {
            Layer layer = layers.get(layerIndex);
            endOffsets[0] = layerIndex;
            endOffsets[1] = layer.getObjects().size();
            if (skipObject(layer.getName(), null)) {
                continue;
            }
            log.debug("Writing layer: {}", layer.getName());
            LayerConfig layerConfig = getConfig(layer);
            List<LayerObject> objects = layer.getObjects();
            int start = layerIndex == layerOffset ? objectOffset : 0;
            currId += start;
            for (int i=start; i<objects.size(); i++) {
                LayerObject object = objects.get(i);
                endOffsets[1] = i + 1;
                if (skipObject(object.getName(layerConfig), layer.getName())) {
                    // current object is excluded from the output
                    continue;
                }
                object.fillInPoints(input);
                ome.addROI(object.asOMERoi(imageDimensions, layerConfig, currId));
                object.clearShapes();
                object.clearPoints();
                currId++;
                written++;
                if (written >= batchSize) {
                    break;
                }
            }
            if (written >= batchSize) {
                break;
            }
        }

        if (endOffsets[0] == layers.size() - 1 &&
                endOffsets[1] == layers.get(layers.size() - 1).getObjects().size() &&
                layerConfigsXML != null) {
            // we've written the last ROI, so it's safe to write the annotations now
            // the entire LayerConfigs XML is written as the value of a single XMLAnnotation
            int start = layerConfigsXML.indexOf("<LayerConfigs>");
            if (start >= 0) {
                XMLAnnotation annotation = new XMLAnnotation();
                annotation.setID("Annotation:0");
                annotation.setDescription("LayerConfigs");
                annotation.setValue(layerConfigsXML.substring(start));
                StructuredAnnotations annotations = new StructuredAnnotations();
                annotations.addXMLAnnotation(annotation);
                ome.setStructuredAnnotations(annotations);
            }
        }

        return endOffsets;
    }

    /**
     * Construct and add OME-XML shapes objects defined in the MLD file,
     * for the entire MLD file.
     *
     * @param ome OME object for shapes to be added to
     * @return an int array with two elements, these are the next layer offset
     *         and next object offset to use when resuming
     * @throws IOException
     */
    public int[] convert(OME ome) throws IOException {
        return convert(ome, 0, 0, objectCount());
    }

    public int objectCount() {
        return layers.stream().mapToInt(l -> l.getObjects().size()).sum();
    }

    public int convertedObjectCount() {
        // count the total number of objects that will be converted
        // excluded objects (via the include/exclude fields)
        // will not be counted here
        if (include == null && exclude == null) {
            return objectCount();
        }

        int count = 0;
        for (Layer layer : layers) {
            if (skipObject(layer.getName(), null)) {
                // not counting any objects in this layer
                continue;
            }
            LayerConfig config = getConfig(layer);
            for (LayerObject object : layer.getObjects()) {
                if (!skipObject(object.getName(config), layer.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

}
