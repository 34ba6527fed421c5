/*
 * Wraps a Mixpanel tracker for native game code, forwarding lifecycle callbacks, events, purchases
 * and profile data. startSession creates the tracker on the UI thread and then sets
 * sessionIntegrated; the tracking, profile and lifecycle methods check that flag and do nothing
 * before it is set. Custom dimensions may be declared earlier with addCustomDimension: names are
 * kept by index and latest values by name, and startSession registers them as super properties.
 * Push campaign and message ids read from the intent in onResume are sent once as a campaign
 * event, at the next tracked event after a player id is set.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.SuperPropertyUpdate;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CDMixPanelGlue
{
    private static final String TAG = CDMixPanelGlue.class.getSimpleName();
    private final static boolean DEBUG = false;

    private Activity mActivity;
    /**
     * Set only when startSession has obtained the tracker and registered dimensions; never
     * cleared, so once true every guarded method uses mMixpanel.
     */
    private boolean sessionIntegrated = false;
    /**
     * Index to name; being a TreeMap, startSession walks the names in ascending index order.
     */
    private TreeMap<Integer, String> customDimensionNames = null;
    /**
     * Name to latest value, so two indexes mapped to the same name share one value.
     */
    private HashMap<String, String> customDimensionValues = null;

    private MixpanelAPI mMixpanel = null;

    /**
     * Marks that the current intent still has to be scanned for push ids; onResume clears it after
     * reading.
     */
    protected boolean mNewIntentCalled = false;
    /**
     * Set only by setPlayerID, and only once a session exists; trackEvent needs it before sending
     * the campaign event.
     */
    protected boolean mPlayerIDSet = false;
    /**
     * Both ids are kept as strings from the intent, parsed to ints in trackEvent and nulled after
     * one send.
     */
    protected String mMixpanelCampaignID = null;
    protected String mMixpanelMessageID = null;


    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        // A launching intent is treated like a new one so the first onResume reads its push
        // extras.
        if( mActivity.getIntent() != null )
            mNewIntentCalled = true;
    }

    public void onStart(Activity activity) {
        // Registering Session marks the timing as started, so repeated onStart calls without an
        // onStop do not restart the $app_open timer.
        if (sessionIntegrated) {
            JSONObject props = mMixpanel.getSuperProperties();
            // only if the session super property isn't registered yet
            if( props.has("Session") == false ) {
                // start timing the app open event
                mMixpanel.timeEvent("$app_open");
                JSONObject superprops = new JSONObject();
                try {
                    superprops.put("Session", true);
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to add super properties to JSONObject", e);
                }
                mMixpanel.registerSuperProperties(superprops);
            }
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        // Only sets the flag; the passed intent is not stored, so onResume reads whatever the
        // activity's getIntent returns.
        mNewIntentCalled = true;
    }

    public void onResume() {
        Intent intent = mActivity.getIntent();
        if( intent != null && mNewIntentCalled )
        {
            // Each id is overwritten only when its extra is present, so an intent carrying just a
            // campaign id keeps an earlier message id.
            if(intent.getExtras() != null ) {
                if(intent.getExtras().containsKey("mp_campaign_id")) {
                    mMixpanelCampaignID = intent.getExtras().getString("mp_campaign_id");
                }

                if(intent.getExtras().containsKey("mp_message_id")) {
                    mMixpanelMessageID = intent.getExtras().getString("mp_message_id");
                }
            }
            mNewIntentCalled = false;
        }
    }

    public void onPause() {
        if (sessionIntegrated) {
            // Sends queued data when the activity pauses, once a session exists.
            mMixpanel.flush();
        }
    }

    public void onStop() {
        if (sessionIntegrated) {
            // Ends the $app_open timing begun in onStart; removing Session afterwards lets the
            // next onStart time a new open.
            mMixpanel.track("$app_open");

            mMixpanel.unregisterSuperProperty("Session");

            mMixpanel.flush();
        }
    }

    /**
     * Works before or after startSession: before, the default is registered when the session
     * starts; after, it is pushed straight into the super properties.
     */
    public void addCustomDimension(int dimensionIndex, String dimensionName, String dimensionDefaultValue) {
        // lazily create the necessary collections ...
        if(customDimensionNames == null)
            customDimensionNames = new TreeMap<>();
        if(customDimensionValues == null)
            customDimensionValues = new HashMap<>();
        customDimensionNames.put(dimensionIndex, dimensionName);
        customDimensionValues.put(dimensionName, dimensionDefaultValue);
        if( sessionIntegrated )
            setCustomDimension(dimensionIndex, dimensionDefaultValue );
    }

    public void setCustomDimension(int dimensionIndex, final String dimensionValue) {
        // Both maps are created together in addCustomDimension, so checking one covers the other;
        // indexes never registered are ignored.
        if( customDimensionValues != null ) {
            String dimensionName = customDimensionNames.get(dimensionIndex);
            if( dimensionName != null ) {
                customDimensionValues.put(dimensionName, dimensionValue);
                // only if we have a solid session ...
                if( sessionIntegrated )
                {
                    mMixpanel.updateSuperProperties(new SuperPropertyUpdate() {
                        @Override
                        public JSONObject update(JSONObject inState) {
                            try {
                                inState.put(dimensionName, dimensionValue);
                            }
                            catch (JSONException e) {
                                Log.e(TAG, "Can't write " + dimensionName + " super property", e);
                                e.printStackTrace();
                            }
                            return inState;
                        }
                    });
                }
            }
        }
    }

    /**
     * The tracker is created and dimensions registered on the UI thread; if anything throws, the
     * exception is logged and sessionIntegrated stays false, so tracking stays off.
     */
    public void startSession(String mixPanelProjectToken) {
        // set up this nested scope into a finality
        final String fMixPanelProjectToken = mixPanelProjectToken;

        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //System.gc() should call finalize()
                //System.runFinalization() forces pending objects to be finalized
                //System.gc() should free up that memory
                System.gc();
                System.runFinalization();
                System.gc();
                // Locks on the object LifeCycleEvents.getGameInstance() returns, the same lock
                // registerSuperProperties takes, so the two never build the tracker concurrently.
                synchronized (LifeCycleEvents.getGameInstance()) {
                    try {
                        // finally start the tracker ...
                        mMixpanel = MixpanelAPI.getInstance(mActivity, fMixPanelProjectToken);
                        if( customDimensionNames != null ) {
                            JSONObject props = new JSONObject();
                            for (String dimensionName : customDimensionNames.values()) {
                                String lookup_value = customDimensionValues.get(dimensionName);
                                // Dimensions whose value is null are left out instead of being
                                // registered as null.
                                if (lookup_value != null)
                                    props.put(dimensionName, lookup_value);
                            }
                            mMixpanel.registerSuperProperties(props);
                        }

                        sessionIntegrated = true;

                    } catch (Exception ex) {
                        Log.e(TAG, "getInstance() Exception: " + ex.toString());
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Does not check or set sessionIntegrated: it fetches a tracker for the given token itself,
     * stores it in mMixpanel and registers one name and value pair.
     */
    public void registerSuperProperties(String mixPanelProjectToken, final String dimensionName, final String dimensionValue)
    {
        // set up this nested scope into a finality
        final String fMixPanelProjectToken = mixPanelProjectToken;

        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //System.gc() should call finalize()
                //System.runFinalization() forces pending objects to be finalized
                //System.gc() should free up that memory
                System.gc();
                System.runFinalization();
                System.gc();
                synchronized (LifeCycleEvents.getGameInstance()) {
                    try {
                        // finally start the tracker ...
                        mMixpanel = MixpanelAPI.getInstance(mActivity, fMixPanelProjectToken);

                        JSONObject props = new JSONObject();
                        props.put(dimensionName, dimensionValue);
                        mMixpanel.registerSuperProperties(props);

                    } catch (Exception ex) {
                        Log.e(TAG, "getInstance() Exception: " + ex.toString());
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        });
    }

    public void trackEvent(String eventName, Bundle properties) {
        if (sessionIntegrated) {
            // if we have a player ID set and a campaign was started with that player, fire the Tracked Event for that campaign
            if( mPlayerIDSet && mMixpanelCampaignID != null && mMixpanelMessageID != null) {
                JSONObject pushProps = new JSONObject();
                try {
                    // The string ids are sent as ints, for example "42" becomes 42.
                    pushProps.put("campaign_id", Integer.valueOf(mMixpanelCampaignID).intValue());
                    pushProps.put("message_id", Integer.valueOf(mMixpanelMessageID).intValue());
                    pushProps.put("message_type", "push");

                    mMixpanel.track("$campaign_received", pushProps);

                    // only for one run
                    mMixpanelCampaignID = null;
                    mMixpanelMessageID = null;

                    // do this track immediately separate from lifecycle
                    mMixpanel.flush();

                } catch (JSONException jsonException) {
                    Log.e(TAG, "Error setting push notification property ", jsonException);
                    jsonException.printStackTrace();
                }
            }

            // Bundle values are sent as strings, and null values as JSON null. A null bundle tracks
            // the event with null properties.
            JSONObject props = null;
            if (properties != null) {
                props = new JSONObject();

                Set<String> keys = properties.keySet();
                for (String k : keys) {
                    try {
                        props.put(k, properties.get(k) != null ? properties.get(k).toString() : JSONObject.NULL);
                    } catch (JSONException jsonException) {
                        Log.e(TAG, "Error setting property \"" + k + "\"", jsonException);
                        jsonException.printStackTrace();
                    }
                }
            }
            mMixpanel.track(eventName, props);
        }
    }

    public void timeEvent(String eventName) {
        if(sessionIntegrated)
        {
            mMixpanel.timeEvent(eventName);
        }
    }

    /**
     * Unlike trackEvent, a null bundle still produces an empty properties object; non-null values
     * become strings and null values JSON null.
     */
    public void trackPurchase(double amount, Bundle properties) {
        if (sessionIntegrated) {
            JSONObject props = new JSONObject();
            if (properties != null) {

                Set<String> keys = properties.keySet();
                for (String k : keys) {
                    try {
                        props.put(k, properties.get(k) != null ? properties.get(k).toString() : JSONObject.NULL);
                    } catch (JSONException jsonException) {
                        Log.e(TAG, "Error setting property\"" + k + "\"", jsonException);
                        jsonException.printStackTrace();
                    }
                }
            }
            mMixpanel.getPeople().trackCharge(amount, props);
        }
    }

    public void setPushNotificationID(String pushID) {
        if (sessionIntegrated) {
            mMixpanel.getPeople().setPushRegistrationId(pushID);
        }
    }

    /**
     * The same id identifies both the event stream and the people profile, and setting the flag
     * arms the campaign event in trackEvent.
     */
    public void setPlayerID(String playerID) {
        if (sessionIntegrated) {
            mMixpanel.identify(playerID);
            mMixpanel.getPeople().identify(playerID);

            mPlayerIDSet = true;
        }
    }

    public void setProfileString(String attributeName, String attribute) {
        if (sessionIntegrated) {
            // Like setProfileValue, this sets a people-profile attribute only once a session
            // exists.
            mMixpanel.getPeople().set(attributeName, attribute);
        }
    }

    public void setProfileValue(String attributeName, long attribute) {
        if (sessionIntegrated) {
            mMixpanel.getPeople().set(attributeName, attribute);
        }
    }

    public boolean isSessionIntegrated() {
        return sessionIntegrated;
    }

    public void callFlush() {
        if (sessionIntegrated) {
            // Sends queued data on demand; lifecycle flushes also happen in onPause and onStop.
            mMixpanel.flush();
        }
    }
}
