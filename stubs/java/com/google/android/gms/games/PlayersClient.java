package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games' PlayersClient (not served): the current player is the signed-in
 * account, with its name, id and photo.
 */
public class PlayersClient
{
	private final GoogleSignInAccount mAccount;

	PlayersClient(GoogleSignInAccount account)
	{
		mAccount = account;
	}

	public Task<Player> getCurrentPlayer()
	{
		return Games.task(mAccount, () -> new Player()
		{
			public String getDisplayName() { return mAccount.getDisplayName(); }
			public String getPlayerId() { return mAccount.getId(); }
			public boolean hasIconImage() { return mAccount.getPhotoUrl() != null; }
			public Uri getIconImageUri() { return mAccount.getPhotoUrl(); }
			public boolean hasHiResImage() { return mAccount.getPhotoUrl() != null; }
			public Uri getHiResImageUri() { return mAccount.getPhotoUrl(); }
		});
	}
}
