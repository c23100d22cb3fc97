package com.welbelix.lib;

import android.graphics.Bitmap;

public class BitmapUtil {
    /** Scales the bitmap so that its longer side is at most max, keeping the aspect ratio. */
    public static Bitmap scaleImage(Bitmap bitmap, int max) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= max && h <= max) {
            return bitmap;
        }
        float scale = (float) max / Math.max(w, h);
        return Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
    }
}
