package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games' LeaderboardsClient (not served): keeps each player's submitted scores
 * per leaderboard in memory; the show calls return plain intents.
 */
public class LeaderboardsClient
{
	/** Player id to leaderboard id to that player's scores, in the order submitted. */
	private static final Map<String, Map<String, List<Long>>> sScores = new HashMap<>();

	private final GoogleSignInAccount mAccount;

	LeaderboardsClient(GoogleSignInAccount account)
	{
		mAccount = account;
	}

	public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score)
	{
		return Games.task(mAccount, () -> {
			sScores.computeIfAbsent(mAccount.getId(), player -> new HashMap<>())
				.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
			return new ScoreSubmissionData();
		});
	}

	public Task<Intent> getAllLeaderboardsIntent()
	{
		return Games.task(mAccount, () -> new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId)
	{
		return Games.task(mAccount, () -> new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
			.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
	}
}
