package com.jallaro.roi_converter.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads "1" or "true" as true and anything else as false; writes "1" or "0".
 */
public class BooleanAdapter extends XmlAdapter<String, Boolean> {

    @Override
    public Boolean unmarshal(String value) {
        // parseBoolean ignores case, and both checks trim first: " TRUE " and "1" give true, "yes"
        // gives false.
        return "1".equals(value.trim()) || Boolean.parseBoolean(value.trim());
    }

    @Override
    public String marshal(Boolean value) {
        if (value == null) {
            return null;
        }
        return value ? "1" : "0";
    }
}
