/*
 * Runs three sample reads on M_Batch and prints each result: rows dated 2009-10-31 in descending
 * DATADATE order, rows from a raw SQL filter after 2010-01-01, and the first page of three rows in
 * ascending order with the total row count. Every query is a fresh ClassQueryImpl, and print shows
 * each row's date and timestamp.
 */
package cbrc.test;

import cn.gov.zalralin.db.ClassQueryImpl;
import cn.gov.zalralin.db.Order;
import cn.gov.zalralin.db.PageDataSet;
import cn.gov.zalralin.db.Restrictions;

import java.util.List;

public class QueryTest {

	public static void main(String[] args) {
		List<M_Batch> list = new ClassQueryImpl<M_Batch>(M_Batch.class)
				.where(Restrictions.eq("DATADATE","2009-10-31")).order(new Order("DATADATE", false)).list();
		print("list", list);
		list = new ClassQueryImpl<M_Batch>(M_Batch.class)
				.find_by_sql("select * from M_Batchs where DATADATE > ?", new Object[]{"2010-01-01"});
		print("find_by_sql", list);
		PageDataSet<M_Batch> page = new ClassQueryImpl<M_Batch>(M_Batch.class)
				.order(new Order("DATADATE", true)).pageResult(3, 0);
		print("page 0 of " + page.getTotal() + " rows", page.getRows());
	}

	private static void print(String title, List<M_Batch> list) {
		System.out.println(title + ":");
		for (M_Batch b : list) {
			System.out.println("  " + b.getDatadate() + " " + b.getPdate());
		}
	}
}
