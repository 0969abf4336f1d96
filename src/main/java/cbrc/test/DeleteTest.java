/*
 * Deletes the M_Batch rows whose DATADATE equals one fixed date, using the class's JRecored
 * handle, then prints the number of rows deleted.
 */
package cbrc.test;

import cn.gov.zalralin.db.Restrictions;
import cn.gov.zalralin.wh.log.Log;
import cn.gov.zalralin.wh.log.LogFactory;

public class DeleteTest {
	private static final Log log = LogFactory.getLog(DeleteTest.class);
	
	public static void main(String[] args) {
		try {
			int i = M_Batch.table.delete(Restrictions.eq("DATADATE","2011-12-31"));
			System.out.println("delete "+i+" row.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
