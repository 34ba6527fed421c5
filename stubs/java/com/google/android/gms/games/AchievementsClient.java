package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games' AchievementsClient (not served). It knows no achievement definitions:
 * each player's achievements are the ones unlocked or incremented through it, kept in memory,
 * and load reports them. An unlocked one is standard unless it was incremented; an incremented
 * one counts its steps, has no known total (0) and so is never unlocked by steps.
 */
public class AchievementsClient
{
	private static final int STATE_UNLOCKED = 0;
	private static final int STATE_REVEALED = 1;
	private static final int TYPE_STANDARD = 0;
	private static final int TYPE_INCREMENTAL = 1;

	/** Player id to that player's achievements by id, in the order first seen. */
	private static final Map<String, Map<String, Record>> sPlayers = new HashMap<>();

	private final GoogleSignInAccount mAccount;

	AchievementsClient(GoogleSignInAccount account)
	{
		mAccount = account;
	}

	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
	{
		return Games.task(mAccount, () -> {
			List<Achievement> list = new ArrayList<>();
			for (Record record : achievements().values())
				list.add(record.copy());
			return new AnnotatedData<>(new AchievementBuffer(list));
		});
	}

	public Task<Void> unlockImmediate(String id)
	{
		return Games.task(mAccount, () -> {
			record(id, TYPE_STANDARD).mState = STATE_UNLOCKED;
			return null;
		});
	}

	/** The result tells whether the achievement is unlocked now. */
	public Task<Boolean> incrementImmediate(String id, int numSteps)
	{
		return Games.task(mAccount, () -> {
			Record record = record(id, TYPE_INCREMENTAL);
			record.mType = TYPE_INCREMENTAL;
			record.mCurrentSteps += numSteps;
			return record.mState == STATE_UNLOCKED;
		});
	}

	public Task<Intent> getAchievementsIntent()
	{
		return Games.task(mAccount, () -> new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
	}

	private Map<String, Record> achievements()
	{
		return sPlayers.computeIfAbsent(mAccount.getId(), player -> new LinkedHashMap<>());
	}

	private Record record(String id, int type)
	{
		return achievements().computeIfAbsent(id, key -> new Record(key, type, STATE_REVEALED, 0));
	}

	private static final class Record implements Achievement
	{
		final String mId;
		int mType;
		int mState;
		int mCurrentSteps;

		Record(String id, int type, int state, int currentSteps)
		{
			mId = id;
			mType = type;
			mState = state;
			mCurrentSteps = currentSteps;
		}

		Record copy()
		{
			return new Record(mId, mType, mState, mCurrentSteps);
		}

		/** No display names are known: the name is the id. */
		public String getName() { return mId; }
		public String getAchievementId() { return mId; }
		public int getState() { return mState; }
		public int getType() { return mType; }
		public int getCurrentSteps() { return mCurrentSteps; }
		public int getTotalSteps() { return 0; }
	}
}
