/*
 * Turns an Annotations source into a new OME model by calling parseMLD and then convert on the
 * source, in that order.
 */
package com.jallaro.roi_converter.visiopharm;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import ome.xml.model.OME;

public class VisiopharmOMEConverter {

  private final Annotations source;

  public VisiopharmOMEConverter(Annotations source) {
    this.source = source;
  }

  public OME convertAnnotations() throws IOException, JAXBException {
    OME ome = new OME();
    source.parseMLD();
    source.convert(ome);
    return ome;
  }

}
