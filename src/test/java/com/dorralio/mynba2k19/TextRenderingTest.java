package com.dorralio.mynba2k19;

import static org.junit.Assert.*;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's text rendering and measuring on the running activity, in a monospace font. The
 * tests run in Robolectric's legacy graphics (native graphics has no Linux Arm library), which
 * draws no glyphs and has no one-byte bitmaps: the pixels and the grey bitmap go untested here.
 */
@RunWith(RobolectricTestRunner.class)
public class TextRenderingTest
{
	private StaticLibLoader a;

	@Before
	public void setUp()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
		a = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	private float width(String text, int numChars, boolean endingWS)
	{
		return a.textAsBitmapDimensions(text, 20, 1, false, false, numChars, endingWS, false)[0];
	}

	private int wrap(String text, float chars, boolean breakOnSpace, boolean endingWS)
	{
		return a.calculateWrapLength(text, -1, 20, 1, false, false, chars * width("a", -1, false), breakOnSpace, endingWS, false, false);
	}

	@Test
	public void bitmapsHoldTheSizeThenThePixels()
	{
		int[] argb = a.textAsBitmap("Hi", 20, 255, 255, 255, 255, 1, true, false, 8, 4, 0, 0);
		assertEquals(8 * 4 + 2, argb.length);
		assertEquals(8, argb[0]);
		assertEquals(4, argb[1]);
	}

	@Test
	public void dimensionsMeasureTheCharsAskedFor()
	{
		float[] d = a.textAsBitmapDimensions("ab  cd", 20, 1, false, false, -1, false, false);
		assertEquals(d[3] - d[2], d[1], 0.01f);
		assertEquals(width("ab", -1, false), width("ab  cd", 4, false), 0.01f);
		assertEquals(width("ab  ", -1, false), width("ab  cd", 4, true), 0.01f);
		assertTrue(width("ab  cd", -1, false) > width("ab  ", -1, false));
		assertEquals(0f, width("", -1, false), 0f);
	}

	@Test
	public void wrapBreaksAfterAWordWhenAsked()
	{
		assertEquals(2, wrap("ab cd ef", 4.5f, true, false));
		assertEquals(3, wrap("ab cd ef", 4.5f, true, true));
		assertEquals(8, wrap("ab cd ef", 20f, true, false));
	}
}
