/*
 * Read-only holder for an application version and debug and encrypt flags, exposed through
 * package-private getters.
 */
package com.ralverio.companionutil;

public class CompanionUtilDebugSetting {
	private int applicationVersion;
	private boolean debug;
	private boolean encrypt;

	int getApplicationVersion() {
		return this.applicationVersion;
	}

	boolean isDebug() {
		return this.debug;
	}

	boolean isEncrypt() {
		return this.encrypt;
	}
}
