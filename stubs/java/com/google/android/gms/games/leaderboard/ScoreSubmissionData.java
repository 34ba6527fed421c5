package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' ScoreSubmissionData (not served): the result of a score submission,
 * of which the project reads nothing.
 */
public final class ScoreSubmissionData
{
}
