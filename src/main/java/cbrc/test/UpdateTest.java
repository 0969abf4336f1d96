/*
 * Inside one transaction, sets PLATENDDATE to the current time on the M_Batch rows matching a
 * fixed DATADATE, prints the count and commits; any exception rolls back.
 */
package cbrc.test;

import cn.gov.zalralin.db.JRecored;
import cn.gov.zalralin.db.Restrictions;
import cn.gov.zalralin.db.Transaction;
import cn.gov.zalralin.wh.log.Log;
import cn.gov.zalralin.wh.log.LogFactory;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class UpdateTest {
	private static final Log log = LogFactory.getLog(UpdateTest.class);

	public static void main(String[] args) {
		if(log.isInfoEnabled()){
			log.info("update begin");
		}
		try {
			Transaction.begin();
			
			Map<String,Object>props = new HashMap<String,Object>();
			// The key is the @Column name PLATENDDATE, not the Java field name pdate.
			props.put("PLATENDDATE", new Timestamp(System.currentTimeMillis()));
			int i = JRecored.update(M_Batch.class,props,Restrictions.eq("DATADATE","2009-10-31"));
			System.out.println("update i:"+i);
			
			Transaction.commit();
			
			
		}catch (Exception e) {
			e.printStackTrace();
			Transaction.rollback();
	    }
	}

}
