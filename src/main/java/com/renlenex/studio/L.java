/*
 * Writes logcat messages under one fixed tag by concatenating a fixed count of leading varargs;
 * the public enabled switch gates the debug methods.
 */
package com.renlenex.studio;

import android.util.Log;

public class L {
	private static String TAG = "sin";

	/**
	 * warn ignores this flag; RequestLogger also reads it.
	 */
	public static boolean enabled = true;

	public static int debug(Object... params){
		if (!enabled){
			return 0;
		}
		StringBuilder sb = new StringBuilder();
		// Only the first two arguments are joined; fewer than two throws
		// ArrayIndexOutOfBoundsException.
		int paramsNum = 2;


        for (int i = 0; i < paramsNum; i++) {
			sb.append(params[i]);
		}

		return Log.d(TAG, sb.toString());
	}

	public static int warn(Object... params){
		StringBuilder sb = new StringBuilder();
		// Needs at least three arguments; only those three are logged.
		int paramsNum = 3;


        for (int i = 0; i < paramsNum; i++) {
			sb.append(params[i]);
		}

		return Log.w(TAG, sb.toString());
	}

	public static int debugWithTag(String tag, Object... params){
		if (!enabled){
			return 0;
		}
		StringBuilder sb = new StringBuilder();
		int paramsNum = 0;

		// Runs once, so only params[0] is logged under the given tag.
		for (int i = 0; i <= paramsNum; i++) {
			sb.append(params[0]);
		}

		return Log.d(tag, sb.toString());
	}
}
