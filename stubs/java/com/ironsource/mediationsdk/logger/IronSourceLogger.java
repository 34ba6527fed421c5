package com.ironsource.mediationsdk.logger;

/** Stand-in for the IronSource SDK's IronSourceLogger (not served): the tags of its log lines. */
public class IronSourceLogger
{
	public enum IronSourceTag { API }
}
