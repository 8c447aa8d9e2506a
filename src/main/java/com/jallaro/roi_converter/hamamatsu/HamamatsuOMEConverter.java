/*
 * Turns parsed Hamamatsu view states into an OME model. The constructor can open the image file
 * with a Bio-Formats reader and store its full-size pixel dimensions, nanometre pixel size and
 * first-plane position in fields. convertAnnotations then walks every view state, building one
 * single-shape ROI and one map annotation of its fields, linking the two and collecting both into
 * a new OME object. processNdpViewState hands the stored image fields to each annotation, so they
 * are 0 or null when no path was given or reading failed. annotations must be set before
 * convertAnnotations runs.
 */
package com.jallaro.roi_converter.hamamatsu;

import java.io.IOException;
import java.util.HashMap;

import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;

import ome.units.UNITS;
import ome.xml.model.MapAnnotation;
import ome.xml.model.OME;
import ome.xml.model.ROI;
import ome.xml.model.Shape;
import ome.xml.model.StructuredAnnotations;
import ome.xml.model.Union;
import ome.xml.model.primitives.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts Hamamatsu annotations to OME ROIs and map annotations
 */
public class HamamatsuOMEConverter {
    private static final Logger log =
            LoggerFactory.getLogger(HamamatsuOMEConverter.class);

    Annotations annotations;
    OME ome;
    String mapAnnotationSpacer = " - ";
    String roiNamespace =
            "com.jallaro.hamamatsu_roi.viewState";
    String mapAnnotationNamespace =
            "com.jallaro.hamamatsu_roi.map_annotation";
    /**
     * Field initializers run top to bottom, so mapAnnotationSpacer must stay declared above these.
     * That gives "Annotation - " and "Annotation - Id". Reassigning the public prefix later does
     * not update the derived Id key.
     */
    public String annotationKeyPrefix = "Annotation" + mapAnnotationSpacer;
    String annotationIdKey = annotationKeyPrefix + "Id";
    public String ndpKeyPrefix = "NdpViewState" + mapAnnotationSpacer;
    String ndpIdKey = ndpKeyPrefix + "Id";

    // values for image from which ROIs derive
    int sizeX;
    int sizeY;
    Double nmPerPixelX;
    Double nmPerPixelY;
    Double centerNmX;
    Double centerNmY;

    public HamamatsuOMEConverter() { }

    public HamamatsuOMEConverter(Annotations annotations,
            String ndpiPathname) {
        this.annotations = annotations;
        if (ndpiPathname != null)
        {
            // open image to read parameters
            ImageReader imageReader = new ImageReader();
            try {
                // Keeps resolution levels inside one series, so series 0 reports the
                // full-resolution width and height instead of each pyramid level becoming its own
                // series.
                imageReader.setFlattenedResolutions(false);
                IMetadata planarStore = MetadataTools.createOMEXMLMetadata();
                // The store must be attached before setId, because setId is what fills it; the
                // physical sizes and positions below are read back from it.
                imageReader.setMetadataStore(planarStore);
                imageReader.setId(ndpiPathname);
                sizeX = imageReader.getSizeX();
                sizeY = imageReader.getSizeY();
                nmPerPixelX = planarStore.getPixelsPhysicalSizeX(0)
                    .value(UNITS.NM).doubleValue();
                nmPerPixelY = planarStore.getPixelsPhysicalSizeY(0)
                    .value(UNITS.NM).doubleValue();
                // Position of plane 0 of image 0, in nanometres, later passed to each annotation
                // as its center.
                centerNmX = planarStore.getPlanePositionX(0, 0)
                    .value(UNITS.NM).doubleValue();
                centerNmY = planarStore.getPlanePositionY(0, 0)
                    .value(UNITS.NM).doubleValue();
            } catch (Exception e) {
                // Any exception from the steps above is only logged. Fields assigned before the
                // failing step keep their values and later ones stay at their defaults.
                log.warn("Could not read image file", e);
            } finally {
                try {
                    imageReader.close();
                } catch (IOException e) {
                    log.warn("Could not close image file", e);
                }
            }
        }
    }

