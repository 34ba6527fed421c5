package com.dorralio.mynba2k19;

import android.content.Context;
import android.content.Intent;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

/**
 * Joins the activity to the engine: every activity callback, input event and change of the game
 * surface is handed to the native side through CDAndroidNativeCalls. Nothing reaches the native
 * side unless StaticLibLoader loaded the engine library, and without it the activity closes.
 */
public class LifeCycleEvents extends CDAndroidJavaUtils implements SurfaceHolder.Callback
{
	private static final String TAG = LifeCycleEvents.class.getSimpleName();

	/** Ids passed as lifecycleEvent to CDAndroidNativeCalls.lifeCycleEvent. */
	public static final int LIFECYCLE_SURFACE_CREATED = 1;
	public static final int LIFECYCLE_SURFACE_CHANGED = 2;
	public static final int LIFECYCLE_SURFACE_DESTROYED = 3;

	/** Set by StaticLibLoader's static initializer. */
	protected static boolean mHasNEON = false;
	protected static boolean mLibrariesLoaded = false;

	private static LifeCycleEvents mGameInstance = null;

	private GameView mGameView = null;
	private boolean mEGLReported = false;

	public static LifeCycleEvents getGameInstance()
	{
		return mGameInstance;
	}

	public static boolean isSharedLibraryLoaded()
	{
		return mLibrariesLoaded;
	}

	public View getCurrentView()
	{
		return mGameView;
	}

	@Override
	protected void setInputType(int inputType)
	{
		if (mGameView != null)
			mGameView.mInputType = inputType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGameInstance = this;
		if (!mLibrariesLoaded)
		{
			Log.e(TAG, "The engine library is not loaded, closing.");
			finish();
			return;
		}
		mGameView = new GameView(this);
		// The id makes the game view a container for the embedded web and video fragments.
		mGameView.setId(View.generateViewId());
		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		mGameView.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(mGameView);
		CDAndroidNativeCalls.onCreate(this, getIntent().getExtras());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (mLibrariesLoaded)
			CDAndroidNativeCalls.onStart(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mLibrariesLoaded)
			CDAndroidNativeCalls.onResume();
	}

	@Override
	protected void onPause()
	{
		if (mLibrariesLoaded)
			CDAndroidNativeCalls.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		if (mLibrariesLoaded)
			CDAndroidNativeCalls.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if (mLibrariesLoaded)
			CDAndroidNativeCalls.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		if (mLibrariesLoaded)
			CDAndroidNativeCalls.onNewIntent(this, intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mLibrariesLoaded)
			CDAndroidNativeCalls.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (mLibrariesLoaded)
			CDAndroidNativeCalls.onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Each pointer goes to the engine as its own call, with the pointer that caused the action,
	 * the action, its position and whether that pointer still touches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!mLibrariesLoaded)
			return super.onTouchEvent(event);
		int action = event.getActionMasked();
		int actionPointerID = event.getPointerId(event.getActionIndex());
		boolean handled = false;
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			int pointerID = event.getPointerId(i);
			boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| (action == MotionEvent.ACTION_POINTER_UP && pointerID == actionPointerID);
			handled |= CDAndroidNativeCalls.onTouchEvent(pointerID, actionPointerID, event.getPointerCount(), action,
					event.getDeviceId(), event.getX(i), event.getY(i), event.getEventTime(), !released, i, event.getSource());
		}
		return handled || super.onTouchEvent(event);
	}

	/** Gamepad buttons go to the engine as buttons, every other key as a key event. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (!mLibrariesLoaded)
			return super.dispatchKeyEvent(event);
		if (KeyEvent.isGamepadButton(event.getKeyCode()))
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				CDAndroidNativeCalls.onGamepadButtonEvent(event.getKeyCode());
			return true;
		}
		if (CDAndroidNativeCalls.onKeyEvent(event.getAction(), event.getKeyCode(), event.getScanCode(), event.getMetaState(),
				event.getDeviceId(), event.getSource(), event.getUnicodeChar(), event.getRepeatCount(), event.getCharacters(), event.getEventTime()))
			return true;
		return super.dispatchKeyEvent(event);
	}

	/** Joystick motion: the right stick (Z, RZ) as U and V, the left stick as X and Y. */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		if (mLibrariesLoaded && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				&& event.getAction() == MotionEvent.ACTION_MOVE)
		{
			CDAndroidNativeCalls.onJoystickEvent(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ),
					event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (!mEGLReported)
			mEGLReported = initializeEGL();
		CDAndroidNativeCalls.lifeCycleEvent(LIFECYCLE_SURFACE_CREATED, holder.getSurface(), holder, 0, 0, 0, 0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		CDAndroidNativeCalls.lifeCycleEvent(LIFECYCLE_SURFACE_CHANGED, holder.getSurface(), holder, format, width, height, 0);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		CDAndroidNativeCalls.lifeCycleEvent(LIFECYCLE_SURFACE_DESTROYED, holder.getSurface(), holder, 0, 0, 0, 0);
	}

	/**
	 * Initializes the default EGL display, picks an RGBA 8888 OpenGL ES 2 window config and tells
	 * the engine the EGL version and the config's colour sizes. Returns false when EGL fails.
	 */
	private boolean initializeEGL()
	{
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1))
		{
			Log.e(TAG, "eglInitialize failed");
			return false;
		}
		int[] attribs = {
				EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1)
		{
			Log.e(TAG, "eglChooseConfig found no config");
			return false;
		}
		int[] sizes = new int[4];
		int[] names = { EGL14.EGL_RED_SIZE, EGL14.EGL_GREEN_SIZE, EGL14.EGL_BLUE_SIZE, EGL14.EGL_ALPHA_SIZE };
		for (int i = 0; i < names.length; i++)
		{
			// The config has at least the requested 8 bits where the attribute can't be read.
			if (!EGL14.eglGetConfigAttrib(display, configs[0], names[i], sizes, i))
				sizes[i] = 8;
		}
		CDAndroidNativeCalls.initalizeEGLSuccessful(version[0], version[1], sizes[0], sizes[1], sizes[2], sizes[3]);
		return true;
	}

	/**
	 * The game view: holds the game surface and the embedded fragments, and is the editor the soft
	 * keyboard types into. The text typed so far and the cursor go to the engine after each edit.
	 */
	static class GameView extends FrameLayout
	{
		int mInputType = EditorInfo.TYPE_CLASS_TEXT;

		GameView(Context context)
		{
			super(context);
		}

		@Override
		public boolean onCheckIsTextEditor()
		{
			return true;
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			outAttrs.inputType = mInputType;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			return new BaseInputConnection(this, true)
			{
				private void textChanged()
				{
					Editable text = getEditable();
					CDAndroidNativeCalls.onTextChanged(text.toString(), Selection.getSelectionEnd(text));
				}

				@Override
				public boolean commitText(CharSequence text, int newCursorPosition)
				{
					boolean ret = super.commitText(text, newCursorPosition);
					textChanged();
					return ret;
				}

				@Override
				public boolean setComposingText(CharSequence text, int newCursorPosition)
				{
					boolean ret = super.setComposingText(text, newCursorPosition);
					textChanged();
					return ret;
				}

				@Override
				public boolean deleteSurroundingText(int beforeLength, int afterLength)
				{
					boolean ret = super.deleteSurroundingText(beforeLength, afterLength);
					textChanged();
					return ret;
				}
			};
		}
	}
}
