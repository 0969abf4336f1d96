/*
 * Runs the cbrc.test jobs and the query, transaction and write API against a real table, then
 * checks printed output and table contents. createTable runs schema.sql once for the class, and
 * removeRows deletes every row dated in DATES around each test, so tests must build rows only with
 * those dates. insertAll, rows, dates and run are shared helpers.
 */
package cn.gov.zalralin.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cbrc.test.DeleteTest;
import cbrc.test.M_Batch;
import cbrc.test.SessionTransactionTest;
import cbrc.test.UpdateTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs each job against the PostgreSQL server of db.properties; removes the rows it makes. */
public class JobsTest {
	private static final String[] DATES = {"2009-10-31", "2009-11-30", "2010-01-31", "2011-12-31"};
	private static final Timestamp T1 = Timestamp.valueOf("2020-01-01 00:00:00");
	private static final Timestamp T2 = Timestamp.valueOf("2021-01-01 00:00:00");

	@BeforeClass
	public static void createTable() throws Exception {
		// A Scanner with the \A delimiter returns the whole script as one token, which runs in a
		// single execute call.
		try (Connection conn = StoreManager.getConnection();
				Scanner sc = new Scanner(JobsTest.class.getResourceAsStream("/schema.sql"), "UTF-8")) {
			conn.createStatement().execute(sc.useDelimiter("\\A").next());
		}
	}

	@Before
	@After
	public void removeRows() {
		for (String d : DATES) {
			M_Batch.table.delete(Restrictions.eq("DATADATE", d));
		}
	}

	private static M_Batch batch(String date, Timestamp pdate) {
		M_Batch b = new M_Batch();
		b.setDatadate(date);
		b.setPdate(pdate);
		return b;
	}

	private static void insertAll() {
		// Rows 0 and 1 (2009-10-31 and 2009-11-30) get T1, and rows 2 and 3 (2010-01-31 and
		// 2011-12-31) get T2, so the four rows carry two distinct timestamps.
		for (int i = 0; i < DATES.length; i++) {
			JRecored.insert(batch(DATES[i], i < 2 ? T1 : T2));
		}
	}

	private static List<M_Batch> rows() {
		return new ClassQueryImpl<M_Batch>(M_Batch.class).order(new Order("DATADATE", true)).list();
	}

	private static List<String> dates(List<M_Batch> list) {
		List<String> ret = new ArrayList<String>();
		for (M_Batch b : list) {
			ret.add(b.getDatadate());
		}
		return ret;
	}

	/**
	 * Swaps System.out for a buffer while the job runs and restores it in finally even if the job
	 * throws; trimming drops println's line end so outputs compare as plain strings.
	 */
	private static String run(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString().trim();
	}

	@Test
	public void deleteTestDeletesOnlyItsRow() {
		JRecored.insert(batch("2011-12-31", null));
		JRecored.insert(batch("2010-01-31", null));
		// The expected text and the one remaining row show that DeleteTest removes only the
		// 2011-12-31 row; a second run finds nothing to delete.
		assertEquals("delete 1 row.", run(() -> DeleteTest.main(new String[0])));
		assertEquals(Arrays.asList("2010-01-31"), dates(rows()));
		assertEquals("delete 0 row.", run(() -> DeleteTest.main(new String[0])));
	}

	@Test
	public void updateTestSetsOnlyItsRow() {
		JRecored.insert(batch("2009-10-31", null));
		JRecored.insert(batch("2010-01-31", null));
		// Rows come back in ascending date order, so index 0 is 2009-10-31, the only row whose
		// timestamp UpdateTest should set.
		assertEquals("update i:1", run(() -> UpdateTest.main(new String[0])));
		List<M_Batch> rows = rows();
		assertNotNull(rows.get(0).getPdate());
		assertNull(rows.get(1).getPdate());
	}

	@Test
	public void sessionTransactionTestUndoesInnerInsert() {
		SessionTransactionTest.main(new String[0]);
		// A null current() means the job ended its transaction at the outermost level; the later
		// insert runs on a fresh connection outside it and stays.
		assertNull(Transaction.current());
		assertEquals(0, rows().size());
		JRecored.insert(batch("2009-11-30", null));
		assertEquals(Arrays.asList("2009-11-30"), dates(rows()));
	}

	@Test
	public void nestedTransactions() {
		// The outer begin opens the connection and the inner begin pushes a savepoint. The insert
		// then joins through openSession, and commit only pops the savepoint. The outermost
		// rollback undoes the insert, leaving 0 rows.
		Transaction.begin();
		Transaction.begin();
		JRecored.insert(batch("2009-10-31", null));
		Transaction.commit();
		Transaction.rollback();
		assertEquals(0, rows().size());

		// a failed statement in the inner one is undone alone; the outer one still commits
		Transaction.begin();
		JRecored.insert(batch("2009-10-31", null));
		Transaction.begin();
		try {
			JRecored.insert(batch("2009-10-31", null));
		} catch (RuntimeException e) {
			// Rolling back to the inner savepoint pops it, so the following commit reaches the
			// outermost level and commits the first insert.
			Transaction.rollback();
		}
		Transaction.commit();
		assertEquals(Arrays.asList("2009-10-31"), dates(rows()));
	}

