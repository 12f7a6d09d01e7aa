/*
 * Darkens everything outside a region and crops around it. The region is given as comma-separated
 * fractions "left,top,right,bottom" of the bitmap size. drawRegion draws the bitmap onto a new
 * bitmap and paints four semi-transparent rectangles around the region. zoom runs drawRegion and
 * then cuts out a window centered on the region, the same fraction of width and height and at
 * least half of each. A value that fails to parse counts as 0; without exactly four values summing
 * above zero, neither method shades or crops.
 */
package com.torvilor.android.smartanalytics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;

public class ArloSmartThumbnailProcessor {

	private static final String TAG = "ArloSmartThumbnailProcessor";

	/**
	 * Lazily created on the first call and reused afterwards.
	 */
	public static ArloSmartThumbnailProcessor getInstance() {
		if (instance == null) {
			instance = new ArloSmartThumbnailProcessor();
		}
		return instance;
	}

	private static ArloSmartThumbnailProcessor instance;

	public Bitmap drawRegion(String regionString, Bitmap bmp, boolean isPlainBackground, Context context) {

		// return bitmap as is
		if (regionString == null || regionString.isEmpty()) {
			Log.d(TAG, "regionString is null or empty");
			return bmp;
		}

		// Draws onto a new bitmap of the same size and config, so the caller's bitmap is left
		// untouched.
		Bitmap resultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());

		Canvas tempCanvas = new Canvas(resultBitmap);
		tempCanvas.drawBitmap(bmp, new Matrix(), null);

		try {
			// Spaces are removed first, so "0.25, 0.1, 0.75, 0.9" yields four floats.
			String[] regionArray = regionString.replaceAll(" ", "").split(",");
			float resultRegionArray[] = new float[regionArray.length];
			float regionSum = 0;
			for (int i = 0; i < regionArray.length; i++) {
				try {
					resultRegionArray[i] = Float.parseFloat(regionArray[i]);
				} catch (NumberFormatException nfe) {
					// there is error, default value is 0
					resultRegionArray[i] = 0;
				}
				regionSum += resultRegionArray[i];
			}

			// The sum check rejects an all-zero region, which would otherwise shade the whole
			// image.
			if (resultRegionArray.length == 4 && regionSum > 0) {
				Paint mPaint;

				mPaint = new Paint();
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(ContextCompat.getColor(context, R.color.arlo_black));
				mPaint.setAlpha(150);

				// For a 400x300 bitmap and region 0.25,0.1,0.75,0.9: leftX 100, topY 30, rightX
				// 300, bottomY 270.
				int leftX = Math.round(bmp.getWidth() * resultRegionArray[0]);
				int topY = Math.round(bmp.getHeight() * resultRegionArray[1]);
				int rightX = Math.round(bmp.getWidth() * resultRegionArray[2]);
				int bottomY = Math.round(bmp.getHeight() * resultRegionArray[3]);

				// Left rectangle
				tempCanvas.drawRect(new Rect( 0, 0, leftX, resultBitmap.getHeight()), mPaint);

				// Top rectangle
				tempCanvas.drawRect(new Rect(leftX, 0, rightX, topY), mPaint);

				// Right rectangle
				tempCanvas.drawRect(new Rect(rightX, 0, resultBitmap.getWidth(), resultBitmap.getHeight()), mPaint);

				// Bottom rectangle
				tempCanvas.drawRect(new Rect(leftX, bottomY, rightX, resultBitmap.getHeight()), mPaint);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return resultBitmap;
	}

	public Bitmap zoom(String regionString, Bitmap bmp, Context context) {

		Bitmap resultBitmap = bmp;
		resultBitmap = drawRegion(regionString, resultBitmap, false, context);

		try {
			// Parsed again here; a null regionString throws at this point and is caught, so zoom
			// returns drawRegion's unchanged bitmap.
			String[] regionArray = regionString.replaceAll(" ", "").split(",");
			float resultRegionArray[] = new float[regionArray.length];
			float regionSum = 0;
			for (int i = 0; i < regionArray.length; i++) {
				try {
					resultRegionArray[i] = Float.parseFloat(regionArray[i]);
				} catch (NumberFormatException nfe) {
					// there is error, default value is 0
					resultRegionArray[i] = 0;
				}
				regionSum += resultRegionArray[i];
			}

			if (resultRegionArray.length == 4 && regionSum > 0) {
				float width = resultRegionArray[2] - resultRegionArray[0];
				float height = resultRegionArray[3] - resultRegionArray[1];

				// For region 0.25,0.1,0.75,0.9: width 0.5, height 0.8, size 0.8, center (0.5,
				// 0.5), window 0.1 to 0.9 on both axes.
				float size = (float) Math.max(Math.max(width, height), 0.5); // minimum 50%
				float x = resultRegionArray[0] + width / 2f;
				float y = resultRegionArray[1] + height / 2f;

				float[] coords = new float[4]; // left, top, right, bottom
				coords[0] = x - size / 2f;
				coords[1] = y - size / 2f;
				coords[2] = x + size / 2f;
				coords[3] = y + size / 2f;

				// Each check shifts the window back inside the image while keeping its size.
				// Region 0,0,0.2,0.2 gives size 0.5 and center 0.1, so left starts at -0.15 and
				// becomes 0 to 0.5.
				if (coords[0] < 0) {
					coords[0] = 0;
					coords[2] = size;
				}
				if (coords[1] < 0) {
					coords[1] = 0;
					coords[3] = size;
				}
				if (coords[2] > 1) {
					coords[2] = 1;
					coords[0] = 1 - size;
				}
				if (coords[3] > 1) {
					coords[3] = 1;
					coords[1] = 1 - size;
				}

				// Width and height use the same fraction, which keeps the aspect ratio; the int
				// casts round pixel offsets down.
				resultBitmap = Bitmap.createBitmap(resultBitmap,
						(int) (resultBitmap.getWidth() * coords[0]),
						(int) (resultBitmap.getHeight() * coords[1]),
						(int) (resultBitmap.getWidth() * size),
						(int) (resultBitmap.getHeight() * size));

			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return resultBitmap;
	}

}
