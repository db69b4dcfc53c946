/*
 * Renders text as Code 128 barcode or QR code bitmaps with ZXing. Each method encodes the content
 * as UTF-8 with no quiet zone into a BitMatrix. It then copies the set modules into an ARGB pixel
 * array as opaque black, while unset pixels stay 0, which is fully transparent. The trimming QR
 * variant also crops the blank border and scales the result back to the requested size.
 */
package com.sybero.sdk.utils.encoding;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * 用于生成二维码图片
 */
public final class EncodingHandler {

	/**
	 * Returns null when encode throws WriterException; any other exception passes to the caller.
	 */
	public static Bitmap createCode128(int width, int height, String content) {
		Hashtable<EncodeHintType, Object> hint = new Hashtable<EncodeHintType, Object>();
		hint.put(EncodeHintType.CHARACTER_SET, "utf-8"); 

		hint.put(EncodeHintType.MARGIN, 0);

		BitMatrix matrix = null;
		try {
			matrix = new MultiFormatWriter().encode(content,
					BarcodeFormat.CODE_128, width, height, hint);

			// The bitmap is sized from the matrix itself rather than from width and height, so
			// pixels and matrix always line up.
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			int[] pixels = new int[w * h];

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {

					if (matrix.get(x, y)) {
						// Pixels left at 0 are transparent, not white, so the bitmap needs a light
						// background behind it.
						pixels[y * w + x] = 0xff000000;
					}
                }
            }
            Bitmap btMap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            btMap.setPixels(pixels, 0, w, 0, 0, w, h);
            return btMap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 生成二维码的Bitmap
     *
     * @param content
     * 			内容
     * @param bitmapSize
     * 			二维码尺寸
     * @return
     * 			生成的Bitmap
     * @throws WriterException
     */
	public static Bitmap createQRCode(String content, int bitmapSize) throws WriterException {
		// 字符替换为UTF8型
		Hashtable<EncodeHintType, Object> hint = new Hashtable<EncodeHintType, Object>();
		hint.put(EncodeHintType.CHARACTER_SET, "utf-8"); 
		hint.put(EncodeHintType.MARGIN, 0);
		// 生成二维矩阵,编码时指定大小
		BitMatrix matrix = new MultiFormatWriter().encode(content,
				BarcodeFormat.QR_CODE, bitmapSize, bitmapSize, hint);

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// 二维矩阵转为一维像素数组
		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {

				if (matrix.get(x, y)) {
					pixels[y * width + x] = 0xff000000;
				}
			}
		}
		// 通过像素数组生成bitmap
		Bitmap btMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		btMap.setPixels(pixels, 0, width, 0, 0, width, height);
		return btMap;
	}
	
	/**
	 * @param content
	 * 			内容
	 * @param bitmapSize
	 * 			二维码尺寸
	 * @param trimMargin
	 * 			是否裁掉四周空白并缩放到指定尺寸
     * @return
     * 			Bitmap
	 * @throws WriterException
	 */
	public static Bitmap createQRCode(String content, int bitmapSize, boolean trimMargin) throws WriterException {
		// 字符替换为UTF8型
		Hashtable<EncodeHintType, Object> hint = new Hashtable<EncodeHintType, Object>();
		hint.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hint.put(EncodeHintType.MARGIN, 0);
		// 生成二维矩阵,编码时指定大小
		BitMatrix matrix = new MultiFormatWriter().encode(content,
				BarcodeFormat.QR_CODE, bitmapSize, bitmapSize, hint);

		int resWidth = matrix.getWidth();
		int resHeight = matrix.getHeight();
		int topPadding = 0;
		int bottomPadding = 0;
		if (trimMargin) {

			// Any blank band ZXing leaves around the symbol ends at the first set module on the
			// main diagonal. That index is used as the border on all four sides, and it stays 0 if
			// no set module is found.
			for (int i = 0; i < resWidth; i++) {
				if (matrix.get(i, i)) {
					topPadding = i;
                    break;
                }
            }
            bottomPadding = topPadding;
        }
        // For example, a 200-pixel matrix whose diagonal first hits a set module at 8 yields a 184
        // by 184 crop.
        resWidth -= topPadding + bottomPadding;
		resHeight -= topPadding + bottomPadding;

		// 二维矩阵转为一维像素数组
		int[] pixels = new int[resWidth * resHeight];

		for (int y = 0; y < resHeight; y++) {
			int offset = y * resWidth;
			for (int x = 0; x < resWidth; x++) {
				// Cropped coordinates are shifted by topPadding to read the matching module in the
				// original matrix.
				if (matrix.get(x + topPadding, y + topPadding)) {
					pixels[offset + x] = 0xff000000;
				}
			}
		}
		// 通过像素数组生成bitmap
		Bitmap btMap = Bitmap.createBitmap(resWidth, resHeight, Bitmap.Config.ARGB_8888);
		btMap.setPixels(pixels, 0, resWidth, 0, 0, resWidth, resHeight);
		if (trimMargin) {
			Matrix transMatrix = new Matrix();
			// Scaling by bitmapSize / resWidth (200 / 184 in the example) restores the requested
			// size. The false filter flag keeps module edges hard instead of blending them.
			float ratio = (float) bitmapSize / resWidth;
			transMatrix.setScale(ratio, ratio);
			return Bitmap.createBitmap(btMap, 0, 0, btMap.getWidth(), btMap.getHeight(), transMatrix, false);
		}
		return btMap;
	}
}
