package com.jallaro.roi_converter.aperio;

import com.jallaro.roi_converter.ConversionHelper;
import com.jallaro.roi_converter.ome.OMEShapeProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ome.xml.model.MapAnnotation;
import ome.xml.model.OME;
import ome.xml.model.ROI;
import ome.xml.model.Shape;
import ome.xml.model.StructuredAnnotations;
import ome.xml.model.Union;
import ome.xml.model.primitives.Color;
import ome.xml.model.primitives.NonNegativeInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts Aperio ROIs to OME ROIs and vice versa.
 */
public class AperioOMEConverter {

  private final static Logger log = LoggerFactory.getLogger(
      AperioOMEConverter.class);

  Annotations annotations;
  OME ome;

    String mapAnnotationSpacer = " - ";
    String roiNamespace = "com.jallaro.aperio_roi.region";
    String mapAnnotationNamespace = "com.jallaro.aperio_roi.map_annotation";
    /**
     * The prefix used for the attributes of an annotation.
     */
    public String annotationKeyPrefix = "Annotation" + mapAnnotationSpacer;
    /**
     * The annotation's id property in the map annotation.
     */
    String annotationIdKey = annotationKeyPrefix + "Id";

    /**
     * The prefix used for the attributes of a region.
     */
    public String regionKeyPrefix = "Region" + mapAnnotationSpacer;
    /**
     * The regions's id property in the map annotation.
     */
    String regionIdKey = regionKeyPrefix + "Id";

    /**
     * If specified, all ROIs should be on the same hierarchy level.
     */
    boolean noHierarchy = false;

    /**
     * Default values for theC, theZ, and theT. By default, all regions belong
     * to the z plane 0 with no t and c
     */
    public NonNegativeInteger theC = new NonNegativeInteger(0);
    public NonNegativeInteger theZ = new NonNegativeInteger(0);
    /**
     * These three defaults are shared by reference with every shape built in processRegions, so
     * reassigning one changes the plane of all later regions.
     */
    public NonNegativeInteger theT = new NonNegativeInteger(0);

    /**
     * Default constructor. When used, the object is expected to handle
     * conversion from OME to Aperio.
     */
    public AperioOMEConverter() {
    }

    /**
     * Initializes Aperio to OME conversion using the provided annotations
     * object.
     * @param annotations Aperio annotations
     */
    public AperioOMEConverter(Annotations annotations) {
        // Only this constructor sets annotations, so convertAnnotations needs it; the other two
        // leave annotations null until convertOMEAnnotations builds them.
        this.annotations = annotations;
    }

    /**
     * Convert OME to Aperio annotations
     * @param ome OME annotations
     * @param noHierarchy whether all ROI should be on the same level.
     */
    public AperioOMEConverter(OME ome, boolean noHierarchy) {
        this.ome = ome;
        this.noHierarchy = noHierarchy;
    }

    /**
     * Expands a HashMap such that all keys in the original hashmap are
     * prefixed with the provided prefix (if not null) before adding them to
     * the results HashMap.
     * Result = form hashmap of "prefix: key", value
     * @param prefix prefix for the expanded key
     * @param inputPairs HashMap to be merged into the results HashMap
     * @param results HashMap consisting of key-value pairs provided by the keys
     * prefixed with the provided prefix. Be sure that the keys contained
     * inside do not collide
     * @throws Exception key exists in the dictionary
     */
    private void expandKeyValuePairs(String prefix,
            HashMap<String, String> inputPairs,
            HashMap<String, String> results) throws Exception {
        log.debug("Expanding hashmap");
        // A null prefix copies keys unchanged; processRegions depends on this so the annotation
        // pairs keep their own "Annotation - " prefix.
        boolean usePrefix = prefix != null;

        for(Map.Entry<String, String> entry : inputPairs.entrySet()) {
            String key = entry.getKey();
            if (usePrefix) {
              key = prefix + ": " + key;
            }
            // Any collision throws instead of overwriting, so a region key equal to an annotation
            // key aborts the whole conversion.
            if (results.containsKey(key)) {
              throw new Exception("Key exists: " + key);
            }
            results.put(key, entry.getValue());
        }
    }

    /**
     * Extracts a mapping of Aperio ROI header attribute IDs to their
     * corresponding names.
     * @param header List of AttributeHeaders to be converted to a hashmap
     * @return HashMap whose key is the id and whose value is the name.
     */
    private HashMap<String, String> getRegionHeaderMap(List<AttributeHeader> header) {
        log.debug("Extracting header map");
        HashMap<String, String> hash =  new HashMap<String, String>();
        for(AttributeHeader a : header) {
            // Keys are the decimal string of the header id, e.g. id 9999 becomes "9999", so that
            // they match attribute names that hold ids.
            hash.put(Long.toString(a.getId()), a.getName());
        }
        log.debug("Header map: {}", hash);
        return hash;
    }

