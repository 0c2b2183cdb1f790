/*
 * Holds one row of settings for a named table as a PersistentObject: its tablename and a second
 * a_tablename, a description, a view text, retention counts in history_Days and days_to_keep, an
 * eclude_a_client_id value, an audit purpose with a start and end date, a remark and a processed
 * value. Fields are set and read through plain accessors with no checks, so any value, including
 * null or a negative count, is stored as given.
 */
package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class ATableList extends PersistentObject {

	private String tablename;
	/**
	 * processed is a long, not a boolean; its values are not interpreted in this class.
	 */
	private long processed;
	private String a_tablename;
	private String table_Desc;
	private long history_Days;
	private String view_Txt;
	private String eclude_a_client_id;
	private long days_to_keep;
	private long auditPurpose;
	private String remark;
	/**
	 * Both audit dates use java.sql.Date, the JDBC date type, rather than java.util.Date.
	 */
	private java.sql.Date auditStartdate;
	private java.sql.Date auditEnddate;
	private long systemUserId;

	public ATableList() {
		// Passes id -1 to the id constructor; what that id means is left to PersistentObject.
		this(-1);
	}

	public ATableList(long id) {
		super(id);
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public long getProcessed() {
		return processed;
	}

	public void setProcessed(long processed) {
		this.processed = processed;
	}

	public String getA_tablename() {
		return a_tablename;
	}

	public void setA_tablename(String a_tablename) {
		this.a_tablename = a_tablename;
	}

	public String getTable_Desc() {
		return table_Desc;
	}

	public void setTable_Desc(String table_Desc) {
		this.table_Desc = table_Desc;
	}

	public long getHistory_Days() {
		return history_Days;
	}

	public void setHistory_Days(long history_Days) {
		this.history_Days = history_Days;
	}

	public String getView_Txt() {
		return view_Txt;
	}

	public void setView_Txt(String view_Txt) {
		this.view_Txt = view_Txt;
	}

	public String getEclude_a_client_id() {
		return eclude_a_client_id;
	}

	public void setEclude_a_client_id(String eclude_a_client_id) {
		this.eclude_a_client_id = eclude_a_client_id;
	}

	public long getDays_to_keep() {
		return days_to_keep;
	}

	public void setDays_to_keep(long days_to_keep) {
		this.days_to_keep = days_to_keep;
	}

	public long getAuditPurpose() {
		return auditPurpose;
	}

	public void setAuditPurpose(long auditPurpose) {
		this.auditPurpose = auditPurpose;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public java.sql.Date getAuditStartdate() {
		return auditStartdate;
	}

	public void setAuditStartdate(java.sql.Date auditStartdate) {
		this.auditStartdate = auditStartdate;
	}

	public java.sql.Date getAuditEnddate() {
		return auditEnddate;
	}

	public void setAuditEnddate(java.sql.Date auditEnddate) {
		this.auditEnddate = auditEnddate;
	}

	public void setSystemUserId(long systemUserId) {
		this.systemUserId = systemUserId;
	}
}
