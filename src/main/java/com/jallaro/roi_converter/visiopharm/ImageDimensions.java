package com.jallaro.roi_converter.visiopharm;

/**
 * Stores dimensions for the image that corresponds to the MLD layer.
 */
public class ImageDimensions {

    private final int imageHeight;
    private final int imageWidth;
    private final float pixelHeight;
    private final float pixelWidth;

    private final double centerX;
    private final double centerY;

    /**
     *
     * @param imageHeight height, in pixels, of the parent image
     * @param imageWidth width, in pixels, of the parent image
     * @param pixelHeight height of a pixel, in mm
     * @param pixelWidth width of a pixel, in mm
     * @param originX offset of the X origin, or null
     * @param originY offset of the Y origin, or null
     */
    public ImageDimensions(int imageHeight, int imageWidth, float pixelHeight, float pixelWidth,
            Float originX, Float originY) {
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.pixelHeight = pixelHeight;
        this.pixelWidth = pixelWidth;

        // Without an origin the mm axes are centred on the image, e.g. width 800 puts centerX at
        // 400.
        if (originX != null) {
            this.centerX = -originX.doubleValue();
        }
        else {
            this.centerX = imageWidth / 2.0;
        }

        if (originY != null) {
            // originY is subtracted from imageHeight because pixel rows grow downward while mm Y
            // grows upward, as convertY shows.
            this.centerY = imageHeight - originY.doubleValue();
        }
        else {
            this.centerY = imageHeight / 2.0;
        }
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public float getPixelHeight() {
        return pixelHeight;
    }

    public float getPixelWidth() {
        return pixelWidth;
    }

    public Double convertX(double x) {
        return centerX + (x / pixelWidth);
    }

    public Double convertY(double y) {
        // Example: height 1000, pixelHeight 0.5 and no origin give centerY 500, so y 100 mm maps
        // to row 300.
        return centerY - (y / pixelHeight);
    }

    public Double convertWidth(double width) {
        return width / pixelWidth;
    }

    public Double convertHeight(double height) {
        return height / pixelHeight;
    }

    public Double pixelWidthToMM(double pixels) {
        return pixels * pixelWidth;
    }

    public Double pixelHeightToMM(double pixels) {
        return pixels * pixelHeight;
    }

    /**
     * Inverse of convertX: with centerX 400 and pixelWidth 0.5, pixel 600 gives 100 mm.
     */
    public Double pixelXToMM(double x) {
        return (x - centerX) * pixelWidth;
    }

    public Double pixelYToMM(double y) {
        return (centerY - y) * pixelHeight;
    }

}
