/*
 * Lets the user paint strokes over a photo, fills the painted area from its surroundings with
 * OpenCV inpainting, and then saves or shares the result. startProcess puts the file path in a
 * static field, onCreate loads and scales the photo, and initImages builds the three-channel
 * working image srcImage and the mask buffer. Touches that no child view takes go from
 * dispatchTouchEvent to onPathEvent, which maps them to image pixels and records strokes;
 * updateMosaic draws them into touch_layer. When a brush stroke ends, qushuiyin inpaints srcImage
 * in the background using that layer's alpha as the mask and shows the output as display_img.
 * Eraser strokes paint the untouched img back onto display_img, and lifting the finger reloads
 * srcImage from it.
 */
package com.welbelix.qushuiyin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.Slider;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.BitmapUtil;
import com.welbelix.lib.CameraOrientationHelper;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.MMAlert;
import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.WeixinManager;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvSplit;
import static org.bytedeco.opencv.global.opencv_core.cvarrToMat;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_RGB2RGBA;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_RGBA2RGB;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;
import static org.bytedeco.opencv.global.opencv_photo.INPAINT_NS;
import static org.bytedeco.opencv.global.opencv_photo.inpaint;

public class ProcessActivity extends Activity {
    ImageView iv_img;
    ImageView iv_touch;
    ImageView iv_eraser;
    ImageView iv_brush;
    Button btn_save;
    Button btn_back;
    Slider seekBar;
    Bitmap img;
    /**
     * Only Paths is drawn by updateMosaic; each MyPath there keeps its own mode and width.
     * touchPaths and erasePaths hold plain Path copies of the same strokes, split by mode.
     */
    List<Path> touchPaths;
    List<MyPath> Paths;
    List<Path> erasePaths;
    /**
     * Rebuilt on every updateMosaic call, at img's size. Strokes are opaque on a transparent
     * background, so its alpha channel is the inpaint mask.
     */
    Bitmap touch_layer;
    /**
     * Allocated once and reused. In eraser mode it holds img cut down to the stroke shapes.
     */
    Bitmap mosaic_layer;
    int brushSize = 50;
    TextView tv_brushSize;
    /**
     * The current result that is shown, saved and shared. It stays null until the first inpaint or
     * eraser stroke, and onClickShare does nothing while it is null.
     */
    Bitmap display_img;
    Path touchPath;
    MyPath mytouchPath;
    int imgWidth;
    int imgHeight;
    TextView tv_brush;
    TextView tv_eraser;
    String fileCameraPath;
    /**
     * true means brush mode, where strokes are inpainted; false means eraser mode, where strokes
     * bring back img's pixels.
     */
    boolean touchOrErase;
    KProgressHUD progressHud;
    /**
     * Passes the path from startProcess to onCreate, because the intent carries no extras.
     * onCreate copies it into filepath.
     */
    private static String _filepath;
    private String filepath;
    private final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * Three-channel 8-bit working image. inpaint writes into it in place, and it is replaced when
     * an eraser stroke ends.
     */
    private IplImage srcImage;
    /**
     * Four-channel buffer at img's size. qushuiyin creates it on first use and reuses it for every
     * later stroke.
     */
    private IplImage tmpImage4;
    private IplImage maskImage;

