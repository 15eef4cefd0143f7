/*
 * Collects request log text in a buffer, one line per append, while both the global L switch and
 * its own flag are on, and supplies helpers that format elapsed seconds and clock times.
 */
package com.renlenex.studio.asyncnet;

import com.renlenex.studio.L;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RequestLogger {
	private boolean enabled = true;
	private StringBuilder buffer = new StringBuilder();
	long startTime;
	long duration;
	long endTime;

	public final boolean isEnabled(){
		return L.enabled && enabled;
	}

	public final void logError(String errorMsg, boolean printLastLine) {
		if (!isEnabled())
			return;
		String errorToLog = "\nError:" + errorMsg;
		// With printLastLine, a separator line follows the error to close the entry.
		if (printLastLine)
			appendLine(errorToLog + "\n" + "#######################################################" + "\n");
		else
			appendLine(errorToLog);
	}

	final void appendLine(String line)
	{
		// Recreates the buffer if it was cleared to null, so appends never fail on it.
		if (this.buffer == null)
			this.buffer = new StringBuilder();
		this.buffer.append('\n');
		this.buffer.append(line);
	}

	static String formatElapsed(long startTime, long endTime) {
		float t = (float)(endTime-startTime);
		// Milliseconds to seconds with three decimals: start 1000, end 3500 gives 2500 / 1000 =
		// "2.500", using the default locale's decimal mark.
		return String.format("%.3f", t / 1000.0f);
	}

	static String formatTime(long time, String format) {
		// Built per call with the default locale and time zone.
		DateFormat dateFormat = new SimpleDateFormat(format);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return dateFormat.format(cal.getTime());
	}
}
