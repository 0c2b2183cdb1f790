/*
 * Maps named customer-list columns to their result-set positions when only some columns are shown.
 * rowHelper gives each named column its raw number, columns says which numbers are shown, and
 * shown() turns a raw number into a position through the cached positions array. That array is
 * built lazily on the first lookup, or eagerly by setIdxColumnShown. For example, columns {true,
 * false, true} with idxFixed 2 give positions {2, -1, 3}. Every getter is the same one-line lookup
 * for a different rowHelper index.
 */
package obvatia.bl.customer;

/**
 * Result-set positions of the customer list columns: a column's position is the number of shown
 * columns before it plus the count of fixed leading columns, or -1 when the column is not shown.
 */
public class CustomerColIdx {

	/**
	 * Supplies the raw column numbers; they must follow the same order as the columns flags, or
	 * every lookup lands on the wrong flag.
	 */
	private final CustomerDetailsTableRowHelper rowHelper;
	/**
	 * One flag per raw column number, true when the column is in the result set; the array is held
	 * by reference, not copied.
	 */
	private final boolean[] columns;
	/**
	 * Added to every shown column's rank, so the first shown column sits right after the fixed
	 * leading columns.
	 */
	private final int idxFixed;
	/**
	 * Null until the first lookup or an explicit setIdxColumnShown; after that it is reused, so
	 * later changes to the flags are only seen after another setIdxColumnShown call.
	 */
	private int[] positions;

	public CustomerColIdx(CustomerDetailsTableRowHelper rowHelper, boolean[] columns, int idxFixed) {
		this.rowHelper = rowHelper;
		this.columns = columns;
		this.idxFixed = idxFixed;
	}

	/**
	 * Works out the position of every shown column once.
	 */
	public void setIdxColumnShown() {
		// Rebuilt from scratch on each call, with one slot per flag.
		positions = new int[columns.length];
		int k = 0;
		for (int i = 0; i < columns.length; i++) {
			// k counts the shown columns so far and is post-incremented, so the first shown column
			// gets idxFixed + 0, the next idxFixed + 1, and hidden columns get -1 without
			// advancing k.
			positions[i] = columns[i] ? idxFixed + k++ : -1;
		}
	}

	private int shown(int colIndex) {
		// Lazy build, so getters work even if setIdxColumnShown was never called.
		if (positions == null) {
			setIdxColumnShown();
		}
		// A negative or too-large raw number also gives -1, so callers cannot tell an unknown
		// column from a hidden one; both mean "do not read".
		return (colIndex >= 0 && colIndex < positions.length) ? positions[colIndex] : -1;
	}

	/**
	 * Each getter returns a result-set position or -1; callers must check for -1 before reading
	 * the row.
	 */
	public int getActiveIdx() {
		return shown(rowHelper.getIdxActive());
	}

	public int getCommunicationMethodCodeIdx() {
		return shown(rowHelper.getIdxCommunicationMethodCode());
	}

	public int getConsignmentNoteLayoutCodeIdx() {
		return shown(rowHelper.getIdxConsignmentNoteLayoutCode());
	}

	public int getConsignmentNoteLevelIdx() {
		return shown(rowHelper.getIdxConsignmentNoteLevel());
	}

	public int getCorrectShortagesIdx() {
		return shown(rowHelper.getIdxCorrectShortages());
	}

	public int getCountryCodeIdx() {
		return shown(rowHelper.getIdxCountryCode());
	}

	public int getCurrencyCodeIdx() {
		return shown(rowHelper.getIdxCurrencyCode());
	}

	public int getDateActiveIdx() {
		return shown(rowHelper.getIdxDateActive());
	}

	public int getDateInactiveIdx() {
		return shown(rowHelper.getIdxDateInactive());
	}

	public int getDebtorNumberIdx() {
		return shown(rowHelper.getIdxDebtorNumber());
	}

	public int getDefaultBUCodeIdx() {
		return shown(rowHelper.getIdxDefaultBUCode());
	}

