/*
 * Tests CDMixPanelGlue, whose calls take effect in the SDK only after startSession. A custom
 * dimension added earlier still becomes a super property once the session starts, but an earlier
 * player id does not. Results are checked through the SDK's own instance, reached by the same
 * token, and through the records its worker writes to a SQLite database. stored() polls that
 * database because the writes come from another thread.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MixPanelGlueTest
{
	/**
	 * The glue and MixpanelAPI.getInstance use the same token, so the test reads the same SDK
	 * instance the glue writes to.
	 */
	private static final String TOKEN = "project-token";

	/** The SDK's calls to its servers go to a closed loopback port. */
	@BeforeClass
	public static void loopbackOnly()
	{
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
	}

	@Test
	public void callsGoToTheSdkOnlyOnceTheSessionStarted() throws Exception
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
		Activity activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		CDMixPanelGlue glue = new CDMixPanelGlue();
		glue.onCreate(activity, null);
		glue.addCustomDimension(1, "Team", "none");
		glue.timeEvent("early");
		glue.setPlayerID("early-player");
		glue.trackPurchase(1.5, null);
		glue.trackEvent("early", null);
		// Nothing before startSession counts as an integrated session.
		assertFalse(glue.isSessionIntegrated());

		glue.startSession(TOKEN);
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, TOKEN);
		JSONObject superProperties = mixpanel.getSuperProperties();
		assertEquals("none", superProperties.getString("Team"));
		// The player id set before the session never reached the SDK.
		assertNotEquals("early-player", mixpanel.getDistinctId());

		// The dimension is updated by its index, 1, under the name "Team" given when it was added.
		glue.setCustomDimension(1, "Lakers");
		assertEquals("Lakers", mixpanel.getSuperProperties().getString("Team"));

		glue.setPlayerID("player-7");
		assertEquals("player-7", mixpanel.getDistinctId());
		// The player id also identifies the people profile, so the purchase record below carries
		// it as $distinct_id.
		assertEquals("player-7", mixpanel.getPeople().getDistinctId());

		glue.timeEvent("match");
		Bundle properties = new Bundle();
		properties.putInt("score", 3);
		// A null event property is dropped (coach is absent below), while a null purchase item
		// becomes JSON null (coupon).
		properties.putString("coach", null);
		glue.trackEvent("match", properties);
		glue.trackEvent("early", null);
		Bundle item = new Bundle();
		item.putString("sku", "coins");
		item.putString("coupon", null);
		glue.trackPurchase(4.99, item);

		JSONObject match = stored(activity, "events", "match").getJSONObject("properties");
		// The int 3 is stored as the string "3".
		assertEquals("3", match.getString("score"));
		assertEquals("Lakers", match.getString("Team"));
		assertFalse(match.has("coach"));
		// match was timed after the session started, so it has $duration; early's timeEvent came
		// before the session, so its record has none.
		assertTrue(match.has("$duration"));
		assertFalse(stored(activity, "events", "early").getJSONObject("properties").has("$duration"));
		JSONObject charge = stored(activity, "people", "$transactions").getJSONObject("$append").getJSONObject("$transactions");
		assertEquals(4.99, charge.getDouble("$amount"), 0);
		assertEquals("coins", charge.getString("sku"));
		assertEquals(JSONObject.NULL, charge.get("coupon"));
		assertEquals("player-7", stored(activity, "people", "$transactions").getString("$distinct_id"));
	}

	/** The record the SDK's worker stored in its database whose data holds the text, waited for. */
	private static JSONObject stored(Activity activity, String table, String text) throws Exception
	{
		File file = activity.getDatabasePath("mixpanel");
		// Up to 200 tries 50 ms apart, about ten seconds; the sleep sits in the loop's update, so
		// it also runs after a continue.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
		{
			if (!file.exists())
				continue;
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				 Cursor cursor = db.rawQuery("SELECT data FROM " + table, null))
			{
				while (cursor.moveToNext())
					if (cursor.getString(0).contains("\"" + text + "\""))
						return new JSONObject(cursor.getString(0));
			}
			catch (SQLiteException tablesNotYetMade)
			{
			}
		}
		// After about ten seconds with no matching record the helper fails the test.
		throw new AssertionError("no " + text + " in " + table);
	}
}