    /**
     * Return OME Color object for Hamamatsu Pin based on
     * the pin's graphics primitive member "icon".
     */
    public Color getPinColor(Pin pin) throws Exception {
        // Case-insensitive suffix match: an icon "PinRed" lowercases to "pinred", ends with "red"
        // and yields opaque red (255, 0, 0, 255). A null icon or any other ending leaves omeColor
        // null and throws.
        String icon = pin.getStrIcon();
        Color omeColor = null;
        if (icon != null) {
            icon = icon.toLowerCase();
            if (icon.endsWith("blue")) {
                omeColor = new Color(0, 0, 255, 255);
            }
            else if (icon.endsWith("red")) {
                omeColor = new Color(255, 0, 0, 255);
            }
            else if (icon.endsWith("green")) {
                omeColor = new Color(0, 255, 0, 255);
            }
        }
        if (omeColor == null) {
            throw new Exception(String.format("Type %s not supported",
                    pin.getStrIcon()));
        }
        return omeColor;
    }

    /**
     * Return OME ROI object representing the provided NdpViewState
     */
    public ROI processNdpViewState(NdpViewState viewState) throws Exception {
        log.debug("Converting NdpViewState Id: {}, title: {}",
            viewState.getId(), viewState.getTitle());
        Annotation annotation = viewState.getAnnotation();
        ROI roi = new ROI();
        // Ids derive from the view state id: 42 gives "ROI:42", "Shape:42:0" for its one shape and
        // "Annotation:42" for the map annotation, so repeated view state ids repeat OME ids.
        roi.setID("ROI:" + Long.toString(viewState.getId()));
        roi.setName(annotation.getDisplayName());
        roi.setDescription(viewState.getDetails());
        // Image size, pixel size and center are pushed onto the annotation before the helper
        // builds the shape from it.
        annotation.setImageDimensions(sizeX, sizeY, nmPerPixelX, nmPerPixelY);
        annotation.setCenterNM(centerNmX, centerNmY);
        HamamatsuHelper converter = new HamamatsuHelper();
        Shape omeShape = converter.getOmeShapeFromAnnotation(annotation);
        omeShape.setID("Shape:" + Long.toString(viewState.getId()) + ":0");
        omeShape.setText(viewState.getTitle());
        Color strokeColor = converter.getOMEColorFromHex(annotation.getColor(), false);
        // Pins ignore the hex color; their stroke comes from the icon, and an unsupported icon
        // throws out of this method.
        if (annotation instanceof Pin) {
            strokeColor = getPinColor((Pin) annotation);
        }
        omeShape.setStrokeColor(strokeColor);
        Union union = new Union();
        union.addShape(omeShape);
        roi.setUnion(union);
        return roi;
    }

    public MapAnnotation mapFromNdpViewState(NdpViewState viewState) {
        MapAnnotation mapAnnotation = new MapAnnotation();
        HashMap<String, String> map =
                new HashMap<String, String>();
        // Keys join a prefix and a field name, such as "NdpViewState - Title". A HashMap keeps no
        // insertion order, so pairs reach getOmeMapPairs in hash order.
        map.put(ndpKeyPrefix + "Title", viewState.getTitle());
        map.put(ndpKeyPrefix + "Details", viewState.getDetails());
        map.put(ndpKeyPrefix + "Id",
                Long.toString(viewState.getId()));
        map.put(ndpKeyPrefix + "Lens",
                Double.toString(viewState.getLens()));
        Annotation annotation = viewState.getAnnotation();
        map.put(annotationKeyPrefix + "Color", annotation.getColor());
        map.put(annotationKeyPrefix + "DisplayName",
                annotation.getDisplayName());
        map.put(annotationKeyPrefix + "Type", annotation.getType());
        mapAnnotation.setID("Annotation:" + Long.toString(viewState.getId()));
        HamamatsuHelper converter = new HamamatsuHelper();
        mapAnnotation.setValue(converter.getOmeMapPairs(map));
        return mapAnnotation;
    }

    /**
     * Return OME representation of Hamamatsu annotations
     */
    public OME convertAnnotations() throws Exception {
        log.info("Found {} ndp view states.",
                annotations.getViewStates().size());
        ome = new OME();
        StructuredAnnotations structuredAnnotations =
                new StructuredAnnotations();
        // An exception from any view state ends the loop and nothing is returned. An empty list
        // gives an OME with no ROIs and empty structured annotations.
        for (NdpViewState viewState : annotations.getViewStates()) {
            ROI roi = processNdpViewState(viewState);
            MapAnnotation mapAnnotation = mapFromNdpViewState(viewState);
            roi.linkAnnotation(mapAnnotation);
            structuredAnnotations.addMapAnnotation(mapAnnotation);
            ome.addROI(roi);
        }
        ome.setStructuredAnnotations(structuredAnnotations);
        return ome;
    }
}