    /**
     * Extracts the key-value pairs for the regions
     * @param region Aperio region object
     * @param header Dictionary mapping header ids to their names
     * @return HashMap with key-value pairs associated with the region
     */
    private HashMap<String, String> getRegionKeyValuePairs(Region region,
            HashMap<String, String> header) {
        log.debug("Converting region's key-value pairs");
        HashMap<String, String> pairs = new HashMap<String, String>();
        // Region attributes
        // <Attribute Name="Description of Color" Value="Dark Red" />
        for (Attribute a : region.getAttributes()) {
            // An attribute name that has no header entry gives a null key, and the pair is stored
            // as "Region - null"; a second unmatched attribute overwrites the first.
            String key = header.get(a.getName());
            pairs.put(regionKeyPrefix + key, a.getValue());
        }

        // Specific region fields get translated as well.
        pairs.put(regionKeyPrefix + "Text", region.getText());
        // DisplayId, Id and InputRegionId are primitive longs, so they are always written, and an
        // unset Id appears as "-1".
        pairs.put(regionKeyPrefix + "DisplayId", Long.toString(region.getDisplayId()));
        pairs.put(regionKeyPrefix + "Id", Long.toString(region.getId()));
        // Throws NullPointerException if the region has no type, for example when
        // RegionType.getType could not match the XML value.
        pairs.put(regionKeyPrefix + "Type", region.getType().getName());
        pairs.put(regionKeyPrefix + "NegativeROA",
                Integer.toString(region.getNegativeROA() ? 1 : 0));
        pairs.put(regionKeyPrefix + "InputRegionId", Long.toString(region.getInputRegionId()));

        // Comments are translated into the key-value pairs as well.
        int i = 0;
        for (Comment c : region.getComments()) {
            // Comment keys have no region prefix and are numbered from 1, e.g. the second comment
            // gives "Comment #2" and "Comment #2 Author".
            String key = "Comment #" + (i + 1);
            pairs.put(key, c.getBodyText());
            pairs.put(key + " Author", c.getAuthor());
            pairs.put(key + " Creation Time", c.getCreationTime());
            pairs.put(key + " Modification Time", c.getModificationTime());
            i++;
        }

        return pairs;
    }


