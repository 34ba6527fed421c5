package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

/**
 * Stand-in for Google Play Games' entry point (com.google.android.gms.games.Games), which no
 * registry serves. It hands out the clients for the signed-in account; the clients keep each
 * player's achievements and scores in memory. Without an account every task fails with
 * SIGN_IN_REQUIRED.
 */
public final class Games
{
	private Games() {}

	public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
	{
		return new AchievementsClient(account);
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account)
	{
		return new LeaderboardsClient(account);
	}

	public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
	{
		return new PlayersClient(account);
	}

	/** A finished task with the call's result, or failed when no account is signed in. */
	static <T> Task<T> task(GoogleSignInAccount account, Callable<T> call)
	{
		if (account == null)
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		try
		{
			return Tasks.forResult(call.call());
		}
		catch (Exception e)
		{
			return Tasks.forException(e);
		}
	}
}
