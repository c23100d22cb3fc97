/*
 * Robolectric tests of the editor, opened through MainActivityTest.open on a grey 300x200 photo
 * with two black bars. Touches are given in image pixels and mapped to window points, and results
 * are read from the bitmap the image view shows. The tests cover brush and eraser strokes, the
 * size slider, tool icons, the back button, the save sheet's save, share and cancel rows, the
 * review flag that hides ads, WeChat sharing and the scaling helpers.
 */
package com.welbelix.qushuiyin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.WeixinManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTest {
    private static final int GREY = Color.rgb(128, 128, 128);
    private ProcessActivity activity;

    /** Opens a 300x200 grey photo with two black bars, A at x 140..159 and B at x 40..59, y 60..139. */
    @Before
    public void openPhotoWithBars() throws Exception {
        // Background work of AsyncTasks runs at once on the calling thread; results posted back to
        // the main looper still need an idle before they apply.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GREY);
        for (int y = 60; y < 140; y++) {
            for (int x = 0; x < 20; x++) {
                photo.setPixel(140 + x, y, Color.BLACK);
                photo.setPixel(40 + x, y, Color.BLACK);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bars.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = MainActivityTest.open(Uri.fromFile(file));
    }

    @After
    public void leaveReview() {
        // RemoteManager is one shared instance, so a review flag set by one test would carry into
        // the next without this reset.
        RemoteManager.sharedManager().setInReview(false);
    }

    /** Feeds a touch at the window point that shows image pixel (x, y). */
    private void touch(int action, int x, int y) {
        ImageView view = activity.iv_img;
        // Inverts a fit-centre layout: the image is shrunk by ratio and centred. In a 600x600
        // view, ratio is max(0.5, 0.333) = 0.5, so the image shows as 600x400 with 100 px above,
        // and pixel (150, 100) lands at view point (300, 300).
        float ratio = Math.max(300f / view.getWidth(), 200f / view.getHeight());
        float wx = view.getLeft() + (view.getWidth() - 300 / ratio) / 2 + x / ratio;
        float wy = view.getTop() + (view.getHeight() - 200 / ratio) / 2 + y / ratio;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, wx, wy, 0));
    }

    /** A vertical stroke from (x, top) to (x, bottom); a brush stroke is inpainted when it lifts. */
    private void stroke(int x, int top, int bottom) {
        touch(MotionEvent.ACTION_DOWN, x, top);
        touch(MotionEvent.ACTION_MOVE, x, bottom);
        touch(MotionEvent.ACTION_UP, x, bottom);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shown(int x, int y) {
        return ((BitmapDrawable) activity.iv_img.getDrawable()).getBitmap().getPixel(x, y);
    }

    private static void assertNear(int expected, int actual) {
        // Each channel may differ by less than 20, since filled pixels are only expected to be
        // close to grey; the failure message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 20
                && Math.abs(Color.green(expected) - Color.green(actual)) < 20
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20);
    }

    @Test
    public void brushStrokesRemoveMarksAndBuildUp() {
        touch(MotionEvent.ACTION_DOWN, 150, 50);
        touch(MotionEvent.ACTION_MOVE, 150, 150);
        Bitmap overlay = ((BitmapDrawable) activity.iv_touch.getDrawable()).getBitmap();
        // While the finger is down, the stroke is drawn in opaque red on the overlay, in image
        // coordinates.
        assertEquals(0xFFFF0000, overlay.getPixel(150, 100));
        touch(MotionEvent.ACTION_UP, 150, 150);
        // A progress dialog is up as soon as the finger lifts and is gone once the looper idles,
        // so processing starts on lift and ends through posted work.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(hud.isShowing());
        // After processing, the overlay is cleared and the stroke list emptied, so the next stroke
        // starts afresh.
        assertNull(((BitmapDrawable) activity.iv_touch.getDrawable()).getBitmap());
        assertTrue(activity.Paths.isEmpty());
        // Only the brushed bar A turns grey; bar B stays black and the untouched grey at x 250
        // stays exactly grey.
        assertNear(GREY, shown(150, 100));
        assertEquals(Color.BLACK, shown(50, 100));
        assertEquals(GREY, shown(250, 100));

        // A second stroke on bar B must clear it while keeping bar A's earlier result, so results
        // build on each other.
        stroke(50, 50, 150);
        assertNear(GREY, shown(50, 100));
        assertNear(GREY, shown(150, 100));
    }

    @Test
    public void eraserBringsBackOriginalAndNextInpaintKeepsIt() {
        stroke(150, 50, 150);
        activity.iv_eraser.performClick();
        // Erasing y 60..80 over the cleaned bar brings back the original black there, while the
        // rest of the stroke, at y 130, stays grey.
        stroke(150, 60, 80);
        assertEquals(Color.BLACK, shown(150, 70));
        assertNear(GREY, shown(150, 130));

        activity.iv_brush.performClick();
        // A later brush pass elsewhere must keep the erased span black and the rest of bar A grey.
        stroke(50, 50, 150);
        assertNear(GREY, shown(50, 100));
        assertEquals(Color.BLACK, shown(150, 70));
        assertNear(GREY, shown(150, 130));
    }

    @Test
    public void eraserBeforeAnyBrushLeavesPhotoAsItWas() {
        activity.iv_eraser.performClick();
        // With nothing processed yet, erasing changes nothing: the bar stays black inside and
        // outside the erased span.
        stroke(150, 60, 80);
        assertEquals(GREY, shown(20, 20));
        assertEquals(Color.BLACK, shown(150, 100));
        assertEquals(Color.BLACK, shown(150, 70));
    }

    @Test
    public void sliderSetsBrushSize() {
        // A touch a quarter of the way along the slider gives a value under 50, and the brush size
        // and its label must follow it.
        activity.seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                activity.seekBar.getWidth() / 4f, 1, 0));
        assertTrue(activity.brushSize < 50);
        assertEquals(activity.seekBar.getValue(), activity.brushSize);
        assertEquals(String.valueOf(activity.brushSize), activity.tv_brushSize.getText().toString());
    }

    @Test
    public void toolIconsSwitchMode() {
        activity.iv_eraser.performClick();
        assertFalse(activity.touchOrErase);
        // The chosen tool shows its _b icon and a blue label, the other tool its _a icon and a
        // white label.
        assertEquals(R.drawable.icon_mosaic_eraser_b, shadowOf(activity.iv_eraser.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_mosaic_brush_a, shadowOf(activity.iv_brush.getDrawable()).getCreatedFromResId());
        assertEquals(0xFF3F95C7, activity.tv_eraser.getCurrentTextColor());
        assertEquals(Color.WHITE, activity.tv_brush.getCurrentTextColor());

        activity.iv_brush.performClick();
        assertTrue(activity.touchOrErase);
        assertEquals(R.drawable.icon_mosaic_brush_b, shadowOf(activity.iv_brush.getDrawable()).getCreatedFromResId());
        assertEquals(0xFF3F95C7, activity.tv_brush.getCurrentTextColor());
        assertEquals(Color.WHITE, activity.tv_eraser.getCurrentTextColor());
    }

    @Test
    public void backClosesEditor() {
        activity.btn_back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnAControlIsNoBrushStroke() {
        int[] at = new int[2];
        activity.btn_back.getLocationInWindow(at);
        float x = at[0] + activity.btn_back.getWidth() / 2f;
        float y = at[1] + activity.btn_back.getHeight() / 2f;
        // A tap aimed at the back button must reach the button rather than become a stroke: the
        // editor finishes, no progress dialog appears and display_img stays null.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(activity.display_img);
    }

    private AlertDialog openSheet() {
        // The sheet appears only after a processed stroke; its rows are save to album, more, and
        // the appended cancel row.
        stroke(150, 50, 150);
        activity.btn_save.performClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"保存到相册", "更多", "取消"}, shadowOf(sheet).getItems());
        return sheet;
    }

    @Test
    public void saveWritesResultToGalleryThenAsksForAd() {
        shadowOf(openSheet()).clickOnItem(0);
        // Exactly one JPEG lands in the app folder at the photo's full 300x200 size, followed by a
        // success toast and a media scanner broadcast.
        File[] saved = new File(UIApplication.mAppPath).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(300, jpeg.getWidth());
        assertEquals(200, jpeg.getHeight());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        // The interstitial is created only after a delay of at most 500 ms following the save.
        assertNull(activity.iad);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(activity.iad);
    }

    @Test
    public void saveWithoutAppFolderSaysItFailed() {
        AlertDialog sheet = openSheet();
        // The app folder is still empty here, so deleting it succeeds and the following write must
        // fail with the failure toast.
        assertTrue(new File(UIApplication.mAppPath).delete());
        shadowOf(sheet).clickOnItem(0);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inReviewNoBannerAndNoInterstitial() {
        RemoteManager.sharedManager().setInReview(true);
        // A fresh editor is opened after setting the flag; in review its banner container gets
        // zero height and no interstitial is created even a second after saving.
        activity = MainActivityTest.open(Uri.fromFile(new File(activity.getCacheDir(), "bars.png")));
        assertEquals(0, activity.bannerContainer.getLayoutParams().height);
        shadowOf(openSheet()).clickOnItem(0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.iad);
    }

    @Test
    public void saveOffersNothingBeforeProcessingAndCancelDoesNothing() {
        // Before any stroke is processed, the save button opens no sheet.
        activity.btn_save.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Row 2 is cancel: it must show no toast, start nothing and write no file.
        shadowOf(openSheet()).clickOnItem(2);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, new File(UIApplication.mAppPath).list().length);
    }

    @Test
    public void moreSharesResultAsPng() {
        // The more row writes the result as 2.png in the app folder and opens a chooser with the
        // share title around an ACTION_SEND intent carrying that file's uri.
        shadowOf(openSheet()).clickOnItem(1);
        assertEquals(300, BitmapFactory.decodeFile(UIApplication.mAppPath + "2.png").getWidth());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file://" + UIApplication.mAppPath + "2.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void weixinSharesGetFileAndThumbnail() {
        Bitmap result = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        WeixinManager weixin = WeixinManager.sharedManager();
        // The thumbnail comes back 300x200, half of the 600x400 result with its aspect ratio kept,
        // and the image file sits under the app folder.
        activity.shareToWeixin(result);
        assertFalse(weixin.lastToSquare);
        assertTrue(new File(weixin.lastImagePath).isFile());
        assertTrue(weixin.lastImagePath.startsWith(UIApplication.mAppPath));
        Bitmap thumb = BitmapFactory.decodeByteArray(weixin.lastThumbData, 0, weixin.lastThumbData.length);
        assertEquals(300, thumb.getWidth());
        assertEquals(200, thumb.getHeight());

        // Clearing the path shows that the square share sets a file of its own.
        weixin.lastImagePath = null;
        activity.shareToSquare(result);
        assertTrue(weixin.lastToSquare);
        assertTrue(new File(weixin.lastImagePath).isFile());
    }

    @Test
    public void imageHelpersScale() throws Exception {
        File file = new File(activity.getCacheDir(), "400x300.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // getScaledBitmap brings 400x300 down to a longer side of 100, giving 100x75; zoomBitmap
        // then stretches to exactly 30x40 without keeping the ratio.
        Bitmap scaled = ProcessActivity.getScaledBitmap(file.getPath(), 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(75, scaled.getHeight());
        Bitmap zoomed = ProcessActivity.zoomBitmap(scaled, 30, 40);
        assertEquals(30, zoomed.getWidth());
        assertEquals(40, zoomed.getHeight());
    }
}
