/*
 * Collects query settings through chained setters and runs them only when asked. list opens a
 * session, passes the class, table and column filters to a ClazzQuery, adds the where criteria and
 * order, executes, and closes the session in finally. Paging and single-result lookups both call
 * list and work on the whole result in memory.
 */
package cn.gov.zalralin.db;

import cn.gov.zalralin.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

public class ClassQueryImpl<T> implements Query<T> {
	private Class<T> clazz;
	private String[] include;
	private String[] exclude;
	private String table;
	private Criteria where;
	private Order order;
	
	public ClassQueryImpl(Class<T> _clazz){
		Table anno = _clazz.getAnnotation(Table.class);
		// Without a @Table annotation the table name is the simple class name plus s, so M_Batch
		// becomes M_Batchs.
		if(anno==null){
			table = _clazz.getSimpleName()+"s";
		}else{
			table = anno.name();
		}
		this.clazz = _clazz;
	}
	public ClassQueryImpl<T> select(String[] columns){
		include = columns;
		return this;
	}
	public ClassQueryImpl<T> exclude(String[] columns){
		exclude = columns;
		return this;
	}
	public ClassQueryImpl<T> table(String tab){
		table = tab;
		return this;
	}
	public ClassQueryImpl<T> where(Criteria c){
		where = c;
		return this;
	}
	
	public ClassQueryImpl<T> order(Order _order){
		order = _order;
		return this;
	}
	
	public List<T> list(){
		Session session = StoreManager.openSession();
		List<T> ret = null;	
		try{
			ClazzQuery<T> q = session.createQuery(clazz,table, include, exclude);
			if(where!=null){
				q.addCriteria(where);
			}
			if(order!=null){
				q.addOrder(order);
			}
			ret = q.executeQuery();
		}finally{
			session.close();
		}
		return ret;
	}
	public List<T> find_by_sql(String sql,Object[] params){
		Session session = StoreManager.openSession();
		List<T> ret = null;	
		try{
			SQLQuery q = session.createSQLQuery(sql);
			// JDBC placeholders are numbered from 1, so params[0] binds to the first ?.
			for(int i=0;i<params.length;i++){
				q.setParameter(i+1, params[i]);
			}
			ret = q.executeQuery(clazz);
		}finally{
			session.close();
		}
		return ret;
	}
	public PageDataSet<T> pageResult(int pageSize, int pageIndex) {
		List<T> all = this.list();
		// pageIndex is zero-based. For example, with 25 rows and pageSize 10, pageIndex 2 gives
		// from 20 and to 25, and pageIndex 3 gives from 25 and to 25, an empty page.
		int from = Math.min(pageSize * pageIndex, all.size());
		int to = Math.min(from + pageSize, all.size());
		return new PageDataSet<T>(new ArrayList<T>(all.subList(from, to)), all.size());
	}
	public T uniqueResult() {
		List<T> ret = this.list();
		return ret.isEmpty() ? null : ret.get(0);
	}
}
