package com.jallaro.roi_converter.visiopharm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML-bound settings of every layer, stored in the [LayerConfigs] section of an MLD file.
 */
@XmlRootElement(name = "LayerConfigs")
public class LayerConfigs {

  /**
   * One entry per Layer element, in file order; the list is empty when there are none.
   */
  private List<LayerConfig> layerConfigs = new ArrayList<LayerConfig>();

  @XmlElement(name = "Layer")
  public List<LayerConfig> getLayerConfigs() {
    return layerConfigs;
  }
  public void setLayerConfigs(List<LayerConfig> layerConfigs) {
    this.layerConfigs = layerConfigs;
  }

}
