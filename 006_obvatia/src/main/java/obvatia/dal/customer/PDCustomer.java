/*
 * Persists customers in CUSTOMER and serves customer lookups and lists. Writes run through bind,
 * which fills every column after the ID in COLUMNS order. Reads run through readDataIntoObject,
 * which walks TABLE_FIELDS from the ID on, so both lists, STORE and both methods must keep one
 * column order. References are stored as IDs and read back as objects holding only the ID; reload
 * and genericLoadInfo fill them where more is needed. queryLong, queryString, exists, update and
 * selectCustomers run on the transaction's connection and fall back to a default on no row or a
 * handled failure.
 */
package obvatia.dal.customer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.LinkContactExtraCustomers;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.billing.DTOGenerateStatementsDlgFilter;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber2;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import obvatia.ws.cardconnect.clientrestws.dto.CustomerCardConnectInfo;

import org.springframework.stereotype.Repository;

/**
 * Persistence of CUSTOMER. The field list is qualified with the alias C, so other delegates can
 * put it into their selects on "CUSTOMER C" and read it with readDataIntoObject, which starts with
 * the customer ID.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> {

	/**
	 * Unqualified column list used for the insert and, through fieldsWithAlias, for selects on the
	 * unaliased table. It must hold the same columns in the same order as TABLE_FIELDS, since
	 * readDataIntoObject reads both positionally. fieldsWithAlias depends on every name being
	 * followed by exactly a comma and one space.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, DATEACTIVE, DATEINACTIVE, LANGUAGE_ID, "
				+ "SECONDLANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, CODELABELLAYOUT_ID, NAMELABELLAYOUT_ID, LOCKERMANAGEMENT, USESGARMENTDISPENSER, USEWEARERGARMENTSBUDGET, "
				+ "VISITADDRESS_ID, MAILADDRESS_ID, INVOICEADDRESS_ID, CONSIGNMENTNOTELEVEL, PAYMENTMETHOD, EXPORTDELNOTEINFO, MASTERACCOUNT_ID, MASTERACCOUNTRELATION, "
				+ "OWNEDCONTAINER, DEBTOR_ID, CUSTOMERRELATED, INSCANBASEDFORECAST, COMMUNICATIONMETHOD_ID, PLANTDEPARTMENT_ID, LEGACYCUSTOMERNUMBER, CONTRACTUSAGE, "
				+ "STANDARDSBASEDON, COMMONCUSTOMER_ID, OTHERCUSTOMER_ID, RELATEDCUSTOMER_ID, SORTCUSTOMER_ID, BONUSCUSTOMER_ID, COUNTRY_ID, STATES_ID, "
				+ "CURRENCY_ID, INVOICECOPIES, INVOICEFREQUENCY_ID, DIRECTINVALLSERVICES, RENTPERIOD, PNNUMBER, MAINCUSTOMERTYPE, ASSOCIATIONTYPE, "
				+ "CHAIN_ID, LOADINGPROGRAM, INSURANCESTARTDATE, OUTSCANSORT, SERVICETEAM_ID, CHARGEPRECHARGES, RETURNRENTWEEKS, ALLOWCHARGEMINRENT, "
				+ "MINRENTWEEKS, RETURNGARMENTS, RETURNLINEN, VARIABLESERVICES, GARMENTINSURANCE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGERESTOCKINGFEE, "
				+ "SCANSONDELIVERYNOTE, TAXABLE, PAYMENTTYPE, SALESAREA_ID, EXTRANAME1, EXTRANAME2, EDIMETHOD, SPLITINVOICES, "
				+ "SPLITINVOICESPERACTIVITY, RESTRICTONMAPRODUCTS, DEPOSITSTOCKALLOWED, CODEGARMENTSUNIQUELY, ALLOWAUTOMATICSALES, CHARGELOSSCHARGE, SOILCOUNT, PHONENO, "
				+ "FAXNO, MARKETSEGMENT_ID, REMARK, VATNUMBER, LEGALNAME, CHARGERESIDUALVALUE, USESBUNDLES, ALLOCATIONMETHOD, "
				+ "CORRECTSHORTAGES, CORRECTOVERDELIVERIES, DELNOTEFORBULKPUTUPITEMS, SUPPRESSPRINTDELNOTE, STANDARDQTYDEFINITION, LINENREDUCEFACTOR, CITYTAXAUTHORITY_ID, COUNTYTAXAUTHORITY_ID, "
				+ "GARMENTRENTSPECIFICATION, EMBLEMSPECIFICATION, INSURANCEPRICETYPE, MINIMUMINVOICEAMOUNT, DIRECTINVDELIVERIES, USEPRODSIZESURCHARGEPRICING, EMAIL, SENDINVOICETO, "
				+ "PRINTLOADOPTIMIZERDOCUMENT, DAYSNOPREPCHARGE, DAYSSPECIALGRADE, INTERNETORDERING, SERVICEEMPLOYEE_ID, SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, DELIVERYTERM_ID, "
				+ "LOSSGRACESCHEME_ID, EDIINFO_ID, CONTRACTCOEFFICIENT, FIRSTDAYSGRADE_ID, FIRSTISSUEGRADE_ID, QUALITYGRADE_ID, ORDERINGSTOCKROOM_ID, SWINGSUITDELIVERY, "
				+ "CHARGEWASHFIRSTISSUE, OUTSCANCONFIRMWEARERCHNG, FLATRATEDTYPECHARGE, SHOWREASONCODEOUTSCAN, PHASEDDELIVERYWO, CUSTOMERRANKING_ID, PREWASHFORGARMENTS, DIRECTINVSALESNOTES, "
				+ "CUSTOMERTYPE, CUSTOMERMARKINGGARMENT, AUTOLOADPACKING, SIGNATUREREQUIRED, SUPPRESSPRINTDELNOTEBATCH, CONSIGNMENTNOTETOEMAIL, DIRECTINVSALESNOTESTYPE, CASHDELAYCHARGE, "
				+ "INVWEARERBREAKDOWN, DEPRECIATIONLOSSCHARGE, CHARGELOSSFORPOOLITEMS, CUSTOMGARMENTCHARGE, DIRECTINVCLEANWEIGHTS, DIRECTINVSOILWEIGHTS, DIRECTINVMINIMUMAMOUNT, ALLOWCHARGERETURNRENT, "
				+ "ILNNUMBER, SICCODE, DELIVERYNOTEWITHPRICES, INVOICECOUPLINGCODE, USECOVERPAGE, POREQUIRED, PASSERBYCUSTOMER, ALLOWPREPCHARGEPERTEMPLATE, "
				+ "ALLOWNEGATIVESTOCKCOUNT, SEASONAUTOFLAGALLOWED, CHARGESTOCKCHARGE, INHERITMAPRICELIST, COMPLETNESSCHECKCONTAINER, COCNUMBER, SOLDTOCUSTOMER, BILLTOCUSTOMER, "
				+ "CRMCUSTOMERNUMBER, TAXEXEMPTCODE, LABELCOLOR, ALLOWPARTIALINVOICING, TARGETACCOUNT, CHARGELOSSUNIQUEPOOLDAYS, LOSSCHARGETRIGGER, BONUSPAIDTO, "
				+ "EDIVALUE1, EDIVALUE2, EDIVALUE3, EDIVALUE4, SUBCONTRACTOR, RECEIVEFROMLAUNDRYSCAN, SENDTOLAUNDRYSCAN, ALLOWRECALCPLANNEDDATA, "
				+ "DELIVERYNOTELAYOUT_ID, IMPORTOCCUPANCYHHT, NATIONALACCOUNT_ID, INVOICELAYOUT_ID, OCCUPANCYFROMSTOCKCOUNT, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Delegates for the one-to-one tables keyed by the customer ID. loadBillingInfo, loadDetails,
	 * loadDetailForWeb and loadCustomerResidentialSettings call into them and treat a
	 * NoDataFoundException as a missing row.
	 */
	private PDCustomerBillingInfo pdCustomerBillingInfo;
	private PDCustomerGeneral pdCustomerGeneral;
	private PDCustomerInternetOptions pdCustomerInternetOptions;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	/**
	 * Consulted only by export_AxaptaDK, to check for the AXAPTADK module.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDCustomer() {
		// The C alias lets LOAD, selectCustomers and other delegates join further tables onto
		// CUSTOMER. Because readDataIntoObject reads by position, a column added here must be
		// added at the same place in COLUMNS, STORE, bind and readDataIntoObject.
		TABLE_FIELDS = "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.SEARCHNAME, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.LANGUAGE_ID, "
				+ "C.SECONDLANGUAGE_ID, C.DEFAULTBUSINESSUNIT_ID, C.DEFAULTINVOICEBUSINESSUNIT_ID, C.CODELABELLAYOUT_ID, C.NAMELABELLAYOUT_ID, C.LOCKERMANAGEMENT, C.USESGARMENTDISPENSER, C.USEWEARERGARMENTSBUDGET, "
				+ "C.VISITADDRESS_ID, C.MAILADDRESS_ID, C.INVOICEADDRESS_ID, C.CONSIGNMENTNOTELEVEL, C.PAYMENTMETHOD, C.EXPORTDELNOTEINFO, C.MASTERACCOUNT_ID, C.MASTERACCOUNTRELATION, "
				+ "C.OWNEDCONTAINER, C.DEBTOR_ID, C.CUSTOMERRELATED, C.INSCANBASEDFORECAST, C.COMMUNICATIONMETHOD_ID, C.PLANTDEPARTMENT_ID, C.LEGACYCUSTOMERNUMBER, C.CONTRACTUSAGE, "
				+ "C.STANDARDSBASEDON, C.COMMONCUSTOMER_ID, C.OTHERCUSTOMER_ID, C.RELATEDCUSTOMER_ID, C.SORTCUSTOMER_ID, C.BONUSCUSTOMER_ID, C.COUNTRY_ID, C.STATES_ID, "
				+ "C.CURRENCY_ID, C.INVOICECOPIES, C.INVOICEFREQUENCY_ID, C.DIRECTINVALLSERVICES, C.RENTPERIOD, C.PNNUMBER, C.MAINCUSTOMERTYPE, C.ASSOCIATIONTYPE, "
				+ "C.CHAIN_ID, C.LOADINGPROGRAM, C.INSURANCESTARTDATE, C.OUTSCANSORT, C.SERVICETEAM_ID, C.CHARGEPRECHARGES, C.RETURNRENTWEEKS, C.ALLOWCHARGEMINRENT, "
				+ "C.MINRENTWEEKS, C.RETURNGARMENTS, C.RETURNLINEN, C.VARIABLESERVICES, C.GARMENTINSURANCE, C.CHARGEREPAIRCOG, C.CHARGEREPAIRS, C.CHARGERESTOCKINGFEE, "
				+ "C.SCANSONDELIVERYNOTE, C.TAXABLE, C.PAYMENTTYPE, C.SALESAREA_ID, C.EXTRANAME1, C.EXTRANAME2, C.EDIMETHOD, C.SPLITINVOICES, "
				+ "C.SPLITINVOICESPERACTIVITY, C.RESTRICTONMAPRODUCTS, C.DEPOSITSTOCKALLOWED, C.CODEGARMENTSUNIQUELY, C.ALLOWAUTOMATICSALES, C.CHARGELOSSCHARGE, C.SOILCOUNT, C.PHONENO, "
				+ "C.FAXNO, C.MARKETSEGMENT_ID, C.REMARK, C.VATNUMBER, C.LEGALNAME, C.CHARGERESIDUALVALUE, C.USESBUNDLES, C.ALLOCATIONMETHOD, "
				+ "C.CORRECTSHORTAGES, C.CORRECTOVERDELIVERIES, C.DELNOTEFORBULKPUTUPITEMS, C.SUPPRESSPRINTDELNOTE, C.STANDARDQTYDEFINITION, C.LINENREDUCEFACTOR, C.CITYTAXAUTHORITY_ID, C.COUNTYTAXAUTHORITY_ID, "
				+ "C.GARMENTRENTSPECIFICATION, C.EMBLEMSPECIFICATION, C.INSURANCEPRICETYPE, C.MINIMUMINVOICEAMOUNT, C.DIRECTINVDELIVERIES, C.USEPRODSIZESURCHARGEPRICING, C.EMAIL, C.SENDINVOICETO, "
				+ "C.PRINTLOADOPTIMIZERDOCUMENT, C.DAYSNOPREPCHARGE, C.DAYSSPECIALGRADE, C.INTERNETORDERING, C.SERVICEEMPLOYEE_ID, C.SALESEMPLOYEE1_ID, C.SALESEMPLOYEE2_ID, C.DELIVERYTERM_ID, "
				+ "C.LOSSGRACESCHEME_ID, C.EDIINFO_ID, C.CONTRACTCOEFFICIENT, C.FIRSTDAYSGRADE_ID, C.FIRSTISSUEGRADE_ID, C.QUALITYGRADE_ID, C.ORDERINGSTOCKROOM_ID, C.SWINGSUITDELIVERY, "
				+ "C.CHARGEWASHFIRSTISSUE, C.OUTSCANCONFIRMWEARERCHNG, C.FLATRATEDTYPECHARGE, C.SHOWREASONCODEOUTSCAN, C.PHASEDDELIVERYWO, C.CUSTOMERRANKING_ID, C.PREWASHFORGARMENTS, C.DIRECTINVSALESNOTES, "
				+ "C.CUSTOMERTYPE, C.CUSTOMERMARKINGGARMENT, C.AUTOLOADPACKING, C.SIGNATUREREQUIRED, C.SUPPRESSPRINTDELNOTEBATCH, C.CONSIGNMENTNOTETOEMAIL, C.DIRECTINVSALESNOTESTYPE, C.CASHDELAYCHARGE, "
				+ "C.INVWEARERBREAKDOWN, C.DEPRECIATIONLOSSCHARGE, C.CHARGELOSSFORPOOLITEMS, C.CUSTOMGARMENTCHARGE, C.DIRECTINVCLEANWEIGHTS, C.DIRECTINVSOILWEIGHTS, C.DIRECTINVMINIMUMAMOUNT, C.ALLOWCHARGERETURNRENT, "
				+ "C.ILNNUMBER, C.SICCODE, C.DELIVERYNOTEWITHPRICES, C.INVOICECOUPLINGCODE, C.USECOVERPAGE, C.POREQUIRED, C.PASSERBYCUSTOMER, C.ALLOWPREPCHARGEPERTEMPLATE, "
				+ "C.ALLOWNEGATIVESTOCKCOUNT, C.SEASONAUTOFLAGALLOWED, C.CHARGESTOCKCHARGE, C.INHERITMAPRICELIST, C.COMPLETNESSCHECKCONTAINER, C.COCNUMBER, C.SOLDTOCUSTOMER, C.BILLTOCUSTOMER, "
				+ "C.CRMCUSTOMERNUMBER, C.TAXEXEMPTCODE, C.LABELCOLOR, C.ALLOWPARTIALINVOICING, C.TARGETACCOUNT, C.CHARGELOSSUNIQUEPOOLDAYS, C.LOSSCHARGETRIGGER, C.BONUSPAIDTO, "
				+ "C.EDIVALUE1, C.EDIVALUE2, C.EDIVALUE3, C.EDIVALUE4, C.SUBCONTRACTOR, C.RECEIVEFROMLAUNDRYSCAN, C.SENDTOLAUNDRYSCAN, C.ALLOWRECALCPLANNEDDATA, "
				+ "C.DELIVERYNOTELAYOUT_ID, C.IMPORTOCCUPANCYHHT, C.NATIONALACCOUNT_ID, C.INVOICELAYOUT_ID, C.OCCUPANCYFROMSTOCKCOUNT, C.SYSTEMUSER_ID, C.TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMER C where C.CUSTOMER_ID = ?";
		// The placeholder count has to equal the number of COLUMNS entries: the ID bound by create
		// plus every value bind writes.
		CREATE = "insert into CUSTOMER (" + COLUMNS + ") values (" + getParams(183) + ")";
		// CUSTOMER_ID is the last placeholder. It sits at the index bind returns when started at
		// 1, and store binds it there.
		STORE = "update CUSTOMER set CUSTOMERNUMBER = ?, NAME = ?, SEARCHNAME = ?, ACTIVE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, LANGUAGE_ID = ?, SECONDLANGUAGE_ID = ?, "
				+ "DEFAULTBUSINESSUNIT_ID = ?, DEFAULTINVOICEBUSINESSUNIT_ID = ?, CODELABELLAYOUT_ID = ?, NAMELABELLAYOUT_ID = ?, LOCKERMANAGEMENT = ?, USESGARMENTDISPENSER = ?, USEWEARERGARMENTSBUDGET = ?, VISITADDRESS_ID = ?, "
				+ "MAILADDRESS_ID = ?, INVOICEADDRESS_ID = ?, CONSIGNMENTNOTELEVEL = ?, PAYMENTMETHOD = ?, EXPORTDELNOTEINFO = ?, MASTERACCOUNT_ID = ?, MASTERACCOUNTRELATION = ?, OWNEDCONTAINER = ?, "
				+ "DEBTOR_ID = ?, CUSTOMERRELATED = ?, INSCANBASEDFORECAST = ?, COMMUNICATIONMETHOD_ID = ?, PLANTDEPARTMENT_ID = ?, LEGACYCUSTOMERNUMBER = ?, CONTRACTUSAGE = ?, STANDARDSBASEDON = ?, "
				+ "COMMONCUSTOMER_ID = ?, OTHERCUSTOMER_ID = ?, RELATEDCUSTOMER_ID = ?, SORTCUSTOMER_ID = ?, BONUSCUSTOMER_ID = ?, COUNTRY_ID = ?, STATES_ID = ?, CURRENCY_ID = ?, "
				+ "INVOICECOPIES = ?, INVOICEFREQUENCY_ID = ?, DIRECTINVALLSERVICES = ?, RENTPERIOD = ?, PNNUMBER = ?, MAINCUSTOMERTYPE = ?, ASSOCIATIONTYPE = ?, CHAIN_ID = ?, "
				+ "LOADINGPROGRAM = ?, INSURANCESTARTDATE = ?, OUTSCANSORT = ?, SERVICETEAM_ID = ?, CHARGEPRECHARGES = ?, RETURNRENTWEEKS = ?, ALLOWCHARGEMINRENT = ?, MINRENTWEEKS = ?, "
				+ "RETURNGARMENTS = ?, RETURNLINEN = ?, VARIABLESERVICES = ?, GARMENTINSURANCE = ?, CHARGEREPAIRCOG = ?, CHARGEREPAIRS = ?, CHARGERESTOCKINGFEE = ?, SCANSONDELIVERYNOTE = ?, "
				+ "TAXABLE = ?, PAYMENTTYPE = ?, SALESAREA_ID = ?, EXTRANAME1 = ?, EXTRANAME2 = ?, EDIMETHOD = ?, SPLITINVOICES = ?, SPLITINVOICESPERACTIVITY = ?, "
				+ "RESTRICTONMAPRODUCTS = ?, DEPOSITSTOCKALLOWED = ?, CODEGARMENTSUNIQUELY = ?, ALLOWAUTOMATICSALES = ?, CHARGELOSSCHARGE = ?, SOILCOUNT = ?, PHONENO = ?, FAXNO = ?, "
				+ "MARKETSEGMENT_ID = ?, REMARK = ?, VATNUMBER = ?, LEGALNAME = ?, CHARGERESIDUALVALUE = ?, USESBUNDLES = ?, ALLOCATIONMETHOD = ?, CORRECTSHORTAGES = ?, "
				+ "CORRECTOVERDELIVERIES = ?, DELNOTEFORBULKPUTUPITEMS = ?, SUPPRESSPRINTDELNOTE = ?, STANDARDQTYDEFINITION = ?, LINENREDUCEFACTOR = ?, CITYTAXAUTHORITY_ID = ?, COUNTYTAXAUTHORITY_ID = ?, GARMENTRENTSPECIFICATION = ?, "
				+ "EMBLEMSPECIFICATION = ?, INSURANCEPRICETYPE = ?, MINIMUMINVOICEAMOUNT = ?, DIRECTINVDELIVERIES = ?, USEPRODSIZESURCHARGEPRICING = ?, EMAIL = ?, SENDINVOICETO = ?, PRINTLOADOPTIMIZERDOCUMENT = ?, "
				+ "DAYSNOPREPCHARGE = ?, DAYSSPECIALGRADE = ?, INTERNETORDERING = ?, SERVICEEMPLOYEE_ID = ?, SALESEMPLOYEE1_ID = ?, SALESEMPLOYEE2_ID = ?, DELIVERYTERM_ID = ?, LOSSGRACESCHEME_ID = ?, "
				+ "EDIINFO_ID = ?, CONTRACTCOEFFICIENT = ?, FIRSTDAYSGRADE_ID = ?, FIRSTISSUEGRADE_ID = ?, QUALITYGRADE_ID = ?, ORDERINGSTOCKROOM_ID = ?, SWINGSUITDELIVERY = ?, CHARGEWASHFIRSTISSUE = ?, "
				+ "OUTSCANCONFIRMWEARERCHNG = ?, FLATRATEDTYPECHARGE = ?, SHOWREASONCODEOUTSCAN = ?, PHASEDDELIVERYWO = ?, CUSTOMERRANKING_ID = ?, PREWASHFORGARMENTS = ?, DIRECTINVSALESNOTES = ?, CUSTOMERTYPE = ?, "
				+ "CUSTOMERMARKINGGARMENT = ?, AUTOLOADPACKING = ?, SIGNATUREREQUIRED = ?, SUPPRESSPRINTDELNOTEBATCH = ?, CONSIGNMENTNOTETOEMAIL = ?, DIRECTINVSALESNOTESTYPE = ?, CASHDELAYCHARGE = ?, INVWEARERBREAKDOWN = ?, "
				+ "DEPRECIATIONLOSSCHARGE = ?, CHARGELOSSFORPOOLITEMS = ?, CUSTOMGARMENTCHARGE = ?, DIRECTINVCLEANWEIGHTS = ?, DIRECTINVSOILWEIGHTS = ?, DIRECTINVMINIMUMAMOUNT = ?, ALLOWCHARGERETURNRENT = ?, ILNNUMBER = ?, "
				+ "SICCODE = ?, DELIVERYNOTEWITHPRICES = ?, INVOICECOUPLINGCODE = ?, USECOVERPAGE = ?, POREQUIRED = ?, PASSERBYCUSTOMER = ?, ALLOWPREPCHARGEPERTEMPLATE = ?, ALLOWNEGATIVESTOCKCOUNT = ?, "
				+ "SEASONAUTOFLAGALLOWED = ?, CHARGESTOCKCHARGE = ?, INHERITMAPRICELIST = ?, COMPLETNESSCHECKCONTAINER = ?, COCNUMBER = ?, SOLDTOCUSTOMER = ?, BILLTOCUSTOMER = ?, CRMCUSTOMERNUMBER = ?, "
				+ "TAXEXEMPTCODE = ?, LABELCOLOR = ?, ALLOWPARTIALINVOICING = ?, TARGETACCOUNT = ?, CHARGELOSSUNIQUEPOOLDAYS = ?, LOSSCHARGETRIGGER = ?, BONUSPAIDTO = ?, EDIVALUE1 = ?, "
				+ "EDIVALUE2 = ?, EDIVALUE3 = ?, EDIVALUE4 = ?, SUBCONTRACTOR = ?, RECEIVEFROMLAUNDRYSCAN = ?, SENDTOLAUNDRYSCAN = ?, ALLOWRECALCPLANNEDDATA = ?, DELIVERYNOTELAYOUT_ID = ?, "
				+ "IMPORTOCCUPANCYHHT = ?, NATIONALACCOUNT_ID = ?, INVOICELAYOUT_ID = ?, OCCUPANCYFROMSTOCKCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMER where CUSTOMER_ID = ?";
		// Reads back the user and time that every write stamps, and takes a row lock through for
		// update.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMER where CUSTOMER_ID = ? for update";
		TABLENAME = "CUSTOMER";
		TABLENAME_ID = "CUSTOMER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMER");
		obj.setID(id);
		// The ID goes to placeholder 1 and bind continues at 2, mirroring CUSTOMER_ID as the first
		// entry of COLUMNS.
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
		// bind starts at 1 because STORE sets every column but the ID. The index it returns is
		// that of the CUSTOMER_ID in the where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID does not exist. That is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the columns from CUSTOMERNUMBER through TIMESTAMP in COLUMNS order, skipping
	 * CUSTOMER_ID, and returns the index after the last one. Booleans become 'Y' or 'N'. Each
	 * reference is written as its ID, or as NUMERIC NULL when absent, and readDataIntoObject turns
	 * that back into null through wasNull. SYSTEMUSER_ID comes from the parameter, not from the
	 * object.
	 */
	private int bind(PreparedStatement stmt, Customer obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getNumber());
		stmt.setString(idx++, obj.getName());
		stmt.setString(idx++, obj.getSearchName());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		if (obj.getLanguage() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getLanguage().getID());
		}
		if (obj.getSecondLanguage() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSecondLanguage().getID());
		}
		if (obj.getDefaultBU() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDefaultBU().getID());
		}
		if (obj.getDefaultInvoiceBU() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDefaultInvoiceBU().getID());
		}
		if (obj.getCodeLabelLayout() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCodeLabelLayout().getID());
		}
		if (obj.getNameLabelLayout() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getNameLabelLayout().getID());
		}
		stmt.setString(idx++, obj.isLockerManagement() ? "Y" : "N");
		stmt.setString(idx++, obj.isUsesGarmentDispenser() ? "Y" : "N");
		stmt.setString(idx++, obj.isWearerGarmentsBudget() ? "Y" : "N");
		if (obj.getVisitAddress() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getVisitAddress().getID());
		}
		if (obj.getMailAddress() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getMailAddress().getID());
		}
		if (obj.getInvoiceAddress() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceAddress().getID());
		}
		stmt.setInt(idx++, obj.getConsignmentNoteLevel());
		stmt.setInt(idx++, obj.getPaymentMethod());
		stmt.setString(idx++, obj.isExportDelNoteInfo() ? "Y" : "N");
		if (obj.getMasterAccount() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getMasterAccount().getID());
		}
		stmt.setInt(idx++, obj.getMasterAccountRelation());
		stmt.setInt(idx++, obj.getOwnedContainer());
		if (obj.getDebtor() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDebtor().getID());
		}
		stmt.setInt(idx++, obj.getCustomerRelated());
		stmt.setString(idx++, obj.isInscanBasedForecast() ? "Y" : "N");
		if (obj.getCommunicationMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCommunicationMethod().getID());
		}
		if (obj.getPlantDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlantDepartment().getID());
		}
		stmt.setString(idx++, obj.getLegacyCustomerNumber());
		stmt.setInt(idx++, obj.getContractUsage());
		stmt.setInt(idx++, obj.getStandardsBasedOn());
		if (obj.getCommonCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCommonCustomer().getID());
		}
		if (obj.getOtherCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getOtherCustomer().getID());
		}
		if (obj.getRelatedCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRelatedCustomer().getID());
		}
		if (obj.getSortCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSortCustomer().getID());
		}
		if (obj.getBonusCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getBonusCustomer().getID());
		}
		if (obj.getCountry() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCountry().getID());
		}
		if (obj.getStates() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getStates().getID());
		}
		if (obj.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCurrency().getID());
		}
		stmt.setInt(idx++, obj.getInvoiceCopies());
		if (obj.getInvoiceFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
		}
		stmt.setString(idx++, obj.isDirectInvAllServices() ? "Y" : "N");
		stmt.setInt(idx++, obj.getRentPeriod());
		stmt.setString(idx++, obj.getPnNumber());
		stmt.setInt(idx++, obj.getMainCustomerType());
		stmt.setInt(idx++, obj.getAssociationType());
		if (obj.getChain() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getChain().getID());
		}
		stmt.setString(idx++, obj.getLoadingProgram());
		stmt.setDate(idx++, obj.getInsuranceStartDate());
		stmt.setInt(idx++, obj.getOutScanSort());
		if (obj.getServiceTeam() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getServiceTeam().getID());
		}
		stmt.setString(idx++, obj.isChargePreCharge() ? "Y" : "N");
		stmt.setInt(idx++, obj.getReturnRentWeeks());
		stmt.setInt(idx++, obj.getAllowChargeMinRent());
		stmt.setInt(idx++, obj.getMinRentWeeks());
		stmt.setInt(idx++, obj.getReturnGarments());
		stmt.setInt(idx++, obj.getReturnLinen());
		stmt.setInt(idx++, obj.getVariableServices());
		stmt.setInt(idx++, obj.getGarmentInsurance());
		stmt.setInt(idx++, obj.getChargeRepairCog());
		stmt.setInt(idx++, obj.getChargeRepairs());
		stmt.setString(idx++, obj.isChargeRestockingFee() ? "Y" : "N");
		stmt.setInt(idx++, obj.getScansOnDeliveryNote());
		stmt.setString(idx++, obj.isTaxable() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPaymentType());
		if (obj.getSalesArea() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSalesArea().getID());
		}
		stmt.setString(idx++, obj.getExtraname1());
		stmt.setString(idx++, obj.getExtraname2());
		stmt.setInt(idx++, obj.getEdiMethod());
		stmt.setInt(idx++, obj.getSplitInvoices());
		stmt.setString(idx++, obj.isSplitInvoicesPerActivity() ? "Y" : "N");
		stmt.setString(idx++, obj.isRestrictOnMAProducts() ? "Y" : "N");
		stmt.setString(idx++, obj.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(idx++, obj.isCodeGarmentsUniquely() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowAutomaticSales() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeLossCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isSoilCount() ? "Y" : "N");
		stmt.setString(idx++, obj.getPhoneNo());
		stmt.setString(idx++, obj.getFaxNo());
		// readDataIntoObject turns a NULL market segment into a MarketSegment built without an ID
		// rather than null. This test therefore writes NULL both for a missing segment and for one
		// whose ID is not positive, so such a segment round-trips as NULL.
		if (obj.getMarketSegment() == null || obj.getMarketSegment().getID() <= 0) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getMarketSegment().getID());
		}
		stmt.setString(idx++, obj.getRemark());
		stmt.setString(idx++, obj.getVatNumber());
		stmt.setString(idx++, obj.getLegalName());
		stmt.setString(idx++, obj.isChargeResidualValue() ? "Y" : "N");
		stmt.setString(idx++, obj.isUsesBundles() ? "Y" : "N");
		stmt.setInt(idx++, obj.getAllocationMethod());
		stmt.setString(idx++, obj.isCorrectShortages() ? "Y" : "N");
		stmt.setString(idx++, obj.isCorrectOverDeliveries() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDelnoteForBulkputupItems());
		stmt.setString(idx++, obj.isSuppressPrintDelNote() ? "Y" : "N");
		stmt.setInt(idx++, obj.getStandardQtyDefinition());
		stmt.setInt(idx++, obj.getLinenReduceFactor());
		if (obj.getCityTaxAuthority() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCityTaxAuthority().getID());
		}
		if (obj.getCountyTaxAuthority() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCountyTaxAuthority().getID());
		}
		stmt.setInt(idx++, obj.getGarmentRentSpecification());
		stmt.setString(idx++, obj.getEmblemSpecification());
		stmt.setInt(idx++, obj.getInsurancePriceType());
		stmt.setDouble(idx++, obj.getMinimumInvoiceAmount());
		stmt.setString(idx++, obj.isDirectInvDeliveries() ? "Y" : "N");
		stmt.setString(idx++, obj.isUseProdSizeSurchargePricing() ? "Y" : "N");
		stmt.setString(idx++, obj.getEMail());
		stmt.setInt(idx++, obj.getSendInvoiceTo());
		// These three are written with setByte and setShort and read back with getByte and
		// getShort, so their values must fit those narrow types.
		stmt.setByte(idx++, obj.getPrintLoadOptimizerDocument());
		stmt.setShort(idx++, obj.getDaysNoPrepCharge());
		stmt.setShort(idx++, obj.getDaysSpecialGrade());
		stmt.setString(idx++, obj.isInternetOrdering() ? "Y" : "N");
		if (obj.getServiceEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getServiceEmployee().getID());
		}
		if (obj.getSalesEmployee1() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSalesEmployee1().getID());
		}
		if (obj.getSalesEmployee2() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSalesEmployee2().getID());
		}
		if (obj.getDeliveryTerm() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDeliveryTerm().getID());
		}
		if (obj.getLossGraceScheme() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getLossGraceScheme().getID());
		}
		if (obj.getEdiInfo() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getEdiInfo().getID());
		}
		stmt.setDouble(idx++, obj.getContractCoefficient());
		if (obj.getFirstDaysGrade() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFirstDaysGrade().getID());
		}
		if (obj.getFirstIssueGrade() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFirstIssueGrade().getID());
		}
		if (obj.getQualityGrade() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getQualityGrade().getID());
		}
		if (obj.getOrderingStockRoom() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getOrderingStockRoom().getID());
		}
		stmt.setString(idx++, obj.isSwingSuitDelivery() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeWashFirstIssue() ? "Y" : "N");
		stmt.setString(idx++, obj.isOutscanconfirmwearerchng() ? "Y" : "N");
		stmt.setString(idx++, obj.isFlatRatedTypeCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isShowReasonCodeOutscan() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPhasedDeliveryWO());
		if (obj.getCustomerRanking() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomerRanking().getID());
		}
		stmt.setInt(idx++, obj.getPreWashForGarments());
		stmt.setString(idx++, obj.isDirectInvSalesNotes() ? "Y" : "N");
		stmt.setInt(idx++, obj.getCustomerType());
		stmt.setString(idx++, obj.getMarkingGarment());
		stmt.setString(idx++, obj.isAutoLoadPacking() ? "Y" : "N");
		stmt.setString(idx++, obj.isSignatureRequired() ? "Y" : "N");
		stmt.setString(idx++, obj.isSuppressPrintDelNoteBatch() ? "Y" : "N");
		stmt.setString(idx++, obj.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDirectInvSalesNotesType());
		stmt.setString(idx++, obj.isCashDelayCharge() ? "Y" : "N");
		stmt.setInt(idx++, obj.getInvWearerBreakdown());
		stmt.setString(idx++, obj.isDepreciationLossCharge() ? "Y" : "N");
		stmt.setInt(idx++, obj.getChargeLossForPoolItems());
		stmt.setString(idx++, obj.isCustomGarmentCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isDirectInvCleanWeights() ? "Y" : "N");
		stmt.setString(idx++, obj.isDirectInvSoilWeights() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getDirectInvMinimumAmount());
		stmt.setInt(idx++, obj.getAllowChargeReturnRent());
		stmt.setLong(idx++, obj.getIlnNumber());
		stmt.setString(idx++, obj.getSicCode());
		stmt.setString(idx++, obj.isDeliveryNoteWithPrices() ? "Y" : "N");
		stmt.setString(idx++, obj.getInvoiceCouplingCode());
		stmt.setString(idx++, obj.isUseCoverPage() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPoRequired());
		stmt.setString(idx++, obj.isPasserByCustomer() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowPrepChargePerTemplate() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowNegativeStockCount() ? "Y" : "N");
		stmt.setString(idx++, obj.isSeasonAutoflagAllowed() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeStockCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isInheritMAPriceList() ? "Y" : "N");
		stmt.setString(idx++, obj.isCompletnessCheckContainer() ? "Y" : "N");
		stmt.setString(idx++, obj.getCocNumber());
		stmt.setString(idx++, obj.getSoldToCustomer());
		stmt.setString(idx++, obj.getBillToCustomer());
		stmt.setString(idx++, obj.getCrmCustomerNumber());
		stmt.setString(idx++, obj.getTaxExemptCode());
		stmt.setString(idx++, obj.getLabelColor());
		stmt.setString(idx++, obj.isAllowPartialInvoicing() ? "Y" : "N");
		stmt.setString(idx++, obj.isTargetAccount() ? "Y" : "N");
		stmt.setInt(idx++, obj.getChargeLossUniquePoolDays());
		stmt.setInt(idx++, obj.getLossChargeTrigger());
		stmt.setInt(idx++, obj.getBonusPaidTo());
		stmt.setString(idx++, obj.getEdiValue1());
		stmt.setString(idx++, obj.getEdiValue2());
		stmt.setString(idx++, obj.getEdiValue3());
		stmt.setString(idx++, obj.getEdiValue4());
		stmt.setInt(idx++, obj.getSubcontractor());
		stmt.setString(idx++, obj.isReceiveFromLaundryScan() ? "Y" : "N");
		stmt.setString(idx++, obj.isSendToLaundryScan() ? "Y" : "N");
		stmt.setInt(idx++, obj.getAllowRecalcPlannedData());
		if (obj.getDeliveryNoteLayout() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDeliveryNoteLayout().getID());
		}
		stmt.setString(idx++, obj.isImportOccupancyHHT() ? "Y" : "N");
		if (obj.getNationalAccount() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getNationalAccount().getID());
		}
		if (obj.getInvoiceLayout() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceLayout().getID());
		}
		stmt.setString(idx++, obj.isOccupancyFromStockCount() ? "Y" : "N");
		// The user comes from the caller and the time from the clock. Every create and store
		// therefore re-stamps these two columns, whatever the object holds.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Customer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Unlike the other delegates' loadInfo, reading starts at column 1, because this
			// readDataIntoObject reads the ID itself.
			readDataIntoObject(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Customer obj, int idx, boolean loadAll) throws SQLException {
		// loadAll changes nothing here: both overloads read the same full row.
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Reads the TABLE_FIELDS columns from idx on, starting with the customer ID.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Customer obj, int idx) throws SQLException {
		// Reading the ID here lets the list queries fill a fresh Customer from one row. The
		// columns after it follow bind's order one for one.
		obj.setID(rs.getLong(idx++));
		obj.setNumber(rs.getLong(idx++));
		obj.setName(rs.getString(idx++));
		obj.setSearchName(rs.getString(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		long languageID = rs.getLong(idx++);
		obj.setLanguage(rs.wasNull() ? null : new Language(languageID));
		long secondLanguageID = rs.getLong(idx++);
		obj.setSecondLanguage(rs.wasNull() ? null : new Language(secondLanguageID));
		long defaultBUID = rs.getLong(idx++);
		obj.setDefaultBU(rs.wasNull() ? null : new BusinessUnit(defaultBUID));
		long defaultInvoiceBUID = rs.getLong(idx++);
		obj.setDefaultInvoiceBU(rs.wasNull() ? null : new BusinessUnit(defaultInvoiceBUID));
		long codeLabelLayoutID = rs.getLong(idx++);
		obj.setCodeLabelLayout(rs.wasNull() ? null : new LabelLayout(codeLabelLayoutID));
		long nameLabelLayoutID = rs.getLong(idx++);
		obj.setNameLabelLayout(rs.wasNull() ? null : new LabelLayout(nameLabelLayoutID));
		obj.setLockerManagement("Y".equals(rs.getString(idx++)));
		obj.setUsesGarmentDispenser("Y".equals(rs.getString(idx++)));
		obj.setWearerGarmentsBudget("Y".equals(rs.getString(idx++)));
		long visitAddressID = rs.getLong(idx++);
		obj.setVisitAddress(rs.wasNull() ? null : new Address(visitAddressID));
		long mailAddressID = rs.getLong(idx++);
		obj.setMailAddress(rs.wasNull() ? null : new Address(mailAddressID));
		long invoiceAddressID = rs.getLong(idx++);
		obj.setInvoiceAddress(rs.wasNull() ? null : new Address(invoiceAddressID));
		obj.setConsignmentNoteLevel(rs.getInt(idx++));
		obj.setPaymentMethod(rs.getInt(idx++));
		obj.setExportDelNoteInfo("Y".equals(rs.getString(idx++)));
		long masterAccountID = rs.getLong(idx++);
		obj.setMasterAccount(rs.wasNull() ? null : new MasterAccount(masterAccountID));
		obj.setMasterAccountRelation(rs.getInt(idx++));
		obj.setOwnedContainer(rs.getInt(idx++));
		long debtorID = rs.getLong(idx++);
		obj.setDebtor(rs.wasNull() ? null : new Debtor(debtorID));
		obj.setCustomerRelated(rs.getInt(idx++));
		obj.setInscanBasedForecast("Y".equals(rs.getString(idx++)));
		long communicationMethodID = rs.getLong(idx++);
		obj.setCommunicationMethod(rs.wasNull() ? null : new CommunicationMethod(communicationMethodID));
		long plantDepartmentID = rs.getLong(idx++);
		obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
		obj.setLegacyCustomerNumber(rs.getString(idx++));
		obj.setContractUsage(rs.getInt(idx++));
		obj.setStandardsBasedOn(rs.getInt(idx++));
		long commonCustomerID = rs.getLong(idx++);
		obj.setCommonCustomer(rs.wasNull() ? null : new Customer(commonCustomerID));
		long otherCustomerID = rs.getLong(idx++);
		obj.setOtherCustomer(rs.wasNull() ? null : new Customer(otherCustomerID));
		long relatedCustomerID = rs.getLong(idx++);
		obj.setRelatedCustomer(rs.wasNull() ? null : new Customer(relatedCustomerID));
		long sortCustomerID = rs.getLong(idx++);
		obj.setSortCustomer(rs.wasNull() ? null : new Customer(sortCustomerID));
		long bonusCustomerID = rs.getLong(idx++);
		obj.setBonusCustomer(rs.wasNull() ? null : new Customer(bonusCustomerID));
		long countryID = rs.getLong(idx++);
		obj.setCountry(rs.wasNull() ? null : new Country(countryID));
		long statesID = rs.getLong(idx++);
		obj.setStates(rs.wasNull() ? null : new States(statesID));
		long currencyID = rs.getLong(idx++);
		obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		obj.setInvoiceCopies(rs.getInt(idx++));
		long invoiceFrequencyID = rs.getLong(idx++);
		obj.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
		obj.setDirectInvAllServices("Y".equals(rs.getString(idx++)));
		obj.setRentPeriod(rs.getInt(idx++));
		obj.setPnNumber(rs.getString(idx++));
		obj.setMainCustomerType(rs.getInt(idx++));
		obj.setAssociationType(rs.getInt(idx++));
		long chainID = rs.getLong(idx++);
		obj.setChain(rs.wasNull() ? null : new Chain(chainID));
		obj.setLoadingProgram(rs.getString(idx++));
		obj.setInsuranceStartDate(rs.getDate(idx++));
		obj.setOutScanSort(rs.getInt(idx++));
		long serviceTeamID = rs.getLong(idx++);
		obj.setServiceTeam(rs.wasNull() ? null : new ServiceTeam(serviceTeamID));
		obj.setChargePreCharge("Y".equals(rs.getString(idx++)));
		obj.setReturnRentWeeks(rs.getInt(idx++));
		obj.setAllowChargeMinRent(rs.getInt(idx++));
		obj.setMinRentWeeks(rs.getInt(idx++));
		obj.setReturnGarments(rs.getInt(idx++));
		obj.setReturnLinen(rs.getInt(idx++));
		obj.setVariableServices(rs.getInt(idx++));
		obj.setGarmentInsurance(rs.getInt(idx++));
		obj.setChargeRepairCog(rs.getInt(idx++));
		obj.setChargeRepairs(rs.getInt(idx++));
		obj.setChargeRestockingFee("Y".equals(rs.getString(idx++)));
		obj.setScansOnDeliveryNote(rs.getInt(idx++));
		obj.setTaxable("Y".equals(rs.getString(idx++)));
		obj.setPaymentType(rs.getInt(idx++));
		long salesAreaID = rs.getLong(idx++);
		obj.setSalesArea(rs.wasNull() ? null : new SalesArea(salesAreaID));
		obj.setExtraname1(rs.getString(idx++));
		obj.setExtraname2(rs.getString(idx++));
		obj.setEdiMethod(rs.getInt(idx++));
		obj.setSplitInvoices(rs.getInt(idx++));
		obj.setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
		obj.setRestrictOnMAProducts("Y".equals(rs.getString(idx++)));
		obj.setDepositStockAllowed("Y".equals(rs.getString(idx++)));
		obj.setCodeGarmentsUniquely("Y".equals(rs.getString(idx++)));
		obj.setAllowAutomaticSales("Y".equals(rs.getString(idx++)));
		obj.setChargeLossCharge("Y".equals(rs.getString(idx++)));
		obj.setSoilCount("Y".equals(rs.getString(idx++)));
		obj.setPhoneNo(rs.getString(idx++));
		obj.setFaxNo(rs.getString(idx++));
		long marketSegmentID = rs.getLong(idx++);
		// Unlike the other references, a NULL market segment yields a MarketSegment built without
		// an ID instead of null, so callers get an object either way.
		obj.setMarketSegment(rs.wasNull() ? new MarketSegment() : new MarketSegment(marketSegmentID));
		obj.setRemark(rs.getString(idx++));
		obj.setVatNumber(rs.getString(idx++));
		obj.setLegalName(rs.getString(idx++));
		obj.setChargeResidualValue("Y".equals(rs.getString(idx++)));
		obj.setUsesBundles("Y".equals(rs.getString(idx++)));
		obj.setAllocationMethod(rs.getInt(idx++));
		obj.setCorrectShortages("Y".equals(rs.getString(idx++)));
		obj.setCorrectOverDeliveries("Y".equals(rs.getString(idx++)));
		obj.setDelnoteForBulkputupItems(rs.getInt(idx++));
		obj.setSuppressPrintDelNote("Y".equals(rs.getString(idx++)));
		obj.setStandardQtyDefinition(rs.getInt(idx++));
		obj.setLinenReduceFactor(rs.getInt(idx++));
		long cityTaxAuthorityID = rs.getLong(idx++);
		obj.setCityTaxAuthority(rs.wasNull() ? null : new CityCounty(cityTaxAuthorityID));
		long countyTaxAuthorityID = rs.getLong(idx++);
		obj.setCountyTaxAuthority(rs.wasNull() ? null : new CityCounty(countyTaxAuthorityID));
		obj.setGarmentRentSpecification(rs.getInt(idx++));
		obj.setEmblemSpecification(rs.getString(idx++));
		obj.setInsurancePriceType(rs.getInt(idx++));
		obj.setMinimumInvoiceAmount(rs.getDouble(idx++));
		obj.setDirectInvDeliveries("Y".equals(rs.getString(idx++)));
		obj.setUseProdSizeSurchargePricing("Y".equals(rs.getString(idx++)));
		obj.setEMail(rs.getString(idx++));
		obj.setSendInvoiceTo(rs.getInt(idx++));
		obj.setPrintLoadOptimizerDocument(rs.getByte(idx++));
		obj.setDaysNoPrepCharge(rs.getShort(idx++));
		obj.setDaysSpecialGrade(rs.getShort(idx++));
		obj.setInternetOrdering("Y".equals(rs.getString(idx++)));
		long serviceEmployeeID = rs.getLong(idx++);
		obj.setServiceEmployee(rs.wasNull() ? null : new Employee(serviceEmployeeID));
		long salesEmployee1ID = rs.getLong(idx++);
		obj.setSalesEmployee1(rs.wasNull() ? null : new Employee(salesEmployee1ID));
		long salesEmployee2ID = rs.getLong(idx++);
		obj.setSalesEmployee2(rs.wasNull() ? null : new Employee(salesEmployee2ID));
		long deliveryTermID = rs.getLong(idx++);
		obj.setDeliveryTerm(rs.wasNull() ? null : new DeliveryTerm(deliveryTermID));
		long lossGraceSchemeID = rs.getLong(idx++);
		obj.setLossGraceScheme(rs.wasNull() ? null : new LossGraceScheme(lossGraceSchemeID));
		long ediInfoID = rs.getLong(idx++);
		obj.setEdiInfo(rs.wasNull() ? null : new EDIInfo(ediInfoID));
		obj.setContractCoefficient(rs.getDouble(idx++));
		long firstDaysGradeID = rs.getLong(idx++);
		obj.setFirstDaysGrade(rs.wasNull() ? null : new QualityGrade(firstDaysGradeID));
		long firstIssueGradeID = rs.getLong(idx++);
		obj.setFirstIssueGrade(rs.wasNull() ? null : new QualityGrade(firstIssueGradeID));
		long qualityGradeID = rs.getLong(idx++);
		obj.setQualityGrade(rs.wasNull() ? null : new QualityGrade(qualityGradeID));
		long orderingStockRoomID = rs.getLong(idx++);
		obj.setOrderingStockRoom(rs.wasNull() ? null : new StockRoom(orderingStockRoomID));
		obj.setSwingSuitDelivery("Y".equals(rs.getString(idx++)));
		obj.setChargeWashFirstIssue("Y".equals(rs.getString(idx++)));
		obj.setOutscanconfirmwearerchng("Y".equals(rs.getString(idx++)));
		obj.setFlatRatedTypeCharge("Y".equals(rs.getString(idx++)));
		obj.setShowReasonCodeOutscan("Y".equals(rs.getString(idx++)));
		obj.setPhasedDeliveryWO(rs.getInt(idx++));
		long customerRankingID = rs.getLong(idx++);
		obj.setCustomerRanking(rs.wasNull() ? null : new CustomerRanking(customerRankingID));
		obj.setPreWashForGarments(rs.getInt(idx++));
		obj.setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
		obj.setCustomerType(rs.getInt(idx++));
		obj.setMarkingGarment(rs.getString(idx++));
		obj.setAutoLoadPacking("Y".equals(rs.getString(idx++)));
		obj.setSignatureRequired("Y".equals(rs.getString(idx++)));
		obj.setSuppressPrintDelNoteBatch("Y".equals(rs.getString(idx++)));
		obj.setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
		obj.setDirectInvSalesNotesType(rs.getInt(idx++));
		obj.setCashDelayCharge("Y".equals(rs.getString(idx++)));
		obj.setInvWearerBreakdown(rs.getInt(idx++));
		obj.setDepreciationLossCharge("Y".equals(rs.getString(idx++)));
		obj.setChargeLossForPoolItems(rs.getInt(idx++));
		obj.setCustomGarmentCharge("Y".equals(rs.getString(idx++)));
		obj.setDirectInvCleanWeights("Y".equals(rs.getString(idx++)));
		obj.setDirectInvSoilWeights("Y".equals(rs.getString(idx++)));
		obj.setDirectInvMinimumAmount(rs.getDouble(idx++));
		obj.setAllowChargeReturnRent(rs.getInt(idx++));
		obj.setIlnNumber(rs.getLong(idx++));
		obj.setSicCode(rs.getString(idx++));
		obj.setDeliveryNoteWithPrices("Y".equals(rs.getString(idx++)));
		obj.setInvoiceCouplingCode(rs.getString(idx++));
		obj.setUseCoverPage("Y".equals(rs.getString(idx++)));
		obj.setPoRequired(rs.getInt(idx++));
		obj.setPasserByCustomer("Y".equals(rs.getString(idx++)));
		obj.setAllowPrepChargePerTemplate("Y".equals(rs.getString(idx++)));
		obj.setAllowNegativeStockCount("Y".equals(rs.getString(idx++)));
		obj.setSeasonAutoflagAllowed("Y".equals(rs.getString(idx++)));
		obj.setChargeStockCharge("Y".equals(rs.getString(idx++)));
		obj.setInheritMAPriceList("Y".equals(rs.getString(idx++)));
		obj.setCompletnessCheckContainer("Y".equals(rs.getString(idx++)));
		obj.setCocNumber(rs.getString(idx++));
		obj.setSoldToCustomer(rs.getString(idx++));
		obj.setBillToCustomer(rs.getString(idx++));
		obj.setCrmCustomerNumber(rs.getString(idx++));
		obj.setTaxExemptCode(rs.getString(idx++));
		obj.setLabelColor(rs.getString(idx++));
		obj.setAllowPartialInvoicing("Y".equals(rs.getString(idx++)));
		obj.setTargetAccount("Y".equals(rs.getString(idx++)));
		obj.setChargeLossUniquePoolDays(rs.getInt(idx++));
		obj.setLossChargeTrigger(rs.getInt(idx++));
		obj.setBonusPaidTo(rs.getInt(idx++));
		obj.setEdiValue1(rs.getString(idx++));
		obj.setEdiValue2(rs.getString(idx++));
		obj.setEdiValue3(rs.getString(idx++));
		obj.setEdiValue4(rs.getString(idx++));
		obj.setSubcontractor(rs.getInt(idx++));
		obj.setReceiveFromLaundryScan("Y".equals(rs.getString(idx++)));
		obj.setSendToLaundryScan("Y".equals(rs.getString(idx++)));
		obj.setAllowRecalcPlannedData(rs.getInt(idx++));
		long deliveryNoteLayoutID = rs.getLong(idx++);
		obj.setDeliveryNoteLayout(rs.wasNull() ? null : new FormLayout(deliveryNoteLayoutID));
		obj.setImportOccupancyHHT("Y".equals(rs.getString(idx++)));
		long nationalAccountID = rs.getLong(idx++);
		obj.setNationalAccount(rs.wasNull() ? null : new NationalAccount(nationalAccountID));
		long invoiceLayoutID = rs.getLong(idx++);
		obj.setInvoiceLayout(rs.wasNull() ? null : new FormLayout(invoiceLayoutID));
		obj.setOccupancyFromStockCount("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	// ---------------------------------------------------------------- shared helpers

	private static void bindAll(PreparedStatement stmt, Object... values) throws SQLException {
		// JDBC parameters are 1-based, so values[0] goes to placeholder 1. The values are bound
		// with setObject in the order given and must match the placeholders of the SQL one to one.
		for (int i = 0; i < values.length; i++) {
			stmt.setObject(i + 1, values[i]);
		}
	}

	/**
	 * Reads the first column of the first row. No row, a NULL value and a handled failure all give
	 * defaultValue. Callers pass -1 where 0 could be a real answer; for example,
	 * getCustomerCurrency turns -1 into null.
	 */
	private long queryLong(String sql, long defaultValue, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, values);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
				return rs.wasNull() ? defaultValue : value;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return defaultValue;
	}

	/**
	 * Null for no row, for a NULL column or after a handled failure. Callers compare with
	 * "Y".equals, so all three read as false.
	 */
	private String queryString(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, values);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * True as soon as the query yields a row. The selected value is never read, so a constant
	 * select is enough.
	 */
	private boolean exists(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, values);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the number of rows changed, or 0 after a failure the handler returns from. Callers
	 * in this class ignore the count.
	 */
	private int update(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, values);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * Full customer rows for "from CUSTOMER C ..." followed by the given clause.
	 */
	private ArrayList<Customer> selectCustomers(String clause, Object... values) throws ServerArchipelException {
		// The clause goes right after "from CUSTOMER C", so it may begin with joins and must carry
		// its own where and order by. Each row fills a new Customer from column 1. No rows, or a
		// handled failure, give an empty list.
		ArrayList<Customer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + TABLE_FIELDS + " from CUSTOMER C " + clause);
			bindAll(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer customer = new Customer();
				readDataIntoObject(rs, customer, 1);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private Customer selectCustomer(String clause, Object... values) throws ServerArchipelException {
		ArrayList<Customer> customers = selectCustomers(clause, values);
		// Only the first row counts and further matches are dropped, so a clause that can match
		// several rows decides the result through its ordering.
		return customers.isEmpty() ? null : customers.get(0);
	}

	/**
	 * The column order readMinimal expects, which differs from TABLE_FIELDS: the default business
	 * unit comes before the language.
	 */
	private static final String MINIMAL_FIELDS = "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.SEARCHNAME, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, "
			+ "C.DEFAULTBUSINESSUNIT_ID, C.LANGUAGE_ID, C.MASTERACCOUNT_ID, C.DEBTOR_ID, C.CUSTOMERRELATED, C.LEGACYCUSTOMERNUMBER";

	/**
	 * Sets only the minimal properties and returns the next index. Other properties of the object
	 * keep their values, which loadCustomerNumberAndName relies on when it reads into an existing
	 * customer.
	 */
	private int readMinimal(ResultSet rs, Customer obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setNumber(rs.getLong(idx++));
		obj.setName(rs.getString(idx++));
		obj.setSearchName(rs.getString(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		long buID = rs.getLong(idx++);
		obj.setDefaultBU(rs.wasNull() ? null : new BusinessUnit(buID));
		long languageID = rs.getLong(idx++);
		obj.setLanguage(rs.wasNull() ? null : new Language(languageID));
		long masterAccountID = rs.getLong(idx++);
		obj.setMasterAccount(rs.wasNull() ? null : new MasterAccount(masterAccountID));
		long debtorID = rs.getLong(idx++);
		obj.setDebtor(rs.wasNull() ? null : new Debtor(debtorID));
		obj.setCustomerRelated(rs.getInt(idx++));
		obj.setLegacyCustomerNumber(rs.getString(idx++));
		return idx;
	}

	/**
	 * Null when the customer does not exist or the query failed. The returned Customer has only
	 * the MINIMAL_FIELDS properties read from the row.
	 */
	private Customer selectMinimal(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + MINIMAL_FIELDS + " from CUSTOMER C where C.CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Customer customer = new Customer();
				readMinimal(rs, customer, 1);
				return customer;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Re-reads the customer row into the given object without the cache, leaving it untouched when
	 * the row does not exist.
	 */
	private boolean reload(Customer customer) throws ServerArchipelException {
		// A null reference, or an ID of 0 or less, is refused without a query, so callers may pass
		// references straight from a row, such as customer.getDebtor().
		if (customer == null || customer.getID() <= 0) {
			return false;
		}
		try {
			// Refills the object itself, so every holder of this reference sees the full row
			// afterwards.
			loadInfo(customer, false, false);
			return true;
		} catch (NoDataFoundException e) {
			return false;
		}
	}

	private CustomerBillingInfo loadBillingInfo(long customerID) throws ServerArchipelException {
		// The billing info shares the customer's ID. Null, not an empty object, is returned when
		// there is no CUSTOMERBILLINGINFO row.
		CustomerBillingInfo billingInfo = new CustomerBillingInfo(customerID);
		try {
			pdCustomerBillingInfo.loadInfo(billingInfo, false);
			return billingInfo;
		} catch (NoDataFoundException e) {
			return null;
		}
	}

	/**
	 * Builds the placeholders for an in clause: 3 gives "?, ?, ?". 0 gives an empty string, so
	 * callers use it only for non-empty lists.
	 */
	private static String inList(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- details

	/**
	 * Delivery days and the one-to-one customer settings; a settings row that does not exist leaves
	 * the property null.
	 */
	@Override
	public void loadDetails(Customer obj) throws ServerArchipelException {
		// Type of merchandise 2 holds the garment days and 1 the linen days. actionsAfterStorePO
		// writes them back under the same numbers.
		obj.setGarmentDeliveryDays(loadDeliveryDays(obj.getID(), 2));
		obj.setLinenDeliveryDays(loadDeliveryDays(obj.getID(), 1));
		obj.setCustomerBillingInfo(loadBillingInfo(obj.getID()));
		// Delivery schemes come from their own delegate. General settings and internet options are
		// optional rows and are left null when absent.
		obj.setAllDeliverySchemes(pdCustomerDeliveryScheme.loadAllPerDay(obj.getID()));
		CustomerGeneral general = new CustomerGeneral(obj.getID());
		try {
			pdCustomerGeneral.loadInfo(general, false);
			obj.setCustomerGeneral(general);
		} catch (NoDataFoundException e) {
			obj.setCustomerGeneral(null);
		}
		CustomerInternetOptions internetOptions = new CustomerInternetOptions(obj.getID());
		try {
			pdCustomerInternetOptions.loadInfo(internetOptions, false);
			obj.setCustomerInternetOptions(internetOptions);
		} catch (NoDataFoundException e) {
			obj.setCustomerInternetOptions(null);
		}
	}

	/**
	 * Delivery days are rewritten after the customer row, when the lists were loaded or set.
	 */
	@Override
	protected void actionsAfterCreatePO(Customer obj) throws ServerArchipelException {
		// A new customer gets its delivery days written the same way as an update, once the
		// CUSTOMER row exists.
		actionsAfterStorePO(obj);
	}

	@Override
	protected void actionsAfterStorePO(Customer obj) throws ServerArchipelException {
		// A null list means the days were never loaded or set, so the stored days are kept; an
		// empty list deletes them all. Each list is copied into a new ArrayList because
		// storeDeliveryDays takes that type.
		if (obj.getGarmentDeliveryDays() != null) {
			storeDeliveryDays(obj.getID(), 2, new ArrayList<>(obj.getGarmentDeliveryDays()));
		}
		if (obj.getLinenDeliveryDays() != null) {
			storeDeliveryDays(obj.getID(), 1, new ArrayList<>(obj.getLinenDeliveryDays()));
		}
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Delivery days are deleted before the customer row, so no CUSTOMERDELIVERYDAY row is left
		// referring to a removed customer.
		update("delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ?", id);
	}

	// ---------------------------------------------------------------- column mapping

	@Override
	public String getDBColumnByProperty(String property) {
		// Delegates to the static mapping so that code without an instance uses the same property
		// names.
		return getDBColumnByPropertyName(property);
	}

	/**
	 * CUSTOMER column for a selection-criteria property. Reference properties map to their _ID
	 * column; any other name is taken as the column name itself, so "dateActive" becomes
	 * CUSTOMER.DATEACTIVE and "chain_id" CUSTOMER.CHAIN_ID.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if (property == null) {
			return null;
		}
		// Listed names cover properties whose column differs from the property name. Anything else
		// falls through to the default branch and is used as the column name.
		switch (property) {
		case "id":
			return "CUSTOMER.CUSTOMER_ID";
		case "number":
		case "code":
		case "customerNumber":
			return "CUSTOMER.CUSTOMERNUMBER";
		case "name":
			return "CUSTOMER.NAME";
		case "searchName":
			// Returned as an UPPER expression, so a search-name criterion compares against the
			// upper-cased column.
			return "UPPER(CUSTOMER.SEARCHNAME)";
		case "masteraccount":
		case "masterAccount":
			return "CUSTOMER.MASTERACCOUNT_ID";
		case "debtor":
			return "CUSTOMER.DEBTOR_ID";
		case "defaultBU":
		case "businessunit_id":
			return "CUSTOMER.DEFAULTBUSINESSUNIT_ID";
		case "defaultInvoiceBU":
			return "CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID";
		case "markingGarment":
			return "CUSTOMER.CUSTOMERMARKINGGARMENT";
		case "chargePreCharge":
			return "CUSTOMER.CHARGEPRECHARGES";
		case "wearerGarmentsBudget":
			return "CUSTOMER.USEWEARERGARMENTSBUDGET";
		case "language":
		case "secondLanguage":
		case "chain":
		case "country":
		case "states":
		case "currency":
		case "invoiceFrequency":
		case "salesArea":
		case "marketSegment":
		case "serviceTeam":
		case "plantDepartment":
		case "visitAddress":
		case "invoiceAddress":
		case "nationalAccount":
		case "customerRanking":
		case "commonCustomer":
		case "otherCustomer":
		case "relatedCustomer":
		case "qualityGrade":
			// Reference properties get _ID appended: "salesArea" gives CUSTOMER.SALESAREA_ID and
			// "commonCustomer" gives CUSTOMER.COMMONCUSTOMER_ID.
			return "CUSTOMER." + property.toUpperCase() + "_ID";
		default:
			String column = property.toUpperCase();
			// A trailing _YN is cut off: "active_yn" gives CUSTOMER.ACTIVE, while "remark" gives
			// CUSTOMER.REMARK.
			return "CUSTOMER." + (column.endsWith("_YN") ? column.substring(0, column.length() - 3) : column);
		}
	}

	// ---------------------------------------------------------------- single values

	/**
	 * Number of route stops of the customer; the customer list shows "Multiple" above one.
	 */
	public long countRouteStopCode(long customerID) throws ServerArchipelException {
		return queryLong("select count(*) from ROUTESTOP where CUSTOMER_ID = ?", 0, customerID);
	}

	/**
	 * True when the default business unit or a processing/invoicing business unit of the customer
	 * belongs to the current user's group.
	 */
	public boolean existsCustomersForBUPerUserGroup(long customerID) throws ServerArchipelException {
		// The session's user group is bound twice: once for the default business unit test and
		// once for the processing and invoicing business units of the activities.
		long userGroupID = getSession().getSysUserProfile().getUserGroup().getID();
		return exists("select 1 from CUSTOMER C where C.CUSTOMER_ID = ? and (exists (select 1 from BUSINESSUNITSPERUSERGROUP BUUG "
				+ " where BUUG.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BUUG.USERGROUP_ID = ?) "
				+ " or exists (select 1 from CUSTOMERACTIVITIES CA, BUSINESSUNITSPERUSERGROUP BUUG where CA.CUSTOMER_ID = C.CUSTOMER_ID "
				+ " and BUUG.BUSINESSUNIT_ID in (CA.PROCESSBUSINESSUNIT_ID, CA.INVOICEBUSINESSUNIT_ID) and BUUG.USERGROUP_ID = ?))",
				customerID, userGroupID, userGroupID);
	}

	public boolean getCleanReturnFreeOfCharge(long customerID) throws ServerArchipelException {
		// CLEANRETURNFREEOFCHARGE is not part of COLUMNS, so it is read only through lookups like
		// this one and is not written by store.
		return "Y".equals(queryString("select CLEANRETURNFREEOFCHARGE from CUSTOMER where CUSTOMER_ID = ?", customerID));
	}

	/**
	 * Customer whose containers are used: a customer that does not own containers
	 * (OWNEDCONTAINER 0) uses those of its master account.
	 */
	public long getCustomerContainerOwner(long customerID) throws ServerArchipelException {
		// The customer's own ID doubles as the default, so an unknown customer returns the ID
		// passed in. For example, customer 10 with OWNEDCONTAINER 0 and master account 7 gives 7;
		// with OWNEDCONTAINER 1, or without a master account, it gives 10.
		return queryLong("select case when C.OWNEDCONTAINER = 0 and C.MASTERACCOUNT_ID is not null then C.MASTERACCOUNT_ID else C.CUSTOMER_ID end "
				+ " from CUSTOMER C where C.CUSTOMER_ID = ?", customerID, customerID);
	}

	public int getCustomerContractType(long customerID) throws ServerArchipelException {
		// 0 for an unknown customer or a NULL contract usage.
		return (int) queryLong("select CONTRACTUSAGE from CUSTOMER where CUSTOMER_ID = ?", 0, customerID);
	}

	/**
	 * Currency of the customer with code and description, or null.
	 */
	public Currency getCustomerCurrency(long customerID) throws ServerArchipelException {
		// -1 stands for both an unknown customer and a NULL currency. A currency ID of 0 could not
		// be told apart from getLong's value for NULL.
		long currencyID = queryLong("select CURRENCY_ID from CUSTOMER where CUSTOMER_ID = ?", -1, customerID);
		if (currencyID < 0) {
			return null;
		}
		Currency currency = new Currency(currencyID);
		// genericLoadInfo is called on the ID-only Currency before it is returned.
		genericLoadInfo(currency);
		return currency;
	}

	/**
	 * Default business unit with code and description, or null.
	 */
	public BusinessUnit getCustomerDefaultBU(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join gives no row when the customer has no default business unit, so null
			// covers that case too. The plant is set as an ID-only object.
			stmt = Transaction.getConnection().prepareStatement("select BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, BU.PLANT_ID from CUSTOMER C "
					+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where C.CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				BusinessUnit bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				return bu;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public InvoiceFrequency getCustomerDefaultFrequency(long customerID) throws ServerArchipelException {
		// -1 for an unknown customer or a NULL frequency leads to null. Otherwise the frequency is
		// filled by genericLoadInfo.
		long frequencyID = queryLong("select INVOICEFREQUENCY_ID from CUSTOMER where CUSTOMER_ID = ?", -1, customerID);
		if (frequencyID < 0) {
			return null;
		}
		InvoiceFrequency frequency = new InvoiceFrequency(frequencyID);
		genericLoadInfo(frequency);
		return frequency;
	}

	public int getCustomerGarmentInsurance(long customerID) throws ServerArchipelException {
		return (int) queryLong("select GARMENTINSURANCE from CUSTOMER where CUSTOMER_ID = ?", 0, customerID);
	}

	/**
	 * Customer of the stop the bulk packing line was packed for, or 0.
	 */
	public long getCustomerIDForRouteControlBulkPackingID(long routeControlBulkPackingID) throws ServerArchipelException {
		// 0 when the packing line does not exist or its customer link is NULL.
		return queryLong("select CUSTOMER_LINK_ID from ROUTECONTROLBULKPACKING where ROUTECONTROLBULKPACKING_ID = ?", 0, routeControlBulkPackingID);
	}

	/**
	 * Invoice business unit of the activity that processes the distribution point's customer; the
	 * customer's default invoice business unit when no activity gives one.
	 */
	public BusinessUnit getCustomerInvoiceBUForDistributionPoint(long distributionPointID) throws ServerArchipelException {
		// min picks the lowest invoice business unit ID when the customer has several activities.
		// nvl falls back to the default invoice business unit when there is none. An unknown
		// distribution point, or NULL in both places, gives -1 and thus null.
		long buID = queryLong("select nvl((select min(CA.INVOICEBUSINESSUNIT_ID) from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = C.CUSTOMER_ID), "
				+ " C.DEFAULTINVOICEBUSINESSUNIT_ID) from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where DP.DISTRIBUTIONPOINT_ID = ?", -1, distributionPointID);
		return buID < 0 ? null : new BusinessUnit(buID);
	}

	/**
	 * Contract usage as number and the restrict-on-master-account-products flag (Y/N) as name.
	 */
	public DTONumber getCustomerMasterAccountSettings(long masterAccountID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select CONTRACTUSAGE, RESTRICTONMAPRODUCTS from CUSTOMER where CUSTOMER_ID = ?");
			stmt.setLong(1, masterAccountID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Contract usage becomes the number and the Y/N flag the name, under the master
				// account ID.
				return new DTONumber(masterAccountID, rs.getInt(1), rs.getString(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// An unknown account, or a failure the handler returns from, gives contract usage 0 and
		// flag "N" rather than null.
		return new DTONumber(masterAccountID, 0, "N");
	}

	/**
	 * Charge-repairs setting as number and charge-repairs-COG as number2, or null.
	 */
	public DTONumber2 getChargeRepairsAndRepairsCOG(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select CHARGEREPAIRS, CHARGEREPAIRCOG from CUSTOMER where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return new DTONumber2(customerID, rs.getLong(1), rs.getLong(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null only when the customer does not exist or the query failed.
		return null;
	}

	public long getCustomerNumberById(long customerID) throws ServerArchipelException {
		return queryLong("select CUSTOMERNUMBER from CUSTOMER where CUSTOMER_ID = ?", 0, customerID);
	}

	public int getCustomerPaymentType(long customerID) throws ServerArchipelException {
		return (int) queryLong("select PAYMENTTYPE from CUSTOMER where CUSTOMER_ID = ?", 0, customerID);
	}

	/**
	 * Plant of the customer's default business unit, or 0.
	 */
	public long getCustomerPlantForDefaultBU(long customerID) throws ServerArchipelException {
		// Through the inner join, a customer without a default business unit gives 0, the same as
		// an unknown one.
		return queryLong("select BU.PLANT_ID from CUSTOMER C join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where C.CUSTOMER_ID = ?",
				0, customerID);
	}

	public int getCustomerRelatedValue(long customerID) throws ServerArchipelException {
		return (int) queryLong("select CUSTOMERRELATED from CUSTOMER where CUSTOMER_ID = ?", 0, customerID);
	}

	/**
	 * Sorting priority of the customer's items from its customer ranking: a numeric ranking is used
	 * as is, a letter ranking gives its position in the alphabet (A = 1); 0 without ranking.
	 */
	public int getCustomerSortingPriority(long customerID) throws ServerArchipelException {
		// Null when the customer has no ranking, because the join then yields no row.
		String ranking = queryString("select CR.RANKING from CUSTOMER C join CUSTOMERRANKING CR on CR.CUSTOMERRANKING_ID = C.CUSTOMERRANKING_ID "
				+ " where C.CUSTOMER_ID = ?", customerID);
		if (ranking == null || ranking.trim().isEmpty()) {
			return 0;
		}
		String value = ranking.trim();
		// Examples: ranking "12" gives 12, "b" gives 2, "C1" gives 3 because only the first letter
		// counts, and "#1" gives 0.
		if (value.chars().allMatch(Character::isDigit)) {
			return Integer.parseInt(value);
		}
		char first = Character.toUpperCase(value.charAt(0));
		return first >= 'A' && first <= 'Z' ? first - 'A' + 1 : 0;
	}

	public int getCustomerSplitInvoices(long customerID) throws ServerArchipelException {
		return (int) queryLong("select SPLITINVOICES from CUSTOMER where CUSTOMER_ID = ?", 0, customerID);
	}

	/**
	 * Last active distribution point of the last active department of the customer, or 0.
	 */
	public long getLastDistibutionOfLastDepartment(long customerID) throws ServerArchipelException {
		// keep (dense_rank last ...) keeps the rows of the highest department number and, among
		// those, the highest distribution point number; max then returns that point's ID. With no
		// active department or point the aggregate is NULL, and queryLong returns 0.
		return queryLong("select max(DP.DISTRIBUTIONPOINT_ID) keep (dense_rank last order by D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER) "
				+ " from DEPARTMENT D join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
				+ " where D.CUSTOMER_ID = ? and D.ACTIVE = 'Y' and DP.ACTIVE = 'Y'", 0, customerID);
	}

	/**
	 * Linen-per-client-room setting of the residential customer; 0 when it has no settings.
	 */
	public int getLinenPerClient(long customerID) throws ServerArchipelException {
		// No residential settings row, or a NULL value, gives 0.
		return (int) queryLong("select LINENPERCLIENTROOM from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?", 0, customerID);
	}

	public int getScansOnDeliveryNoteForCustomer(long customerID) throws ServerArchipelException {
		return (int) queryLong("select SCANSONDELIVERYNOTE from CUSTOMER where CUSTOMER_ID = ?", 0, customerID);
	}

	public int getSendInvoiceTo(Customer customer) throws ServerArchipelException {
		// Only the ID of the customer object is used; the object itself is not changed.
		return (int) queryLong("select SENDINVOICETO from CUSTOMER where CUSTOMER_ID = ?", 0, customer.getID());
	}

	public boolean getUseProdSizeSurchargePricing(long customerID) throws ServerArchipelException {
		return "Y".equals(queryString("select USEPRODSIZESURCHARGEPRICING from CUSTOMER where CUSTOMER_ID = ?", customerID));
	}

	/**
	 * Visit address of the customer with the given ID, or null.
	 */
	public Address getVisitAddress(long customerID) throws ServerArchipelException {
		long addressID = queryLong("select VISITADDRESS_ID from CUSTOMER where CUSTOMER_ID = ?", -1, customerID);
		if (addressID < 0) {
			return null;
		}
		Address address = new Address(addressID);
		genericLoadInfo(address);
		return address;
	}

	/**
	 * True when the customer is its own debtor.
	 */
	public boolean isCustDebtor(long customerID) throws ServerArchipelException {
		// The customer must be its own debtor. A NULL DEBTOR_ID fails the comparison and gives
		// false.
		return exists("select 1 from CUSTOMER where CUSTOMER_ID = ? and DEBTOR_ID = CUSTOMER_ID", customerID);
	}

	/**
	 * True when the customer has a garment or linen delivery day on the weekday of the date.
	 */
	public boolean isCustomerDeliveredOnDate(long customerID, Date date) throws ServerArchipelException {
		// The weekday of the date, as ABSDateUtils computes it, is compared with DAY_ID. Pick-up
		// rows ('P') do not count, and neither do rows with a NULL type, which fail the
		// comparison.
		return exists("select 1 from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE != 'P'",
				customerID, ABSDateUtils.getABSDayOfWeek(date));
	}

	public boolean isCustomerProcessedByBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException {
		// True when any activity of the customer names that business unit as its processing unit.
		return exists("select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?", customerID, businessUnitID);
	}

	/**
	 * Clean-return-free-of-charge flag of the customer of the product list line.
	 */
	public boolean isCustomerReturnCleanPerPLPC(long productListPerCustomerID) throws ServerArchipelException {
		return exists("select 1 from PRODUCTLISTPERCUSTOMER PLPC join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID "
				+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and C.CLEANRETURNFREEOFCHARGE = 'Y'", productListPerCustomerID);
	}

	/**
	 * The day ID of the weekday when the customer delivers on it for any type of merchandise, else -1.
	 */
	public long isDeliveryDay(long customerID, int dayNumber) throws ServerArchipelException {
		// dayNumber is compared with DAY_ID directly. max yields NULL when no row matches, which
		// queryLong turns into -1; otherwise the result equals dayNumber. No delivery type filter
		// applies, so pick-up rows count here.
		return queryLong("select max(DAY_ID) from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = ?", -1, customerID, dayNumber);
	}

	/**
	 * Number of delivery-day rows of the customer for the weekday and type of merchandise; 0 when the
	 * day is not a delivery day.
	 */
	public int isDeliveryDay(long customerID, int dayNumber, int typeOfMerchandise) throws ServerArchipelException {
		// count(*) always yields one row, so the default 0 is used only after a handled failure.
		return (int) queryLong("select count(*) from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = ? and TYPEOFMERCHADISE = ?", 0,
				customerID, dayNumber, typeOfMerchandise);
	}

	/**
	 * True when the customer has garment (type of merchandise 2) products or delivery days.
	 */
	public boolean isGarmentCust(long customerID) throws ServerArchipelException {
		// exists reads only the first row, so a hit in either branch is enough. The customer ID is
		// bound once for each branch.
		return exists("select 1 from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = 2 union all "
				+ " select 1 from PRODUCTLISTPERCUSTOMER PLPC join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID where PLPC.CUSTOMER_ID = ? and P.TYPEOFMERCHANDISE = 2",
				customerID, customerID);
	}

	public boolean isWearerGarmentBudget(long customerID) throws ServerArchipelException {
		return "Y".equals(queryString("select USEWEARERGARMENTSBUDGET from CUSTOMER where CUSTOMER_ID = ?", customerID));
	}

	/**
	 * Customer IDs of the stops of the route controls (a comma separated ID list) ready for the route
	 * assistant (their pocket PC status, which the callers bind: 3), as a sub select for an "in (...)"
	 * condition. With off-cycle customers also the customers of the route stops valid on the route date
	 * (the callers bind it twice) of the active ('Y') routes driven on the route date by the driver
	 * holding the mobile device, whose route control is ready for the route assistant (3).
	 */
	public String getCustomerMinimalInfoForRA(String routeControlIDs, boolean loadOffCycleCustomers) throws ServerArchipelException {
		// The ID list is pasted into the text, so it must be a comma-separated list of numbers.
		// The result is SQL text only. Without off-cycle customers the caller binds one
		// placeholder (status); with them it binds seven, in this order: status, route date, route
		// date, mobile device, active flag, route date, status.
		String sql = "select S.CUSTOMER_LINK_ID from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID"
				+ " where RC.POCKETPCSTATUS = ? and S.ROUTECONTROL_ID in (" + routeControlIDs + ")";
		if (loadOffCycleCustomers) {
			// union drops customers found by both parts, so each ID appears once.
			sql += " union select RS.CUSTOMER_ID from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID"
					+ " join EMPLOYEE E on E.EMPLOYEENUMBER = RC.DRIVERNUMBER where RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ?"
					+ " and E.MOBILEDEVICE_ID = ? and R.ACTIVE = ? and RC.DRIVINGDATE = ? and RC.POCKETPCSTATUS = ?";
		}
		return sql;
	}

	// ---------------------------------------------------------------- single customers

	public Customer getCustomerMinimalInfo(long customerID) throws ServerArchipelException {
		// The PDA and teleservices variants read the same MINIMAL_FIELDS row.
		return selectMinimal(customerID);
	}

	public Customer getCustomerMinimalInfoForPDA(long customerID) throws ServerArchipelException {
		return selectMinimal(customerID);
	}

	/**
	 * Minimal info plus default invoice business unit, currency and ordering stock room, as needed for
	 * work orders.
	 */
	public Customer getCustomerMinimalInfoForWO(long customerID) throws ServerArchipelException {
		// Reads the full row. The invoice business unit, currency and ordering stock room come
		// back as objects holding only their IDs.
		return selectCustomer("where C.CUSTOMER_ID = ?", customerID);
	}

	public Customer retrieveCustomerMinimalInfoForTeleservices(long customerID) throws ServerArchipelException {
		return selectMinimal(customerID);
	}

	/**
	 * The customer with the related customer and the master account loaded; with loadDebtor also the
	 * debtor row.
	 */
	public Customer getCustomerRelatedInfo(long customerID, boolean loadDebtor) throws ServerArchipelException {
		Customer customer = selectCustomer("where C.CUSTOMER_ID = ?", customerID);
		// Null when the customer does not exist; nothing else is loaded then.
		if (customer == null) {
			return null;
		}
		// The related customer is refilled only when its ID is positive; otherwise it stays as
		// read from the row.
		if (customer.getRelatedCustomer() != null && customer.getRelatedCustomer().getID() > 0) {
			reload(customer.getRelatedCustomer());
		}
		// A customer that is its own master account or debtor is not read a second time; that
		// reference keeps only the ID.
		if (customer.getMasterAccount() != null && customer.getMasterAccount().getID() > 0 && customer.getMasterAccount().getID() != customerID) {
			reload(customer.getMasterAccount());
		}
		if (loadDebtor && customer.getDebtor() != null && customer.getDebtor().getID() > 0 && customer.getDebtor().getID() != customerID) {
			reload(customer.getDebtor());
		}
		return customer;
	}

	public Customer getCustomerRelatedInfo(long customerID) throws ServerArchipelException {
		// The one-argument form also loads the debtor.
		return getCustomerRelatedInfo(customerID, true);
	}

	/**
	 * The customer with debtor and, when requested, its currency, as used when unique items are
	 * created for it.
	 */
	public Customer getCustomerDetailsForUniqueItem(long customerID, boolean loadCurrency) throws ServerArchipelException {
		Customer customer = selectCustomer("where C.CUSTOMER_ID = ?", customerID);
		// Only the currency is filled; the debtor stays the ID-only reference read from the row.
		if (customer != null && loadCurrency && customer.getCurrency() != null) {
			genericLoadInfo(customer.getCurrency());
		}
		return customer;
	}

	public Customer getCustomerDetailsForUniqueItem(long customerID) throws ServerArchipelException {
		return getCustomerDetailsForUniqueItem(customerID, false);
	}

	/**
	 * Customer of the distribution point's department, or null.
	 */
	public Customer getCustomerForDistributionPoint(long distributionPointID) throws ServerArchipelException {
		// Joins distribution point to department to customer. Null when any link is missing.
		return selectCustomer("join DEPARTMENT D on D.CUSTOMER_ID = C.CUSTOMER_ID join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
				+ " where DP.DISTRIBUTIONPOINT_ID = ?", distributionPointID);
	}

	/**
	 * The customer with billing info and invoice address, for statements.
	 */
	public Customer getCustomerForStatement(long customerID) throws ServerArchipelException {
		Customer customer = selectCustomer("where C.CUSTOMER_ID = ?", customerID);
		if (customer != null) {
			// setBillingInfo adds the customer's billing info and the debtor's row, billing info
			// and currency before the invoice address is filled.
			setBillingInfo(customer);
			if (customer.getInvoiceAddress() != null) {
				genericLoadInfo(customer.getInvoiceAddress());
			}
		}
		return customer;
	}

	/**
	 * Customer by number with its master account row loaded, or null.
	 */
	public Customer getCustomerIdAndMasterAccountInfo(long customerNumber) throws ServerArchipelException {
		Customer customer = selectCustomer("where C.CUSTOMERNUMBER = ?", customerNumber);
		// The master account's ID needs no positive check here, because reload refuses an ID of 0
		// or less.
		if (customer != null && customer.getMasterAccount() != null && customer.getMasterAccount().getID() != customer.getID()) {
			reload(customer.getMasterAccount());
		}
		return customer;
	}

	/**
	 * Active flag and validity dates of the customer (with the other row fields), or null.
	 */
	public Customer getCustomerInfoForActive(long customerID) throws ServerArchipelException {
		return selectCustomer("where C.CUSTOMER_ID = ?", customerID);
	}

	/**
	 * Internal customer of the truck driving the route of the route control, or null.
	 */
	public Customer getInternalCustomerForTruckOfRoute(long routeControlID) throws ServerArchipelException {
		// Follows the route control to its route, the route's truck and that truck's internal
		// customer. Null when any of these is missing.
		return selectCustomer("join TRUCK T on T.INTERNALCUSTOMER_ID = C.CUSTOMER_ID join ROUTE R on R.TRUCK_ID = T.TRUCK_ID "
				+ " join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID where RC.ROUTECONTROL_ID = ?", routeControlID);
	}

	/**
	 * Customer with billing info and visit address for web payments through Ebiz.
	 */
	public Customer loadCustInfoForEbizWeb(long customerID) throws ServerArchipelException {
		// Builds on the statement load, so billing info, debtor and invoice address are filled as
		// well.
		Customer customer = getCustomerForStatement(customerID);
		if (customer != null && customer.getVisitAddress() != null) {
			genericLoadInfo(customer.getVisitAddress());
		}
		return customer;
	}

	public Customer loadCustInfoForFreedomPay(long customerID) throws ServerArchipelException {
		// Loads the same data as for Ebiz.
		return loadCustInfoForEbizWeb(customerID);
	}

	/**
	 * Card Connect customer info; the gateway type carries no customer fields, so only the existence
	 * of the customer is checked.
	 */
	public CustomerCardConnectInfo loadCustInfoForCardConnectWeb(long customerID, String payByType) throws ServerArchipelException {
		// Only the existence of the customer is checked; an unknown customer gives null.
		if (!exists("select 1 from CUSTOMER where CUSTOMER_ID = ?", customerID)) {
			return null;
		}
		return new CustomerCardConnectInfo();
	}

	// ---------------------------------------------------------------- loading into a given customer

	public void loadCustomerGrades(Customer customer) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Each grade yields an ID, code and description triple, at columns 1, 4 and 7. The
			// left outer joins keep the customer row when a grade is missing.
			stmt = Transaction.getConnection().prepareStatement("select C.FIRSTDAYSGRADE_ID, Q1.CODE, Q1.DESCRIPTION, C.FIRSTISSUEGRADE_ID, Q2.CODE, Q2.DESCRIPTION, "
					+ " C.QUALITYGRADE_ID, Q3.CODE, Q3.DESCRIPTION from CUSTOMER C "
					+ " left outer join QUALITYGRADE Q1 on C.FIRSTDAYSGRADE_ID = Q1.QUALITYGRADE_ID "
					+ " left outer join QUALITYGRADE Q2 on C.FIRSTISSUEGRADE_ID = Q2.QUALITYGRADE_ID "
					+ " left outer join QUALITYGRADE Q3 on C.QUALITYGRADE_ID = Q3.QUALITYGRADE_ID where C.CUSTOMER_ID = ?");
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				customer.setFirstDaysGrade(readGrade(rs, 1));
				customer.setFirstIssueGrade(readGrade(rs, 4));
				// When the customer does not exist, the grades already on the object stay
				// unchanged.
				customer.setQualityGrade(readGrade(rs, 7));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private static QualityGrade readGrade(ResultSet rs, int idx) throws SQLException {
		// A NULL grade ID means the customer has no such grade, so null is returned instead of a
		// grade with ID 0.
		long id = rs.getLong(idx);
		if (rs.wasNull()) {
			return null;
		}
		QualityGrade grade = new QualityGrade(id);
		grade.setCode(rs.getString(idx + 1));
		grade.setDescription(rs.getString(idx + 2));
		return grade;
	}

	/**
	 * Customer row, billing info and invoice address for invoice printing and finalization.
	 */
	public void loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
		// An unknown customer, or one with an ID of 0 or less, is left as it is, and nothing else
		// is loaded.
		if (!reload(customer)) {
			return;
		}
		setBillingInfo(customer);
		if (customer.getInvoiceAddress() != null) {
			genericLoadInfo(customer.getInvoiceAddress());
		}
		// Invoice address and currency are filled only when the row has them.
		if (customer.getCurrency() != null) {
			genericLoadInfo(customer.getCurrency());
		}
	}

	/** Loads the customer's billing info and its debtor (row, billing info, currency), who is billed and sent statements. */
	private void setBillingInfo(Customer customer) throws ServerArchipelException {
		// The customer's own billing info is always set, to null when the row is missing.
		customer.setCustomerBillingInfo(loadBillingInfo(customer.getID()));
		Debtor debtor = customer.getDebtor();
		// When the object is itself a Debtor, as on the path from loadDebtorInfoForInvoice, the
		// debtor step is skipped. A null or ID-less debtor makes reload return false, so nothing
		// more is loaded.
		if (!(customer instanceof Debtor) && reload(debtor)) {
			debtor.setCustomerBillingInfo(loadBillingInfo(debtor.getID()));
			if (debtor.getCurrency() != null) {
				genericLoadInfo(debtor.getCurrency());
			}
		}
	}

	public void loadDebtorInfoForInvoice(Debtor debtor) throws ServerArchipelException {
		// A debtor is loaded like any customer; setBillingInfo skips the debtor step for it.
		loadCustomerInfoForInvoice(debtor);
	}

	/**
	 * Customer row with visit address for packing note generation.
	 */
	public void loadCustomerInfoForPackingNote(Customer customer) throws ServerArchipelException {
		// The visit address is filled only when the customer row was found and has one.
		if (reload(customer) && customer.getVisitAddress() != null) {
			genericLoadInfo(customer.getVisitAddress());
		}
	}

	/**
	 * Number, name and language for the My Uniform Assistant user of the customer.
	 */
	public void loadCustomerMUAInfo(Customer customer) throws ServerArchipelException {
		loadCustomerNumberAndName(customer);
	}

	public void loadCustomerMinInfoForConsNoteGeneration(Customer customer) throws ServerArchipelException {
		// reload's result is not used, so an unknown customer is simply left unchanged.
		reload(customer);
	}

	public void loadCustomerNumberAndName(Customer customer) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Reads into the given object and overwrites only the MINIMAL_FIELDS properties. An
			// unknown ID leaves the object unchanged.
			stmt = Transaction.getConnection().prepareStatement("select " + MINIMAL_FIELDS + " from CUSTOMER C where C.CUSTOMER_ID = ?");
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				readMinimal(rs, customer, 1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Residential (PWB) settings of the customer; null when it is not a residential customer.
	 */
	public void loadCustomerResidentialSettings(Customer customer) throws ServerArchipelException {
		// A missing CUSTOMERRESIDENTIALSETTINGS row sets the property to null, which is how a
		// non-residential customer shows.
		CustomerResidentialSettings settings = new CustomerResidentialSettings(customer.getID());
		try {
			pdCustomerResidentialSettings.loadInfo(settings, false);
			customer.setCustomerResidentialSettings(settings);
		} catch (NoDataFoundException e) {
			customer.setCustomerResidentialSettings(null);
		}
	}

	public void loadCustomerShortInfo(Customer customer) throws ServerArchipelException {
		loadCustomerNumberAndName(customer);
	}

	/**
	 * Delivery note form layout of the customer with its details.
	 */
	public void loadDeliveryNoteLayout(Customer customer) throws ServerArchipelException {
		// -1 stands for both an unknown customer and a NULL layout, and clears the layout on the
		// object.
		long layoutID = queryLong("select DELIVERYNOTELAYOUT_ID from CUSTOMER where CUSTOMER_ID = ?", -1, customer.getID());
		if (layoutID < 0) {
			customer.setDeliveryNoteLayout(null);
			return;
		}
		FormLayout layout = new FormLayout(layoutID);
		genericLoadInfo(layout);
		customer.setDeliveryNoteLayout(layout);
	}

	/**
	 * Customer row with internet options for the web portal.
	 */
	public void loadDetailForWeb(Customer customer) throws ServerArchipelException {
		// Internet options are loaded only after the customer row was found. A missing options row
		// sets them to null.
		if (!reload(customer)) {
			return;
		}
		CustomerInternetOptions internetOptions = new CustomerInternetOptions(customer.getID());
		try {
			pdCustomerInternetOptions.loadInfo(internetOptions, false);
			customer.setCustomerInternetOptions(internetOptions);
		} catch (NoDataFoundException e) {
			customer.setCustomerInternetOptions(null);
		}
	}

	/**
	 * Number, name, variable services and legacy number of a customer link.
	 */
	public void loadInfoLink(CustomerLink link) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The link's fields are set only when the customer exists; otherwise they keep their
			// values.
			stmt = Transaction.getConnection().prepareStatement("select CUSTOMERNUMBER, NAME, VARIABLESERVICES, LEGACYCUSTOMERNUMBER from CUSTOMER where CUSTOMER_ID = ?");
			stmt.setLong(1, link.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				link.setCustomerNumber(rs.getLong(1));
				link.setName(rs.getString(2));
				link.setVariableServices(rs.getInt(3));
				link.setLegacyCustomerNumber(rs.getString(4));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// ---------------------------------------------------------------- delivery days

	/**
	 * Weekdays (Day objects with ID and day number) the customer is delivered for the type of
	 * merchandise. Returned raw because callers hold it both as Day and as DeliveryDay lists.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getAllDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Pick-up rows are left out and the days come in day-number order. Each Day holds only
			// its ID and day number.
			stmt = Transaction.getConnection().prepareStatement("select CDD.DAY_ID, DAY.DAYNUMBER from CUSTOMERDELIVERYDAY CDD join DAY on DAY.DAY_ID = CDD.DAY_ID "
					+ " where CDD.CUSTOMER_ID = ? and CDD.TYPEOFMERCHADISE = ? and CDD.DELIVERYTYPE != 'P' order by DAY.DAYNUMBER");
			stmt.setLong(1, customerID);
			stmt.setInt(2, typeOfMerchandise);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				result.add(day);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Delivery-day rows of the customer for the type of merchandise, pick-up days included.
	 */
	public ArrayList<DeliveryDay> loadDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
		ArrayList<DeliveryDay> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Unlike getAllDeliveryDays, pick-up rows are included and each day keeps its delivery
			// type.
			stmt = Transaction.getConnection().prepareStatement("select CDD.DAY_ID, DAY.DAYNUMBER, CDD.DELIVERYTYPE from CUSTOMERDELIVERYDAY CDD "
					+ " join DAY on DAY.DAY_ID = CDD.DAY_ID where CDD.CUSTOMER_ID = ? and CDD.TYPEOFMERCHADISE = ? order by DAY.DAYNUMBER");
			stmt.setLong(1, customerID);
			stmt.setInt(2, typeOfMerchandise);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryDay day = new DeliveryDay(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				String type = rs.getString(3);
				// A NULL or empty type becomes a blank, which storeDeliveryDays writes back as
				// "D".
				day.setDeliveryType(type == null || type.isEmpty() ? ' ' : type.charAt(0));
				result.add(day);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Replaces the customer's delivery days of the type of merchandise with the given list.
	 */
	public void storeDeliveryDays(long customerID, int typeOfMerchandise, ArrayList<DeliveryDay> deliveryDays) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			Connection con = Transaction.getConnection();
			// Delete-then-insert replaces the whole set for this type of merchandise; the days of
			// the other type are untouched.
			stmt = con.prepareStatement("delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ?");
			stmt.setLong(1, customerID);
			stmt.setInt(2, typeOfMerchandise);
			stmt.executeUpdate();
			// The delete statement is closed and cleared so the finally block closes only the
			// insert statement.
			DbUtils.close(stmt);
			stmt = null;
			// A null or empty list leaves the customer with no days of this type.
			if (deliveryDays == null || deliveryDays.isEmpty()) {
				return;
			}
			stmt = con.prepareStatement("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, ?, ?, ?)");
			for (DeliveryDay day : deliveryDays) {
				// Days whose DB flag is 'D' are not inserted, so they vanish from the stored set.
				if (day.getDbFlag() == 'D') {
					continue;
				}
				stmt.setLong(1, customerID);
				stmt.setLong(2, day.getID());
				stmt.setInt(3, typeOfMerchandise);
				// An unset type (0 or a blank) is written as "D". A day loaded with a NULL type is
				// therefore stored as "D" on the next save.
				stmt.setString(4, day.getDeliveryType() == 0 || day.getDeliveryType() == ' ' ? "D" : String.valueOf(day.getDeliveryType()));
				stmt.addBatch();
			}
			// All rows are sent to the database in one batch.
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Weekday numbers on which the customer or, when given, the department is visited. A department
	 * visits its customer's delivery days except those it excludes (DELIVERYDAY rows). A type of
	 * merchandise of 0 or less takes all types.
	 */
	public ArrayList<Integer> getVisitDaysOfCustomer(long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
		ArrayList<Integer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// distinct merges a weekday that is a delivery day for both types of merchandise.
			// Placeholders are added only for the filters in use, and the binding below follows
			// the same order: for type 0 and department 5 the parameters are the customer ID, then
			// 5.
			String sql = "select distinct DAY.DAYNUMBER from CUSTOMERDELIVERYDAY CDD join DAY on DAY.DAY_ID = CDD.DAY_ID where CDD.CUSTOMER_ID = ? "
					+ " and CDD.DELIVERYTYPE != 'P'" + (typeOfMerchandise > 0 ? " and CDD.TYPEOFMERCHADISE = ?" : "")
					+ (departmentID > 0 ? " and not exists (select 1 from DELIVERYDAY DD where DD.DEPARTMENT_ID = ? and DD.DAY_ID = CDD.DAY_ID)" : "")
					+ " order by DAY.DAYNUMBER";
			stmt = Transaction.getConnection().prepareStatement(sql);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (typeOfMerchandise > 0) {
				stmt.setInt(idx++, typeOfMerchandise);
			}
			if (departmentID > 0) {
				stmt.setLong(idx++, departmentID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	// ---------------------------------------------------------------- customer lists

	/**
	 * Customers active on the delivery date within the number range that the business unit processes
	 * and that are delivered on that weekday.
	 */
	public ArrayList<Customer> getAllActiveCustomersProcessedByBU(Date deliveryDate, long businessUnitID, long minCustomerNumber, long maxCustomerNumber,
			long plantID) throws ServerArchipelException {
		// Bind order: the number range, the date twice for the customer's validity (DATEINACTIVE
		// inclusive), the business unit, the plant, and finally the weekday of the date as DAY_ID.
		return selectCustomers("where C.CUSTOMERNUMBER between ? and ? and C.ACTIVE = 'Y' and C.DATEACTIVE <= ? and C.DATEINACTIVE >= ? "
				+ " and exists (select 1 from CUSTOMERACTIVITIES CA join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID "
				+ "   where CA.CUSTOMER_ID = C.CUSTOMER_ID and CA.PROCESSBUSINESSUNIT_ID = ? and BU.PLANT_ID = ?) "
				+ " and exists (select 1 from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = C.CUSTOMER_ID and CDD.DAY_ID = ? and CDD.DELIVERYTYPE != 'P') "
				+ " order by C.CUSTOMERNUMBER",
				minCustomerNumber, maxCustomerNumber, deliveryDate, deliveryDate, businessUnitID, plantID, ABSDateUtils.getABSDayOfWeek(deliveryDate));
	}

	/**
	 * Active customers processed by the business unit that have unprocessed delivery variations for
	 * the date but no route stop valid on it. Depot and route ranges cannot apply to customers
	 * without a route stop and are therefore not used.
	 */
	public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(Date deliveryDate, long plantID, long businessUnitID,
			String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException {
		// Bind order: the date twice for the customer's validity, the business unit, the plant,
		// then the date three times, once for the delivery variations and twice for the route stop
		// validity, whose DATEINACTIVE end is exclusive.
		return selectCustomers("where C.ACTIVE = 'Y' and C.DATEACTIVE <= ? and C.DATEINACTIVE >= ? "
				+ " and exists (select 1 from CUSTOMERACTIVITIES CA join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID "
				+ "   where CA.CUSTOMER_ID = C.CUSTOMER_ID and CA.PROCESSBUSINESSUNIT_ID = ? and BU.PLANT_ID = ?) "
				+ " and exists (select 1 from DELIVERYVARIATIONS DV join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID "
				+ "   join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = C.CUSTOMER_ID and DV.DELIVERYDATE = ? and DV.PACKINGNOTE_ID is null) "
				+ " and not exists (select 1 from ROUTESTOP RS where RS.CUSTOMER_ID = C.CUSTOMER_ID and RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ?) "
				+ " order by C.CUSTOMERNUMBER",
				deliveryDate, deliveryDate, businessUnitID, plantID, deliveryDate, deliveryDate, deliveryDate);
	}

	/**
	 * Active customers of the plant's business units that have standard deliveries, for the average
	 * standard delivery calculation.
	 */
	public List<Customer> getAllCustomersForAverageCalcDelStd(long plantID) throws ServerArchipelException {
		// Customers belong to the plant through their default business unit.
		return selectCustomers("join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ? and C.ACTIVE = 'Y' "
				+ " and exists (select 1 from STANDARDDELIVERY SD join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID "
				+ "   join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = C.CUSTOMER_ID) order by C.CUSTOMERNUMBER", plantID);
	}

	/**
	 * Customers changed since their last POS export (EXPORTDATEFIN), or never exported.
	 */
	public ArrayList<Customer> getAllCustomersForPosExport(Language language) throws ServerArchipelException {
		// Every create and store stamps TIMESTAMP with the current time, so a customer saved after
		// its export qualifies again. updateCustomerForPosExport sets only EXPORTDATEFIN, so
		// recording an export does not.
		ArrayList<Customer> customers = selectCustomers("where C.EXPORTDATEFIN is null or C.TIMESTAMP > C.EXPORTDATEFIN order by C.CUSTOMERNUMBER");
		for (Customer customer : customers) {
			if (customer.getVisitAddress() != null) {
				// Visit addresses are filled for the export; the other references stay ID-only.
				genericLoadInfo(customer.getVisitAddress());
			}
		}
		return customers;
	}

	public void updateCustomerForPosExport(long customerID) throws ServerArchipelException {
		// Sets EXPORTDATEFIN to now without touching TIMESTAMP, so the customer drops out of
		// getAllCustomersForPosExport until it is saved again.
		update("update CUSTOMER set EXPORTDATEFIN = ? where CUSTOMER_ID = ?", new Timestamp(System.currentTimeMillis()), customerID);
	}

	/**
	 * Active customers processed by the business unit and, when invoiceBusinessUnitID is positive,
	 * invoiced by that business unit.
	 */
	public ArrayList<Customer> getAllCustomersProcessedAndInvoicedByBU(long processBusinessUnitID, long invoiceBusinessUnitID) throws ServerArchipelException {
		// An invoice business unit ID of 0 or less drops the invoicing condition.
		if (invoiceBusinessUnitID > 0) {
			return selectCustomers("where C.ACTIVE = 'Y' and exists (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = C.CUSTOMER_ID "
					+ " and CA.PROCESSBUSINESSUNIT_ID = ? and CA.INVOICEBUSINESSUNIT_ID = ?) order by C.CUSTOMERNUMBER", processBusinessUnitID, invoiceBusinessUnitID);
		}
		return selectCustomers("where C.ACTIVE = 'Y' and exists (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = C.CUSTOMER_ID "
				+ " and CA.PROCESSBUSINESSUNIT_ID = ?) order by C.CUSTOMERNUMBER", processBusinessUnitID);
	}

	/**
	 * Pay-by customers with invoices of the document type of the plant that are still to be
	 * emailed (EMAILSTATUS 0).
	 */
	public ArrayList<Customer> getAllPayByCustomersForEmailInvoices(long plantID, int documentType, boolean directInvoice) throws ServerArchipelException {
		// directInvoice is written into the text, not bound: it selects invoices with a route
		// control (not null) or without one. A NULL EMAILSTATUS counts as 0.
		return selectCustomers("where exists (select 1 from INVOICEHEADER IH join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID "
				+ "   join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
				+ "   where CBI.PAYBYCUSTOMER_LINK_ID = C.CUSTOMER_ID and BU.PLANT_ID = ? and IH.DOCUMENTTYPE = ? and nvl(IH.EMAILSTATUS, 0) = 0 "
				+ "   and IH.ROUTECONTROL_ID is " + (directInvoice ? "not null" : "null") + ") order by C.CUSTOMERNUMBER", plantID, documentType);
	}

	/**
	 * Customers that may be linked to a contact person of the master account: the active customers
	 * of that master account.
	 */
	public List<LinkContactExtraCustomers> getCustomersForContactAdd(long masterCustomerID) throws ServerArchipelException {
		List<LinkContactExtraCustomers> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from CUSTOMER C "
					+ " where C.MASTERACCOUNT_ID = ? and C.ACTIVE = 'Y' order by C.CUSTOMERNUMBER");
			// Only ID, number and name are read for each entry.
			stmt.setLong(1, masterCustomerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				LinkContactExtraCustomers link = new LinkContactExtraCustomers();
				link.setCustomerID(rs.getLong(1));
				link.setCustomerNumber(rs.getLong(2));
				link.setCustomerName(rs.getString(3));
				result.add(link);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Active customers processed by the current business unit that load packing automatically, for
	 * packing note generation at inscan.
	 */
	public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException {
		List<DTOCustomerInfo> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from CUSTOMER C where C.ACTIVE = 'Y' "
					+ " and C.AUTOLOADPACKING = 'Y' and exists (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = C.CUSTOMER_ID "
					+ " and CA.PROCESSBUSINESSUNIT_ID = ?) order by C.CUSTOMERNUMBER");
			// The processing business unit is the current session's.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerInfo info = new DTOCustomerInfo(rs.getLong(1));
				info.setNumber(rs.getLong(2));
				info.setName(rs.getString(3));
				result.add(info);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Active customers of the plant, for the Indaut export.
	 */
	public ArrayList<Customer> getCustomersForExportToIndaut(long plantID) throws ServerArchipelException {
		ArrayList<Customer> customers = selectCustomers("join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
				+ " where BU.PLANT_ID = ? and C.ACTIVE = 'Y' order by C.CUSTOMERNUMBER", plantID);
		// The export writes a blank for every value the customer lacks: what it has is loaded, what it lacks stays empty.
		for (Customer customer : customers) {
			// loadedOrEmpty fills a reference with a positive ID and replaces any other with an
			// empty object, so each of these ends up non-null.
			customer.setMailAddress(loadedOrEmpty(customer.getMailAddress(), new Address()));
			customer.setVisitAddress(loadedOrEmpty(customer.getVisitAddress(), new Address()));
			customer.setInvoiceAddress(loadedOrEmpty(customer.getInvoiceAddress(), new Address()));
			customer.setMarketSegment(loadedOrEmpty(customer.getMarketSegment(), new MarketSegment()));
			customer.setServiceTeam(loadedOrEmpty(customer.getServiceTeam(), new ServiceTeam()));
			customer.setSalesArea(loadedOrEmpty(customer.getSalesArea(), new SalesArea()));
			// The debtor is used when present and reloadable; otherwise an empty Debtor stands in.
			// Billing info is read only for a positive debtor ID, and an empty CustomerBillingInfo
			// replaces a missing one. After this loop neither the debtor nor its billing info is
			// null.
			Debtor debtor = customer.getDebtor() != null && reload(customer.getDebtor()) ? customer.getDebtor() : new Debtor();
			CustomerBillingInfo billingInfo = debtor.getID() > 0 ? loadBillingInfo(debtor.getID()) : null;
			debtor.setCustomerBillingInfo(billingInfo != null ? billingInfo : new CustomerBillingInfo());
			customer.setDebtor(debtor);
		}
		return customers;
	}

	private <T extends PersistentObject> T loadedOrEmpty(T reference, T empty) throws ServerArchipelException {
		// A reference with an ID of 0 or less counts as absent, like null. A present one is filled
		// by genericLoadInfo and returned.
		if (reference == null || reference.getID() <= 0) {
			return empty;
		}
		genericLoadInfo(reference);
		return reference;
	}

	/**
	 * Active residential customers of the web user a client can be moved to, without the client's
	 * current customer.
	 */
	public List<Customer> getCustomersForMoveClientOnWeb(long excludedCustomerID, long webUserID) throws ServerArchipelException {
		// Bind order: the web user, then the excluded customer.
		return selectCustomers("join WEBUSERCUSTOMER WUC on WUC.CUSTOMER_ID = C.CUSTOMER_ID "
				+ " where WUC.WEBUSER_ID = ? and C.CUSTOMER_ID != ? and C.ACTIVE = 'Y' "
				+ " and exists (select 1 from CUSTOMERRESIDENTIALSETTINGS CRS where CRS.CUSTOMER_ID = C.CUSTOMER_ID) order by C.CUSTOMERNUMBER",
				webUserID, excludedCustomerID);
	}

	/**
	 * Active residential customers matching the criteria, for a new sort session.
	 */
	public ArrayList<Customer> getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<Customer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The columns are selected as CUSTOMER-qualified names through fieldsWithAlias,
			// matching the CUSTOMER.* names that getDBColumnByPropertyName hands out. They come in
			// readDataIntoObject's order.
			String where = sc == null ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement("select " + fieldsWithAlias("CUSTOMER") + " from CUSTOMER "
					+ " where CUSTOMER.ACTIVE = 'Y' and exists (select 1 from CUSTOMERRESIDENTIALSETTINGS CRS where CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) "
					+ (where != null && !where.trim().isEmpty() ? " and " + where : "") + " order by CUSTOMER.CUSTOMERNUMBER");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer customer = new Customer();
				readDataIntoObject(rs, customer, 1);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Customers a product conversion applies to: 1 the customer itself, 2 all active customers of
	 * its master account, anything else all active customers sharing its debtor.
	 */
	public List<Customer> getCustomersForProductConversion(long customerID, int customerSelection) throws ServerArchipelException {
		// Selection 2 takes the active customers of the same master account and 3 those with the
		// same debtor. Any other value, 1 included, gives only the customer itself, active or not.
		// A NULL master account or debtor matches nothing in the first two cases.
		if (customerSelection == 2) {
			return selectCustomers("where C.ACTIVE = 'Y' and C.MASTERACCOUNT_ID = (select MASTERACCOUNT_ID from CUSTOMER where CUSTOMER_ID = ?) "
					+ " order by C.CUSTOMERNUMBER", customerID);
		}
		if (customerSelection == 3) {
			return selectCustomers("where C.ACTIVE = 'Y' and C.DEBTOR_ID = (select DEBTOR_ID from CUSTOMER where CUSTOMER_ID = ?) "
					+ " order by C.CUSTOMERNUMBER", customerID);
		}
		return selectCustomers("where C.CUSTOMER_ID = ?", customerID);
	}

	/**
	 * Customers of the batch's client delivery notes (optionally one client, optionally one presort
	 * number; values of 0 or less take all) that have residential items with special scans.
	 */
	public ArrayList<DTOCustomerSpecialScansOnBatch> getCustomersWithSpecialScanInfo(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
		ArrayList<DTOCustomerSpecialScansOnBatch> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// For each customer it counts the distinct item primary IDs with special scans and the
			// distinct clients. The inner joins drop customers whose clients have no special scans
			// on the batch.
			String sql = "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, count(distinct URI.PRIMARYID), count(distinct CDN.CLIENT_LINK_ID) "
					+ " from CLIENTDELIVERYNOTE CDN join CUSTOMER C on C.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID "
					+ " join CLIENT CL on CL.CLIENT_ID = CDN.CLIENT_LINK_ID "
					+ " join UNIQUERESIDENTIALITEM URI on URI.CLIENT_ID = CL.CLIENT_ID join SPECIALSCANS SS on SS.STAY_ID = URI.STAY_ID "
					+ " where CDN.BATCH_ID = ?" + (clientID > 0 ? " and CDN.CLIENT_LINK_ID = ?" : "") + (presortNumber > 0 ? " and CDN.PRESORTNUMBER = ?" : "")
					+ " group by C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME order by C.CUSTOMERNUMBER";
			stmt = Transaction.getConnection().prepareStatement(sql);
			int idx = 1;
			// Filters of 0 or less add no placeholder, and the binding follows the same
			// conditional order.
			stmt.setLong(idx++, batchID);
			if (clientID > 0) {
				stmt.setLong(idx++, clientID);
			}
			if (presortNumber > 0) {
				stmt.setInt(idx++, presortNumber);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerSpecialScansOnBatch dto = new DTOCustomerSpecialScansOnBatch(rs.getLong(1));
				dto.setCustomerNumber(rs.getLong(2));
				dto.setCustomerName(rs.getString(3));
				dto.setTotalCustomerSpecialScans(rs.getInt(4));
				dto.setNumberOfCDNs(rs.getInt(5));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Customers to invoice for a cluster.
	 */
	public ArrayList<Customer> getCustomersToInvoice(long clusterID, boolean onlyActive, ArrayList allowedCustomerRentPeriods, BusinessUnit invoiceBU,
			boolean onlyGenerateCorrectionInvoices, boolean directInvoice, boolean pwbSelection, boolean correctionsOnly, boolean onlyMasterAccounts,
			boolean withBillingInfo) throws ServerArchipelException {
		// The cluster condition comes first, so clusterID is the first value. Later conditions add
		// their values in the order their placeholders appear.
		StringBuilder where = new StringBuilder("where exists (select 1 from CUSTOMERSPERCLUSTER CPC where CPC.CUSTOMER_ID = C.CUSTOMER_ID and CPC.CLUSTER_ID = ?)");
		List<Object> values = new ArrayList<>();
		values.add(clusterID);
		if (onlyMasterAccounts) {
			where.append(" and C.MASTERACCOUNT_ID = C.CUSTOMER_ID");
		}
		// appendInvoiceConditions ends with order by, so it has to come after every other
		// condition.
		appendInvoiceConditions(where, values, onlyActive, allowedCustomerRentPeriods, invoiceBU, pwbSelection);
		return selectCustomersToInvoice(where, values, withBillingInfo);
	}

	/**
	 * Customers to invoice for an invoice frequency (0 or less: any) and customer number range (-1:
	 * all), optionally leaving out customers invoiced through a cluster.
	 */
	public ArrayList<Customer> getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo, boolean onlyActive,
			boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoiceBU, boolean onlyGenerateCorrectionInvoices,
			boolean directInvoice, boolean pwbSelection, boolean correctionsOnly, boolean onlyMasterAccounts, boolean withBillingInfo)
			throws ServerArchipelException {
		// 1 = 1 lets every optional condition start with and.
		StringBuilder where = new StringBuilder("where 1 = 1");
		List<Object> values = new ArrayList<>();
		// A frequency of 0 or less means any frequency.
		if (invoiceFrequencyID > 0) {
			where.append(" and C.INVOICEFREQUENCY_ID = ?");
			values.add(invoiceFrequencyID);
		}
		// The range bounds are tested with >= 0, so -1 switches a bound off while 0 is a real
		// bound.
		if (minCustomerNo >= 0) {
			where.append(" and C.CUSTOMERNUMBER >= ?");
			values.add(minCustomerNo);
		}
		if (maxCustomerNo >= 0) {
			where.append(" and C.CUSTOMERNUMBER <= ?");
			values.add(maxCustomerNo);
		}
		if (excludeCustomersInCluster) {
			where.append(" and not exists (select 1 from CUSTOMERSPERCLUSTER CPC where CPC.CUSTOMER_ID = C.CUSTOMER_ID)");
		}
		if (onlyMasterAccounts) {
			where.append(" and C.MASTERACCOUNT_ID = C.CUSTOMER_ID");
		}
		appendInvoiceConditions(where, values, onlyActive, allowedCustomerRentPeriods, invoiceBU, pwbSelection);
		return selectCustomersToInvoice(where, values, withBillingInfo);
	}

	public ArrayList<Customer> getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo, boolean onlyActive,
			boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoiceBU, boolean pwbSelection)
			throws ServerArchipelException {
		// Every flag not taken here is passed as false, so there is no master-account filter and
		// no billing info.
		return getCustomersToInvoice(invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyActive, excludeCustomersInCluster, allowedCustomerRentPeriods,
				invoiceBU, false, false, pwbSelection, false, false, false);
	}

	/**
	 * Adds the shared invoice conditions and then order by, so it must be the last append. The
	 * residential condition is always added: pwbSelection true keeps only customers with
	 * residential settings, false only those without.
	 */
	private void appendInvoiceConditions(StringBuilder where, List<Object> values, boolean onlyActive, ArrayList allowedCustomerRentPeriods,
			BusinessUnit invoiceBU, boolean pwbSelection) {
		if (onlyActive) {
			where.append(" and C.ACTIVE = 'Y'");
		}
		// The rent periods are added in list order to match the placeholders, so three periods
		// give in (?, ?, ?). A null or empty list adds no condition.
		if (allowedCustomerRentPeriods != null && !allowedCustomerRentPeriods.isEmpty()) {
			where.append(" and C.RENTPERIOD in (").append(inList(allowedCustomerRentPeriods.size())).append(")");
			values.addAll(allowedCustomerRentPeriods);
		}
		// The invoice business unit is bound twice: once for the default invoice business unit and
		// once for any activity's invoice business unit.
		if (invoiceBU != null && invoiceBU.getID() > 0) {
			where.append(" and (C.DEFAULTINVOICEBUSINESSUNIT_ID = ? or exists (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = C.CUSTOMER_ID "
					+ " and CA.INVOICEBUSINESSUNIT_ID = ?))");
			values.add(invoiceBU.getID());
			values.add(invoiceBU.getID());
		}
		where.append(pwbSelection ? " and exists" : " and not exists").append(" (select 1 from CUSTOMERRESIDENTIALSETTINGS CRS where CRS.CUSTOMER_ID = C.CUSTOMER_ID)");
		where.append(" order by C.CUSTOMERNUMBER");
	}

	private ArrayList<Customer> selectCustomersToInvoice(StringBuilder where, List<Object> values, boolean withBillingInfo) throws ServerArchipelException {
		// The values become the varargs of selectCustomers in list order. With withBillingInfo,
		// each customer costs one more lookup.
		ArrayList<Customer> customers = selectCustomers(where.toString(), values.toArray());
		if (withBillingInfo) {
			for (Customer customer : customers) {
				customer.setCustomerBillingInfo(loadBillingInfo(customer.getID()));
			}
		}
		return customers;
	}

	/**
	 * Active debtors (customers that are their own debtor) of the invoice business unit, each with
	 * its billing info.
	 */
	public ArrayList<Customer> getDebtorsForFinanceChargeGeneration(long businessUnitID, boolean onlyActive) throws ServerArchipelException {
		// Debtors are customers whose DEBTOR_ID is their own ID, selected by default invoice
		// business unit and ordered by number.
		ArrayList<Customer> debtors = selectCustomers("where C.DEBTOR_ID = C.CUSTOMER_ID and C.DEFAULTINVOICEBUSINESSUNIT_ID = ?"
				+ (onlyActive ? " and C.ACTIVE = 'Y'" : "") + " order by C.CUSTOMERNUMBER", businessUnitID);
		for (Customer debtor : debtors) {
			debtor.setCustomerBillingInfo(loadBillingInfo(debtor.getID()));
		}
		return debtors;
	}

	/**
	 * The debtors of getDebtorsForFinanceChargeGeneration, each mapped to the other customers it is
	 * debtor of.
	 */
	public HashMap<Customer, ArrayList<Customer>> getDebtorsForFinanceChargeGenerationMap(long businessUnitID, boolean onlyActive) throws ServerArchipelException {
		// LinkedHashMap keeps the debtors in customer-number order. Each debtor costs one more
		// query for its other customers, itself excluded.
		HashMap<Customer, ArrayList<Customer>> result = new LinkedHashMap<>();
		for (Customer debtor : getDebtorsForFinanceChargeGeneration(businessUnitID, onlyActive)) {
			result.put(debtor, selectCustomers("where C.DEBTOR_ID = ? and C.CUSTOMER_ID != ?" + (onlyActive ? " and C.ACTIVE = 'Y'" : "")
					+ " order by C.CUSTOMERNUMBER", debtor.getID(), debtor.getID()));
		}
		return result;
	}

	/**
	 * IDs of the debtors selected in the generate-statements dialog that get statements with the
	 * layout (0 or less: any layout).
	 */
	public ArrayList<Long> getSelectedCustomersForStatement(DTOGenerateStatementsDlgFilter filter, long layoutID) throws ServerArchipelException {
		ArrayList<Long> result = new ArrayList<>();
		// Only self-debtors with SENDSTATEMENT 1 qualify. The chain join is outer, so customers
		// without a chain stay in unless a chain code bound is set, which their NULL code then
		// fails.
		StringBuilder sql = new StringBuilder("select C.CUSTOMER_ID from CUSTOMER C join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = C.CUSTOMER_ID "
				+ " left outer join CHAIN CH on CH.CHAIN_ID = C.CHAIN_ID where C.DEBTOR_ID = C.CUSTOMER_ID and CBI.SENDSTATEMENT = 1");
		List<Object> values = new ArrayList<>();
		// Number bounds of 0 or less, and null or empty chain codes, switch their filter off.
		if (filter.getMinCustNo() > 0) {
			sql.append(" and C.CUSTOMERNUMBER >= ?");
			values.add(filter.getMinCustNo());
		}
		if (filter.getMaxCustNo() > 0) {
			sql.append(" and C.CUSTOMERNUMBER <= ?");
			values.add(filter.getMaxCustNo());
		}
		if (filter.getMinChainCode() != null && !filter.getMinChainCode().isEmpty()) {
			sql.append(" and CH.CODE >= ?");
			values.add(filter.getMinChainCode());
		}
		if (filter.getMaxChainCode() != null && !filter.getMaxChainCode().isEmpty()) {
			sql.append(" and CH.CODE <= ?");
			values.add(filter.getMaxChainCode());
		}
		if (filter.getFrequencyID() > 0) {
			sql.append(" and CBI.STATEMENTFREQUENCY_ID = ?");
			values.add(filter.getFrequencyID());
		}
		if (layoutID > 0) {
			sql.append(" and CBI.STATEMENTLAYOUT_ID = ?");
			values.add(layoutID);
		}
		// A non-empty business unit list takes precedence over the default business unit.
		if (filter.getBusinessUnits() != null && !filter.getBusinessUnits().isEmpty()) {
			sql.append(" and C.DEFAULTINVOICEBUSINESSUNIT_ID in (").append(inList(filter.getBusinessUnits().size())).append(")");
			values.addAll(filter.getBusinessUnits());
		} else if (filter.getDefaultBUId() > 0) {
			sql.append(" and C.DEFAULTINVOICEBUSINESSUNIT_ID = ?");
			values.add(filter.getDefaultBUId());
		}
		// Sort option 2 orders by name; any other value orders by number.
		sql.append(filter.getSortOn() == 2 ? " order by C.NAME" : " order by C.CUSTOMERNUMBER");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			bindAll(stmt, values.toArray());
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	// ---------------------------------------------------------------- further lookups

	public boolean isCustomerInscanBasedForecast(long customerID) throws ServerArchipelException {
		return "Y".equals(queryString("select INSCANBASEDFORECAST from CUSTOMER where CUSTOMER_ID = ?", customerID));
	}

	public boolean isCustomerChargeRestockingFee(long customerID) throws ServerArchipelException {
		return "Y".equals(queryString("select CHARGERESTOCKINGFEE from CUSTOMER where CUSTOMER_ID = ?", customerID));
	}

	/**
	 * Return-garments and return-linen settings of the customer.
	 */
	public void loadCustReturnGarmentAndLinen(Customer customer) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select RETURNGARMENTS, RETURNLINEN from CUSTOMER where CUSTOMER_ID = ?");
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Both settings are set only when the customer exists.
				customer.setReturnGarments(rs.getInt(1));
				customer.setReturnLinen(rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public Customer getCustomerInfo(long customerID) throws ServerArchipelException {
		return selectCustomer("where C.CUSTOMER_ID = ?", customerID);
	}

	/**
	 * Capped client invoice setting of the residential customer; 0 when it has none.
	 */
	public int getCappedClientInvoiceType(long customerID) throws ServerArchipelException {
		// No residential settings row, or a NULL value, gives 0.
		return (int) queryLong("select CAPPEDCLIENTINVOICE from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?", 0, customerID);
	}

	/**
	 * Date of the customer's last invoice, or null.
	 */
	public Date getLastInvoiceDate(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// max over no rows still yields one row holding NULL, so getDate returns null for a
			// customer without invoices.
			stmt = Transaction.getConnection().prepareStatement("select max(INVOICEDATE) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The customer's VISIT, MAIL or INVOICE address with its details, or null.
	 */
	public Address getAddressForCustomer(long customerID, String addressType) throws ServerArchipelException {
		String column;
		// Anything but MAIL or INVOICE, in any letter case and null included, selects the visit
		// address.
		if ("MAIL".equalsIgnoreCase(addressType)) {
			column = "MAILADDRESS_ID";
		} else if ("INVOICE".equalsIgnoreCase(addressType)) {
			column = "INVOICEADDRESS_ID";
		} else {
			column = "VISITADDRESS_ID";
		}
		// The column comes from the three fixed names, never from addressType itself. -1 covers
		// both an unknown customer and a NULL address.
		long addressID = queryLong("select " + column + " from CUSTOMER where CUSTOMER_ID = ?", -1, customerID);
		if (addressID < 0) {
			return null;
		}
		Address address = new Address(addressID);
		genericLoadInfo(address);
		return address;
	}

	/**
	 * Customers of the stops of the route control and, with off-cycle customers, of the route's
	 * other valid route stops, for the contact synchronisation of a route assistant device.
	 */
	public List<Long> getCustomerIDsForContactSync(long routeControlID, long mobileDeviceID, boolean loadOffCycleCustomers) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select S.CUSTOMER_LINK_ID from STOP S where S.ROUTECONTROL_ID = ?";
			if (loadOffCycleCustomers) {
				// The route stop's validity is checked against the route control's own driving
				// date, and union drops duplicate customers.
				sql += " union select RS.CUSTOMER_ID from ROUTESTOP RS join ROUTECONTROL RC on RC.ROUTE_ID = RS.ROUTE_ID "
						+ " where RC.ROUTECONTROL_ID = ? and RS.DATEACTIVE <= RC.DRIVINGDATE and RS.DATEINACTIVE > RC.DRIVINGDATE";
			}
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, routeControlID);
			// The second placeholder exists only when the union is added.
			if (loadOffCycleCustomers) {
				stmt.setLong(2, routeControlID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Points the consignment note contact of the customers from the replaced person to the new one.
	 */
	public void updateCustomerForReplacedPerson(long replacedContactPersonID, long newContactPersonID) throws ServerArchipelException {
		// A new contact of 0 or less is bound as null, which clears the contact on those
		// customers.
		update("update CUSTOMER set CONSIGNMENTCONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONSIGNMENTCONTACTPERSON_ID = ?",
				newContactPersonID > 0 ? newContactPersonID : null, getSysUserID(), new Timestamp(System.currentTimeMillis()), replacedContactPersonID);
	}

	/**
	 * Customers for a search field (and the customer transfer), with the criteria's conditions on
	 * CUSTOMER columns.
	 */
	public ArrayList<Customer> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<Customer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = sc == null ? null : getSQLWhere(sc);
			// With no criteria, or a blank where, every customer is returned.
			stmt = Transaction.getConnection().prepareStatement("select " + fieldsWithAlias("CUSTOMER") + " from CUSTOMER"
					+ (where != null && !where.trim().isEmpty() ? " where " + where : "") + " order by CUSTOMER.CUSTOMERNUMBER");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer customer = new Customer();
				readDataIntoObject(rs, customer, 1);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Sends the customer to the Axapta (DK) financial system through the database procedure; only
	 * with the AXAPTADK module. Without a connection the transaction's connection is used.
	 */
	public void export_AxaptaDK(Customer customer, Connection connection) throws ServerArchipelException {
		// Without the AXAPTADK module nothing is sent.
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTADK)) {
			return;
		}
		CallableStatement stmt = null;
		try {
			// A connection passed in takes precedence over the transaction's.
			Connection con = connection != null ? connection : Transaction.getConnection();
			stmt = con.prepareCall("{call EXPORTCUSTOMER2AXAPTADK(?, ?)}");
			stmt.setLong(1, customer.getID());
			// The procedure receives the customer ID and the current system user.
			stmt.setLong(2, getSysUserID());
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private String fieldsWithAlias(String alias) {
		// Prefixes every column: for "CUSTOMER" the list starts "CUSTOMER.CUSTOMER_ID,
		// CUSTOMER.CUSTOMERNUMBER". The first name gets its prefix from the leading alias and the
		// rest from the replaced separators.
		return alias + "." + COLUMNS.replace(", ", ", " + alias + ".");
	}

	// ---------------------------------------------------------------- updates

	/**
	 * Makes the customer inactive from the date on.
	 */
	public void setCustomerInactive(Customer customer, Date inactiveDate) throws ServerArchipelException {
		// The row is updated first and the object afterwards. TIMESTAMP is re-stamped, so the POS
		// export picks the customer up again.
		update("update CUSTOMER set ACTIVE = 'N', DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?",
				inactiveDate, getSysUserID(), new Timestamp(System.currentTimeMillis()), customer.getID());
		customer.setActive(false);
		customer.setDateInactive(inactiveDate);
	}

	/**
	 * With Bill Assure enabled, loss charge and residual value are not charged to the customer.
	 */
	public void updateChargeLossChargeAndResidualValueForBillAssure(boolean billAssureEnabled, long customerID) throws ServerArchipelException {
		// Enabling Bill Assure stores "N" in both columns; disabling it stores "Y".
		String flag = billAssureEnabled ? "N" : "Y";
		update("update CUSTOMER set CHARGELOSSCHARGE = ?, CHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?",
				flag, flag, getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID);
	}

	/**
	 * Sets the first service date of the customer when it has none yet or the date is earlier.
	 */
	public void updateFirstServiceDate(long customerID, Date serviceDate) throws ServerArchipelException {
		if (serviceDate == null) {
			return;
		}
		// The condition keeps the earliest date: an earlier service date replaces the stored one,
		// while a later or equal one leaves it. SYSTEMUSER_ID and TIMESTAMP are not changed.
		update("update CUSTOMER set FIRSTSERVICEDATE = ? where CUSTOMER_ID = ? and (FIRSTSERVICEDATE is null or FIRSTSERVICEDATE > ?)",
				serviceDate, customerID, serviceDate);
	}

	public void updateUsesBundles(long customerID, boolean usesBundles) throws ServerArchipelException {
		// Re-stamps user and time as a store would.
		update("update CUSTOMER set USESBUNDLES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?", usesBundles ? "Y" : "N", getSysUserID(),
				new Timestamp(System.currentTimeMillis()), customerID);
	}
}
