/*
 * One page of rows plus the row count of the whole result; pageResult(3, 1) over four rows gives
 * one row and a total of 4.
 */
package cn.gov.zalralin.db;

import java.util.List;

public class PageDataSet<T> {
	private List<T> rows;
	private int total;

	public PageDataSet(List<T> _rows, int _total) {
		rows = _rows;
		total = _total;
	}
	public List<T> getRows() {
		return rows;
	}
	public int getTotal() {
		return total;
	}
}
