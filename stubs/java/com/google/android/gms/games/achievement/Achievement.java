package com.google.android.gms.games.achievement;

/**
 * Stand-in for Play Games' Achievement (not served). State 0 is unlocked, 1 revealed; type 0 is
 * standard, 1 incremental.
 */
public interface Achievement
{
	String getName();

	String getAchievementId();

	int getState();

	int getType();

	int getCurrentSteps();

	int getTotalSteps();
}
