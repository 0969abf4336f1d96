package cn.gov.zalralin.db;

/** A where condition: its SQL text with ? marks, and the values bound to them in order. */
public class Criteria {
	private String sql;
	private Object[] values;

	public Criteria(String _sql, Object[] _values) {
		sql = _sql;
		values = _values;
	}
	public Object[] getValues() {
		return values;
	}
	/**
	 * Gives only the SQL text; the bound values are kept apart.
	 */
	public String toString() {
		return sql;
	}
}
