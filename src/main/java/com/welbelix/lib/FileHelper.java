/*
 * Deletes a file only if it exists and saves a bitmap as PNG, each reporting success as a boolean.
 */
package com.welbelix.lib;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    public static boolean deleteFile(File file) {
        return file.exists() && file.delete();
    }

    /** Writes the bitmap to path as a PNG. */
    public static boolean writeImageToPath(Bitmap bitmap, String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
