package test;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Per-account log files, and the clock aligned with the server's time.
 */
public class FileLogger {

	/** Local time minus server time, in ms, from the last handshake. */
	private static volatile int timeDiff = 0;

	/**
	 * Writes the logger to fileName, and only there, in plain text at the given level; a file that
	 * can't be opened is reported and the logger is returned as it was.
	 */
	public static Logger init(Logger logger, String fileName, Level level) {
		try {
			FileHandler handler = new FileHandler(fileName, true);
			handler.setFormatter(new SimpleFormatter());
			handler.setLevel(level);
			logger.addHandler(handler);
			logger.setUseParentHandlers(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		logger.setLevel(level);
		return logger;
	}

	/** The server-aligned time, e.g. "2026-12-17 16:59:26.120". */
	public static String getSystemTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() - timeDiff));
	}

	public static void setTimeDiff(int diffMs) {
		timeDiff = diffMs;
	}
}
