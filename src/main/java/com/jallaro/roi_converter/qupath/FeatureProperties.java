/*
 * Holds the properties block of one QuPath GeoJSON feature, filled by Jackson from the JSON keys
 * named on each field and exposed only through getters, which return the stored arrays and maps as
 * they are.
 */
package com.jallaro.roi_converter.qupath;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Properties object for a {@link QuPathFeature}.
 */
public class FeatureProperties {

    @JsonProperty("objectType") private String objectType;
    @JsonProperty("name") private String name;
    @JsonProperty("color") private Integer[] color;
    @JsonProperty("metadata") private Map<String, String> metadata;
    /**
     * Values are left as plain Objects because callers pull nested entries out of this map, such
     * as the "color" list that QuPathFeature reads.
     */
    @JsonProperty("classification") private Map<String, Object> classification;
    @JsonProperty("measurements") private Map<String, Double> measurements;

    public String getObjectType() {
        return objectType;
    }

    public String getName() {
        return name;
    }

    public Integer[] getColor() {
        return color;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public Map<String, Object> getClassification() {
        return classification;
    }

    public Map<String, Double> getMeasurements() {
        return measurements;
    }

}
