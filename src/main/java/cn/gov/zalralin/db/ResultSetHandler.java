package cn.gov.zalralin.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Handed in by the caller of ClazzQuery.executeQuery(handler); receives the open ResultSet. */
public interface ResultSetHandler {
	/**
	 * Reads the rows itself; with a handler the query returns an empty list.
	 */
	void process(ResultSet rs) throws SQLException;
}
