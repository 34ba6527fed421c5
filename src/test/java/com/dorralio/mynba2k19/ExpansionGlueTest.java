/*
 * Tests CDGoogleExpansionGlue's expansion-file handling under Robolectric with external storage
 * mounted. The glue is created against StaticLibLoader before each test. The tests cover the OBB
 * path the glue builds and that a present main file skips the downloader service. They also check
 * that a licence refusal reaches the glue as a failed state, and that the alarm receiver restarts
 * the downloader service.
 */
package com.dorralio.mynba2k19;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpansionGlueTest {
    private StaticLibLoader mActivity;
    private ShadowApplication mApp;
    private CDGoogleExpansionGlue mGlue;
    private File mObb;
    private String mPackage;

    @Before
    public void launch() {
        ShadowCDAndroidNativeCalls.presentArm64Device();
        // Storage must read as mounted for the OBB folder under external storage to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
        mApp = shadowOf((Application) mActivity.getApplicationContext());
        mGlue = new CDGoogleExpansionGlue();
        mGlue.onCreate(mActivity, null, "engine-key");
        mPackage = mActivity.getPackageName();
        // This is the folder the glue looks in: Android/obb/ plus the package name, under external
        // storage.
        mObb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + mPackage);
    }

    private String startedService() {
        Intent started = mApp.getNextStartedService();
        // Returns null when nothing was started, so tests can assert that no service ran.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void expansionFilePathNeedsTheObbFolder() throws IOException {
        // With no OBB folder the path is empty. Once the folder exists, the path is the canonical
        // folder, then main or patch, the version, the package and .obb.
        assertEquals("", mGlue.getExpansionFilePath(true, 12));
        mObb.mkdirs();
        String dir = mObb.getCanonicalPath() + "/";
        assertEquals(dir + "main.12." + mPackage + ".obb", mGlue.getExpansionFilePath(true, 12));
        assertEquals(dir + "patch.12." + mPackage + ".obb", mGlue.getExpansionFilePath(false, 12));
    }

    @Test
    public void mainFilePresentCompletesWithoutDownload() throws IOException {
        mObb.mkdirs();
        // A main file named for the build's own version code makes the glue treat the download as
        // done.
        assertTrue(new File(mObb, "main." + BuildConfig.VERSION_CODE + "." + mPackage + ".obb").createNewFile());
        mGlue.startDownload();
        ShadowLooper.idleMainLooper();
        // State 4, with no service started or bound, means the glue completed without downloading.
        assertEquals(4, mGlue.getDownloadState());
        assertNull(startedService());
        assertTrue(mApp.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void licenceServerRefusesTheDownload() {
        ServiceController<CDGoogleExpansionDownloaderService> service =
                Robolectric.buildService(CDGoogleExpansionDownloaderService.class).create();
        // Binding to the downloader service returns the real service's binder, so the glue's
        // connection reaches it.
        mApp.setComponentNameAndServiceForBindService(
                new ComponentName(mActivity, CDGoogleExpansionDownloaderService.class), service.get().onBind(null));
        mGlue.startDownload();
        ShadowLooper.idleMainLooper();
        Intent started = mApp.getNextStartedService();
        assertEquals(CDGoogleExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the started intent is
        // handed to onStartCommand here.
        service.get().onStartCommand(started, 0, 1);
        // Running one task shows state 1; draining the rest reaches state 3 with the unlicensed
        // error.
        ShadowLooper.runMainLooperOneTask();
        assertEquals(1, mGlue.getDownloadState());
        ShadowLooper.idleMainLooper();
        assertEquals(3, mGlue.getDownloadState());
        assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, mGlue.getDownloadError());
    }

    @Test
    public void alarmRestartsTheDownloadService() {
        // An empty intent is enough for the receiver to start the service.
        new CDGoogleExpansionDownloaderAlarmReceiver().onReceive(mActivity, new Intent());
        assertEquals(CDGoogleExpansionDownloaderService.class.getName(), startedService());
    }
}
