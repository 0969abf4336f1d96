package cn.gov.zalralin.db;

import cn.gov.zalralin.wh.log.Log;
import cn.gov.zalralin.wh.log.LogFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class StoreManager {
	private static final Log log = LogFactory.getLog(StoreManager.class);
	private static Properties settings = null;

	/** A new connection from the settings file db.properties (url, user, password). */
	static synchronized Connection getConnection() throws Exception {
		// Settings load once, on the first call; synchronized stops two threads loading them at
		// once.
		if (settings == null) {
			Properties p = new Properties();
			try (InputStream in = StoreManager.class.getResourceAsStream("/db.properties")) {
				p.load(in);
			}
			settings = p;
		}
		// All settings go to the driver, so user and password reach it as connection properties.
		return DriverManager.getConnection(settings.getProperty("url"), settings);
	}

	/** A session on the thread's begun transaction, else on a connection of its own. */
	public static Session openSession() {
		Connection conn = Transaction.current();
		// This session must leave the connection open; the transaction's commit or rollback closes
		// it.
		if (conn != null) {
			return new Session(conn, false);
		}
		try {
			return new Session(getConnection(), true);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Connect Error.", e);
			}
			throw new RuntimeException(e);
		}
	}
}
