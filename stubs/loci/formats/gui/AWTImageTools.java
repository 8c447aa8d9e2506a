/*
 * Stand-in for Bio-Formats' loci.formats.gui.AWTImageTools, which no package registry here serves:
 * only the pixel bytes of a one-band, 8-bit image, as roi-converter's masks need them.
 */
package loci.formats.gui;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

public final class AWTImageTools {

    private AWTImageTools() {
    }

    /**
     * @param image the image
     * @param little byte order of multi-byte samples; 8-bit samples have none
     * @return the first band's samples, one byte a pixel, row by row
     */
    public static byte[] getBytes(BufferedImage image, boolean little) {
        Raster raster = image.getRaster();
        int[] samples = raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), 0,
            (int[]) null);
        byte[] bytes = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            bytes[i] = (byte) samples[i];
        }
        return bytes;
    }
}
