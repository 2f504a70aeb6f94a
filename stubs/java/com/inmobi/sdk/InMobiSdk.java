// Stand-in for the InMobi ad SDK (not rebuilt): initialising does nothing.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

	public enum LogLevel {
		DEBUG
	}

	public static void setLogLevel(LogLevel level) {
	}

	public static void init(Context context, String accountId) {
	}
}
