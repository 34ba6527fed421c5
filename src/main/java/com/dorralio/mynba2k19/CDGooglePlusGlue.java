/*
 * Wraps Google sign-in and Play Games services for the activity and reports outcomes to native
 * code through CDAndroidNativeCalls deliver calls instead of return values. onCreate loads a
 * persisted flag that allows silent sign-in, initGlue checks Play services and builds the sign-in
 * client, and signIn either reuses the last signed-in account or launches the sign-in screen,
 * whose result returns through onActivityResult. A cancelled sign-in turns the flag off and stores
 * it, so later silent attempts do nothing until an interactive signIn turns it back on.
 * Achievement and leaderboard methods each build a client for the last signed-in account and
 * deliver results from task listeners.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;

public class CDGooglePlusGlue {
	private static final String TAG = CDGooglePlusGlue.class.getSimpleName();
	/**
	 * Preference key for the silent-login flag, kept in a private preferences file named by TAG.
	 */
	private static final String ALLOW_SILENT = TAG + "_GooglePlus_Silent";
	private static final boolean DEBUG = false;

	/**
	 * Request codes that let onActivityResult tell which launched activity is returning.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 26141;
	private static final int REQUEST_CODE_RESOLVE_ERR = 26142;
	private static final int REQUEST_CODE_GPLUS_INTENT = 26143;
	
	private Activity mActivity = null;
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * True until a sign-in is cancelled; persisted so the choice carries across restarts.
	 */
	private boolean mAllowSilentLogins = true;
	
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		
        SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        
        // On first run the key is absent, so the flag is set to true and written at once; later
        // runs read the stored value.
        if(GPlusSettings.contains(ALLOW_SILENT)) {
        	mAllowSilentLogins = GPlusSettings.getBoolean(ALLOW_SILENT, true);
        }
        else {
			mAllowSilentLogins = true;
			SharedPreferences.Editor editor = GPlusSettings.edit();
			editor.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
			editor.commit();
        }
	}
	
	public void onStart() {
	}
	
	public void onStop() {
	}
	
	// Pass on google play signin result to our glue
	public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
		// Request codes other than the three defined ones match no branch and are ignored.
		if(requestCode == REQUEST_CODE_RESOLVE_ERR) {
			// Sign-in has resolution callback, with a response code
			switch(responseCode) {
			// After a successful resolution, sign-in is retried only through the silent path,
			// which needs silent logins allowed and the client built by initGlue.
			case Activity.RESULT_OK:
				Log.d(TAG, "onActivityResult(): Connecting!");
				if (mGoogleSignInClient!= null && mAllowSilentLogins) { signIn(true); }
				break;
				
			case 10001:
				Log.d(TAG, "onActivityResult(): RESULT_RECONNECT_REQUIRED");
				break;
				
			case 10002:
			case 10004:
				Log.e(TAG, "onActivityResult(): Sign-in failed response code = " + responseCode);
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code: " + Integer.toString(responseCode));
				break;
				
			// Cancelling the resolution disables silent logins and stores that, so later
			// signIn(true) calls return false without trying.
			case Activity.RESULT_CANCELED:
				Log.d(TAG, "onActivityResult(): Canceled Google+ login");
				SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
				mAllowSilentLogins = false;
				
				SharedPreferences.Editor editor = GPlusSettings.edit();
				editor.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
				editor.commit();
				
				CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED, true);
				break;
			
			default:
				Log.e(TAG, "onActivityResult(): Unknown response code! responseCode = " + responseCode);
				break;
			}
		}
		else if(requestCode == REQUEST_CODE_GPLUS_INTENT) {
			// Results from the achievements and leaderboard screens need no handling
		}
		else if(requestCode == REQUEST_CODE_SIGN_IN) {
			// Ignored when initGlue built no client, as happens when Play services were
			// unavailable.
			if (mGoogleSignInClient != null) {
				GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

				if(signInResult.isSuccess()) {
					GoogleSignInAccount account = signInResult.getSignInAccount();
					
			        if(account != null) {
			        	// Fetches the player asynchronously; connected or failed is delivered
			        	// later from that task.
			        	deliverPlayerInfo(account);
			        }
			        else {
				        Log.e(TAG, "onActivityResult(): Google SignIn failed, account is null");
				        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code: -1");
			        }
		      	}
		      	else {
		      		Status signInStatus = signInResult.getStatus();
		      		// A resolvable failure opens the resolution screen, whose outcome returns
		      		// under REQUEST_CODE_RESOLVE_ERR and is handled by the first branch.
		      		if(signInStatus.hasResolution()) {
			      		try { signInStatus.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR); }
			      		catch(IntentSender.SendIntentException e) {
			      			Log.e(TAG, "onActivityResult(): Failed to send resolution intent");
			      			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code: Failed to send resolution intent");
			      		}
		      		}
		      		else if(signInStatus.isCanceled() || signInStatus.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
		      			// Handled like a cancelled resolution: silent logins off, flag stored,
		      			// cancellation delivered.
		      			Log.d(TAG, "onActivityResult(): Canceled Google+ login");
		      			SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		      			mAllowSilentLogins = false;
		      			
		      			SharedPreferences.Editor editor = GPlusSettings.edit();
		      			editor.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
		      			editor.commit();
		      			
		      			CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED, true);
		      		}
		      		else {
			      		Log.e(TAG, "onActivityResult(): Sign-in failed response code = " + signInStatus.getStatusCode());
			      		String errMsg = signInStatus.getStatusMessage();
			      		
			      		// Falls back to the numeric status when there is no message, so status 7
			      		// with no message delivers "Code: 7".
			      		if(errMsg == null) { errMsg = "Code: " + Integer.toString(signInStatus.getStatusCode()); }
			      		
			      		CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, errMsg);
		      		}
		      	}
			}
		}
    }

	/**
	 * The only place mGoogleSignInClient is set, so it must run before signIn can show the sign-in
	 * screen; if Play services report an error, a dialog for that code is shown instead and the
	 * client stays null.
	 */
	public void initGlue() {
		int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
		if (errorCode != ConnectionResult.SUCCESS) { Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(mActivity, errorCode, 0); errorDialog.show(); }
		else {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
			mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
		}
	}
	
	/**
	 * Returns true when a cached account was found on the silent path or the sign-in screen was
	 * started; the actual connected or failed result is delivered later.
	 */
	public boolean signIn(boolean silentSignIn) {
		boolean retResult = false;

		// An interactive request re-enables silent logins and stores the flag, undoing an earlier
		// cancellation.
		if (!silentSignIn && !mAllowSilentLogins) {
			SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);

			mAllowSilentLogins = true;

			SharedPreferences.Editor editor = GPlusSettings.edit();
			editor.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
			editor.commit();
		}

		// Silent with logins allowed uses the cached account, interactive launches the screen, and
		// silent with logins disallowed skips both and returns false.
		if (!silentSignIn || (silentSignIn && mAllowSilentLogins)) {
			if (silentSignIn && mAllowSilentLogins) {
				GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);

				// No cached account: false is returned and no UI is shown.
				if (account == null) {
					retResult = false;
				}
				else {
					deliverPlayerInfo(account);

					retResult = true;
				}
			}
			else {
				// Without a client from initGlue, nothing is launched and false is returned.
				if(mGoogleSignInClient != null) {
					Intent signInIntent = mGoogleSignInClient.getSignInIntent();
					mActivity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);

					retResult = true;
				}
			}
		}

		return(retResult);
	}
	
    /**
     * Builds its own client with the default games options instead of using mGoogleSignInClient,
     * so it does not depend on initGlue; the outcome is delivered as a boolean.
     */
    public void signOut() {
    	// Final local so the anonymous Runnable and listener can use the activity.
    	final Activity fActivity = mActivity;
    	
		mActivity.runOnUiThread(new Runnable() { public void run() {
	        GoogleSignInClient signInClient = GoogleSignIn.getClient(fActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

	        signInClient.signOut().addOnCompleteListener(fActivity, new OnCompleteListener<Void>() {
	        	@Override
	        	public void onComplete(Task<Void> task) {
	        		CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_SIGNED_OUT, task.isSuccessful());
	        	}
	        });
		}});
    }

	/**
	 * Returns the GoogleApiAvailability result code, or the fallback 9 before onCreate has set an
	 * activity.
	 */
	public int isGooglePlayServicesAvailable() {
		int retVal = 9;	// not available
		
		if(mActivity != null) { retVal = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity); }
		
		return(retVal);
	}

	/**
	 * Only checks that Play services are available; whether an account is signed in is not
	 * examined.
	 */
	public boolean isConnected() {
		boolean retValue = false;

		if (isGooglePlayServicesAvailable() == ConnectionResult.SUCCESS) { retValue = true; }
		return( retValue );
	}

    public boolean isConnecting() {
    	boolean retValue = false;
    	
    	return(retValue);
    }

	/**
	 * Does nothing when isConnected is false. On success each non-null achievement is delivered as
	 * its own Bundle, then 0 is delivered; a failed task delivers -1 instead. The try only covers
	 * exceptions thrown while starting the load, not ones inside the listener.
	 */
	public void loadAchievements(final boolean force) {
		if(this.isConnected()) {
			try {
				AchievementsClient achClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				Task<AnnotatedData<AchievementBuffer>> achTask = achClient.load(force);
				achTask.addOnCompleteListener(mActivity, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
					@Override
					public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
						Achievement curAchievement;

						if (task.isSuccessful() == true) {
							AchievementBuffer buffer = task.getResult().get();
							Iterator<Achievement> bufferIterator = buffer.iterator();
	
							while (bufferIterator.hasNext()) {
								curAchievement = bufferIterator.next();
	
								if (curAchievement != null) {
									Bundle curAchievementInfo = new Bundle();
	
									curAchievementInfo.putString("name", curAchievement.getName());
									curAchievementInfo.putString("id", curAchievement.getAchievementId());
									curAchievementInfo.putInt("state", curAchievement.getState());
									curAchievementInfo.putInt("type", curAchievement.getType());
	
									// Only type 1 achievements get the currentSteps and totalSteps
									// keys.
									if (curAchievement.getType() == 1) {
										curAchievementInfo.putInt("currentSteps", curAchievement.getCurrentSteps());
										curAchievementInfo.putInt("totalSteps", curAchievement.getTotalSteps());
									}
	
									CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT, curAchievementInfo);
								}
							}
	
							// Released once every entry is delivered; the Bundles hold strings and
							// ints copied out, not the Achievement objects.
							buffer.release();
							CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOADED_ACHIEVEMENTS, 0);	// SUCCESS
						} else {
							CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_LOADED_ACHIEVEMENTS, -1);	// FAILURE
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "Error in loadAchievements()");
				Log.e(TAG, "Error: " + e.toString());
				Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * Delivers the achievement id when the task completes whether it succeeded or failed, so
	 * native code cannot tell the two apart from this callback.
	 */
	public void incrementAchievement(final String achievementId, final int numSteps) {
		AchievementsClient achClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		Task<Boolean> achTask = achClient.incrementImmediate(achievementId, numSteps);
		achTask.addOnCompleteListener(mActivity, new OnCompleteListener<Boolean>(){
			@Override
			public void onComplete(Task<Boolean> task) { CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED, achievementId); }
		});
	}
	
	/**
	 * Same completion handling as incrementAchievement.
	 */
	public void unlockAchievement(final String achievementId) {
		AchievementsClient achClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		Task<Void> achTask = achClient.unlockImmediate(achievementId);
		achTask.addOnCompleteListener(mActivity, new OnCompleteListener<Void>(){
			@Override
			public void onComplete(Task<Void> task) { CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED, achievementId); }
		});
	}
	
	/**
	 * Opens the achievements screen only if the intent task succeeds; its result returns under
	 * REQUEST_CODE_GPLUS_INTENT, which onActivityResult ignores.
	 */
	public void showAchievements() {
		AchievementsClient achClient = Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		
		try {
			Task<Intent> achTask = achClient.getAchievementsIntent();
			achTask.addOnCompleteListener(mActivity, new OnCompleteListener<Intent>(){
				@Override
				public void onComplete(Task<Intent> task) {
					if(task.isSuccessful() == true) {
						Intent showAchievementIntent = task.getResult();
						mActivity.startActivityForResult(showAchievementIntent, REQUEST_CODE_GPLUS_INTENT);
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Error in showAchievements()");
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Nothing is delivered back to native code from this submission.
	 */
	public void submitLeaderboardScore(final String leaderboard, final long score) {
		LeaderboardsClient leaderClient = Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		Task<ScoreSubmissionData> leaderTask = leaderClient.submitScoreImmediate(leaderboard, score);
		leaderTask.addOnCompleteListener(mActivity, new OnCompleteListener<ScoreSubmissionData>() {
			@Override
			public void onComplete(Task<ScoreSubmissionData> task) {
				if (task.isSuccessful()) {
					ScoreSubmissionData scoreData = task.getResult();
				}
			}
		});
	}
	
	/**
	 * Same flow as showAchievements, for the screen listing all leaderboards.
	 */
	public void showLeaderboards() {
		LeaderboardsClient leaderClient = Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		
		try {
			Task<Intent> leaderTask = leaderClient.getAllLeaderboardsIntent();
			leaderTask.addOnCompleteListener(mActivity, new OnCompleteListener<Intent>(){
				@Override
				public void onComplete(Task<Intent> task) {
					if(task.isSuccessful() == true) {
						Intent showLeaderboardIntent = task.getResult();
						mActivity.startActivityForResult(showLeaderboardIntent, REQUEST_CODE_GPLUS_INTENT);
					}
				}
			});
		} catch(Exception e) {
			Log.e(TAG, "Error in showLeaderboards()");
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Same flow for the single leaderboard named by leaderBoardId.
	 */
	public void showLeaderboard(final String leaderBoardId) {
		LeaderboardsClient leaderClient = Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
		
		try {
			Task<Intent> leaderTask = leaderClient.getLeaderboardIntent(leaderBoardId);
			leaderTask.addOnCompleteListener(mActivity, new OnCompleteListener<Intent>(){
				@Override
				public void onComplete(Task<Intent> task) {
					if(task.isSuccessful() == true) {
						Intent showLeaderboardIntent = task.getResult();
						mActivity.startActivityForResult(showLeaderboardIntent, REQUEST_CODE_GPLUS_INTENT);
					}
				}
			});
		} catch(Exception e) {
			Log.e(TAG, "Error in showLeaderboards()");
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
	}
	
	public void loadInvitablePlayers() {
		CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_FRIENDS_DONE, true);
	}
	
	/**
	 * Returns an empty Bundle for a null player; each image URL key is added only when the
	 * matching has-image flag is true.
	 */
	private Bundle bundlePlayerInfo(Player currentPlayer) {
		Bundle playerInfo = new Bundle();
		
		if(currentPlayer != null) {
			playerInfo.putString("displayName", currentPlayer.getDisplayName());
			playerInfo.putString("playerId", currentPlayer.getPlayerId());
			playerInfo.putBoolean("hasIconImage", currentPlayer.hasIconImage());
			
			if(currentPlayer.hasIconImage()) { playerInfo.putString("iconImageURL", currentPlayer.getIconImageUri().toString()); }
			
			playerInfo.putBoolean("hasHiResImage", currentPlayer.hasHiResImage());
			
			if(currentPlayer.hasHiResImage()) { playerInfo.putString("hiResImageURL", currentPlayer.getHiResImageUri().toString()); }
		}
		
		return(playerInfo);
	}

	/**
	 * Success delivers the player Bundle as connected; failure delivers "Code: -2", distinct from
	 * the "Code: -1" sent when the sign-in result has a null account.
	 */
	private void deliverPlayerInfo(GoogleSignInAccount account) {
		PlayersClient playersClient = Games.getPlayersClient(mActivity, account);
		Task<Player> playerTask = playersClient.getCurrentPlayer();
		playerTask.addOnCompleteListener(mActivity, new OnCompleteListener<Player>() {
			@Override
			public void onComplete(Task<Player> task) {
				if (task.isSuccessful()) {
					Player player = task.getResult();
					CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTED, bundlePlayerInfo(player));
				} else {
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED, "Code: " + Integer.toString(-2));
				}
			}
		});
	}
}
