/*
 * Turns Android bitmaps into 1-bit raster data for a printer, and prepares bitmaps for it by
 * cropping, placing, resizing, rotating and width-scaling. getSegmentsImagePartList reads the
 * bitmap one row at a time and packs eight pixels per byte with calculateChar. calculateChar asks
 * isPrintPoint whether each pixel's weighted brightness crosses the threshold. The rows are then
 * grouped into horizontal bands held as DSSegmentsImagePart objects. The transform methods are
 * independent of one another and share no state; TAG is used only for logging.
 */
package com.sybero.sdk.utils.Image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DSImageUtil {
	private static final String TAG = DSImageUtil.class.getSimpleName();
	
	/**
	 * Packs the eight pixels from index start into one byte, with the first pixel in bit 7 and the
	 * eighth in bit 0. Indices past the end of the row read as a light pixel in both modes (1 for
	 * type 0, 0 otherwise), so a short tail pads like background. For example, with type 1, one
	 * dark pixel, one light pixel and then six dark pixels give 0b10111111.
	 */
	private static byte calculateChar(int[] pixels, int start, int threshold, int type)
	{
        int len= pixels.length;
        byte ret = 0;
        for(int i = 7; i >= 0; --i, ++start)
        {
            int flag;
            if(type == 0)
            {
                flag = start >= len ? 1 : isPrintPoint(pixels[start], threshold, type);
            }
            else
            {
                flag = start >= len ? 0 : isPrintPoint(pixels[start], threshold, type);
            }
            
            ret = (byte)(ret | flag << i);
        }
        
        return ret;
    }

    /**
     * Returns the part of bitmap_in at (x, y) of size width by height, clipped to the bitmap.
     * Negative x or y are raised to 0 without shrinking the size. A non-positive size returns the
     * input unchanged. An origin past the right or bottom edge returns a fresh transparent
     * ARGB_8888 bitmap of the requested size.
     */
    public static Bitmap cropPdfArea(Bitmap bitmap_in, int x, int y, int width, int height)
    {
        int outX = x;
        int outY = y;
        if(outX < 0)
            outX = 0;
        if(outY < 0)
            outY = 0;
        if(width <= 0 || height <= 0)
            return bitmap_in;
        int real_width = bitmap_in.getWidth();
        int real_height = bitmap_in.getHeight();
        if(outX >= real_width || outY >= real_height)
            return Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        Bitmap bitmap_out;
        // Width and height are each cut back to the edge they would cross: on a 100 by 50 bitmap,
        // x 80, y 10, width 40 and height 60 give a 20 by 40 crop.
        if(outX + width > real_width)
            bitmap_out = Bitmap.createBitmap(bitmap_in, outX, outY, real_width - outX, outY + height <= real_height ? height : real_height - outY);
        else
            bitmap_out = Bitmap.createBitmap(bitmap_in, outX, outY, width, outY + height <= real_height ? height : real_height - outY);
        return bitmap_out;
    }
    
    /**
     * Produces row-major 1-bit bands: every row takes length bytes, so a band of n rows holds
     * length * n bytes. Columns past the rounded-down printable width are dropped.
     */
    public static List<DSSegmentsImagePart> getSegmentsImagePartList(Bitmap bitmap, int widthPrintable, int bandHeight, int threshold, int type, boolean isPreDeal)
    {
        List<DSSegmentsImagePart> segmentsImagePartList = new ArrayList<>();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int fullBytes = width / 8;
        // The printable width is rounded down to whole bytes, so 390 becomes 384, which gives 48
        // bytes per row.
        widthPrintable -= widthPrintable % 8;
        int length = widthPrintable / 8;
        // pixels of a last, partly filled byte when the bitmap is narrower than the printable width
        int remain = 0;
        // A bitmap narrower than that is packed at its own width: width 203 against 384 gives
        // fullBytes 25, remain 3, length 26 and widthPrintable 200.
        if(fullBytes < length)
        {
            remain = width % 8;
            length = remain == 0 ? fullBytes : fullBytes + 1;
            widthPrintable = fullBytes * 8;
        }
        // bandHeight is the band height in rows and must not be 0. A height of 250 with bandHeight
        // 100 gives two full bands and 50 leftover rows.
        int fullBands = height / bandHeight;
        int leftoverRows = height % bandHeight;
        Log.i(TAG, "getSegmentsImagePartList: originMainHeightParts=" + fullBands + ",originRemainHeightPixels=" + leftoverRows);
        int bandTop = 0;
        // With pre-deal, the leftover rows become part 0 at the top and the full bands are
        // numbered from 1. Otherwise the full bands start at row 0 and the leftover rows come last
        // with index fullBands.
        if(leftoverRows > 0 && isPreDeal)
        {
            // The top leftoverRows rows, starting at row 0, are packed the same way as the full
            // bands below.
            byte buff[] = new byte[length * leftoverRows];
            int pos = 0;
            for(int row = 0; row < leftoverRows; row++)
            {
                int pixels[] = new int[width];
                bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
                buff[pos] = 0;
                for(int px = 0; px < widthPrintable;)
                {
                    // Each step packs the next eight pixels of the row into one byte.
                    buff[pos] = calculateChar(pixels, px, threshold, type);
                    px += 8;
                    pos++;
                }

                // The last remain pixels of the row fill one more byte, from bit 7 downward.
                if(remain != 0)
                {
                    buff[pos] = 0;
                    // With 1 to 6 remaining pixels the unused low bits stay 0; with exactly 7 the
                    // branch below sets the single spare bit 0 to 1.
                    if(remain < 7)
                    {
                        int bit = 7;
                        int px = widthPrintable;
                        for(int n = 0; n < remain; n++)
                        {
                            buff[pos] = (byte)(buff[pos] | isPrintPoint(bitmap.getPixel(px, row), threshold, type) << bit);
                            px++;
                            bit--;
                        }

                    } else
                    {
                        int bit = 7;
                        int px = widthPrintable;
                        for(int n = 0; n < 8; n++)
                        {
                            int dot;
                            if(n < remain)
                                dot = isPrintPoint(bitmap.getPixel(px, row), threshold, type);
                            else
                                dot = 1;
                            buff[pos] = (byte)(buff[pos] | dot << bit);
                            bit--;
                            px++;
                        }

                        Log.i(TAG, "buff[index]:" + buff[pos]);
                    }
                    pos++;
                }
            }

            // Part 0 is the top strip, and the full bands built next start directly below it.
            segmentsImagePartList.add(new DSSegmentsImagePart(0, length, leftoverRows, buff));
            bandTop = leftoverRows;
        }
        if(fullBands > 0)
        {
            // bandTop and bandBottom bound the rows of the current band as a half-open range, and
            // both move down by bandHeight after each band.
            int bandBottom = bandTop + bandHeight;
            for(int band = 0; band < fullBands; band++)
            {
                byte buff[] = new byte[length * bandHeight];
                int pos = 0;
                int row = bandTop;
                for(; row < bandBottom; row++)
                {
                    int pixels[] = new int[width];
                    bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
                    buff[pos] = 0;
                    for(int px = 0; px < widthPrintable;)
                    {
                        buff[pos] = calculateChar(pixels, px, threshold, type);
                        px += 8;
                        pos++;
                    }

                    if(remain != 0)
                    {
                        buff[pos] = 0;
                        if(remain < 7)
                        {
                            int bit = 7;
                            for(int n = 0; n < remain; n++)
                            {
                                int px = widthPrintable + n;
                                buff[pos] = (byte)(buff[pos] | isPrintPoint(bitmap.getPixel(px, row), threshold, type) << bit);
                                bit--;
                            }

                        } else
                        {
                            int bit = 7;
                            int px = widthPrintable;
                            for(int n = 0; n < 8; n++)
                            {
                                int dot;
                                if(n < remain)
                                    dot = isPrintPoint(bitmap.getPixel(px, row), threshold, type);
                                else
                                    dot = 1;
                                buff[pos] = (byte)(buff[pos] | dot << bit);
                                bit--;
                                px++;
                            }

                            Log.i(TAG, "buff[index]:" + buff[pos]);
                        }
                        pos++;
                    }
                }

                // With pre-deal the band indices run from 1 to fullBands, after the top strip's 0.
                segmentsImagePartList.add(new DSSegmentsImagePart(isPreDeal ? band + 1 : band, length, bandHeight, buff));
                bandTop += bandHeight;
                bandBottom = bandTop + bandHeight;
            }

        }
        if(leftoverRows > 0 && !isPreDeal)
        {
            byte buff[] = new byte[length * leftoverRows];
            int pos = 0;
            // The leftover rows here are the bottom ones, from bandTop (now fullBands *
            // bandHeight) to the last row.
            for(int row = bandTop; row < height; row++)
            {
                int pixels[] = new int[width];
                bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
                buff[pos] = 0;
                for(int px = 0; px < widthPrintable;)
                {
                    buff[pos] = calculateChar(pixels, px, threshold, type);
                    px += 8;
                    pos++;
                }

                if(remain != 0)
                {
                    buff[pos] = 0;
                    if(remain < 7)
                    {
                        int bit = 7;
                        int px = widthPrintable;
                        for(int n = 0; n < remain; n++)
                        {
                            buff[pos] = (byte)(buff[pos] | isPrintPoint(bitmap.getPixel(px, row), threshold, type) << bit);
                            px++;
                            bit--;
                        }

                    } else
                    {
                        int bit = 7;
                        int px = widthPrintable;
                        for(int n = 0; n < 8; n++)
                        {
                            int dot;
                            if(n < remain)
                                dot = isPrintPoint(bitmap.getPixel(px, row), threshold, type);
                            else
                                dot = 1;
                            buff[pos] = (byte)(buff[pos] | dot << bit);
                            bit--;
                            px++;
                        }

                        Log.i(TAG, "buff[index]:" + buff[pos]);
                    }
                    pos++;
                }
            }

            segmentsImagePartList.add(new DSSegmentsImagePart(fullBands, length, leftoverRows, buff));
        }
        // Reversing puts the bottom band first and the top strip last: with height 250 and
        // bandHeight 100 the order becomes parts 2, 1, 0.
        if(isPreDeal)
            Collections.reverse(segmentsImagePartList);
        return segmentsImagePartList;
    }

    /**
     * Draws input_bitmap with its top-left corner at (start_x, start_y) on a new output_width by
     * output_height canvas filled with opaque white (-1 is 0xFFFFFFFF). Any part outside the
     * canvas is cut off, and any area the input does not cover stays white.
     */
    public static Bitmap placeBitmapOnCanvas(int output_width, int output_height, Bitmap input_bitmap, int start_x, int start_y)
    {
        Bitmap output_bitmap = Bitmap.createBitmap(output_width, output_height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output_bitmap);
        canvas.drawColor(-1);
        canvas.drawBitmap(input_bitmap, start_x, start_y, null);
        return output_bitmap;
    }
    
    /**
     * Scales each axis by its own factor, so the result is about new_width by new_height and the
     * aspect ratio changes when the two factors differ. The true flag turns on filtering while
     * scaling.
     */
    public static Bitmap resizeBitmap(Bitmap input_bitmap, int new_width, int new_height)
    {
        int old_width = input_bitmap.getWidth();
        int old_height = input_bitmap.getHeight();
        float scaleWidth = ((float) new_width) / old_width;
        float scaleHeight = ((float) new_height) / old_height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(input_bitmap, 0, 0, old_width, old_height, matrix, true);
    }
    
    /**
     * Rotates by angle degrees about the centre. createBitmap sizes the result to the bounding box
     * of the rotated image, so a 100 by 50 bitmap turned 90 degrees comes back 50 by 100.
     */
    public static Bitmap rotateBitmap(Bitmap input_bitmap, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, input_bitmap.getWidth() / 2f, input_bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(input_bitmap, 0, 0, input_bitmap.getWidth(), input_bitmap.getHeight(), matrix, true);
    }

    /**
     * Uses one factor for both axes so the aspect ratio holds: 800 by 600 with widthLimit 384
     * gives scale 0.48 and a 384 by 288 result. A bitmap narrower than the limit is enlarged
     * rather than left as it is.
     */
    public static Bitmap scaleBitmapWithMaxWidth(Bitmap input_bitmap, int widthLimit)
    {
        int originWidth = input_bitmap.getWidth();
        int originHeight = input_bitmap.getHeight();
        float scale = (float) widthLimit / originWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap new_bitmap = Bitmap.createBitmap(input_bitmap, 0, 0, originWidth, originHeight, matrix, true);
        Log.i(TAG, "scaleBitmapWithMaxWidth: scale:" + scale);
        Log.i(TAG, "scaleBitmapWithMaxWidth-> originWidth:" + originWidth + ",originHeight:" + originHeight + ",scaledBitmapWidth:" + scale * originWidth + ",scaledBitmapHeight:" + scale * originHeight);
        return new_bitmap;
    }

    /**
     * Returns the dot bit for one pixel from its weighted brightness S; the alpha byte is ignored.
     * Type 0 gives 1 for pixels at or above the threshold, and any other type gives 1 for pixels
     * below it. With threshold 128, an RGB of 200, 0, 0 (S about 60) gives 1 only when type is not
     * 0.
     */
    private static byte isPrintPoint(int color, int threshold, int type)
    {
        int R = (color & 0xff0000) >> 16;
        int G = (color & 0xff00) >> 8;
        int B = color & 0xff;

        int S = (int) (R * 0.3D + G * 0.59D + B * 0.11D);
        if(type == 0)
            return (byte)(S >= threshold ? 1 : 0);
        else
        	return (byte)(S >= threshold ? 0 : 1);
    }	
}
