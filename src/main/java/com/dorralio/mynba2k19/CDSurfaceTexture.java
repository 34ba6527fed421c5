/*
 * A SurfaceTexture registered as its own frame listener; each frame-available callback is
 * forwarded to native code through CDAndroidNativeCalls together with the surface itself, so the
 * native side learns which texture has new content.
 */
package com.dorralio.mynba2k19;

import android.graphics.SurfaceTexture;

public class CDSurfaceTexture extends SurfaceTexture implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = CDSurfaceTexture.class.getSimpleName();
    private final static boolean DEBUG = false;

    public CDSurfaceTexture(int texName) {
        super(texName);
        setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture whatSurface) {
        // just inform the glue that there's work to do.
        CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_SURFACE_TEXTURE_FRAME_AVAILABLE, whatSurface);
    }

}
