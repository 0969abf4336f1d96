/*
 * Each job opens a session through StoreManager.openSession, so it joins the thread's begun
 * Transaction if there is one. It then runs one ClazzQuery write with no table, include or exclude
 * list, and closes the session in finally even when the write throws. insert takes the class from
 * the object itself.
 */
package cn.gov.zalralin.db;

import java.util.Map;

/** Write jobs on the table of one mapped class. */
public class JRecored {
	private Class<?> clazz;

	private JRecored(Class<?> _clazz) {
		clazz = _clazz;
	}
	public static JRecored getRecord(Class<?> clazz) {
		return new JRecored(clazz);
	}
	public int delete(Criteria c) {
		Session session = StoreManager.openSession();
		try {
			ClazzQuery<?> q = session.createQuery(clazz, null, null, null);
			q.addCriteria(c);
			return q.delete();
		} finally {
			session.close();
		}
	}
	public static void insert(Object object) {
		Session session = StoreManager.openSession();
		try {
			session.createQuery(object.getClass(), null, null, null).saveNewObject(object);
		} finally {
			session.close();
		}
	}
	public static int update(Class<?> clazz, Map<String, Object> properties, Criteria c) {
		Session session = StoreManager.openSession();
		try {
			ClazzQuery<?> q = session.createQuery(clazz, null, null, null);
			q.addCriteria(c);
			return q.executeUpdate(properties);
		} finally {
			session.close();
		}
	}
}
