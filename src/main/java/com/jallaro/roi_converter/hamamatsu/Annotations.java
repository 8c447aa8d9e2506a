package com.jallaro.roi_converter.hamamatsu;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of an NDP.view annotation (NDPA) file: one view state per annotation.
 */
@XmlRootElement(name = "annotations")
public class Annotations {

    /**
     * Initialised, so a new instance returns an empty list rather than null.
     */
    private List<NdpViewState> viewStates = new ArrayList<NdpViewState>();

    @XmlElement(name = "ndpviewstate")
    public List<NdpViewState> getViewStates() {
        return viewStates;
    }

    public void setViewStates(List<NdpViewState> viewStates) {
        this.viewStates = viewStates;
    }
}
