/*
 * Produces full-screen background drawables cached as PNG files in app-private storage. After
 * initialize supplies a context, getDrawable first tries the cache for the current orientation and
 * resource id. On a miss it decodes the resource with power-of-two subsampling, crops its centre
 * to the screen's aspect ratio, scales it to the screen size minus a status-bar allowance, and
 * writes the PNG plus a version file. It then reads the cache again. The single enum instance
 * shares the context across callers, so initialize must run before getDrawable.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public enum CompanionUtilCustomImageViewManager {
    INSTANCE;

    private static final String TAG = CompanionUtilCustomImageViewManager.class.getSimpleName();
    // Null until initialize runs; isReady reports whether it has been set.
    private Context mContext;

    public void initialize(Context context) {
        CompanionUtilLogUtil.i(TAG, "initialize");
        mContext = context;
    }

    public boolean isReady() {
        return (mContext != null);
    }

    public Drawable getDrawable(int resId) {
        // Written to each .ver file; cached images whose stored version is lower are skipped and
        // rebuilt, so raising this value invalidates older caches.
        float defaultVersion = 0.35f;

        Drawable storedImage = getStoredImage(resId, defaultVersion);

        if (storedImage == null) {
            // Failures here are only logged, so the second read can still hand null to the caller.
            getCreateImage(resId, defaultVersion);

            storedImage = getStoredImage(resId, defaultVersion);
        }

        return storedImage;
    }

    private Drawable getStoredImage(int resId, float version) {
        Drawable storedImage = null;
        String fileName = resourceFileName(resId, version);

        try {
            InputStream fileInputStream = mContext.openFileInput(fileName + ".png");
            Drawable loadedImage = Drawable.createFromStream(fileInputStream, "");
            fileInputStream.close();

            fileInputStream = mContext.openFileInput(fileName + ".ver");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
            String versionLine = bufferedReader.readLine();
            bufferedReader.close();

            // A missing .ver file ends in the FileNotFoundException branch and an unparsable line
            // in the generic catch; both leave the result null.
            float storedVersion = Float.parseFloat(versionLine);

            // Only an image stored with at least the requested version is used
            if (!(storedVersion < version)) {
                CompanionUtilLogUtil.i(TAG, "getStoredImage(): " + fileName);
                storedImage = loadedImage;
            }
        } catch (FileNotFoundException e) {
            CompanionUtilLogUtil.i(TAG, "getStoredImage():FileNotFound ");

        } catch (IOException e) {
            CompanionUtilLogUtil.e(TAG, "getStoredImage():IOException " + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, "getStoredImage():" + e.getClass().getSimpleName() + " " + e.getMessage());
        }

        return storedImage;
    }

    private String resourceFileName(int resId, float version) {
        String orientation = CompanionUtilAdjustUtil.isLandscape(CompanionUtilAdjustUtil.getDisplay(mContext)) ? "Land":"Port";
        // The version is not part of the stem, only orientation and id, such as "Port" followed by
        // the id, so portrait and landscape copies are cached separately.
        return orientation + resId;
    }

    private void getCreateImage(int resId, float version) {
        try {
            String fileName = resourceFileName(resId, version);

            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            float density = metrics.density;
            // At density 2.0 this subtracts 50 px.
            int heightDifference = (int) (25 * density);// ステータスバーの高さ(25dp)を抜く

            float hardwareW = CompanionUtilAdjustUtil.getDisplayWidth(mContext);
            float hardwareH = CompanionUtilAdjustUtil.getDisplayHeight(mContext) - heightDifference;


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(mContext.getResources(), resId, options);
            CompanionUtilLogUtil.i(TAG, "Hard w:" + hardwareW + " h:" + hardwareH + " BG w:" + options.outWidth + " h:" + options.outHeight);
            float scaleW = options.outWidth / hardwareW;
            float scaleH = options.outHeight / hardwareH;

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Rounding the smaller ratio down to a power of two keeps the decoded bitmap at least
            // screen-sized on both axes: a 4320x7480 image on a 1080x1870 area gives ratios 4 and
            // 4 and a sample size of 2.
            decodeOptions.inSampleSize = getRoundDownPower2(Math.min(scaleW, scaleH));
            decodeOptions.inJustDecodeBounds = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                decodeOptions.inPurgeable = true;
            }

            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), resId, decodeOptions);


            float bmpW = bmp.getWidth();
            float bmpH = bmp.getHeight();
            CompanionUtilLogUtil.i(TAG, "scale w:" + scaleW + " h:" + scaleH + " scale:" + Math.min(scaleW, scaleH) + " Sample:" + decodeOptions.inSampleSize + " Bmp w:" + bmpW + " h:" + bmpH);

            scaleW = hardwareW / bmpW;
            scaleH = hardwareH / bmpH;

            // The larger factor makes the image cover the whole area; the overflowing axis is
            // trimmed below.
            float scale = Math.max(scaleW, scaleH);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            CompanionUtilLogUtil.i(TAG, "Matrix scale w:" + scaleW + " h:" + scaleH + " scale:" + Math.max(scaleW, scaleH));

            // 画面の縦横比に合わせて中央を切り出す
            int cutWidth;
            int cutHeight;
            // When width limits the fit, full width is kept and height is cut: a 1080x2400 bitmap
            // on 1080x1870 gives scale 1, cut height 1870 and top offset 265.
            if (scaleW > scaleH) {
                cutWidth = bmp.getWidth();
                cutHeight = (int) (hardwareH / scale);
            } else {
                cutWidth = (int) (hardwareW / scale);
                cutHeight = bmp.getHeight();
            }

            bmp = Bitmap.createBitmap(bmp, ((int) bmpW - cutWidth) / 2, ((int) bmpH - cutHeight) / 2, cutWidth, cutHeight, null, false);
            CompanionUtilLogUtil.i(TAG, "Cut w:" + cutWidth + " h:" + cutHeight + " scale:" + scale + " Bmp w:" + bmp.getWidth() + " h:" + bmp.getHeight());

            // The crop already matches the screen's aspect ratio, so this stretch changes only
            // size.
            bmp = Bitmap.createScaledBitmap(bmp, (int) hardwareW, (int) hardwareH, true);

            CompanionUtilLogUtil.i(TAG, "Bmp(scaled) w:" + bmp.getWidth() + " h:" + bmp.getHeight());

            FileOutputStream out = mContext.openFileOutput(fileName + ".png", Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }

            out = mContext.openFileOutput(fileName + ".ver", Context.MODE_PRIVATE);
            // Stored as text such as 0.35 and parsed back with Float.parseFloat by getStoredImage.
            String versionText = "" + version;
            out.write(versionText.getBytes( "UTF-8" ));
            out.close();

            CompanionUtilLogUtil.i(TAG, "getCreateImage():Create New StoreImage " + fileName);
        } catch (IOException e) {
            CompanionUtilLogUtil.e(TAG, "getCreateImage():IOException" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, "getCreateImage():" + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    // Returns the largest power of two strictly below x, or 1: x = 5 reaches 8 and halves to 4, x
    // = 4 stops at 4 and returns 2, and any x of 1 or less returns 1.
    public static int getRoundDownPower2(float x) {
        int power = 1;
        while (power < x) {
            power <<= 1;
        }
        return Math.max(1, power >>= 1);
    }
}