	public int getDefaultInvoiceBUCodeIdx() {
		return shown(rowHelper.getIdxDefaultInvoiceBUCode());
	}

	public int getDefaultProcessingBUCodeIdx() {
		return shown(rowHelper.getIdxDefaultProcessingBUCode());
	}

	public int getDeliveryNoteLayoutCodeIdx() {
		return shown(rowHelper.getIdxDeliveryNoteLayoutCode());
	}

	/**
	 * The e-mail column comes from rowHelper's getIdxEMail.
	 */
	public int getEmailIdx() {
		return shown(rowHelper.getIdxEMail());
	}

	/**
	 * Fax is looked up through rowHelper's getIdxFaxNo.
	 */
	public int getFaxIdx() {
		return shown(rowHelper.getIdxFaxNo());
	}

	/**
	 * The ID column gets no special handling: if its flag is false, this also returns -1.
	 */
	public int getIDIdx() {
		return shown(rowHelper.getIdxId());
	}

	/**
	 * From here to getIdxTimestamp, the getters carry the prefix getIdx instead of the suffix Idx,
	 * but the lookup is the same.
	 */
	public int getIdxChargeRepairs() {
		return shown(rowHelper.getIdxChargeRepairs());
	}

	public int getIdxCodeGarmentsUniquely() {
		return shown(rowHelper.getIdxCodeGarmentsUniquely());
	}

	public int getIdxConsignmentNoteContactPersonName() {
		return shown(rowHelper.getIdxConsignmentNoteContactPersonName());
	}

	public int getIdxConsignmentNoteContactPersonNumber() {
		return shown(rowHelper.getIdxConsignmentNoteContactPersonNumber());
	}

	public int getIdxConsignmentNoteToEmail() {
		return shown(rowHelper.getIdxConsignmentNoteToEmail());
	}

	public int getIdxCorrectOverDeliveries() {
		return shown(rowHelper.getIdxCorrectOverDeliveries());
	}

	public int getIdxDaysNoPrepCharge() {
		return shown(rowHelper.getIdxDaysNoPrepCharge());
	}

	public int getIdxDaysSpecialGrade() {
		return shown(rowHelper.getIdxDaysSpecialGrade());
	}

	public int getIdxFirstDaysGradeCode() {
		return shown(rowHelper.getIdxFirstDaysGradeCode());
	}

	public int getIdxFirstIssueGradeCode() {
		return shown(rowHelper.getIdxFirstIssueGradeCode());
	}

	public int getIdxGarmentRentSpecification() {
		return shown(rowHelper.getIdxGarmentRentSpecification());
	}

	public int getIdxInternalCalcCOG() {
		return shown(rowHelper.getIdxInternalCalcCOG());
	}

	public int getIdxInternalCalcLOG() {
		return shown(rowHelper.getIdxInternalCalcLOG());
	}

	public int getIdxInvoiceCopies() {
		return shown(rowHelper.getIdxInvoiceCopies());
	}

	public int getIdxInvoiceLayoutCode() {
		return shown(rowHelper.getIdxInvoiceLayoutCode());
	}

	public int getIdxMinimumInvoiceAmount() {
		return shown(rowHelper.getIdxMinimumInvoiceAmount());
	}

	public int getIdxPaymentMethod() {
		return shown(rowHelper.getIdxPaymentMethod());
	}

	public int getIdxPaymentType() {
		return shown(rowHelper.getIdxPaymentType());
	}

	public int getIdxPrintLoadOptimizerDocument() {
		return shown(rowHelper.getIdxPrintLoadOptimizerDocument());
	}

	public int getIdxQualityGradeCode() {
		return shown(rowHelper.getIdxQualityGradeCode());
	}

	public int getIdxServiceTeamCode() {
		return shown(rowHelper.getIdxServiceTeamCode());
	}

	public int getIdxStatesName() {
		return shown(rowHelper.getIdxStatesName());
	}

