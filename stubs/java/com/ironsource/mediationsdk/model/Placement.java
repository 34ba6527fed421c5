package com.ironsource.mediationsdk.model;

/**
 * Stand-in for the IronSource SDK's Placement (not served): a rewarded video placement and its
 * reward. The stand-in SDK shows no ad, so it hands none out.
 */
public class Placement
{
	private final int mPlacementId;
	private final String mPlacementName;
	private final String mRewardName;
	private final int mRewardAmount;

	public Placement(int placementId, String placementName, String rewardName, int rewardAmount)
	{
		mPlacementId = placementId;
		mPlacementName = placementName;
		mRewardName = rewardName;
		mRewardAmount = rewardAmount;
	}

	public int getPlacementId() { return mPlacementId; }
	public String getPlacementName() { return mPlacementName; }
	public String getRewardName() { return mRewardName; }
	public int getRewardAmount() { return mRewardAmount; }
}
