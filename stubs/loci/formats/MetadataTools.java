/*
 * Stand-in for Bio-Formats' loci.formats.MetadataTools, which no package registry here serves:
 * only the metadata store that roi-converter creates, kept in ome-xml's own implementation.
 */
package loci.formats;

import loci.formats.meta.IMetadata;

import ome.xml.meta.OMEXMLMetadataImpl;

public final class MetadataTools {

    private MetadataTools() {
    }

    public static IMetadata createOMEXMLMetadata() {
        return new OMEXMLMetadata();
    }

    private static class OMEXMLMetadata extends OMEXMLMetadataImpl implements IMetadata {
    }
}
