/*
 * Appends timestamped log lines to a file from its own Looper thread. log() wraps each line in a
 * Message and posts it to the Handler that run() creates, and the handler writes and flushes the
 * line on this thread. The handler stays null until run() has set it, so lines logged before then
 * are dropped. quit() ends the loop, after which run() closes the writer.
 */
package app.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes log lines to a file on a background thread.
 */
public class LogWriter extends Thread {

	/**
	 * Used as the log file whenever logName is null.
	 */
	private static final String LOG_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ttc_ble_log.txt";

	private FileWriter writer;
	private volatile Handler handler;
	private volatile boolean quitRequested;
	private File logFile;

	public LogWriter(String path, String logName) {
		Log.d("LogWriter", String.format("LogWriter(%s, %s)", path, logName));
		try {
			createLogFile(path, logName);
			writer = new FileWriter(logFile, true);
			// The thread starts only once the writer is open; if opening throws, the handler stays
			// null and log() does nothing.
			start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void createLogFile(String path, String logName) {
		try {
			File dir = new File(path);
			if (!dir.exists()) {
				if (dir.mkdirs()) {
					Log.i("LogWriter", "Create log dir: " + path);
				}
			}
			// With a null logName the directory is still made from path, but the file goes to the
			// fixed default path.
			logFile = new File(logName == null ? LOG_FILE_PATH : path + "/" + logName);
			if (!logFile.exists()) {
				if (logFile.createNewFile()) {
					Log.i("LogWriter", "Create log file: " + logFile.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeLine(String line) {
		if (writer != null) {
			try {
				if (logFile.exists()) {
					writer.write(line);
					writer.flush();
				} else {
					// If the file was removed while open, it is recreated and the writer reopened
					// on it; if it cannot be created, the line is lost.
					if (logFile.createNewFile()) {
						Log.i("LogWriter", "write() - Create new file: " + logFile.getAbsolutePath());
						closeWriter();
						writer = new FileWriter(logFile, true);
						writer.write(line);
						writer.flush();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void log(String log) {
		if (handler != null && log != null) {
			Message message = new Message();
			// The prefix is month-day and time with milliseconds, followed by an em dash, and a
			// newline ends each line.
			message.obj = TimeUtils.formatNow("MM-dd HH:mm:ss.SSS \u2014 ") + log + "\n";
			handler.sendMessage(message);
		}
	}

	public void quit() {
		// The flag lets a quit that comes before run() has a handler still stop the thread.
		quitRequested = true;
		if (handler != null) {
			handler.getLooper().quit();
		}
	}

	@Override
	public void run() {
		Looper.prepare();

		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				writeLine((String) msg.obj);
			}
		};

		// When quit was already requested, the loop is skipped and the writer is closed at once.
		if (!quitRequested) {
			Looper.loop();
		}

		closeWriter();
		Log.w("LogWriter", "Log thread canceled!");
	}
}
