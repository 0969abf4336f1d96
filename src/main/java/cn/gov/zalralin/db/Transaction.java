/*
 * Keeps one connection per thread, with autocommit off, together with a stack of savepoints. The
 * first begin opens the connection, each further begin pushes a savepoint, and each commit or
 * rollback ends the newest level, so calls pair like brackets. While the connection is set,
 * StoreManager.openSession reuses it.
 */
package cn.gov.zalralin.db;

import cn.gov.zalralin.wh.log.Log;
import cn.gov.zalralin.wh.log.LogFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;

/** The thread's transaction; a begin() inside a begun one nests on a savepoint. */
public class Transaction {
	private static final Log log = LogFactory.getLog(Transaction.class);
	private static final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();
	private static final ThreadLocal<ArrayDeque<Savepoint>> savepoints = new ThreadLocal<ArrayDeque<Savepoint>>();

	static Connection current() {
		return connection.get();
	}

	public static void begin() {
		try {
			Connection conn = connection.get();
			if (conn == null) {
				conn = StoreManager.getConnection();
				conn.setAutoCommit(false);
				connection.set(conn);
				savepoints.set(new ArrayDeque<Savepoint>());
			} else {
				savepoints.get().push(conn.setSavepoint());
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Begin Error.", e);
			}
		}
	}

	public static void commit() {
		end(false);
	}

	public static void rollback() {
		end(true);
	}

	private static void end(boolean rollback) {
		Connection conn = connection.get();
		if (conn == null) {
			return;
		}
		boolean outermost = savepoints.get().isEmpty();
		try {
			// An inner commit only drops its savepoint, so its work still waits on the outermost
			// end: begin, begin, insert, commit, rollback leaves no row.
			if (!outermost) {
				Savepoint sp = savepoints.get().pop();
				if (rollback) {
					conn.rollback(sp);
				}
			} else if (rollback) {
				conn.rollback();
			} else {
				conn.commit();
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled()) {
				log.error("Transaction Error.", e);
			}
		} finally {
			// The thread locals are cleared even when commit or rollback threw, so current()
			// returns null and later sessions open their own connections.
			if (outermost) {
				connection.remove();
				savepoints.remove();
				try {
					conn.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
	}
}
