/*
 * Builder calls return the query so they chain, and list, find_by_sql, pageResult and uniqueResult
 * then run it.
 */
package cn.gov.zalralin.db;

import java.util.List;

public interface Query<T> {
	Query<T> select(String[] columns);
	Query<T> exclude(String[] columns);
	Query<T> table(String tab);
	Query<T> where(Criteria c);
	Query<T> order(Order _order);
	List<T> list();
	List<T> find_by_sql(String sql, Object[] params);
	PageDataSet<T> pageResult(int pageSize, int pageIndex);
	T uniqueResult();
}
