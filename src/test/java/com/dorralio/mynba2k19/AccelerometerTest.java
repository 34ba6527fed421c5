/*
 * Checks under Robolectric that an accelerometer sample reaches the native onSensorChanged call
 * with its timestamp, three axis values and the display rotation. It then checks that disabling
 * the accelerometer removes the activity as a sensor listener and that enabling it registers the
 * activity again for that sensor.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest {
	@Test
	public void samplesReachTheEngineWhileEnabled() {
		ShadowCDAndroidNativeCalls.presentArm64Device();
		StaticLibLoader loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) loader.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		// The rotation is set before the sample is sent, so the last recorded argument has to
		// equal ROTATION_90.
		shadowOf(loader.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);

		loader.createAccelerometerInstance(true);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(1234L).setValues(new float[] { 0.5f, -9.8f, 1.25f }).build());
		// The first recorded call's arguments are checked in order: 1, then the timestamp 1234, x,
		// y, z, and the rotation.
		assertEquals(Arrays.asList(1, 1234L, 0.5f, -9.8f, 1.25f, Surface.ROTATION_90),
				Arrays.asList(ShadowCDAndroidNativeCalls.calls("onSensorChanged").get(0).args));

		loader.disableAccelerometer();
		assertFalse(sensors.hasListener(loader));
		loader.enableAccelerometer(false);
		// Passing the sensor checks registration for the accelerometer itself, not only that some
		// listener exists.
		assertTrue(sensors.hasListener(loader, accelerometer));
	}
}