    /**
     * The path must be set here before the activity's onCreate runs, since that is where it is
     * read.
     */
    public static void startProcess(Activity from, String path) {
        _filepath = path;
        Intent intent = new Intent(from, ProcessActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_img);
        fileCameraPath = "";
        iv_img = findViewById(R.id.iv_img);
        iv_touch = findViewById(R.id.iv_touch);
        iv_brush = findViewById(R.id.iv_brush);
        iv_eraser = findViewById(R.id.iv_erase);
        tv_brushSize = findViewById(R.id.tv_brush_size);
        tv_eraser = findViewById(R.id.tv_erase);
        tv_brush = findViewById(R.id.tv_brush);

        btn_save = findViewById(R.id.btn_save);
        btn_back = findViewById(R.id.btn_back);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShare();
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        seekBar = findViewById(R.id.seekbar);
        filepath = _filepath;

        // The photo is first turned upright, then scaled. imgWidth and imgHeight are taken after
        // scaling, so touch mapping, every layer and both IplImages share one pixel size.
        img = CameraOrientationHelper.getOrientationBitmap(filepath);
        img = BitmapUtil.scaleImage(img, 1500);
        imgWidth = img.getWidth();
        imgHeight = img.getHeight();
        iv_img.setImageBitmap(img);

        // A new value only changes the width of later strokes. Strokes already recorded keep the
        // size stored in their MyPath.
        seekBar.setValue(brushSize);
        seekBar.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                brushSize = seekBar.getValue();
                tv_brushSize.setText(Integer.toString(brushSize));
            }
        });

        touchPaths = new ArrayList<Path>();
        erasePaths = new ArrayList<Path>();
        Paths = new ArrayList<MyPath>();
        touchOrErase = true;

        // Switches to eraser mode and swaps icon and text highlights. The brush listener below
        // does the reverse.
        iv_eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchOrErase = false;
                iv_eraser.setImageResource(R.drawable.icon_mosaic_eraser_b);
                iv_brush.setImageResource(R.drawable.icon_mosaic_brush_a);
                tv_brush.setTextColor(Color.WHITE);
                tv_eraser.setTextColor(0xFF3F95C7);
            }
        });

        iv_brush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchOrErase = true;
                iv_eraser.setImageResource(R.drawable.icon_mosaic_eraser_a);
                iv_brush.setImageResource(R.drawable.icon_mosaic_brush_b);
                tv_brush.setTextColor(0xFF3F95C7);
                tv_eraser.setTextColor(Color.WHITE);
            }
        });

        bannerContainer = this.findViewById(R.id.banner);
        this.bv = new BannerView(this, ADSize.BANNER, "YOUR_APP_ID", "YOUR_BANNER_POS_ID");
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onNoAD(int errorCode) {
                Log.i("AD_DEMO", "BannerNoAD，eCode=" + errorCode);
            }

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });
        bannerContainer.addView(bv);
        // The banner loads only when not in review. Otherwise its container is collapsed to zero
        // height.
        if (!RemoteManager.sharedManager().inReview()) {
            bv.loadAD();
        } else {
            ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
            params.height = 0;
            bannerContainer.setLayoutParams(params);
        }

        // Must come after img is scaled, because the mask and both image conversions use its final
        // size.
        initImages();
    }

    BannerView bv;
    InterstitialAD iad;
    Handler handler = new Handler();
    ViewGroup bannerContainer;

    /**
     * Draws img onto a fresh ARGB_8888 bitmap so the byte copy sees four bytes per pixel whatever
     * img's config was. It then round-trips through srcImage, so the displayed img matches
     * srcImage pixel for pixel with alpha set opaque.
     */
    public void initImages() {
        Bitmap newBmp = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas();
        cv.setBitmap(newBmp);
        cv.drawBitmap(img, 0, 0, null);
        cv.setBitmap(null);
        srcImage = bitmapToIplImage(newBmp);
        img = IplImageToBitmap(srcImage);
        iv_img.setImageBitmap(img);
        // The single-channel 8-bit mask has the image's size, as inpaint requires.
        maskImage = IplImage.create(newBmp.getWidth(), newBmp.getHeight(), IPL_DEPTH_8U, 1);
    }

    /**
     * Expects a three-channel 8-bit image. The returned bitmap is newly created, so callers can
     * keep it while the IplImage is later changed.
     */
    public Bitmap IplImageToBitmap(IplImage iplImage) {
        Bitmap bitmap = Bitmap.createBitmap(iplImage.width(), iplImage.height(), Bitmap.Config.ARGB_8888);
        IplImage tmp = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 4);
        // append an alpha channel, channel order unchanged
        cvCvtColor(iplImage, tmp, CV_RGB2RGBA);
        bitmap.copyPixelsFromBuffer(tmp.getByteBuffer());
        return bitmap;
    }

    /**
     * The bitmap must be ARGB_8888, whose four bytes per pixel sit in R, G, B, A order in memory
     * and match the four-channel buffer byte for byte.
     */
    public IplImage bitmapToIplImage(Bitmap bitmap) {
        IplImage iplImage = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 4);
        IplImage result = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 3);
        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer());
        // drop the alpha channel, channel order unchanged
        cvCvtColor(iplImage, result, CV_RGBA2RGB);
        return result;
    }

    /**
     * Copies the bitmap's raw pixel bytes into a one-channel 8-bit image, so it only fits a bitmap
     * that stores one byte per pixel.
     */
    public IplImage grayBitmapToIplImage(Bitmap bitmap) {
        IplImage iplImage = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 1);
        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer());
        return iplImage;
    }

    /**
     * The first decode reads only the size. The sample factor comes from the longer side:
     * 3000x2000 gives (int)(3000/576)=5, 2000x3000 gives (int)(3000/960.00006)=3, and a square
     * image keeps 1 because neither branch matches.
     */
    private Bitmap compressImageFromFile(String srcPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, newOpts);

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 960.00006f;
        float ww = 576f;
        int be = 1;
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) be = 1;

        newOpts.inSampleSize = be;
        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        newOpts.inPurgeable = true;
        newOpts.inInputShareable = true;
        return BitmapFactory.decodeFile(srcPath, newOpts);
    }

    /**
     * The sample size is the longer side divided by dstWidth in integer division. For example,
     * 4000x3000 with dstWidth 1000 gives 4, so the decode is about 1000x750.
     */
    public static Bitmap getScaledBitmap(String fileName, int dstWidth) {
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, localOptions);
        int originWidth = localOptions.outWidth;
        int originHeight = localOptions.outHeight;
        localOptions.inSampleSize = originWidth > originHeight ? originWidth / dstWidth
                : originHeight / dstWidth;
        localOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileName, localOptions);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, so buttons and the slider keep working. Only events that
        // no child takes are fed to the stroke handler. The event is always reported as consumed.
        if (super.dispatchTouchEvent(ev))
            return true;
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        onPathEvent(action, x, y);
        return true;
    }

    /**
     * Shifts the point by the view's left and top, then assumes the image is fit-centered in the
     * view. ratio is image pixels per view pixel on the axis that limits the fit, and left and top
     * are the letterbox margins. For a 1000x1000 view and a 1500x750 image, ratio=1.5,
     * top=(1000-500)/2=250 and left=0, so a touch at (500,500) maps to (750,375). Points outside
     * the image are not clamped.
     */
    Point getPosition4Img(int x, int y) {
        Point p = new Point();
        int ivtop = this.iv_img.getTop();
        int ivleft = this.iv_img.getLeft();
        x = x - ivleft;
        y = y - ivtop;
        int ivWidth = this.iv_img.getWidth();
        int ivHeight = this.iv_img.getHeight();
        float ivratio = (float) ivWidth / ivHeight;
        float imgratio = (float) imgWidth / imgHeight;
        float ratio;
        if (imgratio < ivratio) {
            ratio = (float) this.imgHeight / ivHeight;
        } else {
            ratio = (float) this.imgWidth / ivWidth;
        }
        int left = (int) (ivWidth - imgWidth / ratio) / 2;
        int top = (int) (ivHeight - imgHeight / ratio) / 2;
        System.out.println("x: " + x + " y:" + y + " ratio:" + ratio);
        p.set((int) ((x - left) * ratio), (int) ((y - top) * ratio));
        return p;
    }

    /**
     * A down event starts a new stroke in both path lists, tagged with the current mode and brush
     * size. A move event extends the stroke and redraws every stroke. An up event in brush mode
     * adds the last point and starts the inpaint. An up event in eraser mode drops the strokes and
     * rebuilds srcImage from display_img, so later inpaints start from the restored pixels. Any
     * other action is ignored.
     */
    public void onPathEvent(int action, int _x, int _y) {
        Point p = getPosition4Img(_x, _y);
        int x = p.x;
        int y = p.y;
        if (action == MotionEvent.ACTION_DOWN) {
            touchPath = new Path();
            touchPath.moveTo(x, y);
            mytouchPath = new MyPath();
            mytouchPath.moveTo(x, y);
            if (touchOrErase) {
                touchPaths.add(touchPath);
                mytouchPath.touchOrEraser = true;
                mytouchPath.size = brushSize;
                Paths.add(mytouchPath);
            } else {
                erasePaths.add(touchPath);
                mytouchPath.touchOrEraser = false;
                mytouchPath.size = brushSize;
                Paths.add(mytouchPath);
                // Hides the red brush overlay as soon as an eraser stroke starts.
                iv_touch.setImageBitmap(null);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            touchPath.lineTo(x, y);
            mytouchPath.lineTo(x, y);
            updateMosaic();
            if (touchOrErase) {
                iv_touch.setImageBitmap(touch_layer);
            }
            this.iv_img.invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            if (touchOrErase) {
                touchPath.lineTo(x, y);
                mytouchPath.lineTo(x, y);
                updateMosaic();
                iv_touch.setImageBitmap(touch_layer);
                this.iv_img.invalidate();
                qushuiyin();
            } else {
                // Strokes are dropped so the next mask holds only new strokes. srcImage is
                // released before it is replaced by the restored image.
                touchPaths.clear();
                Paths.clear();
                if (display_img != null) {
                    if (srcImage != null)
                        srcImage.release();
                    srcImage = bitmapToIplImage(display_img);
                }
            }
        }
    }

    /**
     * Creates the progress HUD once and reuses it. It cannot be cancelled, and the inpaint runs on
     * an AsyncTask.
     */
    public void qushuiyin() {
        if (progressHud == null) {
            progressHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("去水印中...")
                    .setCancellable(false)
                    .setAnimationSpeed(2);
        }
        progressHud.show();
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (tmpImage4 == null)
                    tmpImage4 = IplImage.create(img.getWidth(), img.getHeight(), IPL_DEPTH_8U, 4);
                // touch_layer and tmpImage4 both have img's size and four bytes per pixel, so the
                // copy fits exactly. The alpha byte is the fourth channel.
                touch_layer.copyPixelsToBuffer(tmpImage4.getByteBuffer());
                // the alpha channel of the brush layer serves as the inpaint mask: strokes are opaque
                cvSplit(tmpImage4, null, null, null, maskImage);
                // Inpaints in place with radius 11 and the Navier-Stokes method. Results
                // build up across strokes because srcImage is overwritten.
                inpaint(cvarrToMat(srcImage), cvarrToMat(maskImage), cvarrToMat(srcImage), 11.0, INPAINT_NS);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean updated) {
                // Runs on the UI thread once inpaint is done. The result becomes a new
                // display_img, and the strokes and overlay are cleared so the next stroke builds a
                // fresh mask.
                display_img = IplImageToBitmap(srcImage);
                iv_img.setImageBitmap(display_img);
                touchPaths.clear();
                Paths.clear();
                iv_touch.setImageBitmap(null);
                progressHud.dismiss();
            }
        };
        task.execute();
    }

    /**
     * Redraws every recorded stroke from scratch, each with its own width as both stroke width and
     * corner radius. Brush and eraser strokes are drawn the same way; an eraser stroke only sets
     * erase. Red is used only so the overlay shows, because the mask uses alpha alone.
     */
    public void updateMosaic() {
        if (touch_layer != null) {
            touch_layer.recycle();
        }
        touch_layer = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        if (mosaic_layer == null) {
            mosaic_layer = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Canvas canvasMask = new Canvas(touch_layer);
        boolean erase = false;
        for (MyPath pp : Paths) {
            if (pp.touchOrEraser) {
                paint.setPathEffect(new CornerPathEffect(pp.size));
                paint.setStrokeWidth(pp.size);
                paint.setColor(Color.RED);
                paint.setXfermode(null);
                canvasMask.drawPath(pp, paint);
            } else {
                erase = true;
                paint.setPathEffect(new CornerPathEffect(pp.size));
                paint.setStrokeWidth(pp.size);
                paint.setColor(Color.RED);
                paint.setXfermode(null);
                canvasMask.drawPath(pp, paint);
            }
        }

        if (erase) {
            // Eraser compositing: img is drawn into mosaic_layer, then DST_IN with touch_layer
            // keeps img only where strokes have alpha. That cut-out is drawn over display_img, so
            // the original pixels come back under the strokes and the rest of the result stays as
            // it is.
            canvasMask.setBitmap(mosaic_layer);
            canvasMask.drawARGB(0, 0, 0, 0);
            canvasMask.drawBitmap(img, 0, 0, null);

            paint.reset();
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvasMask.drawBitmap(touch_layer, 0, 0, paint);

            paint.setXfermode(null);

            iv_img.setImageBitmap(mosaic_layer);
            // With no inpaint yet, the eraser works on a mutable copy of img.
            if (display_img == null)
                display_img = img.copy(Bitmap.Config.ARGB_8888, true);
            canvasMask.setBitmap(display_img);
            canvasMask.drawBitmap(mosaic_layer, 0, 0, null);
            iv_img.setImageBitmap(display_img);
            iv_img.invalidate();
        }
    }

    /**
     * Fills 22-pixel cells with each cell's top-left pixel color. The last column and row are
     * clipped: a width of 1000 gives ceil(1000/22)=46 columns, and the last runs from 990 to 1000.
     */
    private Bitmap getGridMosaic() {
        final int mGridWidth = 22;

        Bitmap bitmap = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int horCount = (int) Math.ceil((float) img.getWidth() / mGridWidth);
        int verCount = (int) Math.ceil((float) img.getHeight() / mGridWidth);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        for (int horIndex = 0; horIndex < horCount; horIndex++) {
            for (int verIndex = 0; verIndex < verCount; verIndex++) {
                int l = mGridWidth * horIndex;
                int t = mGridWidth * verIndex;
                int r = l + mGridWidth;
                r = r > img.getWidth() ? img.getWidth() : r;
                int b = t + mGridWidth;
                b = b > img.getHeight() ? img.getHeight() : b;

                int color = img.getPixel(l, t);
                Rect rect = new Rect(l, t, r, b);
                paint.setColor(color);
                canvas.drawRect(rect, paint);
            }
        }
        canvas.save();
        return bitmap;
    }

    /**
     * Scales by separate x and y factors to exactly width by height, with filtering on. Aspect
     * ratio is kept only if the caller passes proportional sizes, as the share methods do.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {

        int w = bitmap.getWidth();

        int h = bitmap.getHeight();

        Matrix matrix = new Matrix();

        float scaleWidth = ((float) width / w);

        float scaleHeight = ((float) height / h);
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Encodes as JPEG at quality 86 into memory; the share methods use it for the thumbnail bytes.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 86, baos);
        return baos.toByteArray();
    }

    /**
     * scale makes the longer side 300 pixels: a 1500x1000 image gives min(0.2, 0.3)=0.2 and a
     * 300x200 thumbnail. The full image is written to fileCameraPath, and that path plus the
     * thumbnail bytes go to WeixinManager.
     */
    public void shareToSquare(Bitmap resultImage) {

        try {
            double scale = Math.min(300.0 / resultImage.getWidth(), 300.0 / resultImage.getHeight());
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = format.format(date);

            // The name has one-second resolution, so two shares in the same second write to the
            // same file. Any failure is shown as a toast.
            fileCameraPath = UIApplication.mAppPath + time + ".jpg";
            FileOutputStream out = new FileOutputStream(fileCameraPath);
            resultImage.compress(Bitmap.CompressFormat.JPEG, 86, out);
            out.close();

            Bitmap bitmap = zoomBitmap(resultImage, (int) (resultImage.getWidth() * scale), (int) (resultImage.getHeight() * scale));
            WeixinManager.sharedManager().sendImageReqToSquare(fileCameraPath, Bitmap2Bytes(bitmap), "",
                    "");
        } catch (Throwable e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same steps as shareToSquare, but the request goes through sendImageReqToWeixin. Any failure,
     * including a failed file write, is shown as a toast.
     */
    public void shareToWeixin(Bitmap resultImage) {
        try {
            double scale = Math.min(300.0 / resultImage.getWidth(), 300.0 / resultImage.getHeight());
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = format.format(date);

            fileCameraPath = UIApplication.mAppPath + time + ".jpg";
            FileOutputStream out = new FileOutputStream(fileCameraPath);
            resultImage.compress(Bitmap.CompressFormat.JPEG, 86, out);
            out.close();

            Bitmap bitmap = zoomBitmap(resultImage, (int) (resultImage.getWidth() * scale), (int) (resultImage.getHeight() * scale));
            WeixinManager.sharedManager().sendImageReqToWeixin(fileCameraPath, Bitmap2Bytes(bitmap), "",
                    "");
        } catch (Throwable e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Writes a quality-100 JPEG named by the current millisecond into UIApplication.mAppPath and
     * returns false only if that write fails. If the media-store insert fails, the error is just
     * printed. A media scan broadcast is still sent, and the method returns true.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bmp) {
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(UIApplication.mAppPath, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            return false;
        }

        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        return true;
    }

    /**
     * A menu action: onClickShare builds one per action-sheet item.
     */
    public interface Operator {
        void work();
    }

    /**
     * itemsList and callbackList are filled in the same order, so a tapped index picks its
     * callback directly. Indexes at or past the list size, such as a cancel row, do nothing.
     */
    private void onClickShare() {
        if (display_img != null) {
            ArrayList<MMAlert.ItemType> itemsList = new ArrayList<>();
            ArrayList<Operator> callbackList = new ArrayList<>();
            MMAlert.ItemType it = MMAlert.newItemType();
            it.item = "保存到相册";
            itemsList.add(it);
            callbackList.add(new Operator() {
                @Override
                public void work() {
                    onClickSave();
                }
            });

            it = MMAlert.newItemType();
            it.item = "更多";
            itemsList.add(it);
            callbackList.add(new Operator() {
                @Override
                public void work() {
                    onClickMore();
                }
            });


            MMAlert.ItemType items[] = new MMAlert.ItemType[itemsList.size()];
            itemsList.toArray(items);
            MMAlert.showAlert(this, "", MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT, items, null, new MMAlert.OnAlertSelectId() {
                @Override
                public void onClick(int whichButton) {
                    if (whichButton < callbackList.size()) {
                        callbackList.get(whichButton).work();
                    }
                }
            });

        }

    }

    /**
     * Shows whether the save worked. Outside review, an interstitial ad is loaded 500 ms later.
     */
    private void onClickSave() {
        Toast.makeText(this, saveImageToGallery(this, display_img) ? "保存成功" : "保存失败", Toast.LENGTH_SHORT).show();
        if (RemoteManager.sharedManager().inReview()) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAD();
            }
        }, 500);
    }

    /**
     * The file name is fixed, so each share deletes and rewrites the same PNG before it goes out
     * through a chooser as a file URI.
     */
    private void onClickMore() {
        String fname = UIApplication.mAppPath + "2" + ".png";
        FileHelper.deleteFile(new File(fname));
        FileHelper.writeImageToPath(display_img, fname);
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.setType("image/*");
        share_intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fname));
        share_intent = Intent.createChooser(share_intent, "分享到");
        startActivity(share_intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created on first use and reused, so showAD and showAsPopup share one ad object.
     */
    private InterstitialAD getIAD() {
        if (iad == null) {
            iad = new InterstitialAD(this, "YOUR_APP_ID", "YOUR_INTERSTITIAL_POS_ID");
        }
        return iad;
    }

    /**
     * Sets a new listener each time and shows the ad only after it has loaded. iad is non-null
     * here because getIAD has just run.
     */
    private void showAD() {
        getIAD().setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onNoAD(int errorCode) {
                Log.i("AD_DEMO", "LoadInterstitialAd Fail:" + errorCode);
            }

            @Override
            public void onADReceive() {
                iad.show();
            }
        });
        iad.loadAD();
    }

    /**
     * Same as showAD, but the loaded ad is shown as a popup window.
     */
    private void showAsPopup() {
        getIAD().setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onNoAD(int errorCode) {
                Log.i("AD_DEMO", "LoadInterstitialAd Fail:" + errorCode);
            }

            @Override
            public void onADReceive() {
                iad.showAsPopupWindow();
            }
        });
        iad.loadAD();
    }
}
