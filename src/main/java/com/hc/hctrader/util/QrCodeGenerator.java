/*
 * Renders a string as a black-and-white QR code bitmap with ZXing and can stamp an icon in the
 * middle. encode builds the module matrix at the requested pixel size and converts it into an ARGB
 * pixel array. When an icon is given, it hands the result to overlayCenter, which draws the icon
 * scaled to a fifth of the code's width. Error correction level H lets readers recover roughly 30%
 * of damaged modules, which leaves room for the covered center.
 */
package com.hc.hctrader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodeGenerator {

	/**
	 * Returns null for null or empty content instead of throwing. A WriterException from ZXing
	 * propagates to the caller.
	 */
	public static Bitmap encode(String content, int width, int height,
			Bitmap centerIcon) throws WriterException {
		Bitmap bitmap = null;

		if (content != null && !"".equals(content)) {
			Map<EncodeHintType, Object> hintsMap = new HashMap<EncodeHintType, Object>();
			hintsMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 容错级别 
			hintsMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); 

			BitMatrix matrix = new QRCodeWriter().encode(content,
					BarcodeFormat.QR_CODE, width, height, hintsMap);

			// Row-major layout: pixel (x, y) is stored at y * width + x, matching the stride
			// passed to setPixels. For example, with width 200, pixel (3, 2) is index 403.
			int[] pixels = new int[width * height];
			/*
			 * 按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
			 */
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

			if (centerIcon != null) {
				bitmap = overlayCenter(bitmap, centerIcon);
			}
		}

		return bitmap;
	}

	/**
	 * 在二维码中存在我们所需要的图片 图片小于二维码图片的一半
	 * 
	 * @param original
	 *            二维码图片
	 * @param icon
	 *            需要添加的图片
	 * 
	 * @return 合成后的图片
	 */
	private static Bitmap overlayCenter(Bitmap original, Bitmap icon) {
		if (original == null) {
			return null;
		}
		if (icon == null) {
			return original;
		}
		int desiredW = original.getWidth();
		int desiredH = original.getHeight();

		int iconWidth = icon.getWidth();
		int iconHeight = icon.getHeight();

		if (desiredW == 0 || desiredH == 0) {
			return null;
		} else if (iconWidth == 0 || iconHeight == 0) {
			return original;
		}

		// This factor makes the icon one fifth of the code's width. For a 500-pixel code and a
		// 100-pixel icon, 500 / 5 / 100 = 1.0. Height uses the same factor, so the icon keeps its
		// aspect ratio.
		float scale = (desiredW * 1.0f) / 5 / iconWidth;
		// create a bitmap to paint
		Bitmap outBitmap = Bitmap
				.createBitmap(desiredW, desiredH, Bitmap.Config.ARGB_8888);
		try {
			// create a canvas
			Canvas canvas = new Canvas(outBitmap);
			// draw source
			canvas.drawBitmap(original, 0f, 0f, null);
			// The center of the bitmap is the fixed point of this scale. Drawing the icon at its
			// unscaled centered offset therefore leaves it centered after scaling.
			canvas.scale(scale, scale, desiredW / 2, desiredH / 2);
			canvas.drawBitmap(icon, (desiredW-iconWidth)/2, (desiredH-iconHeight)/2, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
            canvas.restore();
		} catch (Exception e) {
			// Any drawing failure returns null instead of a partly drawn bitmap.
			outBitmap = null;
			e.getStackTrace();
		}
		return outBitmap;
	}
}