    /**
     * Converts Aperio regions to OME ROIs, each linked to a map annotation.
     * @param regions Regions to be converted
     * @param baseAnnotationPairs Key-value pairs from the parent Annotation
     * object.
     * @throws Exception
     */
    private void processRegions(Regions regions,
            HashMap<String, String> baseAnnotationPairs) throws Exception {

        log.debug("Processing Regions");

        // Creates the hashmap that provides the mapping between the header
        // id and its name.
        HashMap<String, String> headerMap =
            getRegionHeaderMap(regions.getAttributeHeader());

        // Helper object used to convert the key-value pairs to ROI objects.
        AperioHelper helper = new AperioHelper();

        StructuredAnnotations sa = ome.getStructuredAnnotations();
        // ROIs from earlier annotations are already in the list, so the offset keeps ROI and shape
        // IDs unique across all annotations.
        int offset = ome.sizeOfROIList();
        for(int ri = 0; ri < regions.getRegionList().size(); ri++) {
            Region region = regions.getRegionList().get(ri);
            long regionId = region.getId();
            // A region without an Id attribute keeps the default -1 and is given its ROI index
            // instead, e.g. the third region after 4 existing ROIs gets 6.
            if (regionId < 0) {
              regionId = ri + offset;
            }
            log.debug("Region {}, {}", regionId, region.getText());
            HashMap<String, String> regionKeyValuePairs =
                    getRegionKeyValuePairs(region, headerMap);
            // Annotation pairs are merged after the region pairs, so any key clash throws from
            // expandKeyValuePairs.
            expandKeyValuePairs(null, baseAnnotationPairs,
                regionKeyValuePairs);

            ROI roi = new ROI();
            roi.setID("ROI:" + (ri + offset));

            // Description
            String description = "";
            if ( regionKeyValuePairs.containsKey(annotationKeyPrefix + "Description") )
                description = regionKeyValuePairs.get(annotationKeyPrefix + "Description");
            // A region Description attribute takes precedence over the annotation one; with
            // neither, the description is empty.
            if ( regionKeyValuePairs.containsKey(regionKeyPrefix + "Description") )
                description = regionKeyValuePairs.get(regionKeyPrefix + "Description");

            // Assemble ROI
            // ROI with NegativeROA parameter set to 1 are exclusions
            // Aperio ROIs are collection made up of multiple regions while an
            // ome API ROI is represented as a collection of shapes.
            String negativeROA = regionKeyValuePairs.get(regionKeyPrefix + "NegativeROA");
            boolean is_exclusion = false;
            if(negativeROA != null) {
                try {
                    is_exclusion = Integer.parseInt(negativeROA) == 1;
                }
                catch (NumberFormatException ex) {
                    // A value that is not an integer counts as an inclusion rather than failing
                    // the conversion.
                    is_exclusion = false;
                }
            }
            MapAnnotation sr = new MapAnnotation();
            sr.setValue(helper.getOmeMapPairs(regionKeyValuePairs));

            // The ID combines annotation id and region id, e.g. "Annotation:3-6"; two regions with
            // the same id in one annotation produce duplicate IDs.
            String mapAnnotationId = String.format("Annotation:%s-%s",
                    regionKeyValuePairs.get(annotationKeyPrefix + "Id"), regionId);

            sr.setNamespace(mapAnnotationNamespace);
            sr.setID(mapAnnotationId);

            roi.setDescription(description);

            String roiName = regionKeyValuePairs.get(regionKeyPrefix + "Text");
            // Region Text is always put into the map, even as null, so this fallback to the
            // annotation name only runs when the text itself is null.
            if (roiName == null) {
              roiName = regionKeyValuePairs.get(annotationKeyPrefix + "Name");
            }
            // Add the specified suffix to exclusion ROIs.
            if(is_exclusion) {
              roiName = ConversionHelper.getExclusionROIName(roiName);
            }
            roi.setName(roiName);

            Union roiUnion = new Union();
            Shape shape = helper.describeShape(region.getType(),
                region.getVertices());

            // Each ROI holds exactly one shape, so the shape index is always 0;
            // convertOMEAnnotations reads only shape 0 as well.
            shape.setID("Shape:" + (ri + offset) + ":0");

            if (is_exclusion) {
              // A dashed stroke marks exclusions visually alongside the name suffix.
              shape.setStrokeDashArray("4");
            }

            OMEShapeProperties shapeProperties = new OMEShapeProperties();
            shapeProperties.setTheC(theC);
            shapeProperties.setTheT(theT);
            shapeProperties.setTheZ(theZ);
            String text = region.getText();
            if (text == null || text.isEmpty()) {
              text = roiName;
            }
            shapeProperties.setText(text);

            String lineColorKey = annotationKeyPrefix + "LineColor";
            if (regionKeyValuePairs.containsKey(lineColorKey)) {
              String aperioStrokeColor = regionKeyValuePairs.get(lineColorKey);
              // LineColor is always present from getAnnotationKeyValuePairs as a decimal long; a
              // value above the int range makes parseInt throw.
              int colorValue = Integer.parseInt(aperioStrokeColor);
              Color sc = helper.getOMEColorFromInt(colorValue, true);
              log.debug("Setting line color to a:{} [{}, {}, {}]",
                sc.getAlpha(), sc.getRed(), sc.getGreen(), sc.getBlue());
              shapeProperties.setStrokeColor(sc);
            }

            // Must run after all properties are set, since the shape only takes what the
            // properties object holds at this point.
            shapeProperties.applySettingsToShape(shape);

            roiUnion.addShape(shape);
            roi.setUnion(roiUnion);

            roi.linkAnnotation(sr);
            ome.addROI(roi);
            sa.addMapAnnotation(sr);

            log.debug("ROI Annotations: {}", regionKeyValuePairs);
        }

        log.debug("Header map: {}", headerMap);
        // Reassigns the same object taken at the start; map annotations were already added to it
        // in place.
        ome.setStructuredAnnotations(sa);

    }

    /**
     * Extract the key-value pairs from the Aperio annotation.
     * Key pairs are prefixed with Annotation.
     * @param annotation Aperio Annotation
     * @return HashMap containing the key-value pairs.
     */
    private HashMap<String, String> getAnnotationKeyValuePairs(Annotation annotation) {
        log.debug("Converting annotation's key-value pairs.");
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put(annotationKeyPrefix + "Id", Long.toString(annotation.getId()));
        // Aperio line colour packs red in the low byte, green next and blue above, the same layout
        // convertOMEAnnotations rebuilds.
        pairs.put(annotationKeyPrefix + "LineColor", Long.toString(annotation.getLineColor()));
        pairs.put(annotationKeyPrefix + "MacroName", annotation.getMacroName());
        pairs.put(annotationKeyPrefix + "MarkupImageName", annotation.getMarkupImagePath());
        pairs.put(annotationKeyPrefix + "Name", annotation.getName());
        pairs.put(annotationKeyPrefix + "Type", Long.toString(annotation.getType()));
        List<Attribute> attributes = annotation.getAttributes();
        for (Attribute a : attributes) {
          // Attributes are added last, so an attribute named like a fixed field, e.g. "Name",
          // replaces that field.
          pairs.put(annotationKeyPrefix + a.getName(), a.getValue());
        }
        return pairs;
    }

