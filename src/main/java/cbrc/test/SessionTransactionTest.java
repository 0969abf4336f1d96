/*
 * Opens a transaction and then calls a helper that opens its own transaction. The helper inserts
 * one M_Batch row and rolls it back. Back in main, the fixed flag is true, so the outer level
 * commits; any exception rolls it back instead.
 */
package cbrc.test;

import cn.gov.zalralin.db.JRecored;
import cn.gov.zalralin.db.Transaction;
import cn.gov.zalralin.wh.log.Log;
import cn.gov.zalralin.wh.log.LogFactory;

import java.sql.Timestamp;

public class SessionTransactionTest {
	private static final Log log = LogFactory.getLog(SessionTransactionTest.class);
	
	public static void main(String[] args) {
		if(log.isInfoEnabled()){
			log.info("Insert begin");
		}
		boolean c = true;
		Transaction.begin();
		
		try {
			M_Batch r = new M_Batch();
			r.setDatadate("2011-12-31");
			r.setPdate(new Timestamp(System.currentTimeMillis()));
			// Runs a full begin, insert and rollback cycle before the outer level decides whether
			// to commit.
			callTrans2();
			if(c){
				Transaction.commit();
			}else{
				Transaction.rollback();
			}
		}catch(Exception e){
			e.printStackTrace();
			Transaction.rollback();
		}
	}
	
	private static void callTrans2(){
		if(log.isInfoEnabled()){
			log.info("Insert begin");
		}
		// Because c is fixed at false, the normal path and the exception path both end in
		// rollback.
		boolean c = false;
		Transaction.begin();
		
		try {
			M_Batch r = new M_Batch();
			r.setDatadate("2009-11-30");
			r.setPdate(new Timestamp(System.currentTimeMillis()));
			JRecored.insert(r);
			if(c){
				Transaction.commit();
			}else{
				Transaction.rollback();
			}
		}catch(Exception e){
			e.printStackTrace();
			Transaction.rollback();
		}
	}
}
