package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for Play Games' AchievementBuffer (not served): the achievements a load returned. */
public final class AchievementBuffer implements Iterable<Achievement>
{
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements)
	{
		mAchievements = new ArrayList<>(achievements);
	}

	@Override
	public Iterator<Achievement> iterator()
	{
		return mAchievements.iterator();
	}

	/** The achievements are not valid after release. */
	public void release()
	{
		mAchievements.clear();
	}
}
