/*
 * Maps one row to an object with a DATADATE key and a PLATENDDATE timestamp. The @Column names,
 * not the field names, decide which SQL columns the reflective query code reads and writes.
 */
package cbrc.test;

import cn.gov.zalralin.db.JRecored;
import cn.gov.zalralin.db.annotation.Column;
import cn.gov.zalralin.db.annotation.Id;

import java.sql.Timestamp;

public class M_Batch {
	public M_Batch(){}
	public static JRecored table = JRecored.getRecord(M_Batch.class);
	@Id
	@Column(name="DATADATE")	
	String datadate = null;
	@Column(name="PLATENDDATE")
	Timestamp pdate = null;
	
	
	public String getDatadate() {
		return datadate;
	}
	public void setDatadate(String datadate) {
		this.datadate = datadate;
	}
	public Timestamp getPdate() {
		return pdate;
	}
	public void setPdate(Timestamp pdate) {
		this.pdate = pdate;
	}
	
	
}