	@Test
	public void clazzQueryWritesObjects() {
		Session session = StoreManager.openSession();
		try {
			ClazzQuery<M_Batch> q = session.createQuery(M_Batch.class, null, null, null);
			q.saveNewObject(new Object[]{batch("2009-10-31", null), batch("2010-01-31", null)});
			// The test expects only the row with the object's date to take T1, and delete(object)
			// to remove just the 2010-01-31 row.
			assertEquals(1, q.executeUpdate(batch("2009-10-31", T1)));
			List<M_Batch> rows = rows();
			assertEquals(T1, rows.get(0).getPdate());
			assertNull(rows.get(1).getPdate());
			assertEquals(1, q.delete(batch("2010-01-31", null)));
			assertEquals(Arrays.asList("2009-10-31"), dates(rows()));
		} finally {
			session.close();
		}
	}

	@Test
	public void listSelectsOrdersAndFilters() {
		insertAll();
		List<M_Batch> desc = new ClassQueryImpl<M_Batch>(M_Batch.class).order(new Order("DATADATE", false)).list();
		assertEquals(Arrays.asList("2011-12-31", "2010-01-31", "2009-11-30", "2009-10-31"), dates(desc));
		// Selecting only DATADATE leaves pdate null; excluding DATADATE with an explicit
		// lower-case table name leaves the date null but fills pdate with T2.
		M_Batch b = new ClassQueryImpl<M_Batch>(M_Batch.class).select(new String[]{"DATADATE"})
				.where(Restrictions.eq("DATADATE", "2009-11-30")).uniqueResult();
		assertEquals("2009-11-30", b.getDatadate());
		assertNull(b.getPdate());
		b = new ClassQueryImpl<M_Batch>(M_Batch.class).exclude(new String[]{"DATADATE"}).table("m_batchs")
				.where(Restrictions.eq("DATADATE", "2010-01-31")).uniqueResult();
		assertNull(b.getDatadate());
		assertEquals(T2, b.getPdate());
	}

	@Test
	public void findBySqlMapsColumnsByName() {
		insertAll();
		List<M_Batch> list = new ClassQueryImpl<M_Batch>(M_Batch.class)
				.find_by_sql("select * from M_Batchs where DATADATE > ? order by DATADATE", new Object[]{"2010-01-01"});
		assertEquals(Arrays.asList("2010-01-31", "2011-12-31"), dates(list));
		assertEquals(T2, list.get(1).getPdate());
	}

	@Test
	public void pageResultCutsList() {
		insertAll();
		ClassQueryImpl<M_Batch> q = new ClassQueryImpl<M_Batch>(M_Batch.class).order(new Order("DATADATE", true));
		// Page indexes count from 0: page 1 of size 3 over four rows holds just the fourth row,
		// and page 5 is empty while the total stays 4.
		PageDataSet<M_Batch> page = q.pageResult(3, 1);
		assertEquals(Arrays.asList("2011-12-31"), dates(page.getRows()));
		assertEquals(4, page.getTotal());
		page = q.pageResult(3, 5);
		assertEquals(0, page.getRows().size());
		assertEquals(4, page.getTotal());
	}

	@Test
	public void groupByAndHandler() {
		insertAll();
		Session session = StoreManager.openSession();
		try {
			ClazzQuery<M_Batch> q = session.createQuery(M_Batch.class, null, new String[]{"PLATENDDATE"}, null);
			q.groupBy(new String[]{"PLATENDDATE"});
			// Grouping on PLATENDDATE yields one row per distinct value, two here.
			assertEquals(2, q.executeQuery().size());
			final List<String> seen = new ArrayList<String>();
			q = session.createQuery(M_Batch.class, null, null, null);
			q.addCriteria(Restrictions.eq("DATADATE", "2009-11-30"));
			// With a handler, rows go to it and the returned list stays empty; column 1 of the
			// single matching row reads 2009-11-30.
			assertTrue(q.executeQuery(rs -> {
				while (rs.next()) {
					seen.add(rs.getString(1));
				}
			}).isEmpty());
			assertEquals(Arrays.asList("2009-11-30"), seen);
		} finally {
			session.close();
		}
	}

	@Test
	public void databaseErrorsReachTheCaller() {
		insertAll();
		// Each of these calls binds "not a date" against PLATENDDATE, and the test expects the
		// database's rejection to reach the caller as a RuntimeException.
		assertThrows(RuntimeException.class, () -> new ClassQueryImpl<M_Batch>(M_Batch.class)
				.where(Restrictions.eq("PLATENDDATE", "not a date")).list());
		assertThrows(RuntimeException.class, () -> new ClassQueryImpl<M_Batch>(M_Batch.class)
				.find_by_sql("select * from M_Batchs where PLATENDDATE = ?::timestamp", new Object[]{"not a date"}));
		// The update would give the 2009-10-31 row the date 2010-01-31, which another row from
		// insertAll already has.
		assertThrows(RuntimeException.class, () -> JRecored.update(M_Batch.class,
				Collections.<String, Object>singletonMap("DATADATE", "2010-01-31"), Restrictions.eq("DATADATE", "2009-10-31")));
		assertThrows(RuntimeException.class, () -> M_Batch.table.delete(Restrictions.eq("PLATENDDATE", "not a date")));
		Session session = StoreManager.openSession();
		try {
			// a table name that the database doesn't hold
			ClazzQuery<M_Batch> q = session.createQuery(M_Batch.class, "M_Batch", null, null);
			assertThrows(RuntimeException.class, () -> q.executeUpdate(batch("2009-10-31", T1)));
			assertThrows(RuntimeException.class, () -> q.delete(batch("2009-10-31", null)));
		} finally {
			session.close();
		}
		// All four rows survive, so none of the failed writes changed the table.
		assertEquals(4, rows().size());
	}
}
