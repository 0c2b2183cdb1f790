/*
 * Carries the inputs of a load: a customer id, a date, processing business unit and plant ids, two
 * language ids, and boolean switches such as line, loadPLPC, endPLPC, onlyActiveSDL and
 * onlyForProcBU. A caller sets what it needs, and the loading side reads it back through the
 * getters.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOStandardDeliveryLineLoadParameters extends PersistentObject {

	/**
	 * The ids default to 0 and the date to null; nothing here checks that they belong together.
	 */
	private long custID;
	private Date date;
	/**
	 * This field is separate from the id given to the constructor, which goes to PersistentObject.
	 * getId returns 0 until setId is called, whatever id the object was built with.
	 */
	private long id;
	private long processingBusinessUnitID;
	private long processingPlantID;
	private long webUserLanguageID;
	private long webUserPlantLanguageID;
	/**
	 * All flags start false; each keeps that value until something assigns it.
	 */
	private boolean calledFromDelVarDlg;
	private boolean endPLPC;
	private boolean forInternalBU;
	private boolean fromWeb;
	private boolean line;
	private boolean loadAditional;
	private boolean loadPLPC;
	private boolean onlyActiveSDL;
	private boolean onlyForProcBU;

	public DTOStandardDeliveryLineLoadParameters() {
		this(-1);
	}

	public DTOStandardDeliveryLineLoadParameters(long id) {
		super(id);
	}

	public long getCustID() {
		return custID;
	}

	public void setCustID(long custID) {
		this.custID = custID;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getProcessingBusinessUnitID() {
		return processingBusinessUnitID;
	}

	public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
		this.processingBusinessUnitID = processingBusinessUnitID;
	}

	public long getProcessingPlantID() {
		return processingPlantID;
	}

	public void setProcessingPlantID(long processingPlantID) {
		this.processingPlantID = processingPlantID;
	}

	public long getWebUserLanguageID() {
		return webUserLanguageID;
	}

	public long getWebUserPlantLanguageID() {
		return webUserPlantLanguageID;
	}

	public boolean isCalledFromDelVarDlg() {
		return calledFromDelVarDlg;
	}

	public void setCalledFromDelVarDlg(boolean calledFromDelVarDlg) {
		this.calledFromDelVarDlg = calledFromDelVarDlg;
	}

	public boolean isEndPLPC() {
		return endPLPC;
	}

	public boolean isForInternalBU() {
		return forInternalBU;
	}

	public void setForInternalBU(boolean forInternalBU) {
		this.forInternalBU = forInternalBU;
	}

	public boolean isFromWeb() {
		return fromWeb;
	}

	public boolean isLine() {
		return line;
	}

	public void setLine(boolean line) {
		this.line = line;
	}

	public boolean isLoadAditional() {
		return loadAditional;
	}

	public void setLoadAditional(boolean loadAditional) {
		this.loadAditional = loadAditional;
	}

	public boolean isLoadPLPC() {
		return loadPLPC;
	}

	public void setLoadPLPC(boolean loadPLPC) {
		this.loadPLPC = loadPLPC;
	}

	public boolean isOnlyActiveSDL() {
		return onlyActiveSDL;
	}

	public boolean isOnlyForProcBU() {
		return onlyForProcBU;
	}

	public void setOnlyForProcBU(boolean onlyForProcBU) {
		this.onlyForProcBU = onlyForProcBU;
	}
}
