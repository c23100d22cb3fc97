/*
 * Loads an image file and returns it turned upright. The EXIF orientation tag picks a clockwise
 * turn of 90, 180 or 270 degrees, which a Matrix applies to a new bitmap. Any other tag value, or
 * an EXIF read that throws, returns the decoded bitmap unchanged.
 */
package com.welbelix.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class CameraOrientationHelper {
    /** Decodes the file and turns it upright by its EXIF orientation. */
    public static Bitmap getOrientationBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The new bitmap takes the rotated bounds, so a 90-degree turn makes a 2000x1000 bitmap
        // 1000x2000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