	public int getIdxSwingSuitDelivery() {
		return shown(rowHelper.getIdxSwingSuitDelivery());
	}

	public int getIdxSystemUserID() {
		return shown(rowHelper.getIdxSystemUserID());
	}

	public int getIdxTaxable() {
		return shown(rowHelper.getIdxTaxable());
	}

	public int getIdxTimestamp() {
		return shown(rowHelper.getIdxTimestamp());
	}

	public int getImportOccupancyHHTIdx() {
		return shown(rowHelper.getIdxImportOccupancyHHT());
	}

	public int getInternetOrderingIdx() {
		return shown(rowHelper.getIdxInternetOrdering());
	}

	public int getLanguageCodeIdx() {
		return shown(rowHelper.getIdxLanguageCode());
	}

	/**
	 * Maps to rowHelper's getIdxLegacyCustomerNumber.
	 */
	public int getLegacyCustNrIdx() {
		return shown(rowHelper.getIdxLegacyCustomerNumber());
	}

	public int getLegalNameIdx() {
		return shown(rowHelper.getIdxLegalName());
	}

	public int getLockerManagementIdx() {
		return shown(rowHelper.getIdxLockerManagement());
	}

	public int getMarketSegmentCodeIdx() {
		return shown(rowHelper.getIdxMarketSegmentCode());
	}

	public int getMasterAccountNumberIdx() {
		return shown(rowHelper.getIdxMasterAccountNumber());
	}

	public int getNameIdx() {
		return shown(rowHelper.getIdxName());
	}

	/**
	 * Maps to rowHelper's getIdxOccupancyFromStockCount.
	 */
	public int getOccFromStockCountIdx() {
		return shown(rowHelper.getIdxOccupancyFromStockCount());
	}

	/**
	 * Phone is looked up through rowHelper's getIdxPhoneNo.
	 */
	public int getPhoneIdx() {
		return shown(rowHelper.getIdxPhoneNo());
	}

	public int getRemarkIdx() {
		return shown(rowHelper.getIdxRemark());
	}

	public int getReturnGarmentsIdx() {
		return shown(rowHelper.getIdxReturnGarments());
	}

	public int getReturnLinenIdx() {
		return shown(rowHelper.getIdxReturnLinen());
	}

	public int getSICCodeIdx() {
		return shown(rowHelper.getIdxSicCode());
	}

	public int getSalesAreaCodeIdx() {
		return shown(rowHelper.getIdxSalesAreaCode());
	}

	public int getSearchNameIdx() {
		return shown(rowHelper.getIdxSearchName());
	}

	public int getSoilCountIdx() {
		return shown(rowHelper.getIdxSoilCount());
	}

	public int getStandardQtyDefinitionIdx() {
		return shown(rowHelper.getIdxStandardQtyDefinition());
	}

	public int getUseMasterAccountIdx() {
		return shown(rowHelper.getIdxUseMasterAccount());
	}

	public int getUsesGarmentDispenserIdx() {
		return shown(rowHelper.getIdxUsesGarmentDispenser());
	}

	public int getVisitAddressCityIdx() {
		return shown(rowHelper.getIdxVisitAddressCity());
	}

	public int getVisitAddressStateIdx() {
		return shown(rowHelper.getIdxVisitAddressState());
	}

	public int getVisitAddressStreet2Idx() {
		return shown(rowHelper.getIdxVisitAddressStreet2());
	}

	public int getVisitAddressStreet3Idx() {
		return shown(rowHelper.getIdxVisitAddressStreet3());
	}

	public int getVisitAddressStreetIdx() {
		return shown(rowHelper.getIdxVisitAddressStreet());
	}

	/**
	 * A new column needs a rowHelper index, a flag slot within the columns length and a getter of
	 * this same form; without the flag slot, shown() returns -1.
	 */
	public int getVisitAddressZipCodeIdx() {
		return shown(rowHelper.getIdxVisitAddressZipCode());
	}
}
