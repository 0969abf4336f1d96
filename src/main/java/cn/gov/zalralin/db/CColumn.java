/*
 * Pairs a column name with the reflected field that holds its value; both stay fixed after
 * construction.
 */
package cn.gov.zalralin.db;

import java.lang.reflect.Field;

public class CColumn {
	private String name;
	private Field field;

	public CColumn(String _name, Field _field) {
		name = _name;
		field = _field;
	}
	public String getName() {
		return name;
	}
	public Field getField() {
		return field;
	}
}
