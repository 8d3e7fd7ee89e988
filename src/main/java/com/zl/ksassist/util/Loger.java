/*
 * Writes a message to the Android log under the tag at the level's priority; a null message is
 * logged as "null".
 */
package com.zl.ksassist.util;

import android.util.Log;

public class Loger {

	public enum Level {
		DEBUG(Log.DEBUG), INFO(Log.INFO), ERROR(Log.ERROR);

		final int priority;

		Level(int priority) {
			this.priority = priority;
		}
	}

	public static void print(String msg, Level level, String tag) {
		Log.println(level.priority, tag, String.valueOf(msg));
	}
}
