/*
 * Tests that StaticLibLoader forwards activity lifecycle, surface, input and soft-keyboard events
 * to the engine's native calls. ShadowCDAndroidNativeCalls records these calls in order, and the
 * tests check them by name and by argument position; names() reduces the list to names so that
 * order can be compared. The last test clears LifeCycleEvents.mLibrariesLoaded, a static flag the
 * activity reads, to show that no native call is made when the library is absent. It then restores
 * the flag for later tests.
 */
package com.dorralio.mynba2k19;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifeCycleEventsTest
{
	@Before
	public void device()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
	}

	private static List<String> names()
	{
		List<String> names = new ArrayList<>();
		// Keeps the recorded order, so the list comparisons below check both order and count.
		for (Call call : calls())
			names.add(call.name);
		return names;
	}

	@Test
	public void launchHandsTheEngineTheLifeCycle()
	{
		ActivityController<StaticLibLoader> controller = Robolectric.buildActivity(StaticLibLoader.class).setup();
		StaticLibLoader activity = controller.get();
		assertTrue(LifeCycleEvents.isSharedLibraryLoaded());
		assertSame(activity, LifeCycleEvents.getGameInstance());
		// Setup records exactly these three calls and nothing else.
		assertEquals(List.of("onCreate", "onStart", "onResume"), names());
		assertSame(activity, calls("onCreate").get(0).args[0]);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The engine's view is the first child of the content frame, and it is a ViewGroup.
		assertSame(activity.getCurrentView(), content.getChildAt(0));
		assertTrue(activity.getCurrentView() instanceof ViewGroup);

		controller.pause().stop().destroy();
		assertEquals(List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), names());
	}

	@Test
	public void surfaceChangesAndEglSetUpReachTheEngine()
	{
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		// The SurfaceView is the first child of that view group.
		SurfaceView surface = (SurfaceView) ((ViewGroup) activity.getCurrentView()).getChildAt(0);
		SurfaceHolder holder = surface.getHolder();
		// Robolectric makes no real surface, so each callback on the fake holder is called
		// directly with created, changed and destroyed.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 1, 640, 480);
			callback.surfaceDestroyed(holder);
		}
		// One EGL initialisation and three lifecycle events mean a single registered callback
		// forwards these to the engine.
		assertEquals(1, calls("initalizeEGLSuccessful").size());
		List<Call> events = calls("lifeCycleEvent");
		assertEquals(3, events.size());
		assertEquals(LifeCycleEvents.LIFECYCLE_SURFACE_CREATED, events.get(0).args[0]);
		// surfaceChanged's format, width and height land in args 3, 4 and 5 of the second event,
		// here 1, 640 and 480.
		assertArrayEquals(new Object[] { LifeCycleEvents.LIFECYCLE_SURFACE_CHANGED, 1, 640, 480 },
				new Object[] { events.get(1).args[0], events.get(1).args[3], events.get(1).args[4], events.get(1).args[5] });
		assertEquals(LifeCycleEvents.LIFECYCLE_SURFACE_DESTROYED, events.get(2).args[0]);
	}

	@Test
	public void inputReachesTheEngine()
	{
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
		Object[] touch = calls("onTouchEvent").get(0).args;
		// The action, x and y appear at indices 3, 5 and 6, so a touch at (12, 34) arrives as 12f
		// and 34f.
		assertEquals(MotionEvent.ACTION_DOWN, touch[3]);
		assertEquals(12f, touch[5]);
		assertEquals(34f, touch[6]);
		assertEquals(true, touch[8]);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		Object[] key = calls("onKeyEvent").get(0).args;
		assertEquals(KeyEvent.ACTION_DOWN, key[0]);
		assertEquals(KeyEvent.KEYCODE_A, key[1]);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, calls("onGamepadButtonEvent").get(0).args[0]);
		// A gamepad key goes to onGamepadButtonEvent instead, so onKeyEvent still has only the
		// earlier A press.
		assertEquals(1, calls("onKeyEvent").size());

		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords[0].setAxisValue(MotionEvent.AXIS_RZ, -1f);
		activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords,
				0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
		// With X set to 0.5 and RZ to -1, the four floats arrive as 0, -1, 0.5, 0, so RZ comes
		// second and X third.
		assertArrayEquals(new Object[] { 0f, -1f, 0.5f, 0f }, calls("onJoystickEvent").get(0).args);
	}

	@Test
	public void softKeyboardTextReachesTheEngine()
	{
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		activity.controlSoftKeyboard(true, 0, InputType.TYPE_CLASS_NUMBER);
		// Showing the keyboard is posted to the main looper, so the looper is idled before the
		// check.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());

		EditorInfo info = new EditorInfo();
		InputConnection connection = activity.getCurrentView().onCreateInputConnection(info);
		// The input connection passes the requested input type into the EditorInfo.
		assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
		connection.commitText("42", 1);
		connection.deleteSurroundingText(1, 0);
		List<Call> changes = calls("onTextChanged");
		// Each edit reports the whole current text and its length: "42" gives ("42", 2), and
		// deleting one character before the cursor gives ("4", 1).
		assertArrayEquals(new Object[] { "42", 2 }, changes.get(0).args);
		assertArrayEquals(new Object[] { "4", 1 }, changes.get(1).args);
	}

	@Test
	public void withoutTheEngineLibraryNoNativeIsCalledAndTheActivityCloses()
	{
		// Building the controller runs StaticLibLoader's load first.
		ActivityController<StaticLibLoader> controller = Robolectric.buildActivity(StaticLibLoader.class);
		// Cleared after building but before setup, since building has already run the load that
		// sets the flag.
		LifeCycleEvents.mLibrariesLoaded = false;
		try
		{
			controller.setup();
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
			// No native call is made at any point in the lifecycle.
			assertEquals(List.of(), calls());
		}
		finally
		{
			// Restored because the flag is static and the other tests expect it to be true.
			LifeCycleEvents.mLibrariesLoaded = true;
		}
	}
}
