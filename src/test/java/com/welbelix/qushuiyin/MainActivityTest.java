/*
 * Robolectric tests of the launch path from picker to editor, plus the open helper that the editor
 * tests also use. open builds MainActivity, takes the picker intent it started, answers it with a
 * chosen uri and builds a ProcessActivity from the intent that follows, so every editor test runs
 * through the real hand-off. The tests check that EXIF rotation and downscaling reach the editor's
 * image, that gallery uris resolve, and that a cancelled pick starts nothing.
 */
package com.welbelix.qushuiyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pickedPhotoOpensUprightAndScaled() throws Exception {
        // stored 2000x1000, left half red, right half blue; EXIF says rotate 90 degrees clockwise
        Bitmap stored = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        stored.eraseColor(Color.BLUE);
        for (int x = 0; x < 1000; x++) {
            for (int y = 0; y < 1000; y++) {
                stored.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rotated.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stored.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        ProcessActivity editor = open(Uri.fromFile(file));
        // Upright, the photo is 1000x2000. The expected 750x1500 is that size with its longer side
        // brought down to 1500, a factor of 0.75 on both sides.
        assertEquals(750, editor.img.getWidth());
        assertEquals(1500, editor.img.getHeight());
        // A clockwise quarter turn moves the stored left half, which is red, to the top, so a
        // point near the top is red and one near the bottom is blue; nearest absorbs JPEG colour
        // drift.
        assertEquals(Color.RED, nearest(editor.img.getPixel(375, 100)));
        assertEquals(Color.BLUE, nearest(editor.img.getPixel(375, 1400)));

        // a gallery uri is resolved to its file through MediaStore's DATA column
        Uri content = Uri.parse(MediaStore.Images.Media.insertImage(
                RuntimeEnvironment.getApplication().getContentResolver(), file.getAbsolutePath(), "rotated", null));
        // The same file inserted through MediaStore comes back as a content uri, so this goes
        // through getPath's query rather than the file branch.
        assertEquals(1500, open(content).img.getHeight());
    }

    @Test
    public void cancelledPickerOpensNoEditor() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(main.get());
        Intent pick = shadow.getNextStartedActivity();
        // A cancelled result with no data must start no editor and still finish MainActivity.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        assertTrue(main.get().isFinishing());
    }

    /** Launches the app, answers its picker with the uri and opens the editor it starts. */
    static ProcessActivity open(Uri picked) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(main.get());
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        return Robolectric.buildActivity(ProcessActivity.class, started).setup().get();
    }

    private static int nearest(int color) {
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }
}
