package com.jallaro.roi_converter.adapters;

import com.jallaro.roi_converter.aperio.RegionType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads an Aperio region type from its id or name; writes its id.
 */
public class RegionTypeAdapter extends XmlAdapter<String, RegionType> {

    @Override
    public RegionType unmarshal(String value) {
        return RegionType.getType(value);
    }

    @Override
    public String marshal(RegionType type) {
        if (type == null) {
            return null;
        }
        // Always written as the numeric id, even when the type was read by name.
        return Integer.toString(type.getID());
    }
}
