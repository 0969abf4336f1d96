/*
 * Runs one raw SQL statement with positional parameters on a session's connection and turns each
 * result row into a new instance of the given class through its @Column fields. Parameters are
 * kept by index in a TreeMap and bound in ascending index order, and setting an index twice keeps
 * the last value. The statement and result set are closed here, while the connection is left to
 * the session.
 */
package cn.gov.zalralin.db;

import cn.gov.zalralin.db.annotation.Column;
import cn.gov.zalralin.wh.log.Log;
import cn.gov.zalralin.wh.log.LogFactory;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class SQLQuery {
	private static final Log log = LogFactory.getLog(SQLQuery.class);

	private Connection conn;
	private String sql;
	private Map<Integer, Object> params = new TreeMap<Integer, Object>();

	/**
	 * Package-private, so instances come from Session.createSQLQuery with that session's
	 * connection.
	 */
	SQLQuery(Connection _conn, String _sql) {
		conn = _conn;
		sql = _sql;
	}
	public void setParameter(int index, Object value) {
		params.put(index, value);
	}
	/** Maps each result column to the @Column field of that name, case aside. */
	public <T> ArrayList<T> executeQuery(Class<T> clazz) {
		ArrayList<T> ret = new ArrayList<T>();
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("sql=" + sql);
			}
			pstm = conn.prepareStatement(sql);
			for (Map.Entry<Integer, Object> p : params.entrySet()) {
				pstm.setObject(p.getKey(), p.getValue());
			}
			rs = pstm.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			// fields[i] holds the field for result column i + 1; if it stays null, that column is
			// read but dropped.
			Field[] fields = new Field[n];
			for (Field f : clazz.getDeclaredFields()) {
				Column col = f.getAnnotation(Column.class);
				for (int i = 0; col != null && i < n; ++i) {
					if (col.name().equalsIgnoreCase(md.getColumnLabel(i + 1))) {
						f.setAccessible(true);
						fields[i] = f;
					}
				}
			}
			while (rs.next()) {
				T obj = clazz.getDeclaredConstructor().newInstance();
				for (int i = 0; i < n; ++i) {
					Object o = rs.getObject(i + 1);
					if (fields[i] != null && o != null) {
						// A String field takes any value's text, for example a Timestamp's
						// toString, while other fields take the JDBC object as is; a SQL null
						// leaves the field at its default.
						if (fields[i].getType() == String.class) {
							fields[i].set(obj, o.toString());
						} else {
							fields[i].set(obj, o);
						}
					}
				}
				ret.add(obj);
			}
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error.", e);
			}
			// Every failure, including a missing no-argument constructor or a field type that
			// Field.set rejects, reaches the caller as a RuntimeException.
			throw new RuntimeException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
		return ret;
	}
}
