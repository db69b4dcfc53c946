package com.sybero.sdk.utils.Image;

/**
 * One horizontal band of a 1-bit bitmap, as cut by DSImageUtil.getSegmentsImagePartList. data
 * holds height rows of width bytes each, leftmost pixel in bit 7.
 */
public class DSSegmentsImagePart {
    /**
     * Position of the band in the image, 0 for the top band.
     */
    public int index;
    /**
     * Bytes per row.
     */
    public int width;
    /**
     * Rows in this band.
     */
    public int height;
    public byte[] data;

    public DSSegmentsImagePart(int index, int width, int height, byte[] data) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
