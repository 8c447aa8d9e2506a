/*
 * Represents one QuPath GeoJSON feature bound by Jackson and converts it into OME-XML ROIs. asROIs
 * accepts only type "feature" with polygon or multipolygon geometry and no nucleus geometry, and
 * returns null in every other case. For each container and ring reported by Geometry it builds one
 * ROI whose union holds one Polygon. Names, descriptions and stroke colours are taken from
 * FeatureProperties.
 */
package com.jallaro.roi_converter.qupath;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jallaro.roi_converter.ConversionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import ome.xml.model.Polygon;
import ome.xml.model.ROI;
import ome.xml.model.Union;
import ome.xml.model.primitives.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a QuPath annotation or cell detection in GeoJSON format.
 */
public class QuPathFeature {
    /**
     * All of these are compared with equalsIgnoreCase, so values such as "Annotation" or
     * "MultiPolygon" also match.
     */
    private static final String ANNOTATION = "annotation";
    private static final String CELL = "cell";
    private static final String DETECTION = "detection";
    private static final String FEATURE = "feature";
    private static final String POLYGON = "polygon";
    private static final String MULTI_POLYGON = "multipolygon";
    private static final Logger log = LoggerFactory.getLogger(QuPathFeature.class);

    @JsonProperty("type") private String type;
    @JsonProperty("id") private String id;
    @JsonProperty("geometry") private Geometry geometry;
    @JsonProperty("nucleusGeometry") private Geometry nucleusGeometry;
    @JsonProperty("properties") private FeatureProperties properties;

    public boolean isAnnotation() {
      // equalsIgnoreCase returns false for a null objectType, so a feature without one is neither
      // an annotation nor a detection.
      return ANNOTATION.equalsIgnoreCase(properties.getObjectType());
    }

    public boolean isDetection() {
        String objectType = properties.getObjectType();
        return CELL.equalsIgnoreCase(objectType) ||
                DETECTION.equalsIgnoreCase(objectType);
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Geometry getNucleus() {
        return nucleusGeometry;
    }

    public FeatureProperties getProperties() {
        return properties;
    }

    /**
     * @return a list of {@link ROI} corresponding to the polygons in this feature.
     *         If there is more than one polygon, each polygon will be a separate ROI.
     *         May return null if the ROIs could not be created.
     */
    public List<ROI> asROIs() {
        // This list is returned only when every check passes; each rejected case returns null
        // before anything is added.
        List<ROI> rois = new ArrayList<ROI>();

        if (!getType().equalsIgnoreCase(FEATURE)) {
            log.warn("Can't convert annotation of type '{}' to OME-XML", getType());
            return null;
        }

        String geometryType = getGeometry().getType();
        if (geometryType.equalsIgnoreCase(POLYGON) || geometryType.equalsIgnoreCase(MULTI_POLYGON)) {
            // if the feature has a nucleus shape, we can't represent that in OME-XML
            if (getNucleus() != null) {
                log.warn("Can't convert cell detection with nucleus to OME-XML");
                return null;
            }

            // The outer loop walks containers, and the inner loop walks the rings inside each one;
            // the single-polygon layout has exactly one container.
            int[] shapeCount = getGeometry().getShapeCount();
            for (int container=0; container<shapeCount.length; container++) {
              for (int shape=0; shape<shapeCount[container]; shape++) {
                // Ring 0 is the outer boundary, and any later ring in the same container is
                // treated as a hole.
                boolean isHole = shape > 0;
                Polygon polygon = new Polygon();
                // IDs combine the feature id, container and ring. Example: id "abc", container 1,
                // ring 2 gives "Shape:abc-1-2:0" here and "ROI:abc-1-2" for the ROI.
                polygon.setID("Shape:" + getID() + "-" + container + "-" + shape + ":0");

                // Locale.ROOT keeps '.' as the decimal mark whatever the default locale is.
                // Example: (10.5, 3) becomes "10.500000,3.000000", and the points are joined by
                // single spaces.
                String points =
                    String.join(" ", getGeometry().getCoordinates(container, shape).stream()
                        .map(p -> String.format(Locale.ROOT, "%f,%f", p[0], p[1]))
                        .collect(Collectors.toList()));
                polygon.setPoints(points);

                ROI roi = new ROI();
                Union union = new Union();
                roi.setID("ROI:" + getID() + "-" + container + "-" + shape);
                String roiName = getProperties().getName();
                // Only hole rings take the name from ConversionHelper.getExclusionROIName applied
                // to the feature name; outer rings keep the name unchanged.
                if (isHole) {
                    roiName = ConversionHelper.getExclusionROIName(roiName);
                }
                roi.setName(roiName);

                // Map.get returns null when the ANNOTATION_DESCRIPTION key is missing, so the
                // description is then set to null.
                if (getProperties().getMetadata() != null) {
                    roi.setDescription(
                            getProperties().getMetadata().get("ANNOTATION_DESCRIPTION"));
                }

                Map<String, Object> classification = getProperties().getClassification();
                if (classification != null) {
                    // use the "color" list under "classification", if present,
                    // to determine the polygon stroke color
                    Object color = classification.get("color");
                    if (color != null && color instanceof List) {
                        List<Integer> rgb = (List<Integer>) color;
                        // A list with fewer than three entries leaves the stroke colour unset, and
                        // any entries after the third are ignored.
                        if (rgb.size() >= 3) {
                            // the alpha channel is always fully opaque
                            Color shapeColor = new Color(rgb.get(0), rgb.get(1), rgb.get(2), 255);
                            polygon.setStrokeColor(shapeColor);
                        }
                    }
                }

                union.addShape(polygon);
                roi.setUnion(union);

                rois.add(roi);
              }
            }
        } else {
            // Geometry types such as Point or LineString are logged and rejected with null.
            log.warn("Can't convert geometry of type '{}' to OME-XML", getGeometry().getType());
            return null;
        }
        return rois;
    }

}
