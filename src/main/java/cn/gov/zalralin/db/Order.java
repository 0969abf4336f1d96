/*
 * One ORDER BY item; new Order("DATADATE", false) prints as "DATADATE desc", with the column text
 * as given.
 */
package cn.gov.zalralin.db;

public class Order {
	private String column;
	private boolean ascending;

	public Order(String _column, boolean _ascending) {
		column = _column;
		ascending = _ascending;
	}
	public String toString() {
		return column + (ascending ? " asc" : " desc");
	}
}
