/*
 * Exercises the dialogs StaticLibLoader shows for the engine. Each call is made from a separate
 * thread, and then the main looper is idled so the posted UI work runs. Button presses and cancels
 * are read back from what the engine receives on 57 and 26, and progress bumps are checked against
 * the shown dialog.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The engine's alerts, fatal error and progress dialog, called from the engine's thread. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	private StaticLibLoader a;

	@Before
	public void setUp()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
		a = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	/**
	 * Joins before idling, so the call has posted its work by the time the main looper runs.
	 */
	private static void engine(Runnable call) throws InterruptedException
	{
		Thread t = new Thread(call);
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog alert(String cancelText) throws InterruptedException
	{
		engine(() -> a.displayAlert("Retry?", "Yes", "No", cancelText, "Network"));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog d, int which)
	{
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alertDeliversTheChoiceOn57() throws Exception
	{
		// Positive, negative and cancel deliver 1, 2 and 3, in that order.
		press(alert("Cancel"), DialogInterface.BUTTON_POSITIVE);
		press(alert("Cancel"), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog d = alert("Cancel");
		assertEquals("Network", shadowOf(d).getTitle());
		d.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(1L, 2L, 3L), ShadowCDAndroidNativeCalls.delivered(57));
		// An empty cancel text gives a dialog that cannot be cancelled.
		assertFalse(shadowOf(alert("")).isCancelable());
	}

	@Test
	public void fatalErrorsButtonDelivers26() throws Exception
	{
		engine(() -> a.displayFatalError("Bad install"));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(d).isCancelable());
		// The fatal dialog's positive button reads Close and the dialog cannot be cancelled.
		assertEquals("Close", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(true), ShadowCDAndroidNativeCalls.delivered(26));
	}

	@Test
	public void progressBumpsBeforeTheDialogShowsAreAdded() throws Exception
	{
		// Bumps made before the dialog appears are added to its progress: 3 + 2, then 1, gives 6.
		engine(() -> { a.showProgressDialog("Loading", 10, true); a.bumpProgressDialog(3); a.bumpProgressDialog(2); });
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(10, d.getMax());
		engine(() -> a.bumpProgressDialog(1));
		assertEquals(6, d.getProgress());
		engine(() -> a.hideProgressDialog());
		assertFalse(d.isShowing());
	}
}
