package com.google.android.gms.games;

import android.net.Uri;

/** Stand-in for Play Games' Player (not served): the signed-in player. */
public interface Player
{
	String getDisplayName();

	String getPlayerId();

	boolean hasIconImage();

	Uri getIconImageUri();

	boolean hasHiResImage();

	Uri getHiResImageUri();
}
