/*
 * Gathers one row of details as text: a table name and unique key, an action, a column with its
 * old and new value, business unit code and description, system user, workstation, six spare
 * fields and a row number. Every field is a String, so numeric data such as the row number stays
 * as text. The class declares setters for all seventeen fields but no getters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ViewTableListDetails extends PersistentObject {

	private String tablename;
	private String uniqueKey;
	private String action;
	private String columnName;
	private String oldValue;
	private String new_value;
	private String businessUnitCode;
	private String businessUnitDesc;
	private String sysuser;
	private String workStation;
	private String extraField1;
	private String extraField2;
	private String extraField3;
	private String extraField4;
	private String extraField5;
	private String extraField6;
	/**
	 * A number kept as a String, so any string comparison puts "10" before "9"; parse it before
	 * ordering rows numerically.
	 */
	private String rowNumber;

	/**
	 * Passes -1 to the id constructor, so both constructors share the one inherited
	 * initialisation.
	 */
	public ViewTableListDetails() {
		this(-1);
	}

	public ViewTableListDetails(long id) {
		super(id);
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public void setNew_value(String new_value) {
		this.new_value = new_value;
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public void setBusinessUnitDesc(String businessUnitDesc) {
		this.businessUnitDesc = businessUnitDesc;
	}

	public void setSysuser(String sysuser) {
		this.sysuser = sysuser;
	}

	public void setWorkStation(String workStation) {
		this.workStation = workStation;
	}

	public void setExtraField1(String extraField1) {
		this.extraField1 = extraField1;
	}

	public void setExtraField2(String extraField2) {
		this.extraField2 = extraField2;
	}

	public void setExtraField3(String extraField3) {
		this.extraField3 = extraField3;
	}

	public void setExtraField4(String extraField4) {
		this.extraField4 = extraField4;
	}

	public void setExtraField5(String extraField5) {
		this.extraField5 = extraField5;
	}

	public void setExtraField6(String extraField6) {
		this.extraField6 = extraField6;
	}

	public void setRowNumber(String rowNumber) {
		this.rowNumber = rowNumber;
	}
}
