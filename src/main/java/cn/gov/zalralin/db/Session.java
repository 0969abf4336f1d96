/*
 * Hands its one connection to every ClazzQuery and SQLQuery it creates, so those queries share it
 * and must run before close(). ownConnection, set by StoreManager.openSession, is false when the
 * connection belongs to the thread's Transaction, which closes it itself at its outermost end.
 */
package cn.gov.zalralin.db;

import cn.gov.zalralin.wh.log.Log;
import cn.gov.zalralin.wh.log.LogFactory;

import java.sql.Connection;
import java.sql.SQLException;

public class Session {
	private static final Log log = LogFactory.getLog(Session.class);

	private Connection conn;
	private boolean ownConnection;

	Session(Connection _conn, boolean _ownConnection) {
		conn = _conn;
		ownConnection = _ownConnection;
	}
	public <T> ClazzQuery<T> createQuery(Class<T> clazz, String table, String[] include, String[] exclude) {
		return new ClazzQuery<T>(conn, clazz, table, include, exclude);
	}
	public SQLQuery createSQLQuery(String sql) {
		return new SQLQuery(conn, sql);
	}
	/** Closes the connection unless it belongs to a begun transaction. */
	public void close() {
		if (ownConnection) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}
}
