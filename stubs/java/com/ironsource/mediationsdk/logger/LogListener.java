package com.ironsource.mediationsdk.logger;

/** Stand-in for the IronSource SDK's LogListener (not served): hears the SDK's log lines. */
public interface LogListener
{
	void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
