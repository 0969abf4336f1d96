/*
 * Wraps the Logger named after the class's full name in a new Log.
 */
package cn.gov.zalralin.wh.log;

import java.util.logging.Logger;

public class LogFactory {
	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}
}
