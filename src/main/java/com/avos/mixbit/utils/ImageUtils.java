/*
 * Helpers for preparing photos: one reads a file's EXIF orientation as degrees of rotation. The
 * other scales a bitmap to cover a target size while keeping its aspect ratio, then crops the
 * overflow evenly from both sides.
 */
package com.avos.mixbit.utils;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageUtils {
    public static int getPhotoRotation(String imagePath) throws IOException {
        int rotate = 0;

        ExifInterface exif = new ExifInterface(imagePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Orientations other than the three plain rotations, including flips and a missing tag,
        // give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }
        return rotate;
    }
    
    private static boolean floatEquals(float f1, float f2) {
        // Ratios closer than 0.0001 count as equal, so rounding in the float divisions doesn't
        // force a needless crop.
        return Math.abs(f1-f2)< 0.0001;
    }

    /**
     * With toFillWidth the output is height wide and width tall, and the inverted source ratio is
     * compared against width/height; otherwise the output is width by height.
     */
    public static Bitmap cropBitmapTo(Bitmap srcImage, boolean toFillWidth, int width, int height) {
        final int TARGET_WIDTH = width;
        final int TARGET_HEIGHT = height;
        final float TARGET_RATIO = (float)TARGET_WIDTH/TARGET_HEIGHT;
        Bitmap targetImage = null;
        int w, h;

        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        float srcRatio = (float)srcWidth/srcHeight;

        if ((!toFillWidth && !floatEquals(srcRatio, TARGET_RATIO)) || (toFillWidth && !floatEquals(1/srcRatio, TARGET_RATIO))) {
            // Source wider than target: scale to target height, then crop the center. For example,
            // 1920x1080 into 640x480 scales to 853x480 and crops from x 106.
            if (!toFillWidth && srcRatio > TARGET_RATIO) {
                w = (int)(TARGET_HEIGHT*srcRatio);
                h = TARGET_HEIGHT;
                Bitmap resizedImage = Bitmap.createScaledBitmap(srcImage, w, h, true);
                int cropXStart = (w-TARGET_WIDTH)/2;
                targetImage = Bitmap.createBitmap(resizedImage, cropXStart, 0, TARGET_WIDTH, TARGET_HEIGHT);
            } else if (toFillWidth && 1/srcRatio > TARGET_RATIO){
                // Swapped target, source too tall: scale to TARGET_HEIGHT wide, then crop
                // TARGET_WIDTH rows centered vertically; here w holds the scaled height.
                h = TARGET_HEIGHT;
                w  = (int)(h/srcRatio);
                Bitmap resizedImage = Bitmap.createScaledBitmap(srcImage, h, w, true);
                int cropYStart = (w-TARGET_WIDTH)/2;
                targetImage = Bitmap.createBitmap(resizedImage, 0, cropYStart, TARGET_HEIGHT, TARGET_WIDTH);

            } else if (!toFillWidth && srcRatio < TARGET_RATIO){
                // Source taller than target: scale to target width and crop rows evenly from top
                // and bottom.
                w = TARGET_WIDTH;
                h  = (int)(w/srcRatio);
                Bitmap resizedImage = Bitmap.createScaledBitmap(srcImage, w, h, true);
                int cropYStart = (h-TARGET_HEIGHT)/2;
                targetImage = Bitmap.createBitmap(resizedImage, 0, cropYStart, TARGET_WIDTH, TARGET_HEIGHT);
            } else if (toFillWidth && 1/srcRatio < TARGET_RATIO){
                h = TARGET_WIDTH;
                w  = (int)(h*srcRatio);
                Bitmap resizedImage = Bitmap.createScaledBitmap(srcImage, w, h, true);
                int cropXStart = (w-TARGET_HEIGHT)/2;
                targetImage = Bitmap.createBitmap(resizedImage, cropXStart, 0, TARGET_HEIGHT, TARGET_WIDTH);
            }
        } else {
            if (!toFillWidth && floatEquals(srcRatio, TARGET_RATIO)) {
                targetImage = Bitmap.createScaledBitmap(srcImage, TARGET_WIDTH, TARGET_HEIGHT, true);
            } else  if (toFillWidth && floatEquals(1/srcRatio, TARGET_RATIO)) {
                targetImage = Bitmap.createScaledBitmap(srcImage, TARGET_HEIGHT, TARGET_WIDTH, true);
            } else {
                targetImage = Bitmap.createScaledBitmap(srcImage, TARGET_WIDTH, TARGET_HEIGHT, true);
            }
        }
        return targetImage;
    }
}
