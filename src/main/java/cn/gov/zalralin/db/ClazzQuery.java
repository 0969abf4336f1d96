/*
 * Turns a class's @Column fields into SQL and JDBC calls on a connection it is handed. It supports
 * selects into new instances, updates by a property map or by @Id fields, deletes by criteria or
 * by @Id, and inserts of one or many objects. The constructor fixes the mapped column list once,
 * and every SQL builder and binder walks that list, so placeholder positions line up with it.
 * Criteria added through addCriteria supply the where text, and bindCriteria binds their values in
 * the same order. Statements and result sets are closed here; the connection is not.
 */
package cn.gov.zalralin.db;

import cn.gov.zalralin.db.annotation.Column;
import cn.gov.zalralin.db.annotation.Id;
import cn.gov.zalralin.db.annotation.Table;
import cn.gov.zalralin.wh.log.Log;
import cn.gov.zalralin.wh.log.LogFactory;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ClazzQuery<T> {
	private static final Log log = LogFactory.getLog(ClazzQuery.class);
	
	private Class<T> mappingClass = null;
	private Connection conn = null;
	/**
	 * Holds the cached select text. Once built it is reused, so criteria, orders or groupBy added
	 * after the first executeQuery do not change the query.
	 */
	private StringBuilder sql = null;
	/**
	 * Holds the mapped columns in the order reflection returned the fields; select results are
	 * read back by this position.
	 */
	private ArrayList<CColumn> columns = new ArrayList<CColumn>();
	private ArrayList<Criteria> criterias = new ArrayList<Criteria>();
	private ArrayList<Order> orders = new ArrayList<Order>();
	private String table;
	private String[] groupBy;

	public ClazzQuery(Connection con,Class<T> queryClazz, String _table,String[] _include,String[] _exclude) {
		mappingClass = queryClazz;
		conn = con;
		table = _table;
		// A null table falls back to the @Table name, or else to the simple class name plus s.
		if(_table==null){
			Table tab = mappingClass.getAnnotation(Table.class);
			if(tab!=null){
				table = tab.name();
			}else{
				table = mappingClass.getSimpleName()+"s";
			}
		}
		String[] incols = null,excols=null;
		// The arrays are sorted because binarySearch below needs sorted input, and sorting copies
		// leaves the caller's arrays unchanged.
		if (_include != null && _include.length>0) {
			incols = _include.clone();
			Arrays.sort(incols);
		}
		if (_exclude != null && _exclude.length>0) {
			excols = _exclude.clone();
			Arrays.sort(excols);
		}
				
		Field[] fields = mappingClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isAnnotationPresent(Column.class)) {
				Field f = fields[i];
				Column col = f.getAnnotation(Column.class);
				String colName = col.name();
				// Exclusion wins, so a column named in both lists is skipped. An include list
				// keeps only the names it contains; with no include list, every annotated field is
				// kept.
				if (excols != null) {
					if (Arrays.binarySearch(excols, colName) >= 0) {
						continue;
					}
				}
				if (incols != null) {
					if (Arrays.binarySearch(incols, colName) >= 0) {
						// setAccessible lets the reflective get and set calls reach non-public
						// fields, such as those in M_Batch.
						f.setAccessible(true);
						columns.add(new CColumn(colName,f));
					}
				}else{
					f.setAccessible(true);
					columns.add(new CColumn(colName,f));
				}
			}
		}
	}

	public ArrayList<T> executeQuery() {
		return executeQuery(null);
	}
	
	public ArrayList<T> executeQuery(ResultSetHandler handler) {
		ArrayList<T> ret = new ArrayList<T>();
		buildSqlString();
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			String sqlStr = sql.toString();
			if (log.isDebugEnabled()) {
				log.debug("sql=" + sqlStr);
			}
			pstm = conn.prepareStatement(sqlStr);
			bindCriteria(pstm, 1);
			rs = pstm.executeQuery();
			// When a handler is given, the rows go to it and the returned list stays empty.
			if(handler!=null){
				handler.process(rs);
			}else{
				while (rs.next()) {
					// Needs a no-argument constructor. Result column i+1 fills columns[i] because
					// the select lists the columns in that order; groupBy columns after them are
					// not copied into fields.
					T obj = mappingClass.newInstance();
					int n = columns.size();
					for (int i = 0; i < n; ++i) {
						Field f = columns.get(i).getField();
						Object o = rs.getObject(i + 1);						
						// An SQL null leaves the field at its initial value. A String field takes
						// the toString of any value, so a numeric column becomes its text.
						if (o != null) {	
							if(f.getType()==String.class){
								f.set(obj, o.toString());
							}else{
								f.set(obj, o);	
							}							
						}
					}
					ret.add(obj);
				}
			}
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error.", e);
			}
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
	
	private void buildSqlString() {
		if (sql != null)
			return;
		sql = new StringBuilder("Select ");
		// idx counts the names written so far, so commas go only between names, whether they come
		// from columns or groupBy.
		int i,n,idx = 0;
		for (i = 0, n = columns.size(); i < n; ++i) {
			if (idx > 0)
				sql.append(",");
			sql.append(columns.get(i).getName());
			++idx;
		}
		if (groupBy != null && groupBy.length>0) {
			for (i = 0, n = groupBy.length; i < n; ++i) {
				if (idx > 0)
					sql.append(",");
				sql.append(groupBy[i]);
				++idx;
			}
		}

		// For example, columns DATADATE and PLATENDDATE on table M_Batchs give Select
		// DATADATE,PLATENDDATE from M_Batchs, followed by any where text.
		sql.append(" from ").append(table);
		sql.append(whereSql());

		if (groupBy != null && groupBy.length>0) {
			sql.append(" group by ");
			for (i=0;i<groupBy.length;++i){
				if (i > 0)
					sql.append(",");
				sql.append(groupBy[i]);
			}
		}
		if (orders.size() > 0) {
			sql.append(" order by ");
			for (i = 0; i < orders.size(); ++i) {
				if (i > 0)
					sql.append(",");
				sql.append(orders.get(i).toString());
			}
		}
	}
	
	private String whereSql(){
		StringBuilder sb = new StringBuilder();
		if (criterias.size() > 0) {
			// No space follows where; each criteria's toString text is appended as given, criteria
			// are joined with and, and an empty list yields an empty string.
			sb.append(" where");
			for (int i = 0; i < criterias.size(); ++i) {
				if (i > 0)
					sb.append(" and ");
				sb.append(criterias.get(i).toString());
			}
		}
		return sb.toString();
	}

	/* binds each criteria's values after the statement's own parameters */
	private void bindCriteria(PreparedStatement pstm, int index) throws SQLException {
		// index advances across all criteria in the order whereSql wrote them. For example,
		// starting at 3 with criteria holding one and two values binds positions 3, 4 and 5.
		for (Criteria c : criterias) {
			for (Object v : c.getValues()) {
				pstm.setObject(index++, v);
			}
		}
	}

	public void addCriteria(Criteria c) {
		criterias.add(c);
	}

	public void addOrder(Order order) {
		orders.add(order);
	}

	public void groupBy(String[] by) {
		groupBy = by;
	}

	public int executeUpdate(Map<String, Object> properties) {
		PreparedStatement pstm = null;		
		try {
			ArrayList<CColumn> list = new ArrayList<CColumn>();
			int i,n;
			for(i=0,n=columns.size();i<n;++i){
				CColumn c = columns.get(i);
				// Only mapped, non-excluded columns whose name is a key are used. Other keys are
				// ignored, so a key pdate would not match the column PLATENDDATE.
				if(properties.containsKey(c.getName())){
					list.add(c);
				}
			}
			// Returns 0 without preparing any statement when no key matches.
			if (list.size() == 0) {
				if (log.isWarnEnabled()) {
					log.warn("Object not has properties in" + properties);
				}
				return 0;
			}
			// set clause follows the same column order as the bound parameters
			Map<String, Object> updtcols = new LinkedHashMap<String, Object>();
			for(i=0,n=list.size();i<n; ++i){
				updtcols.put(list.get(i).getName(), properties.get(list.get(i).getName()));
			}
			// With no criteria the text has no where clause, so the update applies to every row of
			// the table.
			String sqlStr = updateSql(updtcols)+whereSql();
			if (log.isDebugEnabled()) {
				log.debug("sql=" + sqlStr);
			}
			pstm = conn.prepareStatement(sqlStr);
			// Set values take positions 1 to list.size(), so criteria values start right after
			// them; with two set columns, the first criteria value goes to position 3.
			for(i=0,n=list.size();i<n; ++i){
				CColumn c = list.get(i);
				pstm.setObject(i+1, properties.get(c.getName()));
			}
			bindCriteria(pstm, list.size() + 1);
			return pstm.executeUpdate();
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error.", e);
			}
			throw new RuntimeException(e);
		}finally{
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
	}
	public int executeUpdate(Object object){
		PreparedStatement pstm = null;
		try {
			ArrayList<CColumn> list = new ArrayList<CColumn>();
			ArrayList<CColumn> where = new ArrayList<CColumn>();
			int i,n;
			for (i=0, n = columns.size(); i < n; ++i) {
				CColumn c = columns.get(i);
				// @Id columns go into the where clause and all other columns into the set clause.
				if(c.getField().isAnnotationPresent(Id.class)){
					where.add(c);
				}else{
					list.add(c);
				}
			}
			String sqlStr = updateByIdSql(list,where);
			if (log.isDebugEnabled()) {
				log.debug("sql=" + sqlStr);
			}
			pstm = conn.prepareStatement(sqlStr);
			// Appending the id columns after the set columns matches updateByIdSql's placeholder
			// order: set values first, then keys.
			list.addAll(where);
			for (i = 0, n = list.size(); i < n; ++i) {
				CColumn c = list.get(i);
				// Every mapped field is bound, including nulls, whereas insert leaves out null
				// columns.
				Object obj = c.getField().get(object);
				pstm.setObject(i + 1, obj);
			}
			return pstm.executeUpdate();
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error.", e);
			}
			throw new RuntimeException(e);
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
	}

	public int delete() {
		PreparedStatement pstm = null;
		try {			
			// The criteria alone decide which rows are deleted; with none, deleteSql writes no
			// where clause.
			String sqlStr = deleteSql();
			pstm = conn.prepareStatement(sqlStr);
			if (log.isDebugEnabled()) {
				log.debug("sql=" + sqlStr);
			}
			bindCriteria(pstm, 1);
			return pstm.executeUpdate();
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error.", e);
			}
			throw new RuntimeException(e);
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
	}
	public int delete(Object object){
		PreparedStatement pstm = null;
		try {
			ArrayList<CColumn> list = new ArrayList<CColumn>();
			int i,n;
			for (i=0, n = columns.size(); i < n; ++i) {
				CColumn c = columns.get(i);
				if(c.getField().isAnnotationPresent(Id.class)){
					list.add(c);
				}
			}
			
			// Expects at least one @Id column, because deleteByIdSql writes the where keyword
			// regardless.
			String sqlStr = deleteByIdSql(list);
			pstm = conn.prepareStatement(sqlStr);
			
			for (i = 0, n = list.size(); i < n; ++i) {
				CColumn c = list.get(i);
				Object obj = c.getField().get(object);
				pstm.setObject(i + 1, obj);
			}			
			return pstm.executeUpdate();
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error.", e);
			}
			throw new RuntimeException(e);
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
	}
	public void saveNewObject(Object object) {
		saveNewObject(new Object[]{object});
	}	
	public void saveNewObject(Object[] insertList) {
		PreparedStatement pstm = null;		
		try {
			// A null or empty array, or a null first element, inserts nothing.
			if(insertList==null||insertList.length==0||insertList[0]==null)
				return;
			ArrayList<CColumn> list = new ArrayList<CColumn>();
			int i, n;
			// Only the first object decides the insert columns: its non-null fields are used for
			// every object. For example, if the first object's pdate is null, PLATENDDATE is left
			// out for all objects.
			for (i = 0, n = columns.size(); i < n; ++i) {
				CColumn c = columns.get(i);
				Object obj = c.getField().get(insertList[0]);
				if (obj != null)
					list.add(c);
			}
			String sqlStr = insertSql(list);
			if (log.isDebugEnabled()) {
				log.debug("sql=" + sqlStr);
			}
			// One prepared statement is reused, and each object's values rebind the same positions
			// before a separate execute.
			pstm = conn.prepareStatement(sqlStr);
			for(Object object : insertList){				
				for (i = 0, n = list.size(); i < n; ++i) {
					CColumn c = list.get(i);
					Object obj = c.getField().get(object);
					pstm.setObject(i + 1, obj);
				}
				pstm.execute();
			}
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("Execute Error.", e);
			}
			throw new RuntimeException();
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
	}

	/* SQL 拼接字符串 即sql 语句 开始 **/
	private String updateSql(Map<String, Object> updtcols) {
		StringBuilder sb = new StringBuilder("update ");
		sb.append(table).append(" set ");
		Set<String> kset = updtcols.keySet();
		Iterator<String> it = kset.iterator();
		int i = 0;
		while (it.hasNext()) {
			String colName = it.next();
			// i only marks that the first column has been written, so later columns get a leading
			// comma.
			if (i == 0) {
				sb.append(colName).append("= ?");
				++i;
			} else {
				sb.append(",").append(colName).append("= ?");
			}
		}
		return sb.toString();
	}
	private String deleteSql() {
		StringBuilder sb = new StringBuilder("delete from ");
		sb.append(table).append(whereSql());
		return sb.toString();
	}
	private String deleteByIdSql(ArrayList<CColumn> columns) {
		int i, n;
		StringBuilder sb = new StringBuilder("delete from ");
		sb.append(table).append(" where ");
		for (i = 0, n = columns.size(); i < n; ++i) {
			if (i == 0) {
				sb.append(columns.get(i).getName()).append("=?");
			} else {
				sb.append(" and ").append(columns.get(i).getName()).append("=?");
			}
		}
		return sb.toString();
	}
	private String updateByIdSql(ArrayList<CColumn> updtcols,ArrayList<CColumn> columns) {
		StringBuilder sb = new StringBuilder("update ");
		int i, n;
		sb.append(table).append(" set ");
		for (i = 0, n = updtcols.size(); i < n; ++i) {
			if (i == 0) {
				sb.append(updtcols.get(i).getName()).append("= ?");
			} else {
				sb.append(",").append(updtcols.get(i).getName()).append("= ?");
			}
		}
		// Without any @Id column no where clause is written, so the update reaches every row.
		if(columns.size()>0){
			sb.append(" where ");
			for (i = 0, n = columns.size(); i < n; ++i) {
				if (i == 0) {
					sb.append(columns.get(i).getName()).append("=?");
				} else {
					sb.append(" and ").append(columns.get(i).getName())
							.append("=?");
				}
			}	
		}
		return sb.toString();
	}
	private String insertSql(ArrayList<CColumn> columns) {
		int i, n;
		StringBuilder sb = new StringBuilder("insert into ");
		sb.append(table).append("(");
		// Column names and ? marks are built side by side and joined at the end; two columns give
		// insert into T(A,B) values(?,?).
		StringBuilder values = new StringBuilder(") values(");
		for (i = 0, n = columns.size(); i < n; ++i) {
			if (i == 0) {
				sb.append(columns.get(i).getName());
				values.append("?");
			} else {
				sb.append(",").append(columns.get(i).getName());
				values.append(",?");
			}
		}
		values.append(")");
		return sb.append(values).toString();
	}	


	
}
