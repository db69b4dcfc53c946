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
	 * Packs the 8 pixels from start into one byte, with the first pixel in bit 7. Pixels past the
	 * row end always count as light: 1 under type 0, where 1 means light, and 0 under any other
	 * type.
	 */
	private static byte calculateChar(int[] pixels, int start, int target, int type)
	{
        int len= pixels.length;
        byte ret = 0;
        for(int i = 7; i >= 0; --i, ++start)
        {
            int flag;
            if(type == 0)
            {
                flag = start >= len ? 1 : isPrintPoint(pixels[start], target, type);
            }
            else
            {
                flag = start >= len ? 0 : isPrintPoint(pixels[start], target, type);
            }
            
            ret = (byte)(ret | flag << i);
        }
        
        return ret;
    }

    /**
     * Negative origins are clamped to 0 without reducing the size. A non-positive size returns the
     * input itself. An origin past the bitmap returns a new transparent bitmap of the requested
     * size. Otherwise the size is clipped at the right and bottom edges, so the result can be
     * smaller than requested.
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
        if(outX + width > real_width)
            bitmap_out = Bitmap.createBitmap(bitmap_in, outX, outY, real_width - outX, outY + height <= real_height ? height : real_height - outY);
        else
            bitmap_out = Bitmap.createBitmap(bitmap_in, outX, outY, width, outY + height <= real_height ? height : real_height - outY);
        return bitmap_out;
    }
    
    public static List<DSSegmentsImagePart> getSegmentsImagePartList(Bitmap bitmap, int widthPrintable, int widthLimit, int threshold, int type, boolean isPreDeal)
    {
    	int blackValue = threshold;
        List<DSSegmentsImagePart> segmentsImagePartList = new ArrayList<>();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int fullBytes = width / 8;
        // The printable width is rounded down to whole bytes, so 390 becomes 384, giving 48 bytes
        // per row.
        widthPrintable -= widthPrintable % 8;
        int length = widthPrintable / 8;
        // pixels of a last, partly filled byte when the bitmap is narrower than the printable width
        int remain = 0;
        // A bitmap narrower than the printable width uses its own width. Width 100 against 384
        // gives 12 full bytes plus one byte for the last 4 pixels, so length is 13 and
        // widthPrintable is 96. remain can only be nonzero here, and its pixels always lie inside
        // the bitmap.
        if(fullBytes < length)
        {
            remain = width % 8;
            length = remain == 0 ? fullBytes : fullBytes + 1;
            widthPrintable = fullBytes * 8;
        }
        // widthLimit is the band height in rows and must not be 0. A height of 250 with widthLimit
        // 100 gives two full bands and 50 leftover rows.
        int i2 = height / widthLimit;
        int k2 = height % widthLimit;
        Log.i(TAG, "getSegmentsImagePartList: originMainHeightParts=" + i2 + ",originRemainHeightPixels=" + k2);
        int y0 = k2;
        int x0 = 0;
        int x1 = 0;
        // With pre-deal, the leftover rows become part 0 at the top and the full bands are
        // numbered from 1. Otherwise the full bands start at row 0 and the leftover rows come last
        // with index i2.
        if(k2 > 0 && isPreDeal)
        {
            byte buff[] = new byte[length * k2];
            int k1 = 0;
            for(int i1 = 0; i1 < k2; i1++)
            {
                int pixels[] = new int[width];
                bitmap.getPixels(pixels, 0, width, x0, i1, width, 1);
                buff[k1] = 0;
                for(int l1 = 0; l1 < widthPrintable;)
                {
                    buff[k1] = calculateChar(pixels, l1, blackValue, type);
                    l1 += 8;
                    k1++;
                }

                if(remain != 0)
                {
                    buff[k1] = 0;
                    // With fewer than 7 spare pixels the unused low bits stay 0. With 7 the single
                    // spare bit is set to 1, whatever the type.
                    if(remain < 7)
                    {
                        int i2x = 7;
                        int i2a = widthPrintable;
                        for(int k2x = 0; k2x < remain; k2x++)
                        {
                            buff[k1] = (byte)(buff[k1] | isPrintPoint(bitmap.getPixel(i2a, i1), blackValue, type) << i2x);
                            i2a++;
                            i2x--;
                        }

                    } else
                    {
                        int k3 = 7;
                        int k4 = widthPrintable;
                        for(int l2x = 0; l2x < 8; l2x++)
                        {
                            int k5;
                            if(l2x < remain)
                                k5 = isPrintPoint(bitmap.getPixel(k4, i1), blackValue, type);
                            else
                                k5 = 1;
                            buff[k1] = (byte)(buff[k1] | k5 << k3);
                            k3--;
                            k4++;
                        }

                        Log.i(TAG, "buff[index]:" + buff[k1]);
                    }
                    k1++;
                }
            }

            DSSegmentsImagePart mSegmentsImagePart = new DSSegmentsImagePart(0, length, k2, buff);
            segmentsImagePartList.add(mSegmentsImagePart);
            x1 = k2;
        }
        if(i2 > 0)
        {
            int y1 = x1 + widthLimit;
            for(int k1 = 0; k1 < i2; k1++)
            {
                // Every row writes exactly length bytes, so the buffer holds length times the band
                // height.
                byte buff[] = new byte[length * widthLimit];
                int l1 = 0;
                int i3 = x1;
                for(; i3 < y1; i3++)
                {
                    int pixels[] = new int[width];
                    bitmap.getPixels(pixels, 0, width, x0, i3, width, 1);
                    buff[l1] = 0;
                    for(int l4 = 0; l4 < widthPrintable;)
                    {
                        buff[l1] = calculateChar(pixels, l4, blackValue, type);
                        l4 += 8;
                        l1++;
                    }

                    if(remain != 0)
                    {
                        buff[l1] = 0;
                        if(remain < 7)
                        {
                            int j2x = 7;
                            for(int i3x = 0; i3x < remain; i3x++)
                            {
                                int l3 = widthPrintable + i3x;
                                buff[l1] = (byte)(buff[l1] | isPrintPoint(bitmap.getPixel(l3, i3), blackValue, type) << j2x);
                                j2x--;
                            }

                        } else
                        {
                            int j3 = 7;
                            int l3 = widthPrintable;
                            for(int k3x = 0; k3x < 8; k3x++)
                            {
                                int k5;
                                if(k3x < remain)
                                    k5 = isPrintPoint(bitmap.getPixel(l3, i3), blackValue, type);
                                else
                                    k5 = 1;
                                buff[l1] = (byte)(buff[l1] | k5 << j3);
                                j3--;
                                l3++;
                            }

                            Log.i(TAG, "buff[index]:" + buff[l1]);
                        }
                        l1++;
                    }
                }

                DSSegmentsImagePart mSegmentsImagePart = new DSSegmentsImagePart(isPreDeal ? k1 + 1 : k1, length, widthLimit, buff);
                segmentsImagePartList.add(mSegmentsImagePart);
                x1 += widthLimit;
                y1 = x1 + widthLimit;
            }

        }
        if(y0 > 0 && !isPreDeal)
        {
            byte buff[] = new byte[length * y0];
            int j1 = 0;
            for(int j3 = x1; j3 < height; j3++)
            {
                int pixels[] = new int[width];
                bitmap.getPixels(pixels, 0, width, x0, j3, width, 1);
                buff[j1] = 0;
                for(int i4 = 0; i4 < widthPrintable;)
                {
                    buff[j1] = calculateChar(pixels, i4, blackValue, type);
                    i4 += 8;
                    j1++;
                }

                if(remain != 0)
                {
                    buff[j1] = 0;
                    if(remain < 7)
                    {
                        int j4 = 7;
                        int k4 = widthPrintable;
                        for(int j3x = 0; j3x < remain; j3x++)
                        {
                            buff[j1] = (byte)(buff[j1] | isPrintPoint(bitmap.getPixel(k4, j3), blackValue, type) << j4);
                            k4++;
                            j4--;
                        }

                    } else
                    {
                        int k5 = 7;
                        int l4 = widthPrintable;
                        for(int l4x = 0; l4x < 8; l4x++)
                        {
                            int k6;
                            if(l4x < remain)
                                k6 = isPrintPoint(bitmap.getPixel(l4, j3), blackValue, type);
                            else
                                k6 = 1;
                            buff[j1] = (byte)(buff[j1] | k6 << k5);
                            k5--;
                            l4++;
                        }

                        Log.i(TAG, "buff[index]:" + buff[j1]);
                    }
                    j1++;
                }
            }

            DSSegmentsImagePart mSegmentsImagePart = new DSSegmentsImagePart(i2, length, y0, buff);
            segmentsImagePartList.add(mSegmentsImagePart);
        }
        // Reversing returns pre-dealt parts bottom band first, for example indices 2, 1, 0.
        if(isPreDeal)
            Collections.reverse(segmentsImagePartList);
        return segmentsImagePartList;
    }

    public static Bitmap placeBitmapOnCanvas(int output_width, int output_height, Bitmap input_bitmap, int start_x, int start_y)
    {
        Bitmap output_bitmap = Bitmap.createBitmap(output_width, output_height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output_bitmap);
        // -1 is opaque white, so areas the input does not cover come out white instead of
        // transparent.
        canvas.drawColor(-1);
        android.graphics.Paint paint = null;
        canvas.drawBitmap(input_bitmap, start_x, start_y, paint);
        return output_bitmap;
    }
    
    /**
     * Width and height scale independently, so the aspect ratio can change.
     */
    public static Bitmap resizeBitmap(Bitmap input_bitmap, int new_width, int new_height)
    {
        int old_width = input_bitmap.getWidth();
        int old_height = input_bitmap.getHeight();
        float scaleWidth = ((float) new_width) / old_width;
        float scaleHeight = ((float) new_height) / old_height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap new_bitmap = Bitmap.createBitmap(input_bitmap, 0, 0, old_width, old_height, matrix, true);
        return new_bitmap;
    }
    
    public static Bitmap rotateBitmap(Bitmap input_bitmap, float angle)
    {
        Matrix matrix = new Matrix();
        // Rotates about the centre. For angles that are not multiples of 90, the output grows to
        // the rotated bounds and its corners are transparent.
        matrix.postRotate(angle, input_bitmap.getWidth() / 2f, input_bitmap.getHeight() / 2f);
        Bitmap new_bitmap = Bitmap.createBitmap(input_bitmap, 0, 0, input_bitmap.getWidth(), input_bitmap.getHeight(), matrix, true);
        return new_bitmap;
    }

    /**
     * One scale factor keeps the aspect ratio and also enlarges narrower images: 200x300 with
     * widthLimit 384 becomes 384x576.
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
     * The luminance weights sum to 1, so S stays within 0..255 and is truncated. Alpha is ignored,
     * so a transparent pixel with zero RGB counts as dark. Pure red gives 76, which is below a
     * threshold of 128, so it returns 0 for type 0 and 1 otherwise.
     */
    private static byte isPrintPoint(int x_input, int target_x, int type)
    {
        int R = (x_input & 0xff0000) >> 16;
        int G = (x_input & 0xff00) >> 8;
        int B = x_input & 0xff;

        int S = (int) (R * 0.3D + G * 0.59D + B * 0.11D);
        if(type == 0)
            return (byte)(S >= target_x ? 1 : 0);
        else
        	return (byte)(S >= target_x ? 0 : 1);
    }	
}
