/*
 * Sign-in screen built on the SSO client's browser activity that shows a named sign-in layout and
 * spins a loading image while visible. A handler message with what 1 drives a self-rescheduling
 * tick: onResume starts it, each rotateProgressImage call posts the next, and onPause or finishing
 * stops it. The layout is inflated again on configuration changes, and finishing suppresses the
 * exit animation.
 */
package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.sony.snei.np.android.sso.client.BrowserActivity;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class CompanionUtilBrowserActivity extends BrowserActivity {
    private MyHandler mHandler = new MyHandler(this);
    private float mDegree = 0;
    /**
     * 40 ms between ticks, about 25 frames per second.
     */
    private static final int TIMER_INTERVAL = 1000 / 25;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_layout("companionutil_layout_activity_signin"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each tick posts the next one, so dropping the pending message halts the loop while
        // paused.
        mHandler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps a single tick chain even if onResume runs again before a tick
        // fires.
        mHandler.removeMessages(1);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), TIMER_INTERVAL);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating again picks up layout resources for the new configuration; mDegree is a field,
        // so the spin angle carries over.
        updateView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected boolean isCancelTaskOnSecondResume() {
        return false;
    }

    private void updateView() {
        setContentView(R_layout("companionutil_layout_activity_signin"));
    }

    public void onButtonCancelClick(View v) {
        finish();
    }

    private void rotateProgressImage() {
        ImageView progressImageView = (ImageView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));

        if (progressImageView != null) {
            Bitmap src = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_phone_loading"));
            int bw = src.getWidth();
            int bh = src.getHeight();
            float vw = progressImageView.getWidth();
            float vh = progressImageView.getHeight();

            Matrix matrix = new Matrix();
            // Rotates about the bitmap centre, then stretches to the view: a 100x100 bitmap in a
            // 200x200 view scales by 2 on each axis.
            matrix.postRotate(mDegree, bw / 2, bh / 2);
            matrix.postScale(vw / bw, vh / bh);

            // At 12 degrees per 40 ms tick, one full turn takes 30 ticks, 1.2 seconds.
            mDegree += 12;

            progressImageView.setScaleType(ImageView.ScaleType.MATRIX);
            progressImageView.setImageMatrix(matrix);
        }

        // The next tick is posted even when the image view is absent, so the loop keeps running
        // until pause or finish.
        mHandler.removeMessages(1);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), TIMER_INTERVAL);
    }

    private int R_drawable(String filename) {
        return CompanionUtilResource.getResourceId(this, "drawable", filename);
    }

    private int R_id(String filename) {
        return CompanionUtilResource.getResourceId(this, "id", filename);
    }

    private int R_layout(String filename) {
        return CompanionUtilResource.getResourceId(this, "layout", filename);
    }

    private static class MyHandler extends Handler{
        private final WeakReference<CompanionUtilBrowserActivity> mActivity;

        private MyHandler(CompanionUtilBrowserActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilBrowserActivity activity = mActivity.get();

            // The weak reference lets the activity be collected; returning without rescheduling
            // ends the tick chain.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activity.rotateProgressImage();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resource ids disable the exit transition animation.
        overridePendingTransition(0, 0);
    }
}
