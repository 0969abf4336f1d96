/*
 * Each level check and each write maps one to one onto a java.util.logging level: debug to FINE,
 * info to INFO, warn to WARNING and error to SEVERE. Messages pass through String.valueOf, so null
 * logs as "null", and an exception given to error(Object) logs only its text, without a stack
 * trace.
 */
package cn.gov.zalralin.wh.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Log facade handing on to java.util.logging. */
public class Log {
	private Logger logger;

	Log(Logger _logger) {
		logger = _logger;
	}
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}
	public void debug(Object msg) {
		logger.log(Level.FINE, String.valueOf(msg));
	}
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}
	public void info(Object msg) {
		logger.log(Level.INFO, String.valueOf(msg));
	}
	public boolean isWarnEnabled() {
		return logger.isLoggable(Level.WARNING);
	}
	public void warn(Object msg) {
		logger.log(Level.WARNING, String.valueOf(msg));
	}
	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}
	public void error(Object msg) {
		logger.log(Level.SEVERE, String.valueOf(msg));
	}
	public void error(Object msg, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(msg), t);
	}
}
