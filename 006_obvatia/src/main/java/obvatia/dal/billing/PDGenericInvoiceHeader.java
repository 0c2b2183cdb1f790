package obvatia.dal.billing;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceHeaderUS;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxAuthoritiesDTO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.billing.DTOInvoiceHeaderForExport;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.dto.billing.DTOInvoiceHeaderForPrint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persistence delegate of INVOICEHEADER rows shared by the document kinds: the queries below use
 * type 1 for invoices, 2 for statements and 3 for client invoices. Besides the header row it reads
 * and writes INVOICEHEADEREXTRAINFO, INVOICEHEADERUS and INVOICEHEADEREDIINFO, all keyed by
 * INVOICEHEADER_ID.
 */
public abstract class PDGenericInvoiceHeader extends PersistenceDelegate<InvoiceHeader> {
	/** Prefix of the per business unit sequence of the document numbers (followed by the business unit code). */
	protected final String sequencePrefix;
	/** Document type of the headers this delegate numbers. */
	protected final int documentType;
	/**
	 * This class never assigns these two. The methods using them (loading lines, removal, route
	 * control reset) need them set first.
	 */
	protected PDInvoiceLine pdInvoiceLine;
	protected PDRouteControl pdRouteControl;

	/**
	 * The prefix and document type come from the subclass; the table layout is the same for all of
	 * them.
	 */
	protected PDGenericInvoiceHeader(String sequencePrefix, int documentType) {
		this.sequencePrefix = sequencePrefix;
		this.documentType = documentType;
		// readDataIntoObject reads and createOrStore binds in the order of TABLE_FIELDS. A new
		// column goes into TABLE_FIELDS, into STORE, into both methods at the same position, and
		// into the getParams count (73 now, one per column).
		TABLE_FIELDS = "INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, DOCUMENTTYPE, INVOICETYPE, STATUS_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, CURRENCY_ID, INVOICEFREQUENCY_ID, ROUTECONTROL_ID, STOP_ID, ROUTESTOP_ID, ROUTENUMBER, PARENTINVOICEHEADER_ID, CREDITEDINVOICEHEADER_ID, CREDITED, CLUSTER_ID, CONTACTPERSON_ID, COSTCENTER_ID, ADJUSTMENTREASON_ID, INVOICEJOBSCHEDULE_ID, STARTDATE, ENDDATE, STARTWEEK, ENDWEEK, STARTMONTH, ENDMONTH, STARTYEAR, ENDYEAR, NEXTPERIODSTARTDATE, NEXTPERIODENDDATE, NEXTPERIODSTARTWEEK, NEXTPERIODENDWEEK, NEXTPERIODNOWEEKS, PAYTHISAMOUNT, TOTALAMOUNTEXCLVAT, PREBILLAMOUNT, ROUNDINGAMOUNT, CASHCOLLECTED, PAIDAMOUNT, TOTALPLUSADJUSTMENT, TOTALMINUSADJUSTMENT, UNDERUSEAMOUNT, STREET, STREET2, HOUSENUMBER, ZIPCODE, CITY, EXTRANAME1, EXTRANAME2, SPLITUPCODE, SPLITUPDESCRIPTION, SPLITLEVEL, PURCHASEORDER, REQUISITIONNUMBER, INVOICECOMMENTS, INTERNALREMARK, EMAILADDRESS, EMAILSTATUS, SHOWONWEB, PRINTDATE, EXTERNALPRINTDATE, REALCOLLECTIONTYPE, ORIGINALCOLLECTIONTYPE, PAYMENTTYPE, SENDINVOICEBY, SETTLEMENTREJECTREASON, SPECIAL, STATEMENTGENERATED, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEHEADER";
		TABLENAME_ID = "INVOICEHEADER_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEHEADER where INVOICEHEADER_ID = ?";
		CREATE = "insert into INVOICEHEADER (" + TABLE_FIELDS + ") values (" + getParams(73) + ")";
		STORE = "update INVOICEHEADER set INVOICENUMBER = ?, INVOICEDATE = ?, DOCUMENTTYPE = ?, INVOICETYPE = ?, STATUS_ID = ?, DELTOCUSTOMER_LINK_ID = ?, BILLTOCUSTOMER_LINK_ID = ?, INVOICEBUSINESSUNIT_ID = ?, CURRENCY_ID = ?, INVOICEFREQUENCY_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTESTOP_ID = ?, ROUTENUMBER = ?, PARENTINVOICEHEADER_ID = ?, CREDITEDINVOICEHEADER_ID = ?, CREDITED = ?, CLUSTER_ID = ?, CONTACTPERSON_ID = ?, COSTCENTER_ID = ?, ADJUSTMENTREASON_ID = ?, INVOICEJOBSCHEDULE_ID = ?, STARTDATE = ?, ENDDATE = ?, STARTWEEK = ?, ENDWEEK = ?, STARTMONTH = ?, ENDMONTH = ?, STARTYEAR = ?, ENDYEAR = ?, NEXTPERIODSTARTDATE = ?, NEXTPERIODENDDATE = ?, NEXTPERIODSTARTWEEK = ?, NEXTPERIODENDWEEK = ?, NEXTPERIODNOWEEKS = ?, PAYTHISAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, PREBILLAMOUNT = ?, ROUNDINGAMOUNT = ?, CASHCOLLECTED = ?, PAIDAMOUNT = ?, TOTALPLUSADJUSTMENT = ?, TOTALMINUSADJUSTMENT = ?, UNDERUSEAMOUNT = ?, STREET = ?, STREET2 = ?, HOUSENUMBER = ?, ZIPCODE = ?, CITY = ?, EXTRANAME1 = ?, EXTRANAME2 = ?, SPLITUPCODE = ?, SPLITUPDESCRIPTION = ?, SPLITLEVEL = ?, PURCHASEORDER = ?, REQUISITIONNUMBER = ?, INVOICECOMMENTS = ?, INTERNALREMARK = ?, EMAILADDRESS = ?, EMAILSTATUS = ?, SHOWONWEB = ?, PRINTDATE = ?, EXTERNALPRINTDATE = ?, REALCOLLECTIONTYPE = ?, ORIGINALCOLLECTIONTYPE = ?, PAYMENTTYPE = ?, SENDINVOICEBY = ?, SETTLEMENTREJECTREASON = ?, SPECIAL = ?, STATEMENTGENERATED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?";
		REMOVE = "delete from INVOICEHEADER where INVOICEHEADER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADER where INVOICEHEADER_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeader po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// With no header for that ID the load fails rather than leave the object half
				// filled.
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID the object already has.
			readDataIntoObject(rs, po, 2);
			// Extra info comes first, then the debtor. loadDebtor replaces the bare Debtor made by
			// readDataIntoObject with one carrying number, name and billing info.
			loadExtraInfo(po);
			loadDebtor(po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeader po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeader po, int idx) throws SQLException {
		po.setInvoiceNumber(rs.getLong(idx++));
		po.setInvoiceDate(rs.getDate(idx++));
		po.setDocumentType(rs.getInt(idx++));
		po.setInvoiceType(rs.getInt(idx++));
		long statusID = rs.getLong(idx++);
		// getLong, getInt and getDouble give 0 for SQL NULL, so each nullable link checks wasNull
		// right after its own column. A null link becomes a null reference, never an object with
		// ID 0.
		po.setStatus(rs.wasNull() ? null : new Status(statusID));
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long billToCustomerID = rs.getLong(idx++);
		po.setBillToCustomer(rs.wasNull() ? null : new Customer(billToCustomerID));
		// The debtor starts as a bare object with the bill-to customer's ID. Without a bill-to
		// customer there is no debtor.
		po.setDebtor(po.getBillToCustomer() == null ? null : new Debtor(billToCustomerID));
		long invoiceBusinessUnitID = rs.getLong(idx++);
		po.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoiceBusinessUnitID));
		long currencyID = rs.getLong(idx++);
		po.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		long invoiceFrequencyID = rs.getLong(idx++);
		po.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
		long routeControlID = rs.getLong(idx++);
		po.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
		long stopID = rs.getLong(idx++);
		po.setStop(rs.wasNull() ? null : new Stop(stopID));
		long routeStopID = rs.getLong(idx++);
		po.setRouteStop(rs.wasNull() ? null : new RouteStop(routeStopID));
		po.setRouteNumber(rs.getInt(idx++));
		long parentInvoiceHeaderID = rs.getLong(idx++);
		// -999 stands for no parent. createOrStore writes NULL for any negative value, so a load
		// and store round trip keeps "no parent".
		po.setParentInvoiceHeaderID(rs.wasNull() ? -999 : parentInvoiceHeaderID);
		long creditedInvoiceHeaderID = rs.getLong(idx++);
		po.setCreditedInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(creditedInvoiceHeaderID));
		po.setCredited(rs.getInt(idx++));
		long clusterID = rs.getLong(idx++);
		po.setCluster(rs.wasNull() ? null : new Cluster(clusterID));
		long contactPersonID = rs.getLong(idx++);
		po.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
		long costCenterID = rs.getLong(idx++);
		po.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
		long adjustmentReasonID = rs.getLong(idx++);
		po.setAdjustmentReason(rs.wasNull() ? null : new ReasonCode(adjustmentReasonID));
		long invoiceJobScheduleID = rs.getLong(idx++);
		po.setInvoiceJobSchedule(rs.wasNull() ? null : new InvoiceJobSchedule(invoiceJobScheduleID));
		po.setStartDate(rs.getDate(idx++));
		po.setEndDate(rs.getDate(idx++));
		po.setStartWeek(rs.getInt(idx++));
		po.setEndWeek(rs.getInt(idx++));
		po.setStartMonth(rs.getInt(idx++));
		po.setEndMonth(rs.getInt(idx++));
		po.setStartYear(rs.getInt(idx++));
		po.setEndYear(rs.getInt(idx++));
		po.setNextPeriodStartDate(rs.getDate(idx++));
		po.setNextPeriodEndDate(rs.getDate(idx++));
		po.setNextPeriodStartWeek(rs.getInt(idx++));
		po.setNextPeriodEndWeek(rs.getInt(idx++));
		po.setNextPeriodNoWeeks(rs.getInt(idx++));
		po.setPayThisAmount(rs.getDouble(idx++));
		po.setTotalAmountExclVAT(rs.getDouble(idx++));
		po.setPreBilledAmount(rs.getDouble(idx++));
		po.setRoundingAmount(rs.getDouble(idx++));
		po.setCashCollected(rs.getDouble(idx++));
		double paidAmountValue = rs.getDouble(idx++);
		// PAIDAMOUNT keeps NULL apart from 0: "not paid yet" stays null, while "paid nothing" is
		// 0.
		po.setPaidAmount(rs.wasNull() ? null : paidAmountValue);
		po.setTotalPlusAdjustment(rs.getDouble(idx++));
		po.setTotalMinusAdjustment(rs.getDouble(idx++));
		po.setUnderUseAmount(rs.getDouble(idx++));
		po.setStreet1(rs.getString(idx++));
		po.setStreet2(rs.getString(idx++));
		po.setHouseNumber(rs.getLong(idx++));
		po.setZipCode(rs.getString(idx++));
		po.setCity(rs.getString(idx++));
		po.setExtraName1(rs.getString(idx++));
		po.setExtraName2(rs.getString(idx++));
		po.setSplitUpCode(rs.getString(idx++));
		po.setSplitUpDesc(rs.getString(idx++));
		po.setSplitLevel(rs.getInt(idx++));
		po.setPurchaseOrder(rs.getString(idx++));
		po.setRequisitionNumber(rs.getString(idx++));
		po.setInvoiceComments(rs.getString(idx++));
		po.setInternalRemark(rs.getString(idx++));
		po.setEmailAddress(rs.getString(idx++));
		po.setEmailStatus(rs.getInt(idx++));
		po.setShowOnWeb(rs.getInt(idx++));
		po.setPrintDate(rs.getDate(idx++));
		po.setExternalPrintDate(rs.getDate(idx++));
		po.setRealCollectionType(rs.getInt(idx++));
		po.setOriginalCollectionType(rs.getInt(idx++));
		po.setPaymentType(rs.getInt(idx++));
		po.setSendInvoiceBy(rs.getInt(idx++));
		po.setSettlementRejectReason(rs.getInt(idx++));
		// Flags are stored as "Y" or "N"; anything but "Y", NULL included, reads as false.
		po.setSpecial("Y".equals(rs.getString(idx++)));
		po.setStatementGenerated("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceHeader po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The ID is drawn before binding because CREATE expects it as the first parameter. It
			// is set on the object so create and its follow-up steps use it.
			id = getTableNextID(Transaction.getConnection(), "INVOICEHEADER");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, po.getInvoiceNumber());
		stmt.setDate(idx++, po.getInvoiceDate());
		stmt.setInt(idx++, po.getDocumentType());
		stmt.setInt(idx++, po.getInvoiceType());
		if (po.getStatus() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getStatus().getID());
		}
		if (po.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCustomer().getID());
		}
		// the bill-to customer is the debtor where only that is set (manual invoices)
		Customer billTo = po.getBillToCustomer() != null ? po.getBillToCustomer() : po.getDebtor();
		if (billTo == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, billTo.getID());
		}
		if (po.getInvoiceBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceBusinessUnit().getID());
		}
		if (po.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCurrency().getID());
		}
		if (po.getInvoiceFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceFrequency().getID());
		}
		if (po.getRouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getRouteControl().getID());
		}
		if (po.getStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getStop().getID());
		}
		if (po.getRouteStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getRouteStop().getID());
		}
		stmt.setInt(idx++, po.getRouteNumber());
		// Any negative parent ID, such as the -999 from a load, is written as NULL.
		if (po.getParentInvoiceHeaderID() < 0) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getParentInvoiceHeaderID());
		}
		if (po.getCreditedInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCreditedInvoiceHeader().getID());
		}
		stmt.setInt(idx++, po.getCredited());
		if (po.getCluster() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCluster().getID());
		}
		if (po.getContactPerson() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getContactPerson().getID());
		}
		if (po.getCostCenter() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCostCenter().getID());
		}
		if (po.getAdjustmentReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getAdjustmentReason().getID());
		}
		if (po.getInvoiceJobSchedule() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceJobSchedule().getID());
		}
		stmt.setDate(idx++, po.getStartDate());
		stmt.setDate(idx++, po.getEndDate());
		stmt.setInt(idx++, po.getStartWeek());
		stmt.setInt(idx++, po.getEndWeek());
		stmt.setInt(idx++, po.getStartMonth());
		stmt.setInt(idx++, po.getEndMonth());
		stmt.setInt(idx++, po.getStartYear());
		stmt.setInt(idx++, po.getEndYear());
		stmt.setDate(idx++, po.getNextPeriodStartDate());
		stmt.setDate(idx++, po.getNextPeriodEndDate());
		stmt.setInt(idx++, po.getNextPeriodStartWeek());
		stmt.setInt(idx++, po.getNextPeriodEndWeek());
		stmt.setInt(idx++, po.getNextPeriodNoWeeks());
		stmt.setDouble(idx++, po.getPayThisAmount());
		stmt.setDouble(idx++, po.getTotalAmountExclVAT());
		stmt.setDouble(idx++, po.getPreBilledAmount());
		stmt.setDouble(idx++, po.getRoundingAmount());
		stmt.setDouble(idx++, po.getCashCollected());
		if (po.getPaidAmount() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, po.getPaidAmount());
		}
		stmt.setDouble(idx++, po.getTotalPlusAdjustment());
		stmt.setDouble(idx++, po.getTotalMinusAdjustment());
		stmt.setDouble(idx++, po.getUnderUseAmount());
		stmt.setString(idx++, po.getStreet1());
		stmt.setString(idx++, po.getStreet2());
		stmt.setLong(idx++, po.getHouseNumber());
		stmt.setString(idx++, po.getZipCode());
		stmt.setString(idx++, po.getCity());
		stmt.setString(idx++, po.getExtraName1());
		stmt.setString(idx++, po.getExtraName2());
		stmt.setString(idx++, po.getSplitUpCode());
		stmt.setString(idx++, po.getSplitUpDesc());
		stmt.setInt(idx++, po.getSplitLevel());
		stmt.setString(idx++, po.getPurchaseOrder());
		stmt.setString(idx++, po.getRequisitionNumber());
		stmt.setString(idx++, po.getInvoiceComments());
		stmt.setString(idx++, po.getInternalRemark());
		stmt.setString(idx++, po.getEmailAddress());
		stmt.setInt(idx++, po.getEmailStatus());
		stmt.setInt(idx++, po.getShowOnWeb());
		stmt.setDate(idx++, po.getPrintDate());
		stmt.setDate(idx++, po.getExternalPrintDate());
		stmt.setInt(idx++, po.getRealCollectionType());
		stmt.setInt(idx++, po.getOriginalCollectionType());
		stmt.setInt(idx++, po.getPaymentType());
		stmt.setInt(idx++, po.getSendInvoiceBy());
		stmt.setInt(idx++, po.getSettlementRejectReason());
		// Written as "Y" or "N", the form readDataIntoObject reads back.
		stmt.setString(idx++, po.getSpecial() ? "Y" : "N");
		stmt.setString(idx++, po.isStatementGenerated() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// Every create and store stamps the current time next to the user; LOCK_AND_GET_UPD_INFO
		// reads these two columns.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update of a missing row fails like a load of one. Inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps object property names to columns for the selection criteria. A property not listed
		// gives null.
		switch (property) {
		case "invoiceNumber":
			return "INVOICENUMBER";
		case "invoiceDate":
			return "INVOICEDATE";
		case "documentType":
			return "DOCUMENTTYPE";
		case "invoiceType":
			return "INVOICETYPE";
		case "status":
			return "STATUS_ID";
		case "customer":
			return "DELTOCUSTOMER_LINK_ID";
		case "billToCustomer":
			return "BILLTOCUSTOMER_LINK_ID";
		case "invoiceBusinessUnit":
			return "INVOICEBUSINESSUNIT_ID";
		case "currency":
			return "CURRENCY_ID";
		case "invoiceFrequency":
			return "INVOICEFREQUENCY_ID";
		case "routeControl":
			return "ROUTECONTROL_ID";
		case "stop":
			return "STOP_ID";
		case "routeStop":
			return "ROUTESTOP_ID";
		case "routeNumber":
			return "ROUTENUMBER";
		case "parentInvoiceHeaderID":
			return "PARENTINVOICEHEADER_ID";
		case "creditedInvoiceHeader":
			return "CREDITEDINVOICEHEADER_ID";
		case "credited":
			return "CREDITED";
		case "cluster":
			return "CLUSTER_ID";
		case "contactPerson":
			return "CONTACTPERSON_ID";
		case "costCenter":
			return "COSTCENTER_ID";
		case "adjustmentReason":
			return "ADJUSTMENTREASON_ID";
		case "invoiceJobSchedule":
			return "INVOICEJOBSCHEDULE_ID";
		case "startDate":
			return "STARTDATE";
		case "endDate":
			return "ENDDATE";
		case "startWeek":
			return "STARTWEEK";
		case "endWeek":
			return "ENDWEEK";
		case "startMonth":
			return "STARTMONTH";
		case "endMonth":
			return "ENDMONTH";
		case "startYear":
			return "STARTYEAR";
		case "endYear":
			return "ENDYEAR";
		case "nextPeriodStartDate":
			return "NEXTPERIODSTARTDATE";
		case "nextPeriodEndDate":
			return "NEXTPERIODENDDATE";
		case "nextPeriodStartWeek":
			return "NEXTPERIODSTARTWEEK";
		case "nextPeriodEndWeek":
			return "NEXTPERIODENDWEEK";
		case "nextPeriodNoWeeks":
			return "NEXTPERIODNOWEEKS";
		case "payThisAmount":
			return "PAYTHISAMOUNT";
		case "totalAmountExclVAT":
			return "TOTALAMOUNTEXCLVAT";
		case "preBilledAmount":
			return "PREBILLAMOUNT";
		case "roundingAmount":
			return "ROUNDINGAMOUNT";
		case "cashCollected":
			return "CASHCOLLECTED";
		case "paidAmount":
			return "PAIDAMOUNT";
		case "totalPlusAdjustment":
			return "TOTALPLUSADJUSTMENT";
		case "totalMinusAdjustment":
			return "TOTALMINUSADJUSTMENT";
		case "underUseAmount":
			return "UNDERUSEAMOUNT";
		case "street1":
			return "STREET";
		case "street2":
			return "STREET2";
		case "houseNumber":
			return "HOUSENUMBER";
		case "zipCode":
			return "ZIPCODE";
		case "city":
			return "CITY";
		case "extraName1":
			return "EXTRANAME1";
		case "extraName2":
			return "EXTRANAME2";
		case "splitUpCode":
			return "SPLITUPCODE";
		case "splitUpDesc":
			return "SPLITUPDESCRIPTION";
		case "splitLevel":
			return "SPLITLEVEL";
		case "purchaseOrder":
			return "PURCHASEORDER";
		case "requisitionNumber":
			return "REQUISITIONNUMBER";
		case "invoiceComments":
			return "INVOICECOMMENTS";
		case "internalRemark":
			return "INTERNALREMARK";
		case "emailAddress":
			return "EMAILADDRESS";
		case "emailStatus":
			return "EMAILSTATUS";
		case "showOnWeb":
			return "SHOWONWEB";
		case "printDate":
			return "PRINTDATE";
		case "externalPrintDate":
			return "EXTERNALPRINTDATE";
		case "realCollectionType":
			return "REALCOLLECTIONTYPE";
		case "originalCollectionType":
			return "ORIGINALCOLLECTIONTYPE";
		case "paymentType":
			return "PAYMENTTYPE";
		case "sendInvoiceBy":
			return "SENDINVOICEBY";
		case "settlementRejectReason":
			return "SETTLEMENTREJECTREASON";
		case "special":
			return "SPECIAL";
		case "statementGenerated":
			return "STATEMENTGENERATED";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<InvoiceHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without a condition every header is read. Ordering by ID keeps the result order the same
		// between calls.
		String sql = "select " + TABLE_FIELDS + " from INVOICEHEADER" + (where == null ? "" : " where " + where) + " order by INVOICEHEADER_ID";
		ArrayList<InvoiceHeader> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				// Binding happens only when there is a condition, because only then does the
				// statement have placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InvoiceHeader po = new InvoiceHeader(rs.getLong(1));
				// Only the header row is read here: unlike loadInfo, no extra info and no debtor
				// details.
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// A failure goes to ExceptionHandlerServer. If that returns, the headers read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceHeader po, long sysUserID) throws Exception {
		long id = createOrStore(stmt, po, sysUserID, true);
		// This runs after the insert has given the header its ID, because the extra row is keyed
		// by that ID.
		storeExtraInfo(po);
		// This comes last because its subselects read the bill-to and delivery links just written
		// to the row.
		storeCustomerNumbersAndNames(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeader po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
		storeExtraInfo(po);
		storeCustomerNumbersAndNames(po.getID());
	}

	/** Copies number and name of the bill-to and delivery customers into the header, where exports and lists read them. */
	private void storeCustomerNumbersAndNames(long invoiceHeaderID) throws ServerArchipelException {
		// In the template the first %s is the CUSTOMER column and the second the link prefix.
		// customer.formatted("NAME", "BILLTO") gives "(select C.NAME from CUSTOMER C where
		// C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID)". A null link leaves both number and name
		// null.
		String customer = "(select C.%s from CUSTOMER C where C.CUSTOMER_ID = IH.%sCUSTOMER_LINK_ID)";
		BillingSql.update("update INVOICEHEADER IH set BILLTOCUSTOMERNUMBER = " + customer.formatted("CUSTOMERNUMBER", "BILLTO") + ", BILLTOCUSTOMERNAME = "
				+ customer.formatted("NAME", "BILLTO") + ", DELTOCUSTOMERNUMBER = " + customer.formatted("CUSTOMERNUMBER", "DELTO") + ", DELTOCUSTOMERNAME = "
				+ customer.formatted("NAME", "DELTO") + " where IH.INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** Status of a generated (not yet finalized) invoice. */
	protected static final String STATUS_GENERATED = "1";
	/** Status of a finalized invoice. */
	protected static final String STATUS_FINAL = "2";
	/** Status of a cancelled invoice. */
	protected static final String STATUS_CANCELLED = "3";
	/** Subselect of the invoice status ID for the status code bound to its placeholder. */
	protected static final String STATUS_ID_OF_CODE = "(select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'IN' and S.CODE = ?)";

	/**
	 * loadExtraInfo, storeExtraInfo's value array and its insert all share this column order.
	 * INVOICEHEADER_ID is not part of it and always goes last.
	 */
	private static final String EXTRA_INFO_FIELDS = "PAYBYCUSTOMER_LINK_ID, PAYMENTTERMSDUEDATE, PAYMENTTERMSDESCRIPTION, PAYMENTDISCOUNT, DISCOUNTDAYS, "
			+ "NETPAYMENTDAYS, OPENPAYMENTVALUEUSED, OGM, ACCEPTGIROCODELINE, LOCKANDAUTOSETTLEONRA, FORMLAYOUTCODE, INVOICECOPIES, DELTOCUSTVATNUMBER, TAXSTATUS";

	/** Reads the row of INVOICEHEADEREXTRAINFO of the header into it (payment terms, pay-by customer, tax status ...). */
	public void loadExtraInfo(InvoiceHeader ih) throws ServerArchipelException {
		// A header without an extra row is left as it is, because the reader only runs when a row
		// exists.
		BillingSql.first("select " + EXTRA_INFO_FIELDS + " from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?", rs -> {
			int idx = 1;
			long payByID = rs.getLong(idx++);
			ih.setPayByCustomer(rs.wasNull() ? null : new Customer(payByID));
			ih.setPaymentTermsDueDate(rs.getDate(idx++));
			ih.setPaymentTermsDescription(rs.getString(idx++));
			ih.setPaymentDiscount(rs.getDouble(idx++));
			ih.setPaymentDiscountDays(rs.getInt(idx++));
			ih.setNetPaymentDays(rs.getInt(idx++));
			ih.setOpenPaymentValueUsed(rs.getDouble(idx++));
			ih.setOgm(rs.getString(idx++));
			ih.setAcceptGiroCodeLine(rs.getString(idx++));
			ih.setLockAndAutoSettleOnRA("Y".equals(rs.getString(idx++)));
			ih.setFormLayoutCode(rs.getString(idx++));
			ih.setInvoiceCopies(rs.getInt(idx++));
			ih.setDeltoCustVATNumber(rs.getString(idx++));
			ih.setTaxStatus(rs.getInt(idx++));
			return ih;
		}, ih.getID());
	}

	/** Writes the extra info of the header, inserting its INVOICEHEADEREXTRAINFO row when there is none yet. */
	public void storeExtraInfo(InvoiceHeader ih) throws ServerArchipelException {
		// These values follow the SET order of the update and the EXTRA_INFO_FIELDS order of the
		// insert, with the header ID last in both. One array serves both statements, so reordering
		// either statement breaks the other.
		Object[] values = { ih.getPayByCustomer() == null ? null : ih.getPayByCustomer().getID(), ih.getPaymentTermsDueDate(),
				ih.getPaymentTermsDescription(), ih.getPaymentDiscount(), ih.getPaymentDiscountDays(), ih.getNetPaymentDays(),
				ih.getOpenPaymentValueUsed(), ih.getOgm(), ih.getAcceptGiroCodeLine(), ih.isLockAndAutoSettleOnRA(), ih.getFormLayoutCode(),
				ih.getInvoiceCopies(), ih.getDeltoCustVATNumber(), ih.getTaxStatus(), ih.getID() };
		int rows = BillingSql.update("update INVOICEHEADEREXTRAINFO set PAYBYCUSTOMER_LINK_ID = ?, PAYMENTTERMSDUEDATE = ?, PAYMENTTERMSDESCRIPTION = ?, "
				+ "PAYMENTDISCOUNT = ?, DISCOUNTDAYS = ?, NETPAYMENTDAYS = ?, OPENPAYMENTVALUEUSED = ?, OGM = ?, ACCEPTGIROCODELINE = ?, "
				+ "LOCKANDAUTOSETTLEONRA = ?, FORMLAYOUTCODE = ?, INVOICECOPIES = ?, DELTOCUSTVATNUMBER = ?, TAXSTATUS = ? where INVOICEHEADER_ID = ?", values);
		// The update runs first and the insert only when no row was touched, so the row exists
		// after the first store.
		if (rows == 0) {
			// There are 15 placeholders: the 14 EXTRA_INFO_FIELDS plus the header ID.
			BillingSql.update("insert into INVOICEHEADEREXTRAINFO (" + EXTRA_INFO_FIELDS + ", INVOICEHEADER_ID) values (" + getParams(15) + ")", values);
		}
	}

	/** Same as loadExtraInfo, for callers that only need the extra info of an already loaded header. */
	public void getInvoiceExtraInfo(InvoiceHeader ih) throws ServerArchipelException {
		loadExtraInfo(ih);
	}

	/** Fills the due date and the payment discount of the header (or statement) from its extra info. */
	public void getDiscountInfoFromIHEI(PersistentObject header) throws ServerArchipelException {
		// The object must be an InvoiceHeader; any other PersistentObject fails on this cast.
		InvoiceHeader ih = (InvoiceHeader) header;
		BillingSql.first("select PAYMENTTERMSDUEDATE, PAYMENTDISCOUNT, DISCOUNTDAYS from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?", rs -> {
			ih.setPaymentTermsDueDate(rs.getDate(1));
			ih.setPaymentDiscount(rs.getDouble(2));
			ih.setPaymentDiscountDays(rs.getInt(3));
			return ih;
		}, ih.getID());
	}

	/** Headers of INVOICEHEADER matching the condition (on the table's own columns), with their extra info, in ID order. */
	protected ArrayList<InvoiceHeader> listHeaders(String where, Object... params) throws ServerArchipelException {
		// The condition is appended unqualified, so it names INVOICEHEADER columns without an
		// alias. Its placeholders take params in order.
		ArrayList<InvoiceHeader> headers = BillingSql.list("select " + TABLE_FIELDS + " from INVOICEHEADER where " + where + " order by INVOICEHEADER_ID", rs -> {
			InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
			readDataIntoObject(rs, ih, 2);
			return ih;
		}, params);
		for (InvoiceHeader ih : headers) {
			// This runs one extra-info query per header.
			loadExtraInfo(ih);
		}
		return headers;
	}

	/** @return the header with all its columns, or null when there is none */
	protected InvoiceHeader firstHeader(String where, Object... params) throws ServerArchipelException {
		ArrayList<InvoiceHeader> headers = listHeaders(where, params);
		// When several headers match, the one with the lowest ID is returned.
		return headers.isEmpty() ? null : headers.get(0);
	}

	/** Gives the header its invoice business unit with code, description and plant. */
	protected void loadBusinessUnit(InvoiceHeader ih) throws ServerArchipelException {
		if (ih.getInvoiceBusinessUnit() == null) {
			return;
		}
		BusinessUnit bu = ih.getInvoiceBusinessUnit();
		BillingSql.first("select CODE, DESCRIPTION, PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", rs -> {
			bu.setCode(rs.getString(1));
			bu.setDescription(rs.getString(2));
			// A NULL PLANT_ID gives a Plant with ID 0, because getLong reads NULL as 0.
			bu.setPlant(new Plant(rs.getLong(3)));
			return bu;
		}, bu.getID());
	}

	/** Gives the header its debtor (the bill-to customer) with number, name, language and billing info. */
	protected void loadDebtor(InvoiceHeader ih) throws ServerArchipelException {
		// The bill-to customer comes first, else the delivery customer. With neither, ID -1 finds
		// no row and the debtor becomes null.
		long debtorID = ih.getBillToCustomer() != null ? ih.getBillToCustomer().getID() : ih.getCustomer() == null ? -1 : ih.getCustomer().getID();
		Debtor debtor = BillingSql.first("select C.CUSTOMERNUMBER, C.NAME, C.LANGUAGE_ID, C.EDIMETHOD, CBI.EMAILCONSOLIDATEDINVOICE, CBI.SENDINVOICEBYEMAIL, "
				+ "CBI.PRINTINVOICE, CBI.ATTACHINVOICECOPIES, CBI.MERGEPDF, CBI.EMAILDIRECTINVOICETO from CUSTOMER C "
				+ "left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = C.CUSTOMER_ID where C.CUSTOMER_ID = ?", rs -> {
					Debtor d = new Debtor(debtorID);
					int idx = 1;
					d.setNumber(rs.getLong(idx++));
					d.setName(rs.getString(idx++));
					d.setLanguage(new Language(rs.getLong(idx++)));
					d.setEdiMethod(rs.getInt(idx++));
					CustomerBillingInfo cbi = new CustomerBillingInfo();
					cbi.setEmailConsolidatedInvoice(rs.getInt(idx++));
					cbi.setSendInvoiceByEmail("Y".equals(rs.getString(idx++)));
					cbi.setPrintInvoice(rs.getInt(idx++));
					cbi.setAttachInvoiceCopies("Y".equals(rs.getString(idx++)));
					cbi.setMergePDF("Y".equals(rs.getString(idx++)));
					cbi.setEmailDirectInvoiceTo(rs.getInt(idx++));
					d.setCustomerBillingInfo(cbi);
					return d;
				}, debtorID);
		ih.setDebtor(debtor);
		if (ih.getCustomer() != null) {
			Long number = BillingSql.first("select CUSTOMERNUMBER from CUSTOMER where CUSTOMER_ID = ?", rs -> rs.getLong(1), ih.getCustomer().getID());
			// Only the delivery customer's number is filled; a missing customer row gives 0.
			ih.getCustomer().setNumber(number == null ? 0 : number);
		}
	}

	/** Loads the header completely and adds business unit, debtor and delivery customer number, as the exports need them. */
	protected InvoiceHeader loadForExport(long invoiceHeaderID) throws ServerArchipelException {
		// firstHeader also reads the extra info.
		InvoiceHeader ih = firstHeader("INVOICEHEADER_ID = ?", invoiceHeaderID);
		if (ih != null) {
			loadBusinessUnit(ih);
			loadDebtor(ih);
			// The billing info from loadDebtor is kept aside and put back after
			// PDCustomer.loadInfo fills the rest of the debtor.
			CustomerBillingInfo billingInfo = ih.getDebtor().getCustomerBillingInfo();
			Main.getBean(PDCustomer.class).loadInfo(ih.getDebtor());
			ih.getDebtor().setCustomerBillingInfo(billingInfo);
			// The header's own street, zip code and city make up the address. The delivery address
			// is the delivery customer's visit address.
			ih.setAddress(new Address());
			ih.getAddress().setStreet(ih.getStreet1());
			ih.getAddress().setZipCode(ih.getZipCode());
			ih.getAddress().setCity(ih.getCity());
			Long visitAddressID = ih.getCustomer() == null ? null
					: BillingSql.first("select VISITADDRESS_ID from CUSTOMER where CUSTOMER_ID = ?", rs -> rs.getLong(1), ih.getCustomer().getID());
			// The ID is -1 when there is no delivery customer or it has no visit address. Only an
			// ID above 0 is loaded.
			ih.setDeliveryAddress(new Address(visitAddressID == null ? -1 : visitAddressID));
			if (visitAddressID != null && visitAddressID > 0) {
				genericLoadInfo(ih.getDeliveryAddress());
			}
			if (ih.getContactPerson() == null) {
				// An empty contact person lets exports read it without null checks.
				ih.setContactPerson(new ContactPerson());
			} else {
				Main.getBean(PDContactPerson.class).loadInfo(ih.getContactPerson());
			}
		}
		return ih;
	}

	// ---------------------------------------------------------------- numbers

	/** @return the business unit's code, read when the object does not carry it */
	private String getBusinessUnitCode(BusinessUnit bu) throws ServerArchipelException {
		if (bu.getCode() != null) {
			// The code already on the object is used first, which saves a query.
			return bu.getCode();
		}
		return BillingSql.stringValue("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", bu.getID());
	}

	/**
	 * Gives the header the next number of this delegate's series of the business unit and stores it.
	 *
	 * @return the new number
	 */
	public long getInvoiceNumber(InvoiceHeader ih, BusinessUnit businessUnit) throws ServerArchipelException {
		// The sequence name is the prefix followed by the business unit code: prefix "SEQ_A_" and
		// code "B1" give "SEQ_A_B1". Each business unit thus numbers its own series.
		return assignNumber(ih, sequencePrefix + getBusinessUnitCode(businessUnit));
	}

	/** Gives the header the next number of the sequence (prefix followed by the code of its invoice business unit) and stores it. */
	public void updateInvoiceNumber(InvoiceHeader ih, String sequencePrefix) throws ServerArchipelException {
		// Here the parameter, not the field, gives the prefix, and the business unit is the
		// header's own invoice business unit.
		assignNumber(ih, sequencePrefix + getBusinessUnitCode(ih.getInvoiceBusinessUnit()));
	}

	private long assignNumber(InvoiceHeader ih, String sequenceName) throws ServerArchipelException {
		// The object and the row both get the number, so the header row must already exist.
		long number = getSequenceNextVal(sequenceName);
		ih.setInvoiceNumber(number);
		BillingSql.update("update INVOICEHEADER set INVOICENUMBER = ? where INVOICEHEADER_ID = ?", number, ih.getID());
		return number;
	}

	/** A sample invoice is numbered with its own ID. */
	public void updateSampleInvoiceNumber(InvoiceHeader ih) throws ServerArchipelException {
		// Only the row changes; the object keeps its old number.
		BillingSql.update("update INVOICEHEADER set INVOICENUMBER = INVOICEHEADER_ID where INVOICEHEADER_ID = ?", ih.getID());
	}

	/** A credit invoice keeps the series of the invoice it credits: the credited header's parent number is set on it. */
	public void updateCreditInvoiceSeries(InvoiceHeader ih) throws ServerArchipelException {
		if (ih.getCreditedInvoiceHeader() == null) {
			return;
		}
		// Only the object gets the number; nothing is stored.
		long creditedNumber = BillingSql.longValue("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", ih.getCreditedInvoiceHeader().getID());
		ih.setParentInvoiceHeaderNumber(creditedNumber);
	}

	/** @return the number of the header, 0 when it has none */
	public long getInvoiceNumberForInvoiceHeaderID(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.longValue("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** Stamps the finalization on the header with the session's user. */
	public void updateFinalizationSystemUserAndTimestamp(InvoiceHeader ih) throws ServerArchipelException {
		// SYSTEMUSER_ID is set, but TIMESTAMP is left as it is.
		BillingSql.update("update INVOICEHEADER set FINALIZATIONTIMESTAMP = ?, SYSTEMUSER_ID = ? where INVOICEHEADER_ID = ?",
				Timestamp.valueOf(LocalDateTime.now()), getSession().getSysUserProfile().getID(), ih.getID());
	}

	// ---------------------------------------------------------------- reading headers

	/** Loads the header after locking its row (waits for the lock). */
	public void loadWithLock(InvoiceHeader ih) throws ServerArchipelException {
		// The for update select waits until no other transaction holds the row, and keeps the lock
		// until this transaction ends. load reads the row afterwards, so it sees the last
		// committed state.
		BillingSql.list("select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ? for update", rs -> rs.getLong(1), ih.getID());
		load(ih);
	}

	/** Locks the rows of the headers; the list holds header IDs or headers. */
	public void lockInvoiceHeaders(ArrayList<?> invoices) throws ServerArchipelException {
		for (Object invoice : invoices) {
			// Each item is an InvoiceHeader or a Number; anything else fails on the cast. Rows are
			// locked one by one in list order.
			long id = invoice instanceof InvoiceHeader ? ((InvoiceHeader) invoice).getID() : ((Number) invoice).longValue();
			BillingSql.list("select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ? for update", rs -> rs.getLong(1), id);
		}
	}

	/** Locks the headers of the route control and their lines. */
	public void lockInvoiceHeadersAndLines(Long routeControlID) throws ServerArchipelException {
		// Headers are locked first, then their lines.
		BillingSql.list("select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? for update", rs -> rs.getLong(1), routeControlID);
		BillingSql.list("select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ?) "
				+ "for update", rs -> rs.getLong(1), routeControlID);
	}

	/** Fills only the debtor (bill-to customer) and the split-up code of the header. */
	public void loadOnlyDebtorAndSplitUpCode(InvoiceHeader ih) throws ServerArchipelException {
		BillingSql.first("select BILLTOCUSTOMER_LINK_ID, SPLITUPCODE, SPLITUPDESCRIPTION from INVOICEHEADER where INVOICEHEADER_ID = ?", rs -> {
			long debtorID = rs.getLong(1);
			// A NULL bill-to link leaves the header without debtor.
			ih.setDebtor(rs.wasNull() ? null : new Debtor(debtorID));
			ih.setSplitUpCode(rs.getString(2));
			ih.setSplitUpDesc(rs.getString(3));
			return ih;
		}, ih.getID());
	}

	/** Fills number, date, type, credited flag, period and customers of the header. */
	public void loadMinInfo(InvoiceHeader ih) throws ServerArchipelException {
		BillingSql.first("select INVOICENUMBER, INVOICEDATE, INVOICETYPE, DOCUMENTTYPE, CREDITED, STARTDATE, ENDDATE, DELTOCUSTOMER_LINK_ID, "
				+ "BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", rs -> {
					int idx = 1;
					ih.setInvoiceNumber(rs.getLong(idx++));
					ih.setInvoiceDate(rs.getDate(idx++));
					ih.setInvoiceType(rs.getInt(idx++));
					ih.setDocumentType(rs.getInt(idx++));
					ih.setCredited(rs.getInt(idx++));
					ih.setStartDate(rs.getDate(idx++));
					ih.setEndDate(rs.getDate(idx++));
					// Unlike readDataIntoObject there are no wasNull checks here: a NULL link
					// becomes an object with ID 0.
					ih.setCustomer(new Customer(rs.getLong(idx++)));
					ih.setBillToCustomer(new Customer(rs.getLong(idx++)));
					ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
					return ih;
				}, ih.getID());
	}

	/** @return the header of that document type with that number, or null */
	public InvoiceHeader getDocumentHeaderByNumber(long number, int documentType) throws ServerArchipelException {
		// When several headers share that number and type, the one with the lowest ID is returned.
		InvoiceHeader ih = firstHeader("INVOICENUMBER = ? and DOCUMENTTYPE = ?", number, documentType);
		if (ih != null) {
			loadBusinessUnit(ih);
			loadDebtor(ih);
		}
		return ih;
	}

	/** @return the invoice with that number */
	public InvoiceHeader getInvoiceHeaderByNumber(long invoiceNumber) throws ServerArchipelException {
		// Document type 1 is the invoice, as in the other queries of this class.
		return getDocumentHeaderByNumber(invoiceNumber, 1);
	}

	/** @return the documents of that type listed on the statement with that number, for printing */
	public List<DTOInvoiceHeaderForPrint> getInvoiceHeaderByStatementNumber(long statementNumber, int documentType) throws ServerArchipelException {
		// The path runs statement (type 2), statement lines, AR transactions, then their documents
		// of the asked type. distinct is needed because one document can have several AR
		// transactions on the statement. The inner join to CUSTOMER drops documents without a
		// bill-to customer.
		return BillingSql.list("select distinct IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.DELTOCUSTOMER_LINK_ID, C.CUSTOMERNUMBER, L.CODE "
				+ "  from INVOICEHEADER SH "
				+ "  join STATEMENTLINE SL on SL.INVOICEHEADER_ID = SH.INVOICEHEADER_ID "
				+ "  join ARTRANSACTION AR on AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID "
				+ "  join INVOICEHEADER IH on IH.INVOICEHEADER_ID = AR.INVOICEHEADER_ID "
				+ "  join CUSTOMER C on C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID "
				+ "  left outer join LANGUAGE L on L.LANGUAGE_ID = C.LANGUAGE_ID "
				+ " where SH.DOCUMENTTYPE = 2 and SH.INVOICENUMBER = ? and IH.DOCUMENTTYPE = ? "
				+ " order by IH.INVOICENUMBER", rs -> {
					DTOInvoiceHeaderForPrint dto = new DTOInvoiceHeaderForPrint(rs.getLong(1));
					dto.setInvoiceNumber(rs.getLong(2));
					dto.setInvoiceDate(rs.getDate(3));
					dto.setCustomerId(rs.getLong(4));
					dto.setDebtorNumber(rs.getLong(5));
					dto.setCustLanguageCode(rs.getString(6));
					return dto;
				}, statementNumber, documentType);
	}

	/** @return the debtor of the invoice with its billing info, as printing decides on it */
	public PersistentObject getCustomerInfoForPrint(long invoiceHeaderID) throws ServerArchipelException {
		InvoiceHeader ih = new InvoiceHeader(invoiceHeaderID);
		ih.setBillToCustomer(BillingSql.first("select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", rs -> new Customer(rs.getLong(1)),
				invoiceHeaderID));
		// No header row gives null here. A NULL link reads as customer 0 and still goes on to
		// loadDebtor.
		if (ih.getBillToCustomer() == null) {
			return null;
		}
		loadDebtor(ih);
		return ih.getDebtor();
	}

	/** @return the due date of the invoice's payment terms */
	public Date getPaymentTermsDueDate(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.first("select PAYMENTTERMSDUEDATE from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?", rs -> rs.getDate(1), invoiceHeaderID);
	}

	/** @return the credited flag of the invoice of the stop (0 when there is none) */
	public int getInvoiceCredited(long stopID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select max(CREDITED) from INVOICEHEADER where STOP_ID = ? and DOCUMENTTYPE = 1", stopID);
	}

	/** Stores the credited flag of the header. */
	public void updateCredited(long invoiceHeaderID, int credited) throws ServerArchipelException {
		BillingSql.update("update INVOICEHEADER set CREDITED = ? where INVOICEHEADER_ID = ?", credited, invoiceHeaderID);
	}

	/** @return the invoice numbers of the route controls' invoices */
	public ArrayList<Long> getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		ArrayList<Long> numbers = new ArrayList<>();
		for (RouteControl rc : routeControls) {
			// There is one query per route control. Numbers are sorted within each route control,
			// and the route controls keep the list order.
			numbers.addAll(BillingSql.list("select INVOICENUMBER from INVOICEHEADER where ROUTECONTROL_ID = ? and DOCUMENTTYPE = 1 order by INVOICENUMBER",
					rs -> rs.getLong(1), rc.getID()));
		}
		return numbers;
	}

	/** @return per invoice date the invoice number of the invoice holding the line */
	public Map<Date, Long> getInvoiceInfo(long invoiceLineID) throws ServerArchipelException {
		Map<Date, Long> info = new HashMap<>();
		// The map holds at most one entry; an unknown line gives an empty map.
		BillingSql.first("select IH.INVOICEDATE, IH.INVOICENUMBER from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
				+ "where IL.INVOICELINE_ID = ?", rs -> info.put(rs.getDate(1), rs.getLong(2)), invoiceLineID);
		return info;
	}

	/**
	 * @return the business unit the AR transaction of the invoice is posted on: the process business unit of its lines
	 *         (the one with the highest amount when useLines), else the fallback business unit
	 */
	public BusinessUnit getProcessBUForARTransaction(long invoiceHeaderID, boolean useLines, long defaultBusinessUnitID) throws ServerArchipelException {
		// longValue takes the first row, which is the business unit whose lines weigh most in
		// absolute amounts. Lines of unit 7 for 100 and -80 (weight 180) beat one line of unit 9
		// for 150.
		long buID = useLines ? BillingSql.longValue("select PROCESSINGBUSINESSUNIT_ID from INVOICELINE where INVOICEHEADER_ID = ? "
				+ "and PROCESSINGBUSINESSUNIT_ID is not null group by PROCESSINGBUSINESSUNIT_ID order by sum(abs(AMOUNT)) desc", invoiceHeaderID) : 0;
		// With no line business unit, or with useLines off, the default applies. A default of 0 or
		// less gives null.
		if (buID <= 0) {
			buID = defaultBusinessUnitID;
		}
		if (buID <= 0) {
			return null;
		}
		InvoiceHeader holder = new InvoiceHeader(invoiceHeaderID);
		holder.setInvoiceBusinessUnit(new BusinessUnit(buID));
		loadBusinessUnit(holder);
		return holder.getInvoiceBusinessUnit();
	}

	/** Reads the tax city, county and state of the (US) invoice. */
	public void loadUSInfo(InvoiceHeader ih) throws ServerArchipelException {
		InvoiceHeaderUS us = BillingSql.first("select TAXCITY_ID, TAXCOUNTY_ID, TAXSTATES_ID from INVOICEHEADERUS where INVOICEHEADER_ID = ?", rs -> {
			InvoiceHeaderUS info = new InvoiceHeaderUS(ih.getID());
			long cityID = rs.getLong(1);
			info.setTaxCity(rs.wasNull() ? null : new CityCounty(cityID));
			long countyID = rs.getLong(2);
			info.setTaxCounty(rs.wasNull() ? null : new CityCounty(countyID));
			long statesID = rs.getLong(3);
			info.setTaxStates(rs.wasNull() ? null : new States(statesID));
			return info;
		}, ih.getID());
		ih.setInvoiceHeaderUS(us);
	}

	/** Stores the tax city, county and state of the (US) invoice. */
	public void storeUS(InvoiceHeader ih) throws ServerArchipelException {
		InvoiceHeaderUS us = ih.getInvoiceHeaderUS();
		// A header without US info writes nothing.
		if (us == null) {
			return;
		}
		// One array serves both statements, so it follows the placeholder order of both: city,
		// county, state, header. The update runs first, and the insert only when no row existed.
		Object[] values = { us.getTaxCity() == null ? null : us.getTaxCity().getID(), us.getTaxCounty() == null ? null : us.getTaxCounty().getID(),
				us.getTaxStates() == null ? null : us.getTaxStates().getID(), ih.getID() };
		if (BillingSql.update("update INVOICEHEADERUS set TAXCITY_ID = ?, TAXCOUNTY_ID = ?, TAXSTATES_ID = ? where INVOICEHEADER_ID = ?", values) == 0) {
			BillingSql.update("insert into INVOICEHEADERUS (TAXCITY_ID, TAXCOUNTY_ID, TAXSTATES_ID, INVOICEHEADER_ID) values (?, ?, ?, ?)", values);
		}
	}

	/** @return the county (the city when the invoice has no county) and the state taxing the invoice */
	public TaxAuthoritiesDTO getTaxAuthorities(InvoiceHeader ih) throws ServerArchipelException {
		TaxAuthoritiesDTO dto = new TaxAuthoritiesDTO();
		// coalesce prefers the county over the city. Without an INVOICEHEADERUS row the returned
		// DTO stays empty.
		BillingSql.first("select CC.CITYCOUNTY_ID, CC.NAME, CC.TAXAUTHORITYCODE, S.STATES_ID, S.CODE, S.NAME from INVOICEHEADERUS US "
				+ "left outer join CITYCOUNTY CC on CC.CITYCOUNTY_ID = coalesce(US.TAXCOUNTY_ID, US.TAXCITY_ID) "
				+ "left outer join STATES S on S.STATES_ID = US.TAXSTATES_ID where US.INVOICEHEADER_ID = ?", rs -> {
					long countyID = rs.getLong(1);
					if (!rs.wasNull()) {
						CityCounty county = new CityCounty(countyID, rs.getString(2));
						county.setTaxAuthorityCode(rs.getString(3));
						dto.setCounty(county);
					}
					long statesID = rs.getLong(4);
					if (!rs.wasNull()) {
						States state = new States(statesID);
						state.setCode(rs.getString(5));
						state.setName(rs.getString(6));
						dto.setState(state);
					}
					return dto;
				}, ih.getID());
		return dto;
	}

	// ---------------------------------------------------------------- EDI

	/** @return what the EDI invoice still lacks (EAN numbers, contact person), empty when complete */
	public String getIncompleteEDIInformation(InvoiceHeader ih) throws ServerArchipelException {
		StringBuilder missing = new StringBuilder();
		long debtorID = ih.getDebtor() != null ? ih.getDebtor().getID() : ih.getBillToCustomer() == null ? -1 : ih.getBillToCustomer().getID();
		// A header with neither debtor nor bill-to customer checks ID -1, so both bill-to checks
		// report missing.
		if (BillingSql.stringValue("select ILNNUMBER from CUSTOMER where CUSTOMER_ID = ? and ILNNUMBER is not null", debtorID) == null) {
			missing.append("EAN number of the bill-to customer; ");
		}
		if (ih.getCustomer() != null
				&& BillingSql.stringValue("select ILNNUMBER from CUSTOMER where CUSTOMER_ID = ? and ILNNUMBER is not null", ih.getCustomer().getID()) == null) {
			missing.append("EAN number of the delivery customer; ");
		}
		if (!BillingSql.exists("select 1 from CONTACTPERSON where CUSTOMER_ID = ?", debtorID)) {
			missing.append("contact person of the bill-to customer; ");
		}
		// trim drops only the trailing space, so the text ends with ";", as in "EAN number of the
		// delivery customer;".
		return missing.toString().trim();
	}

	public boolean existsEDIInfo(InvoiceHeader ih) throws ServerArchipelException {
		return BillingSql.exists("select 1 from INVOICEHEADEREDIINFO where INVOICEHEADER_ID = ?", ih.getID());
	}

	/** Writes the EDI info of the invoice from its customers (EAN numbers, EDI method, accounting string, first contact person). */
	public void createOrUpdateEDIInfo(InvoiceHeader ih, boolean exists) throws ServerArchipelException {
		// The debtor's ID is used first. Without a debtor, the bill-to customer must be set.
		long debtorID = ih.getDebtor() != null ? ih.getDebtor().getID() : ih.getBillToCustomer().getID();
		// The values follow the placeholder order of both the update and the insert: EDI method,
		// bill-to EAN, delivery EAN, accounting string, contact person, requisition number, header
		// ID. Without a delivery customer the debtor's own EAN becomes the delivery EAN. The
		// header's accounting string wins over the customer's. The contact person is the debtor's
		// one with the lowest ID, or null when there is none.
		Object[] values = BillingSql.first("select D.EDIMETHOD, D.ILNNUMBER, C.ILNNUMBER, CEDI.ACCOUNTINGSTRING, "
				+ "(select min(CP.CONTACTPERSON_ID) from CONTACTPERSON CP where CP.CUSTOMER_ID = D.CUSTOMER_ID) "
				+ "from CUSTOMER D left outer join CUSTOMEREDIINFO CEDI on CEDI.CUSTOMER_ID = D.CUSTOMER_ID, CUSTOMER C "
				+ "where D.CUSTOMER_ID = ? and C.CUSTOMER_ID = ?", rs -> new Object[] { rs.getInt(1), rs.getString(2), rs.getString(3),
						ih.getAccountingString() != null ? ih.getAccountingString() : rs.getString(4), rs.getObject(5), ih.getRequisitionNumber(), ih.getID() },
				debtorID, ih.getCustomer() == null ? debtorID : ih.getCustomer().getID());
		// Without a debtor row nothing is written.
		if (values == null) {
			return;
		}
		if (exists) {
			BillingSql.update("update INVOICEHEADEREDIINFO set EDIMETHOD = ?, BILLTOEANNUMBER = ?, DELTOEANNUMBER = ?, ACCOUNTINGSTRING = ?, "
					+ "EDICONTACTPERSON_ID = ?, REQUISITIONNUMBER = ? where INVOICEHEADER_ID = ?", values);
		} else {
			BillingSql.update("insert into INVOICEHEADEREDIINFO (EDIMETHOD, BILLTOEANNUMBER, DELTOEANNUMBER, ACCOUNTINGSTRING, EDICONTACTPERSON_ID, "
					+ "REQUISITIONNUMBER, INVOICEHEADER_ID) values (?, ?, ?, ?, ?, ?, ?)", values);
		}
	}

	// ---------------------------------------------------------------- existing invoices

	private static final String PERIOD_OR_DATE_IN = " and ((STARTDATE is not null and STARTDATE <= ? and ENDDATE >= ?) or INVOICEDATE between ? and ?)";

	/**
	 * @return the number of a not cancelled invoice of the customer (of the business unit, -1 for all) falling in the period,
	 *         -1 when there is none
	 */
	public long existsGeneratedInvoice(long customerID, long businessUnitID, Date from, Date to) throws ServerArchipelException {
		return existsGeneratedInvoice(customerID, businessUnitID, from, to, null);
	}

	/** As above; with activities, only invoices of one of the activities count. */
	public long existsGeneratedInvoice(long customerID, long businessUnitID, Date from, Date to, ArrayList<CustomerActivities> activities)
			throws ServerArchipelException {
		// The params follow the placeholders: customer, cancelled status code, business unit twice
		// (-1 for all), then for PERIOD_OR_DATE_IN the end, start, start and end. An invoice
		// counts when its period overlaps the range (it starts by the range's end and ends by its
		// start) or, when it has no period, its date lies in the range.
		List<Object> params = new ArrayList<>(List.of(customerID, STATUS_CANCELLED, businessUnitID, businessUnitID, to, from, from, to));
		String activityCondition = "";
		if (activities != null && !activities.isEmpty()) {
			List<Long> activityIDs = new ArrayList<>();
			for (CustomerActivities ca : activities) {
				activityIDs.add(ca.getActivity().getID());
			}
			// There is one placeholder per activity ID, and the IDs are appended to params in the
			// same order after the fixed values.
			activityCondition = " and INVOICEHEADER_ID in (select API.INVOICEHEADER_ID from ACTIVITYPERINVOICE API where API.ACTIVITY_ID in ("
					+ BillingSql.marks(activityIDs) + "))";
			params.addAll(activityIDs);
		}
		// The highest number comes first. A match without a number gives 0; no match gives -1.
		Long number = BillingSql.first("select coalesce(INVOICENUMBER, 0) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and DOCUMENTTYPE = 1 "
				+ "and STATUS_ID <> " + STATUS_ID_OF_CODE + " and (? = -1 or INVOICEBUSINESSUNIT_ID = ?)" + PERIOD_OR_DATE_IN + activityCondition
				+ " order by INVOICENUMBER desc", rs -> rs.getLong(1), params.toArray());
		return number == null ? -1 : number;
	}

	/** @return whether a not cancelled invoice of the customer already exists on the route control */
	public boolean existsGeneratedInvoice(long customerID, long businessUnitID, long routeControlID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and (? = -1 or INVOICEBUSINESSUNIT_ID = ?) and ROUTECONTROL_ID = ? "
				+ "and DOCUMENTTYPE = 1 and STATUS_ID <> " + STATUS_ID_OF_CODE, customerID, businessUnitID, businessUnitID, routeControlID, STATUS_CANCELLED);
	}

	/** @return whether an invoice matches the selection */
	public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException {
		return !getCollection(sc).isEmpty();
	}

	/** @return whether a restored (credited) invoice of the customer has a credit invoice that is not finalized yet */
	public boolean existsCreditedRestoreInvWithUnsettledCredit(long customerID, long businessUnitID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from INVOICEHEADER IH join INVOICEHEADER CR on CR.CREDITEDINVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ "where IH.DELTOCUSTOMER_LINK_ID = ? and (? = -1 or IH.INVOICEBUSINESSUNIT_ID = ?) and IH.CREDITED > 0 "
				+ "and CR.STATUS_ID = " + STATUS_ID_OF_CODE, customerID, businessUnitID, businessUnitID, STATUS_GENERATED);
	}

	/** @return the customer's generated invoice in advance (type 6) of the next period, or null */
	public InvoiceHeader getGeneratedInvoiceInAdvance(long customerID, long businessUnitID, Date from, Date to, ArrayList<CustomerActivities> activities)
			throws ServerArchipelException {
		ArrayList<InvoiceHeader> inAdvance = getGeneratedInvoicesInAdvance(customerID, businessUnitID, from, to, activities);
		return inAdvance.isEmpty() ? null : inAdvance.get(0);
	}

	/** @return the customer's not cancelled invoices in advance (type 6) covering the period, newest first */
	public ArrayList<InvoiceHeader> getGeneratedInvoicesInAdvance(long customerID, long businessUnitID, Date from, Date to,
			ArrayList<CustomerActivities> activities) throws ServerArchipelException {
		List<Object> params = new ArrayList<>(List.of(customerID, STATUS_CANCELLED, businessUnitID, businessUnitID, to, from));
		String activityCondition = "";
		if (activities != null && !activities.isEmpty()) {
			List<Long> activityIDs = new ArrayList<>();
			for (CustomerActivities ca : activities) {
				activityIDs.add(ca.getActivity().getID());
			}
			activityCondition = " and INVOICEHEADER_ID in (select API.INVOICEHEADER_ID from ACTIVITYPERINVOICE API where API.ACTIVITY_ID in ("
					+ BillingSql.marks(activityIDs) + "))";
			params.addAll(activityIDs);
		}
		// STARTDATE <= ? leaves headers without a start date out, so the sort below never compares
		// a null.
		ArrayList<InvoiceHeader> headers = listHeaders("DELTOCUSTOMER_LINK_ID = ? and DOCUMENTTYPE = 1 and INVOICETYPE = 6 and STATUS_ID <> " + STATUS_ID_OF_CODE
				+ " and (? = -1 or INVOICEBUSINESSUNIT_ID = ?) and STARTDATE <= ? and ENDDATE >= ?" + activityCondition, params.toArray());
		// The newest start date comes first; getGeneratedInvoiceInAdvance takes that one.
		headers.sort((a, b) -> b.getStartDate().compareTo(a.getStartDate()));
		return headers;
	}

	/**
	 * @return the customer's latest not cancelled periodical invoice before the date (all when null), of the frequency (-1 for all) and
	 *         business unit (-1 for all); only final ones when onlyFinal; only those of the activities when given
	 */
	public InvoiceHeader getPreviousGeneratedInvoice(long customerID, long invoiceFrequencyID, Date beforeDate, boolean onlyFinal, long businessUnitID,
			ArrayList<CustomerActivities> activities, boolean includeInAdvance) throws ServerArchipelException {
		List<Object> params = new ArrayList<>(List.of(customerID, STATUS_CANCELLED, invoiceFrequencyID, invoiceFrequencyID, businessUnitID, businessUnitID));
		// Only regular invoices (type 1) count, plus invoices in advance (type 6) with
		// includeInAdvance. Credited invoices are left out.
		StringBuilder where = new StringBuilder("DELTOCUSTOMER_LINK_ID = ? and DOCUMENTTYPE = 1 and STATUS_ID <> " + STATUS_ID_OF_CODE
				+ " and (? = -1 or INVOICEFREQUENCY_ID = ?) and (? = -1 or INVOICEBUSINESSUNIT_ID = ?) and nvl(CREDITED, 0) = 0 and INVOICETYPE in (1"
				+ (includeInAdvance ? ", 6)" : ")"));
		if (beforeDate != null) {
			where.append(" and INVOICEDATE < ?");
			params.add(beforeDate);
		}
		if (onlyFinal) {
			where.append(" and STATUS_ID = " + STATUS_ID_OF_CODE);
			params.add(STATUS_FINAL);
		}
		if (activities != null && !activities.isEmpty()) {
			List<Long> activityIDs = new ArrayList<>();
			for (CustomerActivities ca : activities) {
				activityIDs.add(ca.getActivity().getID());
			}
			where.append(" and INVOICEHEADER_ID in (select API.INVOICEHEADER_ID from ACTIVITYPERINVOICE API where API.ACTIVITY_ID in (")
					.append(BillingSql.marks(activityIDs)).append("))");
			params.addAll(activityIDs);
		}
		ArrayList<InvoiceHeader> headers = listHeaders(where.toString(), params.toArray());
		InvoiceHeader latest = null;
		for (InvoiceHeader ih : headers) {
			// The latest end date wins. A header without an end date stays chosen only while no
			// header with an end date turns up. On equal end dates the lower ID stays.
			if (latest == null || (ih.getEndDate() != null && (latest.getEndDate() == null || ih.getEndDate().after(latest.getEndDate())))) {
				latest = ih;
			}
		}
		return latest;
	}

	/**
	 * @return the customer's latest other regular invoice (not cancelled) with the same split-up code, of the business unit (-1
	 *         for all) and, when given, of one of the activities; only generated ones when asked
	 */
	@SuppressWarnings("unchecked")
	public InvoiceHeader getPreviousGeneratedInvoice(long customerID, long excludedInvoiceHeaderID, String splitUpCode, boolean onlyGenerated,
			long businessUnitID, ArrayList activities) throws ServerArchipelException {
		// The params follow the placeholders: customer, excluded header, cancelled code, business
		// unit twice, split-up code.
		List<Object> params = new ArrayList<>(List.of(customerID, excludedInvoiceHeaderID, STATUS_CANCELLED, businessUnitID, businessUnitID,
				splitUpCode == null ? "" : splitUpCode));
		StringBuilder where = new StringBuilder("DELTOCUSTOMER_LINK_ID = ? and INVOICEHEADER_ID <> ? and DOCUMENTTYPE = 1 and INVOICETYPE = 1 and STATUS_ID <> "
				+ STATUS_ID_OF_CODE + " and (? = -1 or INVOICEBUSINESSUNIT_ID = ?) and nvl(SPLITUPCODE, ' ') = nvl(?, ' ')");
		if (onlyGenerated) {
			where.append(" and STATUS_ID = " + STATUS_ID_OF_CODE);
			params.add(STATUS_GENERATED);
		}
		if (activities != null && !activities.isEmpty()) {
			List<Long> activityIDs = new ArrayList<>();
			// The list is raw, so each element must be a CustomerActivities or the cast fails.
			for (Object ca : activities) {
				activityIDs.add(((CustomerActivities) ca).getActivity().getID());
			}
			where.append(" and INVOICEHEADER_ID in (select API.INVOICEHEADER_ID from ACTIVITYPERINVOICE API where API.ACTIVITY_ID in (")
					.append(BillingSql.marks(activityIDs)).append("))");
			params.addAll(activityIDs);
		}
		InvoiceHeader latest = null;
		for (InvoiceHeader ih : listHeaders(where.toString(), params.toArray())) {
			if (latest == null || (ih.getEndDate() != null && (latest.getEndDate() == null || ih.getEndDate().after(latest.getEndDate())))) {
				latest = ih;
			}
		}
		return latest;
	}

	/** The headers matching the criteria; with their lines when asked. */
	public ArrayList<InvoiceHeader> getCollection(SelectionCriteria sc, boolean withLines) throws ServerArchipelException {
		ArrayList<InvoiceHeader> headers = getCollection(sc);
		if (withLines) {
			for (InvoiceHeader ih : headers) {
				SelectionCriteria lines = new SelectionCriteria();
				lines.addCondition("invoiceHeader", 1, Long.valueOf(ih.getID()), 9);
				ih.setInvoiceLines(pdInvoiceLine.getCollection(lines));
			}
		}
		return headers;
	}

	/**
	 * Sets the amounts of the invoice from its lines (extended lines; tax 18 and rounding 14 lines out of the total excluding
	 * VAT): the amount to pay and total excluding VAT, the pre-billed amount, the plus and minus adjustments, each when asked;
	 * with the credit squeeze the bill-to customer's credit squeeze percentage is taken off the amount to pay. The header
	 * object gets the new amounts.
	 */
	public void updateInvoiceHeaderAmounts(InvoiceHeader ih, boolean updateTotals, boolean updatePreBilled, boolean updateAdjustments,
			boolean updateCreditSqueeze) throws ServerArchipelException {
		// Each extended line counts AMOUNT plus ADJUSTEDAMOUNT. sums[0] leaves line types 18 and
		// 14 out, sums[1] takes all lines, and sums[2] and sums[3] are the positive and negative
		// adjustments. Lines of 100, 21 (type 18) and 0.02 (type 14) give 100 and 121.02.
		double[] sums = BillingSql.first("select nvl(sum(case when IL.INVOICELINETYPE_ID not in (18, 14) then IL.AMOUNT + nvl(IL.ADJUSTEDAMOUNT, 0) else 0 end), 0), "
				+ "nvl(sum(IL.AMOUNT + nvl(IL.ADJUSTEDAMOUNT, 0)), 0), nvl(sum(case when IL.ADJUSTEDAMOUNT > 0 then IL.ADJUSTEDAMOUNT else 0 end), 0), "
				+ "nvl(sum(case when IL.ADJUSTEDAMOUNT < 0 then IL.ADJUSTEDAMOUNT else 0 end), 0) from INVOICELINE IL where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y'",
				rs -> new double[] { rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4) }, ih.getID());
		if (sums == null) {
			return;
		}
		double payThis = sums[1];
		if (updateCreditSqueeze) {
			double percentage = BillingSql.doubleValue("select nvl(CBI.CREDITSQUEEZEPERC, 0) from CUSTOMERBILLINGINFO CBI join INVOICEHEADER IH "
					+ "on IH.BILLTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID where IH.INVOICEHEADER_ID = ?", ih.getID());
			// A percentage of 10 turns 121.02 into 108.918.
			payThis = payThis * (1 - percentage / 100);
		}
		if (updateTotals) {
			BillingSql.update("update INVOICEHEADER set TOTALAMOUNTEXCLVAT = ?, PAYTHISAMOUNT = ? where INVOICEHEADER_ID = ?", sums[0], payThis, ih.getID());
			ih.setTotalAmountExclVAT(sums[0]);
			ih.setPayThisAmount(payThis);
		}
		if (updatePreBilled) {
			// The pre-billed amount is the pay-this amount, after any squeeze.
			BillingSql.update("update INVOICEHEADER set PREBILLAMOUNT = ? where INVOICEHEADER_ID = ?", payThis, ih.getID());
			ih.setPreBilledAmount(payThis);
		}
		if (updateAdjustments) {
			BillingSql.update("update INVOICEHEADER set TOTALPLUSADJUSTMENT = ?, TOTALMINUSADJUSTMENT = ? where INVOICEHEADER_ID = ?", sums[2], sums[3], ih.getID());
			ih.setTotalPlusAdjustment(sums[2]);
			ih.setTotalMinusAdjustment(sums[3]);
		}
	}

	/** @return the customer's latest final regular invoice of the business unit (-1 for all) ending before the date, or null */
	public InvoiceHeader getPreviousFinalInvoice(long customerID, Date beforeDate, long businessUnitID) throws ServerArchipelException {
		// ENDDATE < ? leaves headers without an end date out, so the comparison below never meets
		// a null.
		ArrayList<InvoiceHeader> headers = listHeaders("DELTOCUSTOMER_LINK_ID = ? and DOCUMENTTYPE = 1 and INVOICETYPE = 1 and STATUS_ID = " + STATUS_ID_OF_CODE
				+ " and ENDDATE < ? and (? = -1 or INVOICEBUSINESSUNIT_ID = ?) and nvl(CREDITED, 0) = 0", customerID, STATUS_FINAL, beforeDate, businessUnitID,
				businessUnitID);
		InvoiceHeader latest = null;
		for (InvoiceHeader ih : headers) {
			if (latest == null || ih.getEndDate().after(latest.getEndDate())) {
				latest = ih;
			}
		}
		return latest;
	}

	/**
	 * @return the other invoices of the same split up (customer, date, frequency and business unit) as the invoice, not cancelled
	 */
	public ArrayList<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long customerID, Date invoiceDate, long invoiceFrequencyID,
			long businessUnitID) throws ServerArchipelException {
		// The invoice itself is excluded, and only headers with a split-up code count.
		return listHeaders("INVOICEHEADER_ID <> ? and DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = ? and INVOICEFREQUENCY_ID = ? and INVOICEBUSINESSUNIT_ID = ? "
				+ "and SPLITUPCODE is not null and DOCUMENTTYPE = 1 and STATUS_ID <> " + STATUS_ID_OF_CODE, invoiceHeaderID, customerID, invoiceDate,
				invoiceFrequencyID, businessUnitID, STATUS_CANCELLED);
	}

	/** As above, limited to the invoices with that credited flag and status code. */
	public ArrayList<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long customerID, Date invoiceDate, long invoiceFrequencyID,
			long businessUnitID, int credited, String statusCode) throws ServerArchipelException {
		return listHeaders("INVOICEHEADER_ID <> ? and DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = ? and INVOICEFREQUENCY_ID = ? and INVOICEBUSINESSUNIT_ID = ? "
				+ "and SPLITUPCODE is not null and DOCUMENTTYPE = 1 and nvl(CREDITED, 0) = ? and STATUS_ID = " + STATUS_ID_OF_CODE, invoiceHeaderID, customerID,
				invoiceDate, invoiceFrequencyID, businessUnitID, credited, statusCode);
	}

	/** @return whether the invoice has finance charge lines */
	public boolean existsInvoiceLinesFinanceCharge(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 13", invoiceHeaderID);
	}

	/** The finance charges of the customer processed by the cancelled invoice (on its date) become outstanding again. */
	public void updateFinanceChargeForCancel(InvoiceHeader ih) throws ServerArchipelException {
		// Charges match on the bill-to customer and the invoice date. Every charge of that
		// customer processed on that date becomes outstanding, whichever document processed it.
		BillingSql.update("update FINANCECHARGE set DATEPROCESSED = null where CUSTOMER_LINK_ID = (select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER "
				+ "where INVOICEHEADER_ID = ?) and DATEPROCESSED = (select INVOICEDATE from INVOICEHEADER where INVOICEHEADER_ID = ?)", ih.getID(), ih.getID());
	}

	/** @return whether the Vertex quotation batch of the route control is still not completed (batch status other than 1) */
	public boolean existsInvoiceInQuotationVertexBatchControl(long routeControlID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from VERTEXBATCHCONTROL VBC join ROUTECONTROLEXTRAINFO RCEI on RCEI.VERTEXQUOTEBATCHID = VBC.BATCHID "
				+ "where RCEI.ROUTECONTROL_ID = ? and VBC.BATCHSTATUS != 1", routeControlID);
	}

	/** @return the invoices of the route control to post to Vertex: the generated ones when invoicing, else the final ones */
	/** @return the route control's invoices to send to Vertex (generated ones when invoicing, else the final ones), with their lines */
	public List<InvoiceHeader> getInvoiceHeadersForVertexBatchControl(long routeControlID, boolean isUsedForInvoicing) throws ServerArchipelException {
		ArrayList<InvoiceHeader> headers = listHeaders("ROUTECONTROL_ID = ? and DOCUMENTTYPE = 1 and STATUS_ID = " + STATUS_ID_OF_CODE, routeControlID,
				isUsedForInvoicing ? STATUS_GENERATED : STATUS_FINAL);
		for (InvoiceHeader ih : headers) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("invoiceHeader", 1, Long.valueOf(ih.getID()), 9);
			ih.setInvoiceLines(pdInvoiceLine.getCollection(sc));
		}
		return headers;
	}

	// ---------------------------------------------------------------- route control totals

	/** Per collection type (1 cash on delivery, 2 charge) the sums of the route control's invoices that are not cancelled. */
	private static final String ROUTE_CONTROL_SUMS = "select IH.REALCOLLECTIONTYPE, sum(IH.PAYTHISAMOUNT), sum(IH.TOTALPLUSADJUSTMENT), sum(IH.TOTALMINUSADJUSTMENT), "
			+ "sum(IH.CASHCOLLECTED), sum(case when RC.CUSTOMERUNDELIVERED = 'Y' then IH.PAYTHISAMOUNT else 0 end), "
			+ "sum(case when nvl(RC.CUSTOMERUNDELIVERED, 'N') = 'N' and IH.CASHCOLLECTED < IH.PAYTHISAMOUNT then IH.PAYTHISAMOUNT - IH.CASHCOLLECTED else 0 end), "
			+ "sum(IH.PREBILLAMOUNT) "
			+ "  from INVOICEHEADER IH "
			+ "  left outer join STOP ST on ST.STOP_ID = IH.STOP_ID "
			+ "  left outer join REASONCODE RC on RC.REASONCODE_ID = ST.REASONCODE_ID "
			+ " where IH.ROUTECONTROL_ID = ? and IH.DOCUMENTTYPE = 1 and IH.STATUS_ID <> " + STATUS_ID_OF_CODE;

	/** Sets the invoice sums (pay this, adjustments, collections, undelivered, delayed) of the route control from its invoices. */
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl routeControl) throws ServerArchipelException {
		fillSums(routeControl, "");
		return routeControl;
	}

	/** As fillRouteControlTotalAmountsFromInvoiceHeader, over the invoices connected to a stop of the route (the ones checked in). */
	public void fillRouteControlTotalAmountsFromInvoiceHeaderForRouteCheckIn(RouteControl routeControl) throws ServerArchipelException {
		fillSums(routeControl, " and IH.STOP_ID is not null");
	}

	/**
	 * The columns of ROUTE_CONTROL_SUMS are: 1 collection type, 2 pay this, 3 plus and 4 minus
	 * adjustments, 5 cash collected, 6 undelivered (the stop's reason code flags the customer
	 * undelivered), 7 delayed, 8 pre-billed. Delayed is the uncollected rest of delivered
	 * invoices: pay this 50 with 30 collected adds 20.
	 */
	private void fillSums(RouteControl rc, String condition) throws ServerArchipelException {
		// Everything starts at zero because a collection type without invoices yields no row and
		// must read 0.
		rc.setSumInvoicesCODPayThisAmnt(0);
		rc.setSumInvoicesChargePayThisAmnt(0);
		rc.setSumInvoicesTotalCODPlusAdj(0);
		rc.setSumInvoicesTotalCODMinusAdj(0);
		rc.setSumInvoicesTotalChargePlusAdj(0);
		rc.setSumInvoicesTotalChargeMinusAdj(0);
		rc.setSumInvoicesTotalChargeCollections(0);
		rc.setSumInvoicesTotalCODUndelivered(0);
		rc.setSumInvoicesTotalChargeUndelivered(0);
		rc.setSumInvoicesTotalCODDelayed(0);
		// The condition goes after the where clause and before group by. It must add no
		// placeholders, because only the route control and the status code are bound.
		BillingSql.list(ROUTE_CONTROL_SUMS + condition + " group by IH.REALCOLLECTIONTYPE", rs -> {
			int collectionType = rs.getInt(1);
			// Only collection types 1 and 2 are kept; rows of other types are ignored.
			if (collectionType == 1) {
				rc.setSumInvoicesCODPayThisAmnt(rs.getDouble(2));
				rc.setSumInvoicesTotalCODPlusAdj(rs.getDouble(3));
				rc.setSumInvoicesTotalCODMinusAdj(rs.getDouble(4));
				rc.setSumInvoicesTotalCODUndelivered(rs.getDouble(6));
				rc.setSumInvoicesTotalCODDelayed(rs.getDouble(7));
			} else if (collectionType == 2) {
				rc.setSumInvoicesChargePayThisAmnt(rs.getDouble(2));
				rc.setSumInvoicesTotalChargePlusAdj(rs.getDouble(3));
				rc.setSumInvoicesTotalChargeMinusAdj(rs.getDouble(4));
				rc.setSumInvoicesTotalChargeCollections(rs.getDouble(5));
				rc.setSumInvoicesTotalChargeUndelivered(rs.getDouble(6));
			}
			return collectionType;
		}, rc.getID(), STATUS_CANCELLED);
	}

	/** Stores the pre-billed and pay-this totals of the route control from its invoices; with adjustments also the adjustment totals. */
	public void updateRCPrebillAndPayThisAmount(long routeControlID, boolean withAdjustments) throws ServerArchipelException {
		// The array is indexed by collection type (1 or 2; row 0 is unused). Each row found is
		// replaced by pre-billed, pay this, plus and minus. A type without invoices stays 0.
		double[][] sums = new double[3][5];
		BillingSql.list(ROUTE_CONTROL_SUMS + " group by IH.REALCOLLECTIONTYPE", rs -> {
			int collectionType = rs.getInt(1);
			if (collectionType == 1 || collectionType == 2) {
				sums[collectionType] = new double[] { rs.getDouble(8), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4) };
			}
			return collectionType;
		}, routeControlID, STATUS_CANCELLED);
		BillingSql.update("update ROUTECONTROL set TOTALCODPREBILLED = ?, TOTALCODPAYTHISAMNT = ?, TOTALCHARGEPREBILLED = ?, TOTALCHARGEPAYTHISAMNT = ? "
				+ "where ROUTECONTROL_ID = ?", sums[1][0], sums[1][1], sums[2][0], sums[2][1], routeControlID);
		if (withAdjustments) {
			BillingSql.update("update ROUTECONTROL set TOTALCODPLUSADJ = ?, TOTALCODMINUSADJ = ?, TOTALCHARGEPLUSADJ = ?, TOTALCHARGEMINUSADJ = ? "
					+ "where ROUTECONTROL_ID = ?", sums[1][2], sums[1][3], sums[2][2], sums[2][3], routeControlID);
		}
	}

	public void updateRCPrebillAndPayThisAmount(long routeControlID) throws ServerArchipelException {
		updateRCPrebillAndPayThisAmount(routeControlID, false);
	}

	/** Recalculates the totals of the route controls of the invoices. */
	public void updateRCPrebillAndPayThisAmount(ArrayList<InvoiceHeader> invoices) throws ServerArchipelException {
		// This recalculates once per distinct route control, not once per invoice.
		for (Long routeControlID : routeControlIDs(invoices)) {
			updateRCPrebillAndPayThisAmount(routeControlID, true);
		}
	}

	/** After the visit status of a stop changed, the route control's totals follow its invoices again. */
	public void updateRouteControlAfterChangeVisitStatusForStop(long routeControlID) throws ServerArchipelException {
		updateRCPrebillAndPayThisAmount(routeControlID, true);
	}

	/** Stores all invoice-derived totals of the route controls. */
	public void updateRouteControlTotalAmountsFromInvoiceHeader(ArrayList<RouteControl> routeControls) throws ServerArchipelException {
		for (RouteControl rc : routeControls) {
			updateRCPrebillAndPayThisAmount(rc.getID(), true);
			fillSums(rc, "");
			// These values come from the fillSums call just above.
			BillingSql.update("update ROUTECONTROL set TOTALCHARGECOLLECTIONS = ?, TOTALCODDELAYED = ?, TTOTALCODUNDELIVERED = ?, TTOTALCHARGEUNDELIVERED = ? "
					+ "where ROUTECONTROL_ID = ?", rc.getSumInvoicesTotalChargeCollections(), rc.getSumInvoicesTotalCODDelayed(),
					rc.getSumInvoicesTotalCODUndelivered(), rc.getSumInvoicesTotalChargeUndelivered(), rc.getID());
		}
	}

	/** Each route control of the invoices is set back as after a cancelled invoice (PDRouteControl.updateRouteControlAfterCancelInvoice). */
	public void resetRCInvoiceStatus(ArrayList<InvoiceHeader> invoices) throws ServerArchipelException {
		for (Long routeControlID : routeControlIDs(invoices)) {
			RouteControl routeControl = new RouteControl(routeControlID);
			pdRouteControl.loadInfo(routeControl);
			pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);
		}
	}

	private List<Long> routeControlIDs(List<InvoiceHeader> invoices) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		for (InvoiceHeader ih : invoices) {
			// The ID comes from the object when it is set, otherwise from the row. 0 (no route
			// control) is skipped, and each ID is kept once, in first-seen order.
			long id = ih.getRouteControl() != null ? ih.getRouteControl().getID()
					: BillingSql.longValue("select ROUTECONTROL_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", ih.getID());
			if (id > 0 && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** Moves the invoice, and its packing notes, to the route control and stop. */
	public void updateInvoiceHeaderRouteControl(InvoiceHeader ih, RouteControl routeControl, Stop stop) throws ServerArchipelException {
		Long routeControlID = routeControl == null ? null : routeControl.getID();
		Long stopID = stop == null ? null : stop.getID();
		// A null route control or stop clears its column.
		BillingSql.update("update INVOICEHEADER set ROUTECONTROL_ID = ?, STOP_ID = ? where INVOICEHEADER_ID = ?", routeControlID, stopID, ih.getID());
		// Packing notes reached through the invoice's packing note lines follow it.
		BillingSql.update("update PACKINGNOTE set ROUTECONTROL_ID = ?, STOP_ID = ? where PACKINGNOTE_ID in (select PNL.PACKINGNOTE_ID from PACKINGNOTELINE PNL "
				+ "where PNL.INVOICEHEADER_ID = ?)", routeControlID, stopID, ih.getID());
		ih.setRouteControl(routeControl);
		ih.setStop(stop);
	}

	/** Takes the invoices with those numbers off their route control and stop; with packing notes, also their packing notes. */
	public void disconnectListOfIHFromRCAndStop(List<Long> invoiceNumbers, boolean withPackingNotes) throws ServerArchipelException {
		for (Long number : invoiceNumbers) {
			if (withPackingNotes) {
				// Detaching goes by number, so every invoice (type 1) with that number is
				// detached.
				BillingSql.update("update PACKINGNOTE set ROUTECONTROL_ID = null, STOP_ID = null where PACKINGNOTE_ID in (select PNL.PACKINGNOTE_ID "
						+ "from PACKINGNOTELINE PNL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID where IH.INVOICENUMBER = ? "
						+ "and IH.DOCUMENTTYPE = 1)", number);
			}
			BillingSql.update("update INVOICEHEADER set ROUTECONTROL_ID = null, STOP_ID = null where INVOICENUMBER = ? and DOCUMENTTYPE = 1", number);
		}
	}

	// ---------------------------------------------------------------- cancelling and deleting

	/** Sets the invoices to cancelled. */
	public void cancelInvoiceHeader(ArrayList<InvoiceHeader> invoices) throws ServerArchipelException {
		// The cancelled status is read once for all invoices, and the objects get it too.
		Status cancelled = new Status(BillingSql.longValue("select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = ?", STATUS_CANCELLED));
		for (InvoiceHeader ih : invoices) {
			BillingSql.update("update INVOICEHEADER set STATUS_ID = ? where INVOICEHEADER_ID = ?", cancelled.getID(), ih.getID());
			ih.setStatus(cancelled);
		}
	}

	/** Sets the status of the header. */
	public void updateInvoiceHeaderStatus(long invoiceHeaderID, long statusID) throws ServerArchipelException {
		BillingSql.update("update INVOICEHEADER set STATUS_ID = ? where INVOICEHEADER_ID = ?", statusID, invoiceHeaderID);
	}

	/**
	 * Releases what the invoice billed so it is billed again: route transactions, packing note lines, client delivery notes and
	 * the invoice's activities.
	 */
	public void cleanAdditionalInfo(long invoiceHeaderID) throws ServerArchipelException {
		// The subselect reads the invoice's lines, so these updates have to run while the lines
		// still exist.
		String lines = "(select IL.INVOICELINE_ID from INVOICELINE IL where IL.INVOICEHEADER_ID = ?)";
		BillingSql.update("update ROUTETRANSACTION set INVOICELINE_ID = null where INVOICELINE_ID in " + lines, invoiceHeaderID);
		BillingSql.update("update CLIENTDELIVERYNOTE set INVOICELINE_ID = null where INVOICELINE_ID in " + lines, invoiceHeaderID);
		// PACKINGNOTELINE is linked to the header directly.
		BillingSql.update("update PACKINGNOTELINE set INVOICEHEADER_ID = null where INVOICEHEADER_ID = ?", invoiceHeaderID);
		BillingSql.update("delete from ACTIVITYPERINVOICE where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** As cleanAdditionalInfo for a final invoice; with restore, the customer's cut-off date goes back before the invoice. */
	public void cleanAdditionalInfoFinal(long invoiceHeaderID, boolean restore) throws ServerArchipelException {
		if (restore) {
			restoreCutOffDate(invoiceHeaderID);
		}
		cleanAdditionalInfo(invoiceHeaderID);
	}

	/** An old final invoice keeps what it billed; only its own extra rows are removed. */
	public void cleanAdditionalInfoOldFinal(long invoiceHeaderID) throws ServerArchipelException {
		BillingSql.update("delete from ACTIVITYPERINVOICE where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** cleanAdditionalInfo for a cancelled invoice; when cancelled at settlement its cut-off date is restored too. */
	public void cleanAdditionalInfo(long invoiceHeaderID, boolean cancelInvoice) throws ServerArchipelException {
		cleanAdditionalInfoFinal(invoiceHeaderID, cancelInvoice);
	}

	/** cleanAdditionalInfo for each invoice; for credited invoices (credit) the cut-off dates are restored too. */
	public void cleanAdditionalInfo(ArrayList<InvoiceHeader> invoices, boolean credit) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			cleanAdditionalInfoFinal(ih.getID(), credit);
		}
	}

	/** The cut-off date of the customer's activities the invoice billed up to goes back to the day before the invoice's period. */
	public void restoreCutOffDate(long invoiceHeaderID) throws ServerArchipelException {
		// This applies only while the activity's cut-off date still equals the invoice's end date.
		// The cut-off date then becomes the day before the period's start, so a period starting on
		// day D gives D - 1. Invoices without a start date change nothing.
		BillingSql.update("update CUSTOMERACTIVITIES CA set CA.CUTOFFDATE = (select IH.STARTDATE - 1 from INVOICEHEADER IH where IH.INVOICEHEADER_ID = ?) "
				+ "where exists (select 1 from INVOICEHEADER IH where IH.INVOICEHEADER_ID = ? and IH.DELTOCUSTOMER_LINK_ID = CA.CUSTOMER_ID "
				+ "and IH.ENDDATE = CA.CUTOFFDATE and IH.STARTDATE is not null)", invoiceHeaderID, invoiceHeaderID);
	}

	/** The lines of the credited invoice no longer count as billed excess amounts. */
	public void updateInvoiceLineExcessAmountForCredit(long creditedInvoiceHeaderID) throws ServerArchipelException {
		BillingSql.update("delete from INVOICELINEEXCESSAMOUNT where INVOICELINE_ID in (select IL.INVOICELINE_ID from INVOICELINE IL "
				+ "where IL.INVOICEHEADER_ID = ?)", creditedInvoiceHeaderID);
	}

	/** The packing note lines of the invoice are put up again: nothing of them counts as delivered. */
	public void restorePutUpForInvoice(long invoiceHeaderID) throws ServerArchipelException {
		BillingSql.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = 0 where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** Adds the quantity to the delivered amount of the invoice's packing note lines of the product, size and finishing method. */
	public void updateDeliveredAmountForInvoice(long invoiceHeaderID, long productID, long sizeDefinitionID, long finishingMethodID, double quantity)
			throws ServerArchipelException {
		BillingSql.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = DELIVEREDAMOUNT + ? where INVOICEHEADER_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?", quantity, invoiceHeaderID, productID, sizeDefinitionID, finishingMethodID);
	}

	/** Removes the lines and the extra rows of the header before the header itself. */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Lines go through pdInvoiceLine one at a time. Then the rows referring to the header by
		// INVOICEHEADER_ID go, all before the header row.
		for (Long lineID : BillingSql.list("select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?", rs -> rs.getLong(1), id)) {
			pdInvoiceLine.remove(lineID);
		}
		// The table names are fixed here; only the ID is bound.
		for (String table : new String[] { "INVOICEHEADEREXTRAINFO", "INVOICEHEADERUS", "INVOICEHEADEREDIINFO", "ACTIVITYPERINVOICE" }) {
			BillingSql.update("delete from " + table + " where INVOICEHEADER_ID = ?", id);
		}
	}

	// ---------------------------------------------------------------- finalization and settlement

	/** The due date follows the new invoice date by the invoice's net payment days. */
	public void updateSubsetExtraInfo(long invoiceHeaderID, Date invoiceDate) throws ServerArchipelException {
		BillingSql.update("update INVOICEHEADER set INVOICEDATE = ? where INVOICEHEADER_ID = ?", invoiceDate, invoiceHeaderID);
		// This is date plus days: invoice date D with 30 net days gives D + 30. A null
		// NETPAYMENTDAYS makes the due date the invoice date.
		BillingSql.update("update INVOICEHEADEREXTRAINFO set PAYMENTTERMSDUEDATE = ? + nvl(NETPAYMENTDAYS, 0) where INVOICEHEADER_ID = ?", invoiceDate,
				invoiceHeaderID);
	}

	/** Stores what finalizing set on the invoice: number, date, status, amounts, print dates and the finalization time. */
	public void updateInvoiceForFinalizeInvoices(InvoiceHeader ih) throws ServerArchipelException {
		// FINALIZATIONTIMESTAMP and the session user are set here, while TIMESTAMP stays as it is.
		BillingSql.update("update INVOICEHEADER set INVOICENUMBER = ?, INVOICEDATE = ?, STATUS_ID = ?, PAYTHISAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, "
				+ "ROUNDINGAMOUNT = ?, PRINTDATE = ?, EXTERNALPRINTDATE = ?, FINALIZATIONTIMESTAMP = ?, SYSTEMUSER_ID = ? where INVOICEHEADER_ID = ?",
				ih.getInvoiceNumber(), ih.getInvoiceDate(), ih.getStatus() == null ? null : ih.getStatus().getID(), ih.getPayThisAmount(),
				ih.getTotalAmountExclVAT(), ih.getRoundingAmount(), ih.getPrintDate(), ih.getExternalPrintDate(), Timestamp.valueOf(LocalDateTime.now()),
				getSession().getSysUserProfile().getID(), ih.getID());
		BillingSql.update("update INVOICEHEADEREXTRAINFO set PAYMENTTERMSDUEDATE = ? where INVOICEHEADER_ID = ?", ih.getPaymentTermsDueDate(), ih.getID());
	}

	/** Stores the pay-by customer of the finalized invoice. */
	public void updateInvoiceExtraPayCustForFinalizeInvoices(InvoiceHeader ih) throws ServerArchipelException {
		BillingSql.update("update INVOICEHEADEREXTRAINFO set PAYBYCUSTOMER_LINK_ID = ? where INVOICEHEADER_ID = ?",
				ih.getPayByCustomer() == null ? null : ih.getPayByCustomer().getID(), ih.getID());
	}

	/** Stores what completing the settlement set on the invoice. */
	public void updateInvoiceForCompleteSettlement(InvoiceHeader ih) throws ServerArchipelException {
		// A completed settlement clears any earlier reject reason to 0 and records the session
		// user and the time.
		BillingSql.update("update INVOICEHEADER set STATUS_ID = ?, PAYTHISAMOUNT = ?, CASHCOLLECTED = ?, PAIDAMOUNT = ?, TOTALPLUSADJUSTMENT = ?, "
				+ "TOTALMINUSADJUSTMENT = ?, REALCOLLECTIONTYPE = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ADJUSTMENTREASON_ID = ?, SETTLEMENTREJECTREASON = 0, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?", ih.getStatus() == null ? null : ih.getStatus().getID(), ih.getPayThisAmount(),
				ih.getCashCollected(), ih.getPaidAmount(), ih.getTotalPlusAdjustment(), ih.getTotalMinusAdjustment(), ih.getRealCollectionType(),
				ih.getRouteControl() == null ? null : ih.getRouteControl().getID(), ih.getStop() == null ? null : ih.getStop().getID(),
				ih.getAdjustmentReason() == null ? null : ih.getAdjustmentReason().getID(), getSession().getSysUserProfile().getID(),
				Timestamp.valueOf(LocalDateTime.now()), ih.getID());
	}

	/** Stores why the settlement of the invoices was rejected. */
	public void updateInvoicesForSettlementRejectReason(ArrayList<InvoiceHeader> invoices, int rejectReason) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			BillingSql.update("update INVOICEHEADER set SETTLEMENTREJECTREASON = ? where INVOICEHEADER_ID = ?", rejectReason, ih.getID());
		}
	}

	/** Stores the paid amounts of the invoices. */
	public void updateInvoicesForPaidAmount(ArrayList<InvoiceHeader> invoices) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			BillingSql.update("update INVOICEHEADER set PAIDAMOUNT = ? where INVOICEHEADER_ID = ?", ih.getPaidAmount(), ih.getID());
		}
	}

	/** Marks the invoice to be locked and settled automatically on the route assistant. */
	public void setInvoiceHeaderLockAndAutoSettleOnRA(InvoiceHeader ih) throws ServerArchipelException {
		// The flag goes on the object first, so that storeExtraInfo, when no extra row exists,
		// inserts the row with 'Y'.
		ih.setLockAndAutoSettleOnRA(true);
		if (BillingSql.update("update INVOICEHEADEREXTRAINFO set LOCKANDAUTOSETTLEONRA = 'Y' where INVOICEHEADER_ID = ?", ih.getID()) == 0) {
			storeExtraInfo(ih);
		}
	}

	/** Records that the invoice was delivered on the route assistant without a signature. */
	public void updateInvoiceExtraInfoNoSignatureRA(long invoiceHeaderID) throws ServerArchipelException {
		BillingSql.update("update INVOICEHEADEREXTRAINFO set NOSIGNATURERA = 'Y' where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** Assigns the customer's wearer issues and returns not invoiced yet up to the invoice date to the invoice. */
	public void updateChanges_Customer_Wearer(long invoiceHeaderID, long customerID, Date invoiceDate) throws ServerArchipelException {
		// Only history not yet on an invoice is taken, so a later invoice never takes over rows an
		// earlier one got.
		BillingSql.update("update ISSUEHISTORY set INVOICEHEADER_ID = ? where CUSTOMER_LINK_ID = ? and INVOICEHEADER_ID is null and ASSIGNDATE <= ?",
				invoiceHeaderID, customerID, invoiceDate);
		BillingSql.update("update OUTOFCIRCULATIONHISTORY set INVOICEHEADER_ID = ? where CUSTOMER_LINK_ID = ? and INVOICEHEADER_ID is null "
				+ "and OUTOFCIRCDATE <= ?", invoiceHeaderID, customerID, invoiceDate);
	}

	/** Sets the e-mail status of the header. */
	public void updateEmailStatus(long invoiceHeaderID, int emailStatus) throws ServerArchipelException {
		BillingSql.update("update INVOICEHEADER set EMAILSTATUS = ? where INVOICEHEADER_ID = ?", emailStatus, invoiceHeaderID);
	}

	/** Sets the PDF status (1 to create, 2 created) of the header and, with a parent ID above 0, of the parent's children. */
	public void updatePdfCreatedStatus(long invoiceHeaderID, long parentInvoiceHeaderID, int pdfStatus) throws ServerArchipelException {
		// The parameters are status, header, then parent twice. A parent of 0 or less touches only
		// the header.
		BillingSql.update("update INVOICEHEADEREXTRAINFO set PDFCREATED = ? where INVOICEHEADER_ID = ? or (? > 0 and INVOICEHEADER_ID in "
				+ "(select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.PARENTINVOICEHEADER_ID = ?))", pdfStatus, invoiceHeaderID,
				parentInvoiceHeaderID, parentInvoiceHeaderID);
	}

	/** Puts the invoices (IDs) on the invoice job schedule. */
	public void updateInvoiceJob(ArrayList<?> invoiceHeaderIDs, long invoiceJobScheduleID) throws ServerArchipelException {
		for (Object id : invoiceHeaderIDs) {
			// Each ID must be a Number, or the cast fails.
			BillingSql.update("update INVOICEHEADER set INVOICEJOBSCHEDULE_ID = ? where INVOICEHEADER_ID = ?", invoiceJobScheduleID, ((Number) id).longValue());
		}
	}

	/** Stamps the print dates of the invoice and, with a parent ID above 0, of the parent's children after the Stralfors export. */
	public void updateInvoiceForStralfors(long invoiceHeaderID, long parentInvoiceHeaderID, Date printDate, Date externalPrintDate) throws ServerArchipelException {
		BillingSql.update("update INVOICEHEADER set PRINTDATE = ?, EXTERNALPRINTDATE = ? where INVOICEHEADER_ID = ? or (? > 0 and PARENTINVOICEHEADER_ID = ?)",
				printDate, externalPrintDate, invoiceHeaderID, parentInvoiceHeaderID, parentInvoiceHeaderID);
	}

	/** Stamps the export to Rotaform (external print date) and to Docuware of the invoice and, with a parent ID above 0, of its children. */
	public void updateInvoicesForRotaFormAndDocuware(long invoiceHeaderID, long parentInvoiceHeaderID, Date exportDate, boolean rotaform, boolean docuware)
			throws ServerArchipelException {
		String which = " where INVOICEHEADER_ID = ? or (? > 0 and PARENTINVOICEHEADER_ID = ?)";
		if (rotaform) {
			BillingSql.update("update INVOICEHEADER set EXTERNALPRINTDATE = ?" + which, exportDate, invoiceHeaderID, parentInvoiceHeaderID, parentInvoiceHeaderID);
		}
		if (docuware) {
			BillingSql.update("update INVOICEHEADER set EXPORTDOCUWARE = ?" + which, exportDate, invoiceHeaderID, parentInvoiceHeaderID, parentInvoiceHeaderID);
		}
	}

	/** The invoices on the statement get the statement's due date. */
	public void updateDueDateForInvoicesAfterGenerateStatement(Date cutOffDate, Customer customer, long statementHeaderID) throws ServerArchipelException {
		// The params are: statement header (source of the due date), statement header (its lines),
		// customer, cut-off. Only invoices of that bill-to customer dated up to the cut-off get
		// the due date.
		BillingSql.update("update INVOICEHEADEREXTRAINFO IHEI set IHEI.PAYMENTTERMSDUEDATE = (select S.PAYMENTTERMSDUEDATE from INVOICEHEADEREXTRAINFO S "
				+ "where S.INVOICEHEADER_ID = ?) where IHEI.INVOICEHEADER_ID in (select AR.INVOICEHEADER_ID from STATEMENTLINE SL join ARTRANSACTION AR "
				+ "on AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID join INVOICEHEADER IH on IH.INVOICEHEADER_ID = AR.INVOICEHEADER_ID where SL.INVOICEHEADER_ID = ? "
				+ "and IH.BILLTOCUSTOMER_LINK_ID = ? and IH.INVOICEDATE <= ?)", statementHeaderID, statementHeaderID, customer.getID(), cutOffDate);
	}

	/** @return the number of the first customer of the list with a not finalized invoice dated up to the cut-off date, 0 when none */
	public long getCustomerWithNotSettledInvoice(ArrayList<Long> customerIDs, Date cutOffDate) throws ServerArchipelException {
		// An empty list would produce "in ()", which is not valid SQL.
		if (customerIDs.isEmpty()) {
			return 0;
		}
		return BillingSql.longValue("select min(C.CUSTOMERNUMBER) from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID "
				+ "where IH.DOCUMENTTYPE = 1 and IH.INVOICEDATE <= ? and IH.STATUS_ID = " + STATUS_ID_OF_CODE + " and IH.BILLTOCUSTOMER_LINK_ID in ("
				+ BillingSql.marks(customerIDs) + ")", BillingSql.params(customerIDs, cutOffDate, STATUS_GENERATED));
	}

	// ---------------------------------------------------------------- statements

	/** @return the open amount of the statement's debit transactions dated between daysFrom and daysTo days before the statement */
	public double getOldTransactionsAmountByDays(long statementNumber, int daysFrom, int daysTo) throws ServerArchipelException {
		// The window is later than daysFrom days and no later than daysTo days before the
		// statement date, so daysFrom must exceed daysTo. With 60 and 30, whole dates from 59 back
		// to 30 days before the statement count. Only debits count, each for AMOUNT minus
		// TOTALAPPLIEDAMOUNT.
		return BillingSql.doubleValue("select sum(AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT) from INVOICEHEADER SH join STATEMENTLINE SL on SL.INVOICEHEADER_ID = SH.INVOICEHEADER_ID "
				+ "join ARTRANSACTION AR on AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID where SH.DOCUMENTTYPE = 2 and SH.INVOICENUMBER = ? "
				+ "and AR.DEBITCREDIT = 'D' and AR.ARTRANSACTIONDATE > SH.INVOICEDATE - cast(? as integer) and AR.ARTRANSACTIONDATE <= SH.INVOICEDATE - cast(? as integer)", statementNumber,
				daysFrom, daysTo);
	}

	/** @return the balance of the bill-to (and delivery) customer's last statement before the date, 0 without one */
	public double getPreviousBalanceForStatement(Date statementDate, Customer billToCustomer, Customer delToCustomer) throws ServerArchipelException {
		// The newest statement before the date gives the balance. A delivery customer of -1 means
		// any.
		return BillingSql.doubleValue("select PAYTHISAMOUNT from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ? "
				+ "and (? = -1 or DELTOCUSTOMER_LINK_ID = ?) and INVOICEDATE < ? order by INVOICEDATE desc", billToCustomer.getID(),
				delToCustomer == null ? -1 : delToCustomer.getID(), delToCustomer == null ? -1 : delToCustomer.getID(), statementDate);
	}

	/** @return the statement with that number, as exported */
	public PersistentObject getStatementInfoForExport(Long statementNumber) throws ServerArchipelException {
		return getDocumentHeaderByNumber(statementNumber, 2);
	}

	/** @return the numbers of the statements of the plant whose PDF is still to be made (status 1 only when onlyToCreate) */
	public List<Long> getStatementsForExportToPdf(long plantID, boolean onlyToCreate) throws ServerArchipelException {
		// onlyToCreate is compared with 'N'. When it is off, headers with no PDF status yet are
		// included as well.
		return BillingSql.list("select IH.INVOICENUMBER from INVOICEHEADER IH join INVOICEHEADEREXTRAINFO IHEI on IHEI.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID where IH.DOCUMENTTYPE = 2 and BU.PLANT_ID = ? "
				+ "and (IHEI.PDFCREATED = 1 or (? = 'N' and nvl(IHEI.PDFCREATED, 0) = 0)) order by IH.INVOICENUMBER", rs -> rs.getLong(1), plantID, onlyToCreate);
	}

	// ---------------------------------------------------------------- exports

	/** @return the header loaded for export: all columns, business unit with plant, debtor with billing info */
	public PersistentObject getInvoiceInfoForExport(PersistentObject header) throws ServerArchipelException {
		return loadForExport(header.getID());
	}

	/** As getInvoiceInfoForExport; with useDeliveryEmail a header without e-mail address gets the delivery customer's one. */
	public PersistentObject getInvoiceInfoForExport(PersistentObject header, boolean useDeliveryEmail) throws ServerArchipelException {
		InvoiceHeader ih = loadForExport(header.getID());
		// Only a null or empty address is replaced.
		if (ih != null && useDeliveryEmail && (ih.getEmailAddress() == null || ih.getEmailAddress().isEmpty()) && ih.getCustomer() != null) {
			ih.setEmailAddress(BillingSql.stringValue("select EMAIL from CUSTOMER where CUSTOMER_ID = ?", ih.getCustomer().getID()));
		}
		return ih;
	}

	/** @return the header loaded for printing */
	public InvoiceHeader getInvoiceInfoForPrinting(long invoiceHeaderID, int copies) throws ServerArchipelException {
		InvoiceHeader ih = loadForExport(invoiceHeaderID);
		// A negative copy count keeps the stored one.
		if (ih != null && copies >= 0) {
			ih.setInvoiceCopies(copies);
		}
		return ih;
	}

	/** @return the client invoice loaded for export with its client */
	public PersistentObject getClientInvoiceInfoForExport(InvoiceHeader header) throws ServerArchipelException {
		InvoiceHeader ih = loadForExport(header.getID());
		if (ih != null) {
			ih.setInvoiceHeaderClient(BillingSql.first("select IHC.CLIENT_LINK_ID, IHC.SENDINVOICETO, IHC.CLIENTINVOICETYPE, IHC.PAIDDATE, CL.CLIENTTYPE "
					+ "from INVOICEHEADERCLIENT IHC left outer join CLIENT CL on CL.CLIENT_ID = IHC.CLIENT_LINK_ID where IHC.INVOICEHEADER_ID = ?", rs -> {
						InvoiceHeaderClient client = new InvoiceHeaderClient(ih.getID());
						// A NULL CLIENT_LINK_ID gives a Client with ID 0.
						client.setClient(new Client(rs.getLong(1)));
						client.setSendInvoiceTo(rs.getInt(2));
						client.setClientInvoiceType(rs.getInt(3));
						client.setPaidDate(rs.getDate(4));
						client.setClientType(rs.getInt(5));
						return client;
					}, ih.getID()));
		}
		return ih;
	}

	/**
	 * The inner joins keep only headers with both a bill-to and a delivery customer. min(EMAIL)
	 * takes the alphabetically first contact e-mail. The client number subselect must find at most
	 * one row. A missing parent reads as 0.
	 */
	private static final String EXPORT_DTO_SELECT = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.DOCUMENTTYPE, nvl(IH.PARENTINVOICEHEADER_ID, 0), "
			+ "D.CUSTOMER_ID, D.CUSTOMERNUMBER, D.NAME, D.EMAIL, (select min(CP.EMAIL) from CONTACTPERSON CP where CP.CUSTOMER_ID = D.CUSTOMER_ID), "
			+ "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.EMAIL, (select min(CP.EMAIL) from CONTACTPERSON CP where CP.CUSTOMER_ID = C.CUSTOMER_ID), "
			+ "(select CP.EMAIL from CONTACTPERSON CP where CP.CONTACTPERSON_ID = IH.CONTACTPERSON_ID), CBI.ATTACHINVOICECOPIES, CBI.EMAILDIRECTINVOICETO, "
			+ "CBI.MERGEPDF, (select CL.CLIENTNUMBER from INVOICEHEADERCLIENT IHC join CLIENT CL on CL.CLIENT_ID = IHC.CLIENT_LINK_ID "
			+ "where IHC.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) "
			+ "  from INVOICEHEADER IH "
			+ "  join CUSTOMER D on D.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID "
			+ "  join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
			+ "  left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = D.CUSTOMER_ID ";

	/**
	 * @return with byInvoiceHeaderID the header with that ID, else the invoices listed on the statement with that number, with the
	 *         addresses their e-mails go to
	 */
	public List<DTOInvoiceHeaderForExport> getInvoicesInfoForExport(long idOrStatementNumber, boolean byInvoiceHeaderID) throws ServerArchipelException {
		// With a statement number only its invoices (type 1) are returned, not the statement
		// itself.
		String where = byInvoiceHeaderID ? " where IH.INVOICEHEADER_ID = ?"
				: " where IH.INVOICEHEADER_ID in (select AR.INVOICEHEADER_ID from INVOICEHEADER SH join STATEMENTLINE SL on SL.INVOICEHEADER_ID = SH.INVOICEHEADER_ID "
						+ "join ARTRANSACTION AR on AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID where SH.DOCUMENTTYPE = 2 and SH.INVOICENUMBER = ?) and IH.DOCUMENTTYPE = 1";
		return BillingSql.list(EXPORT_DTO_SELECT + where + " order by IH.INVOICENUMBER", rs -> {
			int idx = 1;
			DTOInvoiceHeaderForExport dto = new DTOInvoiceHeaderForExport(rs.getLong(idx++));
			dto.setInvoiceNumber(rs.getLong(idx++));
			dto.setInvoiceDate(rs.getDate(idx++));
			dto.setDocumentType(rs.getInt(idx++));
			dto.setParentInvoiceHeaderID(rs.getLong(idx++));
			dto.setDebtorId(rs.getLong(idx++));
			dto.setDebtorNumber(rs.getLong(idx++));
			dto.setDebtorName(rs.getString(idx++));
			dto.setDebtorEmail(rs.getString(idx++));
			dto.setDebtorContactPersonEmail(rs.getString(idx++));
			dto.setCustomerId(rs.getLong(idx++));
			dto.setCustomerNumber(rs.getLong(idx++));
			dto.setCustomerEmail(rs.getString(idx++));
			dto.setCustomerContactPersonEmail(rs.getString(idx++));
			dto.setContactPersonEmail(rs.getString(idx++));
			dto.setCustBillingInfoAttachInvoiceCopies("Y".equals(rs.getString(idx++)));
			dto.setCustBillingInfoEmailDirectInvoiceTo(rs.getInt(idx++));
			dto.setCustBillingInfoMergePDF("Y".equals(rs.getString(idx++)));
			dto.setIhClientNumber(rs.getLong(idx++));
			return dto;
		}, idOrStatementNumber);
	}

	/** Headers of the plant's business units matching the condition, loaded for export. */
	private ArrayList<InvoiceHeader> listForExport(String where, Object... params) throws ServerArchipelException {
		ArrayList<InvoiceHeader> headers = listHeaders(where, params);
		for (InvoiceHeader ih : headers) {
			loadBusinessUnit(ih);
			loadDebtor(ih);
		}
		return headers;
	}

	/**
	 * There are two placeholders, both bound to the plant; -1 means all plants.
	 */
	private static final String OF_PLANT = "(? = -1 or INVOICEBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?))";

	/**
	 * @return the final documents of the type of the plant whose PDF is ready to be e-mailed (e-mail status 1) and whose debtor
	 *         gets them by e-mail, with their contact persons; direct
	 *         invoices (frequency 0) or periodical ones
	 */
	public ArrayList<InvoiceHeader> getInvoicesReadyToSend(long plantID, int documentType, boolean directInvoices) throws ServerArchipelException {
		// The column name is chosen from these constants only.
		String byEmail = documentType == 2 ? "CBI.SENDSTATEMENTBYEMAIL" : directInvoices ? "CBI.SENDDIRECTINVOICEBYEMAIL" : "CBI.SENDINVOICEBYEMAIL";
		// The params are: document type, final code, plant twice, direct flag twice. With direct,
		// only frequency 0 counts. Without it, invoices (type 1) of frequency 0 are left out, and
		// other document types are not affected by that second test.
		ArrayList<InvoiceHeader> headers = listForExport("DOCUMENTTYPE = ? and EMAILSTATUS = 1 and STATUS_ID = " + STATUS_ID_OF_CODE + " and " + OF_PLANT
				+ " and (? = 'N' or INVOICEFREQUENCY_ID = 0) and (? = 'Y' or documentType <> 1 or INVOICEFREQUENCY_ID <> 0) "
				+ "and BILLTOCUSTOMER_LINK_ID in (select CBI.CUSTOMER_ID from CUSTOMERBILLINGINFO CBI where " + byEmail + " = 'Y')", documentType, STATUS_FINAL,
				plantID, plantID, directInvoices, directInvoices);
		for (InvoiceHeader ih : headers) {
			if (ih.getContactPerson() != null) {
				Main.getBean(PDContactPerson.class).loadInfo(ih.getContactPerson());
			}
		}
		return headers;
	}

	/**
	 * @return the invoices numbered (or, onlyConsolidated, the children of the consolidated invoices numbered) in the range, filtered on the
	 *         given values (-1 or null for all); the layout flags concern the printed lines and do not narrow the headers
	 */
	public ArrayList<InvoiceHeader> getConsolidatedInvoicesToPrint(List<Long> invoiceHeaderIDs, int invoiceType, long invoiceFrequencyID, int updateType,
			long customerID, long firstInvoiceNumber, long lastInvoiceNumber, Date firstInvoiceDate, Date lastInvoiceDate, long statusID,
			boolean invoicePerProduct, boolean compressed, boolean withFreights, boolean onlyFreights, boolean onlyConsolidated, int businessGroup)
			throws ServerArchipelException {
		// The params follow the placeholder order. With onlyConsolidated the number range binds to
		// the parents' numbers.
		List<Object> params = new ArrayList<>(List.of(invoiceType, invoiceType, invoiceFrequencyID, invoiceFrequencyID, customerID, customerID, statusID,
				statusID, firstInvoiceNumber, lastInvoiceNumber));
		StringBuilder where = new StringBuilder("DOCUMENTTYPE = 1 and (? = -1 or INVOICETYPE = ?) and (? = -1 or INVOICEFREQUENCY_ID = ?) "
				+ "and (? = -1 or BILLTOCUSTOMER_LINK_ID = ?) and (? = -1 or STATUS_ID = ?) and ");
		where.append(onlyConsolidated
				? "PARENTINVOICEHEADER_ID in (select P.INVOICEHEADER_ID from INVOICEHEADER P where P.INVOICENUMBER between ? and ? and P.DOCUMENTTYPE = 1)"
				: "INVOICENUMBER between ? and ?");
		// The date filter applies only when both dates are given.
		if (firstInvoiceDate != null && lastInvoiceDate != null) {
			where.append(" and INVOICEDATE between ? and ?");
			params.add(firstInvoiceDate);
			params.add(lastInvoiceDate);
		}
		if (invoiceHeaderIDs != null && !invoiceHeaderIDs.isEmpty()) {
			where.append(" and INVOICEHEADER_ID in (").append(BillingSql.marks(invoiceHeaderIDs)).append(")");
			params.addAll(invoiceHeaderIDs);
		}
		return listForExport(where.toString(), params.toArray());
	}

	/**
	 * Headers without an extra row are never selected, because the subselect needs one. PDF status
	 * 2 means the PDF was created.
	 */
	private static final String PDF_NOT_CREATED = "nvl(EMAILSTATUS, 0) = 0 and INVOICEHEADER_ID in (select IHEI.INVOICEHEADER_ID from INVOICEHEADEREXTRAINFO IHEI where nvl(IHEI.PDFCREATED, 0) <> 2)";

	/**
	 * @return the final invoices without PDF yet (e-mail status 0: the e-mail process sets 1 once it made it) whose debtor gets them by
	 *         e-mail: of the route control (-1 for all) and plant (-1 for all), only direct ones (frequency 0) when asked, credit invoices
	 *         only with includeCredits
	 */
	public List<InvoiceHeader> getInvoicesToExportToPDF(long routeControlID, boolean directInvoices, long plantID, boolean includeCredits)
			throws ServerArchipelException {
		return listForExport("DOCUMENTTYPE = 1 and STATUS_ID = " + STATUS_ID_OF_CODE + " and (? = -1 or ROUTECONTROL_ID = ?) and " + OF_PLANT
				+ " and (? = 'N' or INVOICEFREQUENCY_ID = 0) and (? = 'Y' or INVOICETYPE <> 2) and " + PDF_NOT_CREATED
				+ " and BILLTOCUSTOMER_LINK_ID in (select CBI.CUSTOMER_ID from CUSTOMERBILLINGINFO CBI where CBI.SENDINVOICEBYEMAIL = 'Y' "
				+ "or CBI.SENDDIRECTINVOICEBYEMAIL = 'Y')", STATUS_FINAL, routeControlID, routeControlID, plantID, plantID, directInvoices, includeCredits);
	}

	public List<InvoiceHeader> getInvoicesToExportToPDF(Long routeControlID, boolean directInvoices) throws ServerArchipelException {
		return getInvoicesToExportToPDF(routeControlID.longValue(), directInvoices, -1, false);
	}

	/** @return the final client invoices (document type 3) without PDF yet */
	public List<InvoiceHeader> getClientInvoicesToExportToPDF() throws ServerArchipelException {
		return listForExport("DOCUMENTTYPE = 3 and STATUS_ID = " + STATUS_ID_OF_CODE + " and " + PDF_NOT_CREATED, STATUS_FINAL);
	}

	/** @return the invoices of the plant marked to get a PDF (PDF status 1) */
	public List<InvoiceHeader> getInvoicesNeedToCreatePDF(long plantID) throws ServerArchipelException {
		return listForExport("DOCUMENTTYPE = 1 and " + OF_PLANT + " and INVOICEHEADER_ID in (select IHEI.INVOICEHEADER_ID from INVOICEHEADEREXTRAINFO IHEI "
				+ "where IHEI.PDFCREATED = 1)", plantID, plantID);
	}

	/** @return the final invoices of the invoice job schedule (-1 for all) and number range (-1 for open) not printed by Stralfors yet */
	public ArrayList<DTOInvoiceHeaderForExportStralfors> getInvoicesForStralforsExportDTO(int firstInvoiceNumber, int lastInvoiceNumber,
			long invoiceJobScheduleID) throws ServerArchipelException {
		// -1 leaves a bound open. A NULL pay-by customer reads as 0, which fromDTOToInvoiceHeader
		// treats as having no pay-by customer.
		return BillingSql.list("select IH.INVOICEHEADER_ID, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, IH.PAYTHISAMOUNT, IH.TOTALAMOUNTEXCLVAT, "
				+ "IHEI.PAYMENTTERMSDUEDATE, IHEI.PAYBYCUSTOMER_LINK_ID from INVOICEHEADER IH left outer join INVOICEHEADEREXTRAINFO IHEI "
				+ "on IHEI.INVOICEHEADER_ID = IH.INVOICEHEADER_ID where IH.DOCUMENTTYPE = 1 and IH.PRINTDATE is null and IH.STATUS_ID = " + STATUS_ID_OF_CODE
				+ " and (? = -1 or IH.INVOICEJOBSCHEDULE_ID = ?) and (? = -1 or IH.INVOICENUMBER >= ?) and (? = -1 or IH.INVOICENUMBER <= ?) "
				+ "order by IH.INVOICENUMBER", rs -> {
					DTOInvoiceHeaderForExportStralfors dto = new DTOInvoiceHeaderForExportStralfors(rs.getLong(1));
					dto.setInvoiceDate(rs.getDate(2));
					dto.setStartDate(rs.getDate(3));
					dto.setEndDate(rs.getDate(4));
					dto.setPaythisamount(rs.getDouble(5));
					dto.setTotalamountexclvat(rs.getDouble(6));
					dto.setPaymenttermsduedate(rs.getDate(7));
					dto.setPaybycustomer_link_id(rs.getLong(8));
					return dto;
				}, STATUS_FINAL, invoiceJobScheduleID, invoiceJobScheduleID, firstInvoiceNumber, firstInvoiceNumber, lastInvoiceNumber, lastInvoiceNumber);
	}

	/** @return the header of the DTO loaded for export, with the DTO's amounts and dates */
	public InvoiceHeader fromDTOToInvoiceHeader(DTOInvoiceHeaderForExportStralfors dto) throws ServerArchipelException {
		InvoiceHeader ih = loadForExport(dto.getID());
		if (ih != null) {
			// The DTO's dates and amounts overwrite the ones just loaded.
			ih.setInvoiceDate(dto.getInvoiceDate());
			ih.setStartDate(dto.getStartDate());
			ih.setEndDate(dto.getEndDate());
			ih.setPayThisAmount(dto.getPaythisamount());
			ih.setTotalAmountExclVAT(dto.getTotalamountexclvat());
			ih.setPaymentTermsDueDate(dto.getPaymenttermsduedate());
			if (dto.getPaybycustomer_link_id() > 0) {
				ih.setPayByCustomer(new Customer(dto.getPaybycustomer_link_id()));
			}
		}
		return ih;
	}

	public InvoiceHeader getInvoiceInfoForStralforsExport(long invoiceHeaderID) throws ServerArchipelException {
		return loadForExport(invoiceHeaderID);
	}

	/**
	 * @return the children of the consolidated invoice ordered by delivery customer, with customer number, name and default business
	 *         unit (division), for the front page; the language is the debtor's, for the texts the caller prints
	 */
	public ArrayList<InvoiceHeader> getChildFrontPageInfoForStralforsExport(long parentInvoiceHeaderID, Language language) throws ServerArchipelException {
		// A parent whose PARENTINVOICEHEADER_ID is its own ID is left out of its children.
		ArrayList<InvoiceHeader> children = listHeaders("PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", parentInvoiceHeaderID, parentInvoiceHeaderID);
		for (InvoiceHeader child : children) {
			if (child.getCustomer() != null) {
				Customer customer = child.getCustomer();
				BillingSql.first("select C.CUSTOMERNUMBER, C.NAME, C.DEFAULTBUSINESSUNIT_ID, BU.DIVISION_ID from CUSTOMER C left outer join BUSINESSUNIT BU "
						+ "on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where C.CUSTOMER_ID = ?", rs -> {
							customer.setNumber(rs.getLong(1));
							customer.setName(rs.getString(2));
							// A NULL default business unit or division reads as ID 0.
							BusinessUnit bu = new BusinessUnit(rs.getLong(3));
							bu.setDivision(new Division(rs.getLong(4)));
							customer.setDefaultBU(bu);
							return customer;
						}, customer.getID());
			}
		}
		// The order is ascending by customer number; children without a customer sort as 0, first.
		// List.sort is stable, so equal numbers keep their ID order.
		children.sort((a, b) -> Long.compare(a.getCustomer() == null ? 0 : a.getCustomer().getNumber(), b.getCustomer() == null ? 0 : b.getCustomer().getNumber()));
		return children;
	}

	/** @return the children of the consolidated invoice, loaded for export */
	public ArrayList<InvoiceHeader> getAllChildsForPayByDeatilStralforsExport(long parentInvoiceHeaderID) throws ServerArchipelException {
		return listForExport("PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", parentInvoiceHeaderID, parentInvoiceHeaderID);
	}

	/** @return the general remark (comments) of the invoice */
	public String getGeneralInvoiceRemark(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.stringValue("select INVOICECOMMENTS from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** @return how many children of the consolidated invoice are invoices in advance (type 6) */
	public int hasChildInvoiceInAdvance(long parentInvoiceHeaderID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(1) from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? and INVOICETYPE = 6", parentInvoiceHeaderID);
	}

	/** @return whether the customer wants the appendix type with its invoices */
	public boolean isInvoiceAppendixDefinedForCustomer(long customerID, int appendixType) throws ServerArchipelException {
		return BillingSql.exists("select 1 from CUSTOMERINVOICEAPPENDIX where CUSTOMER_ID = ? and INVOICEAPPENDIXTYPE = ?", customerID, appendixType);
	}

	/**
	 * @return the appendixes printed with the invoice: those its debtor (or, forDeliveryCustomer, its delivery customer) wants, of the type (0
	 *         for all); with the children's customers too when withChildren; only those with a report definition when onlyDefined
	 */
	public ArrayList<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceHeaderID, int appendixType, boolean forDeliveryCustomer,
			boolean withChildren, boolean onlyDefined) throws ServerArchipelException {
		String customerColumn = forDeliveryCustomer ? "IH.DELTOCUSTOMER_LINK_ID" : "IH.BILLTOCUSTOMER_LINK_ID";
		// The params are: header, withChildren (compared with 'Y'), header, type twice (0 for
		// all), onlyDefined (compared with 'N').
		return BillingSql.list("select IA.INVOICEAPPENDIX_ID, IA.INVOICEAPPENDIXTYPE from INVOICEAPPENDIX IA where IA.INVOICEAPPENDIXTYPE in "
				+ "(select CIA.INVOICEAPPENDIXTYPE from CUSTOMERINVOICEAPPENDIX CIA join INVOICEHEADER IH on CIA.CUSTOMER_ID = " + customerColumn
				+ " where IH.INVOICEHEADER_ID = ? or (? = 'Y' and IH.PARENTINVOICEHEADER_ID = ?)) and (? = 0 or IA.INVOICEAPPENDIXTYPE = ?) "
				+ "and (? = 'N' or exists (select 1 from INVOICEAPPENDIXDEFINITION IAD where IAD.INVOICEAPPENDIXTYPE = IA.INVOICEAPPENDIXTYPE)) "
				+ "order by IA.INVOICEAPPENDIXTYPE", rs -> {
					InvoiceAppendix appendix = new InvoiceAppendix(rs.getLong(1));
					appendix.setInvoiceAppendixType(rs.getInt(2));
					return appendix;
				}, invoiceHeaderID, withChildren, invoiceHeaderID, appendixType, appendixType, onlyDefined);
	}

	/** @return per client delivery note billed on the invoice: client number, client name, note number, delivery date and line amount */
	public ArrayList<Object[]> getAdditionalPwbDataForInvoiceAppendix(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.list("select CL.CLIENTNUMBER, CL.NAME, CDN.CLIENTDELIVERYNOTENUMBER, CDN.DELIVERYDATE, IL.AMOUNT from CLIENTDELIVERYNOTE CDN "
				+ "join INVOICELINE IL on IL.INVOICELINE_ID = CDN.INVOICELINE_ID join CLIENT CL on CL.CLIENT_ID = CDN.CLIENT_LINK_ID "
				+ "where IL.INVOICEHEADER_ID = ? order by CL.CLIENTNUMBER, CDN.DELIVERYDATE", rs -> new Object[] { rs.getLong(1), rs.getString(2),
						rs.getLong(3), rs.getDate(4), rs.getDouble(5) }, invoiceHeaderID);
	}

	/** @return the parent invoices to export to Docuware: final, not exported yet */
	public ArrayList<Long> getAllInvoicesForDocuwareExport() throws ServerArchipelException {
		// A parent has no parent of its own, or a parent ID pointing at itself.
		return BillingSql.list("select INVOICEHEADER_ID from INVOICEHEADER where DOCUMENTTYPE = 1 and EXPORTDOCUWARE is null and STATUS_ID = " + STATUS_ID_OF_CODE
				+ " and (nvl(PARENTINVOICEHEADER_ID, 0) = 0 or PARENTINVOICEHEADER_ID = INVOICEHEADER_ID) order by INVOICENUMBER", rs -> rs.getLong(1),
				STATUS_FINAL);
	}

	/** @return the children of the consolidated invoice, loaded for export */
	public ArrayList<InvoiceHeader> getChildInvoicesRotaformExport(long parentInvoiceHeaderID) throws ServerArchipelException {
		return listForExport("PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", parentInvoiceHeaderID, parentInvoiceHeaderID);
	}

	public InvoiceHeader getInvoiceInfoForDocuware(long invoiceHeaderID) throws ServerArchipelException {
		return loadForExport(invoiceHeaderID);
	}

	/** @return the invoices of the job schedule and business unit: the final ones when finalized, else the generated ones */
	public ArrayList<InvoiceHeader> getInvoiceHeadersForSchedule(long invoiceJobScheduleID, long businessUnitID, boolean finalized)
			throws ServerArchipelException {
		return listForExport("INVOICEJOBSCHEDULE_ID = ? and INVOICEBUSINESSUNIT_ID = ? and DOCUMENTTYPE = 1 and STATUS_ID = " + STATUS_ID_OF_CODE,
				invoiceJobScheduleID, businessUnitID, finalized ? STATUS_FINAL : STATUS_GENERATED);
	}

	/** @return the invoice, when its posting was already exported to the daily (Axapta) system, so the posting is sent again */
	public List<InvoiceHeader> getExportResendPostingToAxapta(long invoiceHeaderID) throws ServerArchipelException {
		return listHeaders("INVOICEHEADER_ID = ? and INVOICEHEADER_ID in (select IHEI.INVOICEHEADER_ID from INVOICEHEADEREXTRAINFO IHEI "
				+ "where IHEI.EXPDATEDAILYSYSTEM is not null)", invoiceHeaderID);
	}

	/** Exports the invoice's posting to Axapta (database procedure) and stamps the export date. */
	public void export_AxaptaDK(InvoiceHeader ih) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall("{call EXPORT2AXAPTADK(?, ?)}");
			stmt.setLong(1, ih.getID());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// sysdate is the database clock, unlike the LocalDateTime.now() stamps elsewhere in this
		// class.
		BillingSql.update("update INVOICEHEADEREXTRAINFO set EXPDATEDAILYSYSTEM = sysdate where INVOICEHEADER_ID = ?", ih.getID());
	}

	/**
	 * getAppendixesToPrintForInvoice, keeping only the appendix types whose report is of the report type selected ("reporttype"
	 * condition of the selection).
	 */
	public ArrayList<InvoiceAppendix> getAppendixesToPrintForInvoiceWithSC(long invoiceHeaderID, SelectionCriteria sc, boolean forDeliveryCustomer,
			boolean withChildren, boolean onlyDefined) throws ServerArchipelException {
		ArrayList<InvoiceAppendix> appendixes = getAppendixesToPrintForInvoice(invoiceHeaderID, 0, forDeliveryCustomer, withChildren, onlyDefined);
		SelectionCriteria.ConditionObject reportType = sc == null ? null : sc.getConditionForField("reporttype");
		if (reportType != null) {
			// The filter runs after reading, with one query per appendix.
			appendixes.removeIf(appendix -> !existsReportOfType(appendix.getInvoiceAppendixType(), reportType.getValue()));
		}
		return appendixes;
	}

	private boolean existsReportOfType(int appendixType, Object reportType) {
		try {
			return BillingSql.exists("select 1 from INVOICEAPPENDIXDEFINITION IAD join USERDEFINEDREPORT UDR on UDR.USERDEFINEDREPORT_ID = IAD.USERDEFINEDREPORT_ID "
					+ "where IAD.INVOICEAPPENDIXTYPE = ? and UDR.REPORTTYPE = ?", appendixType, reportType);
		} catch (ServerArchipelException e) {
			// A failed check drops the appendix instead of failing the whole list.
			return false;
		}
	}

	/** @return the header the lines of a Stralfors appendix belong to, loaded for export (texts in the language are the caller's) */
	public InvoiceHeader getInvoiceHeaderInfoForStralfors(long invoiceHeaderID, Language language) throws ServerArchipelException {
		InvoiceHeader ih = loadForExport(invoiceHeaderID);
		// The given language only fills in a debtor that has none.
		if (ih != null && ih.getDebtor() != null && ih.getDebtor().getLanguage() == null) {
			ih.getDebtor().setLanguage(language);
		}
		return ih;
	}
}
