package com.ironsource.mediationsdk.logger;

/** Stand-in for the IronSource SDK's IronSourceError (not served): an error code and message. */
public class IronSourceError
{
	private final int mCode;
	private final String mMessage;

	public IronSourceError(int code, String message)
	{
		mCode = code;
		mMessage = message;
	}

	@Override
	public String toString()
	{
		return "errorCode:" + mCode + ", errorMessage:" + mMessage;
	}
}
