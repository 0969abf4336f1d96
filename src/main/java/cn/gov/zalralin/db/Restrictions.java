/*
 * Builds equality criteria: eq("DATADATE", d) gives "(DATADATE=?)" with d bound.
 */
package cn.gov.zalralin.db;

public class Restrictions {
	public static Criteria eq(String column, Object value) {
		return new Criteria("(" + column + "=?)", new Object[]{value});
	}
}
