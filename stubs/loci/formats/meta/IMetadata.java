/*
 * Stand-in for Bio-Formats' loci.formats.meta.IMetadata, which no package registry here serves:
 * a metadata store that can be read back.
 */
package loci.formats.meta;

import ome.xml.meta.MetadataRetrieve;
import ome.xml.meta.MetadataStore;

public interface IMetadata extends MetadataStore, MetadataRetrieve {
}
