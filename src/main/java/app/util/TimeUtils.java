package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time utilities.
 */
public abstract class TimeUtils {

	/**
	 * Formats an elapsed time in milliseconds as mm:ss or h:mm:ss.
	 */
	public static String formatDuration(long elapsedTime) {
		// Get duration details in seconds
		long totalSeconds = elapsedTime / 1000L;
		int hours;
		int minutes;
		int seconds;
		// Milliseconds are truncated to whole seconds: 59999 gives "00:59", and 3725000 gives
		// "1:02:05" with hours unpadded.
		if (totalSeconds < 60L) {
			seconds = (int) totalSeconds;
			hours = 0;
			minutes = 0;
		} else if (totalSeconds < 3600L) {
			minutes = (int) (totalSeconds / 60L);
			seconds = (int) (totalSeconds % 60L);
			hours = 0;
		} else {
			hours = (int) (totalSeconds / 3600L);
			minutes = (int) (totalSeconds % 3600L) / 60;
			seconds = (int) totalSeconds % 60;
		}

		// Hours are left out when zero
		return (hours == 0) ?
			String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
			:
			String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Returns a string representation of current datetime with well defined pattern.
	 * @param pattern pattern of datetime
	 */
	public static String formatNow(String pattern) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe, and
		// callers such as LogWriter.log run on different threads.
		return new SimpleDateFormat(pattern, Locale.getDefault())
			.format(new Date());
	}

}