    /**
     * Converts the Aperio ROIs to OME ROIs. Each Region is converted to an
     * OME ROI with a map annotation.
     */
    public OME convertAnnotations() throws Exception {

        log.info("Found {} annotations", annotations.getAnnotations().size());
        // A fresh OME is created on each call, discarding any OME passed to a constructor.
        ome = new OME();
        StructuredAnnotations sa = new StructuredAnnotations();
        ome.setStructuredAnnotations(sa);
        /*
         * Each Region of an Aperio Annotation is converted into an OME ROI
         * whose map annotation also holds the Annotation's key-value pairs.
         */
        for (Annotation a : annotations.getAnnotations()) {
            log.debug("Converting Annotation {} with {} regions", a.getId(),
                    a.getRegions().getRegionList().size());
            HashMap<String, String> annotationKeyValues =
                    getAnnotationKeyValuePairs(a);
            log.debug("Annotation {} key-value pairs {}", a.getId(), annotationKeyValues);
            processRegions(a.getRegions(), annotationKeyValues);
        }
        return ome;
    }

    /**
     * Converts the OME ROIs to Aperio ROIs. Each ROI is used to to reconstruct
     * the annotation.
     */
    public Annotations convertOMEAnnotations() throws Exception {
        AperioHelper helper = new AperioHelper();
        annotations = new Annotations();

        // Represents a list of annotations
        HashMap<String, Annotation> hash = new HashMap<String, Annotation>();
        String latestROIName = null;

        for(int i = 0; i < ome.sizeOfROIList(); i++) {
            ROI roi = ome.getROI(i);
            // In the roi, there is only one shape
            Shape shape = roi.getUnion().getShape(0);
            Color roiStrokeColor = shape.getStrokeColor();
            Region region = helper.convertOMEShape(roi);
            // Shapes the helper cannot convert are skipped, but region ids still follow the ROI
            // index, so ids can have gaps.
            if (region == null) {
                continue;
            }
            region.setId(i);
            String text = shape.getText();
            if (text != null) {
              String baseName = ConversionHelper.getBaseROIName(text);
              region.setText(baseName);
            }
            String key_name = roi.getName();
            if(ConversionHelper.isExclusionROI(key_name) ||
                    "Clear".equals(key_name)) {
                // A ROI named "Clear" joins the most recent inclusion ROI's annotation; an
                // exclusion name loses its last word, the suffix.
                if ("Clear".equals(key_name) && latestROIName != null) {
                  key_name = latestROIName;
                } else if (key_name.indexOf(" ") > 0) {
                  key_name = key_name.substring(0, key_name.lastIndexOf(" "));
                }
                region.setNegativeROA(true);
            }
            else {
                region.setNegativeROA(false);
                // Only inclusions update the name that a following "Clear" ROI attaches to, so ROI
                // order matters.
                latestROIName = key_name;
            }

            if (noHierarchy && i > 0) {
                // With noHierarchy every region goes into one annotation named after the first
                // ROI, without its exclusion suffix, even if that ROI was skipped.
                key_name = ConversionHelper.getBaseROIName(ome.getROI(0).getName());
            }
            Annotation annotation = hash.get(key_name);
            if(annotation == null) {
                annotation = new Annotation();
                annotation.setName(key_name);
                // Ids are handed out in order of first appearance, 0, 1, 2 and so on.
                annotation.setId(hash.size());
                annotation.setRegions(new Regions());
            }

            if (roiStrokeColor != null) {
              // Alpha is dropped; e.g. red 255, green 0, blue 128 packs to 255 | 0 | (128 << 16) =
              // 8388863. The last ROI with a colour sets the annotation colour.
              int roiColor = roiStrokeColor.getRed() |
                  (roiStrokeColor.getGreen() << 8) |
                  (roiStrokeColor.getBlue() << 16);
              annotation.setLineColor(roiColor);
            }

            annotation.getRegions().addRegion(region);
            hash.put(key_name, annotation);
        }

        // HashMap iteration order is unspecified, so output annotation order can differ from both
        // id and ROI order.
        for(Annotation a : hash.values()) {
            annotations.addAnnotation(a);
        }

        return annotations;
    }
}
