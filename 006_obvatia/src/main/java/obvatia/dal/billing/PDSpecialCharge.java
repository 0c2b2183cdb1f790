/*
 * Reads and writes special charges: the main SPECIALCHARGE row plus its per-country tax group
 * (SPECIALCHARGETAX), per-plant auto-add settings (PLANTSPECIALCHARGE), linked invoice line types
 * (INVOICELINETYPECHARGE), multilingual descriptions and flex fields. The constructor fills the
 * inherited SQL templates, and the create, store and loadInfo hooks bind parameters in exactly the
 * column order of those templates. After the main row is written, actionsAfterCreatePO (also used
 * after a store) writes the satellite rows, each as an insert that falls back to an update.
 * Plant-dependent rows use the current business unit's plant, or else the first plant. The
 * remaining methods are pricing and lookup queries that return IDs, lists or flags.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean that pairs the SpecialCharge business object with its tables; one
 * instance serves every caller, so the injected helpers are shared state and the statements are
 * prepared per call on the transaction's connection.
 */
@Repository
public class PDSpecialCharge extends PersistenceDelegate<SpecialCharge> {
	
	/**
	 * Number of placeholders in CREATE; it matches the 20 columns listed there, from
	 * specialcharge_id through DELIVERYDAYS, and the 20 values createOrStore binds when creating.
	 */
	public static final int NO_OF_COLUMNS = 20;

	/**
	 * Column order read by loadAllSpecialChargeTax: 2 country ID, 4 tax group ID, 5 code, 6
	 * description. The left outer join keeps a tax row whose tax group has no TAXGROUP match, and
	 * the comma join to COUNTRY keeps only countries that define tax.
	 */
	private static final String LOAD_SpecialChargeTAX = 
		"select SPECIALCHARGE_ID, SPECIALCHARGETAX.COUNTRY_ID, COUNTRY.CODE, SPECIALCHARGETAX.TAXGROUP_ID, TAXGROUP.CODE, " +
		"        TAXGROUP.DESCRIPTION, SPECIALCHARGETAX.SYSTEMUSER_ID, SPECIALCHARGETAX.TIMESTAMP " + 
		"    from SPECIALCHARGETAX left outer join TAXGROUP on (SPECIALCHARGETAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID), COUNTRY " +
		"    where SPECIALCHARGE_ID = ? and " +
		"          SPECIALCHARGETAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and " + 
		"          COUNTRY.DEFINETAX = 'Y' ";

	/**
	 * Kept apart from LOAD_SpecialChargeTAX so that an optional country filter can be appended
	 * between the where clause and the ordering.
	 */
	private static final String ORDER_BY_SpecialChargeTAX =
		" order by COUNTRY.CODE ";
	
	/**
	 * Five parameters: charge, country, tax group, user, timestamp, bound in that order by
	 * createOrStoreSpecialChargeTax.
	 */
	private static final String ADD_SpecialChargeTAX =
		"insert into SPECIALCHARGETAX(SPECIALCHARGE_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) " +
		"values (?, ?, ?, ?, ?)";
	
	/**
	 * Seven parameters: the five set values followed by the charge and country that identify the
	 * row, so a tax row is keyed by the pair (charge, country).
	 */
	private static final String MODIFY_SpecialChargeTAX =
		"update SPECIALCHARGETAX " +
		"set SPECIALCHARGE_ID = ?, COUNTRY_ID = ?, TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		"where SPECIALCHARGE_ID = ? and COUNTRY_ID = ?";
	
	private static final String REMOVE_SpecialChargeTAX =
		"delete from SPECIALCHARGETAX " +
		"where SPECIALCHARGE_ID = ? and COUNTRY_ID = ? ";

	/**
	 * Passed to pdInvoiceLineType.loadRelatedChildren with the charge ID as its only parameter;
	 * the second column selects the linked invoice line types.
	 */
	public static final String LOAD_INVOICELINETYPECHARGE = 
		"select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from INVOICELINETYPECHARGE " + 
		"where SPECIALCHARGE_ID = ? ";

	/**
	 * Used together with REMOVE_INVOICELINETYPECHARGE by pdInvoiceLineType.updateRelatedChildren
	 * to add and drop links, so the stored links follow the charge's current list.
	 */
	public static final String ADD_INVOICELINETYPECHARGE = 
		"insert into INVOICELINETYPECHARGE(SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) " + 
		"values (?, ?, ?, ?)";

	public static final String REMOVE_INVOICELINETYPECHARGE = 
		"delete from INVOICELINETYPECHARGE " + 
		"where SPECIALCHARGE_ID = ? and INVOICELINETYPE_ID = ? ";

	/**
	 * Counts links from invoice line types of a given type to any special charge other than the
	 * given one; the first parameter is the type, the second the charge to leave out.
	 */
	public static final String CHECKDUPLICATE_SC_INVOICELINETYPECHARGE =
		"select count(*) " +
		" from InvoiceLineTypecharge iltc, Invoicelinetype ilt " +
		" where iltc.invoicelinetype_id=ilt.invoicelinetype_id " +
		" and ilt.type=? " +
		"and iltc.specialcharge_id<>? ";

	/**
	 * Six parameters, the last being the auto-add state, which createOrStorePlantSpecialCharge
	 * binds as NULL when the charge has no specific state.
	 */
	private static final String ADD_PLANT_SPECIAL_CHARGE =
		"insert into PLANTSPECIALCHARGE (SPECIALCHARGE_ID, PLANT_ID, AUTOADDTONEWCUSTOMER, SYSTEMUSER_ID, TIMESTAMP, AUTOADDSTATE_ID) " +
		"values (?, ?, ?, ?, ?, ?)";

	/**
	 * Eight parameters: the six set values followed by the charge and plant that identify the row,
	 * so each charge has at most one settings row per plant under this key.
	 */
	private static final String MODIFY_PLANT_SPECIAL_CHARGE =
		"update PLANTSPECIALCHARGE " +
		"set SPECIALCHARGE_ID = ?, PLANT_ID = ?, AUTOADDTONEWCUSTOMER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, AUTOADDSTATE_ID = ? " +
		"where SPECIALCHARGE_ID = ? and PLANT_ID = ?";
	
	private static final String REMOVE_PANT_SPECIAL_CHARGE =
		"delete from PLANTSPECIALCHARGE " +
		"where SPECIALCHARGE_ID = ? and PLANT_ID = ? ";
	
	/**
	 * Description Object PDHelper to handle I18N support
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Reference to pdPlant
	 */
	private PDPlant pdPlant;
	/**
	 * Reference to pdCountry
	 */
	private PDCountry pdCountry;
	/**
	 * Reference to pdInvoiceLineType
	 */
	private PDInvoiceLineType pdInvoiceLineType;
	/**
	 * Decides through isTaxDefinitionUS whether the taxable country is derived from the current
	 * plant's country or taken as the single general taxable country.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Reference to pdDialogFlexFieldHelper
	 */
	private PDDialogFlexFieldHelper<SpecialCharge> dialogFlexFieldPDHelper;

	/**
	 * Construct a <CODE>PDSpecialCharge</CODE> object.
	 */
	@Autowired
	public PDSpecialCharge(DescriptionObjectPDHelper pdDescriptionObject) {
		// Only constructor-injected dependency; the description table is bound to it later in
		// postConstruct.
		this.pdDescriptionObject = pdDescriptionObject;

		// 22 columns in the order readDataIntoObject reads them: ID first, then frequency at 2 and
		// so on up to the plant's auto-add state at 22. The two PLANTSPECIALCHARGE columns come
		// from the outer join in LOAD, so they are null when the charge has no row for the plant.
		TABLE_FIELDS =
			" SPECIALCHARGE.specialcharge_id, frequency, PLANTSPECIALCHARGE.autoaddtonewcustomer, includininvoiceminimum, SPECIALCHARGE.startdate, \n " +
			"newpercentage , oldpercentage, newamount, oldamount, fixedamount, APPLYWHENSETFORPRODUCTGROUP, SPECIALCHARGE.code, turnovergroup_id , \n " +
			"SPECIALCHARGE.systemuser_id, SPECIALCHARGE.timestamp,  SPECIALCHARGE.MINIMUMAMOUNT, SPECIALCHARGE.MAXIMUMAMOUNT, MININVOICEAMOUNT, MAXINVOICEAMOUNT, SPECIALCHARGE.ENABLEBILLASSURE, " +
			"SPECIALCHARGE.DELIVERYDAYS,  PLANTSPECIALCHARGE.AUTOADDSTATE_ID \n";

		// Column list and getParams(NO_OF_COLUMNS) must stay the same length; adding a column
		// means raising NO_OF_COLUMNS and adding one bind in createOrStore at the matching
		// position.
		CREATE =
			"insert into SPECIALCHARGE (specialcharge_id, frequency, includininvoiceminimum, startdate, newpercentage , oldpercentage, newamount, oldamount, fixedamount, APPLYWHENSETFORPRODUCTGROUP, code, turnovergroup_id , systemuser_id, timestamp, MINIMUMAMOUNT, MAXIMUMAMOUNT, MININVOICEAMOUNT, MAXINVOICEAMOUNT, ENABLEBILLASSURE, DELIVERYDAYS) values (" + getParams(NO_OF_COLUMNS) + ")";

		// 19 set parameters plus the ID in the where clause, 20 in all; createOrStore binds them
		// in this order when createOperation is false.
		STORE = "update SPECIALCHARGE set frequency = ?, includininvoiceminimum = ?, startdate = ?, "
							+ " newpercentage = ?, oldpercentage = ?, newamount = ?, oldamount = ?, fixedamount = ?, APPLYWHENSETFORPRODUCTGROUP = ?, code = ?, "
							+ " turnovergroup_id = ?, systemuser_id = ?, timestamp = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ?, MININVOICEAMOUNT = ?, MAXINVOICEAMOUNT = ?, ENABLEBILLASSURE = ?, DELIVERYDAYS = ? "
							+ "where specialcharge_id = ?";

		// Parameter 1 is the plant ID, which sits inside the join condition, and parameter 2 the
		// charge ID; loadInfo binds them in that order. The outer join still returns the charge
		// when the plant has no settings row.
		LOAD =
			"select " + TABLE_FIELDS + " from SPECIALCHARGE left outer join PLANTSPECIALCHARGE on SPECIALCHARGE.SPECIALCHARGE_id = PLANTSPECIALCHARGE.SPECIALCHARGE_id and PLANTSPECIALCHARGE.PLANT_ID = ? " +
			"\n where SPECIALCHARGE.specialcharge_id = ? ";

		REMOVE = "delete from SPECIALCHARGE where specialcharge_id = ?";

		// Locks the charge row for the rest of the transaction and returns its last modifier and
		// timestamp.
		LOCK_AND_GET_UPD_INFO =
			"select systemuser_id, timestamp from SPECIALCHARGE "
				+ "where specialcharge_id = ? "
				+ " for update";
	}
	@PostConstruct
	public void postConstruct() {
		// Binds the description helper to the SPECIALCHARGE_DESC table; it runs after injection,
		// and the later loadDescriptions and storeDescriptions calls depend on it.
		pdDescriptionObject.initialize("SPECIALCHARGE_DESC");	
	}	
	
	/**{@inheritDoc}*/
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Builds one query for all matching charges, joining the current plant's settings, the
		// turnover group, and the tax group for the taxable country, then applies the criteria
		// from sc plus an optional pseudo filter.
		Connection con = Transaction.getConnection(); 

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		int index;
		boolean allowPercentageOrFrequency_5 = false;
		long plantID = 0;
		// The taxable country is resolved before the try block, and its ID is written straight
		// into the join text and used again when binding tax group filters.
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) : pdCountry.getTaxableCountry();
		try {
			// Plant for the PLANTSPECIALCHARGE join: the current business unit's plant, or the
			// first plant when the session has none.
			if (getSession().getCurrentBusinessUnit() != null)
				plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
			else
				plantID = pdPlant.getFirstPlant().getID();
			// The condition is removed from sc before getSQLWhere runs, so it never becomes SQL of
			// its own; this changes the caller's criteria object.
			if (sc != null) {
				// pseudo condition: consumed here instead of being turned into SQL
				SelectionCriteria.ConditionObject co = sc.getConditionForField("allowPercentageOrFrequency_5");
				if (co != null) {
					allowPercentageOrFrequency_5 = ((Boolean) (co.getValue())).booleanValue();
					sc.removeCondition(co);
				}
			}
			// Result columns read below: 1 ID to 12 code, 13 turnover group ID, 14 its code, 15
			// its description, 16 user, 17 timestamp, 18 to 21 tax group ID, code, country and
			// description, 22 to 25 the four amount limits, 26 bill assure, 27 delivery days, 28
			// the charge description.
			String sqlStatement = "select A.SPECIALCHARGE_ID, A.FREQUENCY, PSC.AUTOADDTONEWCUSTOMER, "
				+" A.INCLUDININVOICEMINIMUM, A.STARTDATE, A.NEWPERCENTAGE, A.OLDPERCENTAGE, "
				+" A.NEWAMOUNT, A.OLDAMOUNT, A.FIXEDAMOUNT, A.APPLYWHENSETFORPRODUCTGROUP, A.CODE, "
				+" TG.TURNOVERGROUP_ID, TG.CODE, "
				+ getCFsDescriptionSubSelect("A.TURNOVERGROUP_ID", "TURNOVERGROUP") 
				+ " , "
				+" A.SYSTEMUSER_ID, A.TIMESTAMP, TAXG.TAXGROUP_ID, TAXG.CODE, TAXG.COUNTRY_ID, TAXG.DESCRIPTION, "
				+" A.MINIMUMAMOUNT, A.MAXIMUMAMOUNT, A.MININVOICEAMOUNT, A.MAXINVOICEAMOUNT, A.ENABLEBILLASSURE, A.DELIVERYDAYS, "
				+ getCFsDescriptionSubSelect("A.SPECIALCHARGE_ID", "SPECIALCHARGE") 			
				+
				" from SPECIALCHARGE A "
				+"       left outer join PLANTSPECIALCHARGE PSC on A.SPECIALCHARGE_ID = PSC.SPECIALCHARGE_ID and PSC.PLANT_ID = ? "
				+"       left outer join TURNOVERGROUP TG on A.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID "
				+"       left outer join SPECIALCHARGETAX SCT on SCT.SPECIALCHARGE_ID = A.SPECIALCHARGE_ID  "
				+ (country != null ? " and SCT.COUNTRY_ID = " + country.getID() : "")
				+"       left outer join TAXGROUP TAXG on TAXG.TAXGROUP_ID = SCT.TAXGROUP_ID "
				+"        left outer join COUNTRY C on C.COUNTRY_ID = SCT.COUNTRY_ID  and C.DEFINETAX = 'Y' "
				+"where 0 = 0 ";

			// Append the limitations into the sql statement
			String clause_temp = getSQLWhere(sc);
			// Placeholders inside clause_temp come after the three fixed ones, so doBindVariables
			// is started at index 4.
			if (clause_temp != null) sqlStatement = sqlStatement + " and " + clause_temp;
			
			if (allowPercentageOrFrequency_5) {
				// Keeps only charges with frequency 5 or a non-fixed amount; the alias is written
				// in lower case and refers to the same A alias as the query.
				sqlStatement = sqlStatement.concat(" and (a.FREQUENCY = 5 or a.FIXEDAMOUNT = 'N') ");
			}
			
			stmt = con.prepareStatement(sqlStatement);
			// The fetch size also gives the list's starting capacity, because rs.getFetchSize() is
			// read back below.
			stmt.setFetchSize(500);

			index = 1;

			// The first two placeholders receive the current language ID and the third the plant
			// ID, following the order in which the two description subselects and the
			// PLANTSPECIALCHARGE join appear in the text.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, plantID);

			if (clause_temp != null) {
				
				// The taxGroupCode and taxGroupDesc expressions from getDBColumnByProperty contain
				// their own country placeholder, so a country condition is inserted at that
				// field's position; the SQL text was already built, so it only shifts the bound
				// values to line up with the extra placeholder.
				if(sc.getIndexForField("taxGroupCode") >= 0)
					sc.addCondition("country", 1, country.getID(), 9, sc.getIndexForField("taxGroupCode"));
				
				if(sc.getIndexForField("taxGroupDesc") >= 0)
					sc.addCondition("country", 1, country.getID(), 9, sc.getIndexForField("taxGroupDesc"));
				
				doBindVariables(index, stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size is used only as the starting capacity of the list; the list still
			// grows to hold every row.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				index = 1;
				SpecialCharge specialcharge = new SpecialCharge(rs.getLong(index++));
				specialcharge.setFrequency(rs.getInt(index++));
				specialcharge.setAutoAddToNewCustomer("Y".equals(rs.getString(index++)));
				specialcharge.setIncludeInInvoiceMinimum("Y".equals(rs.getString(index++)));
				specialcharge.setStartDate(rs.getDate(index++));
				specialcharge.setNewPercentage(rs.getDouble(index++));
				specialcharge.setOldPercentage(rs.getDouble(index++));
				specialcharge.setNewAmount(rs.getDouble(index++));
				specialcharge.setOldAmount(rs.getDouble(index++));
				specialcharge.setFixedAmount("Y".equals(rs.getString(index++)));
				specialcharge.setApplyWhenSetForProductGroup("Y".equals(rs.getString(index++)));
				specialcharge.setCode(rs.getString(index++));
				long idTurnoverGroup = rs.getLong(index++);
				// With no turnover group, its code and description columns are skipped: index
				// moves from 14 to 16, so the user ID is still read from column 16.
				if (rs.wasNull())
					index+=2;
				else
				{
					TurnoverGroup turnovergroup = new TurnoverGroup(idTurnoverGroup);
					turnovergroup.setCode(rs.getString(index++));
					// Only the description in the current language is attached here, not all
					// languages as loadInfo does.
					turnovergroup.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), (rs.getString(index++))));
					specialcharge.setTurnoverGroup(turnovergroup);
				}
				specialcharge.setSystemUserID(rs.getLong(index++));
				specialcharge.setTimestamp(rs.getTimestamp(index++));
				// With no tax group the code, country and description columns are skipped: index
				// moves from 19 to 22, the first amount limit.
				long taxGroupId = rs.getLong(index++);
				if (!rs.wasNull()){
					TaxGroup tg= new TaxGroup(taxGroupId);
					tg.setCode(rs.getString(index++));
					tg.setCountry(new Country(rs.getLong(index++)));
					tg.setDescription(rs.getString(index++));
					specialcharge.setTaxGroup(tg);
				} else {
					index = index + 3;
				}
				// A null limit leaves the fresh object's value and flag untouched here, while
				// readDataIntoObject writes -999 and clears the flag.
				double min = rs.getDouble(index++);
				if(!rs.wasNull()){
					specialcharge.setHasMinim(true);
					specialcharge.setMinimumAmount(min);
				}
				double max = rs.getDouble(index++);
				if(!rs.wasNull()){
					specialcharge.setHasMaxim(true);
					specialcharge.setMaximumAmount(max);
				}
				double minInv = rs.getDouble(index++);
				if(!rs.wasNull()){
					specialcharge.setMinInvoiceAmount(minInv);
				}
				double maxInv = rs.getDouble(index++);
				if(!rs.wasNull()){
					specialcharge.setMaxInvoiceAmount(maxInv);
				}
				specialcharge.setEnableBillAssure("Y".equals(rs.getString(index++)));
				specialcharge.setDeliveryDays(rs.getInt(index++));
				specialcharge.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), (rs.getString(index++))));

				al.add(specialcharge);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the method returns whatever al holds: null
			// when the failure came before the query ran, otherwise the rows read so far.
			ExceptionHandlerServer.handle(e); 
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, SpecialCharge po) throws Exception {
		// Loads one charge through LOAD, using the same plant choice as the other methods but
		// finding the first plant with its own query ordered by plant code.
		SpecialCharge specialcharge = po;
		long plantID = 0; 
		if (this.getSession().getCurrentBusinessUnit() != null)
			plantID = this.getSession().getCurrentBusinessUnit().getPlant().getID();
		else {
			Statement stmtPlant = null;
			ResultSet rsPlant = null;
			try {
				stmtPlant = Transaction.getConnection().createStatement();
				rsPlant = stmtPlant.executeQuery("select plant_id from plant order by code");
				rsPlant.next();
				plantID = rsPlant.getLong(1);

			} finally {
				if (rsPlant != null) rsPlant.close();
				if (stmtPlant != null) stmtPlant.close();
			}
		}
		// Bind order follows LOAD: the plant in the join condition comes first, the charge ID
		// second.
		stmt.setLong(1, plantID);
		stmt.setLong(2, specialcharge.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				// Vendor code 1403 is the Oracle "no data found" code; a missing charge is
				// reported as that SQL error instead of leaving the object empty.
				throw new SQLException("", "", 1403);
			}
			// Reading starts at column 2 because column 1 is the ID the object already holds.
			readDataIntoObject(rs, specialcharge, 2);
			// Descriptions for every language are loaded separately from the description table.
			specialcharge.setAllDescriptions(pdDescriptionObject.loadDescriptions(specialcharge.getID()));
		} finally {
			DbUtils.close(rs);
		}		
	}

	/**
	 * Read data from the given ResultSet to the given specialcharge object
	 * At what position the reading starts and how many obj are read from the
	 * ResultSet is fully determined by the call from loadInfo.
	 *
	 * @param rs The given ResultSet containing data
	 * @param po The given specialcharge object
	 * @param idx the column index to start reading from
	 * @return the column index after the last column read
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, SpecialCharge po, int idx) throws SQLException {
		// Reads 21 columns from idx, so a call starting at 2 returns 23; the order must match
		// TABLE_FIELDS.
		SpecialCharge specialcharge = po;
		specialcharge.setFrequency(rs.getInt(idx++));
		specialcharge.setAutoAddToNewCustomer("Y".equals(rs.getString(idx++)));
		specialcharge.setIncludeInInvoiceMinimum("Y".equals(rs.getString(idx++)));
		specialcharge.setStartDate(rs.getDate(idx++));
		specialcharge.setNewPercentage(rs.getDouble(idx++));
		specialcharge.setOldPercentage(rs.getDouble(idx++));
		specialcharge.setNewAmount(rs.getDouble(idx++));
		specialcharge.setOldAmount(rs.getDouble(idx++));
		specialcharge.setFixedAmount("Y".equals(rs.getString(idx++)));
		specialcharge.setApplyWhenSetForProductGroup("Y".equals(rs.getString(idx++)));
		specialcharge.setCode(rs.getString(idx++));

		// Only the turnover group ID is set here; loadDetails replaces this shell with the fully
		// loaded group.
		long idTurnoverGroup = rs.getLong(idx++);
		if (rs.wasNull())
			specialcharge.setTurnoverGroup(null);
		else
			specialcharge.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
		specialcharge.setSystemUserID(rs.getLong(idx++));
		specialcharge.setTimestamp(rs.getTimestamp(idx++));
		// A null limit becomes -999 with hasMinim false; createOrStore writes NULL again from the
		// flag, so the -999 never reaches the database through this column.
		double min = rs.getDouble(idx++);
		if(rs.wasNull()) {
			specialcharge.setHasMinim(false);
			specialcharge.setMinimumAmount(-999);
		} else {
			specialcharge.setHasMinim(true);
			specialcharge.setMinimumAmount(min);
		}
		double max = rs.getDouble(idx++);
		if(rs.wasNull()) {
			specialcharge.setHasMaxim(false);
			specialcharge.setMaximumAmount(-999);
		} else {
			specialcharge.setHasMaxim(true);
			specialcharge.setMaximumAmount(max);
		}
		// The invoice limits have no flag: -999 alone marks "no limit", and createOrStore compares
		// against -999 to write NULL.
		double minInv = rs.getDouble(idx++);
		if(rs.wasNull())
			specialcharge.setMinInvoiceAmount(-999);
		else
			specialcharge.setMinInvoiceAmount(minInv);
		double maxInv = rs.getDouble(idx++);
		if(rs.wasNull())
			specialcharge.setMaxInvoiceAmount(-999);
		else
			specialcharge.setMaxInvoiceAmount(maxInv);
		specialcharge.setEnableBillAssure("Y".equals(rs.getString(idx++)));
		specialcharge.setDeliveryDays(rs.getInt(idx++));
		// getLong returns 0 for SQL NULL, so wasNull decides; a stored 0 goes to the else branch
		// and becomes a state with ID 0. Either branch advances idx by one.
		if(rs.getLong(idx) == 0 && rs.wasNull()) {
			specialcharge.setInASpecificState(false);
			idx++;
		} else {
			specialcharge.setSpecificState(new States(rs.getLong(idx++)));
			specialcharge.setInASpecificState(true);
		}
		return idx;
	}

	/**
	 * Loads all detail information for the given special charge.
	 * This method is called everytime when the GUI wants to read detail information.
	 *
	 * @param po The given Persistent object which needs to update its detail information from the db.
	 */
	@Override
	public void loadDetails(SpecialCharge po) throws ServerArchipelException {
		// Fills the parts that loadInfo leaves out: tax group, invoice line types, the full
		// turnover group and flex fields.
		SpecialCharge sc= po;
		
		loadAllSpecialChargeTax(sc);
		// The class name tells the helper which business object to build for each linked invoice
		// line type ID.
		sc.setInvoiceLineTypes(pdInvoiceLineType.loadRelatedChildren(LOAD_INVOICELINETYPECHARGE, sc.getID(),"obvatia.bl.billing.InvoiceLineType"));
		
		// Only a charge that has a turnover group gets it loaded; the shell set by
		// readDataIntoObject holds just the ID.
		if(sc.getTurnoverGroup() != null)
			genericLoadInfo(sc.getTurnoverGroup());
		
		//Load specialcharge extra fields
		dialogFlexFieldPDHelper.loadFlexFields(sc, "SpecialCharge");		
	}
	
	/**
	 * Loads the tax group of the given special charge for the taxable country.
	 * 
	 * @param po a persistent object
	 * @throws ServerArchipelException if anything goes wrong
	 */
	public void loadAllSpecialChargeTax(PersistentObject po) throws ServerArchipelException {
		// Looks up the tax group for the taxable country, chosen as in getCollection, and sets it
		// on the charge.
		SpecialCharge sc = (SpecialCharge)po;

		Connection con = Transaction.getConnection();

		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) : pdCountry.getTaxableCountry();
		try {
			// The country filter is concatenated before ORDER_BY_SpecialChargeTAX so the result
			// stays valid SQL; without a taxable country every tax-defining country is read,
			// ordered by country code.
			stmtLoadAll = con.prepareStatement(country != null ? LOAD_SpecialChargeTAX+" AND COUNTRY.COUNTRY_ID = "+country.getID()+ORDER_BY_SpecialChargeTAX : LOAD_SpecialChargeTAX+ORDER_BY_SpecialChargeTAX);
			stmtLoadAll.setLong(1, sc.getID());
			rs = stmtLoadAll.executeQuery();
			// only the first row is used as the special charge's tax group
			if (rs.next()) {
				TaxGroup tg =new TaxGroup(rs.getLong(4));
				tg.setCode(rs.getString(5));
				tg.setDescription(rs.getString(6));
				tg.setCountry(new Country(rs.getLong(2)));
				sc.setTaxGroup(tg);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}

	}
	
	/**
	 * Returns the descriptions and auto-add states of the special charges that are
	 * automatically added to new customers of the current plant.
	 */
	public Map<String, Long> specialChargesWithAutoAddNewCustAndInvoiceLineTypeSpecial(long custStateId) {
		// Returns description to auto-add state for charges auto-added to new customers of the
		// current plant whose state matches custStateId or is unset, limited to invoice line type
		// 16.
		long plantId = getSession().getCurrentPlantID();
		boolean hasMoreSpecialChargeLines = false;
		String sql = "select SCD.DESCRIPTION, PSC.AUTOADDSTATE_ID\n" +
		"  from SPECIALCHARGE_DESC SCD\n" +
		"  join SPECIALCHARGE SC\n" +
		"  on SCD.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\n" +
		"  join INVOICELINETYPECHARGE IVLT\n" +
		"    on SC.SPECIALCHARGE_ID = IVLT.SPECIALCHARGE_ID\n" +
		"  join INVOICELINETYPE IVT\n" +
		"    on IVT.INVOICELINETYPE_ID = IVLT.INVOICELINETYPE_ID\n" +
		"  join PLANTSPECIALCHARGE PSC\n" +
		"    on SC.SPECIALCHARGE_ID = PSC.SPECIALCHARGE_ID\n" +
		"  where (PSC.AUTOADDSTATE_ID = ? or PSC.AUTOADDSTATE_ID is null)\n" +
		"   and PSC.PLANT_ID = ?\n" +
		"   and PSC.AUTOADDTONEWCUSTOMER = 'Y'\n" +
		"   and IVT.INVOICELINETYPE_ID =16";
		Connection con = Transaction.getConnection();
		PreparedStatement stm = null;
		ResultSet rs = null;
		// Keyed by description: rows with the same text overwrite earlier ones, and the join reads
		// every description row of a charge without a language filter. A NULL state arrives as 0L
		// because getLong returns 0.
		Map<String, Long> specialCharges = new HashMap<String, Long>();
		try {
			stm = con.prepareStatement(sql);
			stm.setLong(1, custStateId);
			stm.setLong(2, plantId);
			rs = stm.executeQuery();
			while (rs.next()) {
				String description = rs.getString(1);
				long stateId = rs.getLong(2);
				specialCharges.put(description, stateId);
			}
			
		} catch (SQLException e) {
			// Failures are only logged, so the caller gets the map filled up to the failing row,
			// possibly empty.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stm);
		}
		return specialCharges;
	}


	/**
	 * {@inheritDoc} <P>
	 *
	 *  If the create operation succeeds it will return the value for the new generated ID else it returns 0.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		// Shared by create and store; the parameter order differs only by the leading ID on create
		// and the trailing ID on store.
		long id = 0;
		SpecialCharge specialcharge = (SpecialCharge) po;

		int index = 1;
		if (createOperation) {
			//Generated Key Part
			id = getTableNextID(Transaction.getConnection(), "SPECIALCHARGE");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		// From here both statements take the same sequence, frequency to delivery days; on create
		// this starts at index 2, on store at index 1.
		stmt.setInt(index++, specialcharge.getFrequency());
		stmt.setString(index++, specialcharge.isIncludeInInvoiceMinimum() ? "Y" : "N");
		stmt.setDate(index++, specialcharge.getStartDate());
		stmt.setDouble(index++, specialcharge.getNewPercentage());
		stmt.setDouble(index++, specialcharge.getOldPercentage());
		stmt.setDouble(index++, specialcharge.getNewAmount());
		stmt.setDouble(index++, specialcharge.getOldAmount());
		stmt.setString(index++, specialcharge.isFixedAmount() ? "Y" : "N");
		stmt.setString(index++, specialcharge.isApplyWhenSetForProductGroup()? "Y" : "N");
		stmt.setString(index++, specialcharge.getCode());
		//po to db conversion
		if (specialcharge.getTurnoverGroup() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, specialcharge.getTurnoverGroup().getID());
		}
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the server's current time, not the object's stored timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// Min and max amounts are written from their flags, so a limit whose flag is false is
		// stored as NULL whatever its value.
		if(specialcharge.isHasMinim())
			stmt.setDouble(index++, specialcharge.getMinimumAmount());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if(specialcharge.isHasMaxim())
			stmt.setDouble(index++, specialcharge.getMaximumAmount());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// The invoice limits use -999 as "no value", matching what readDataIntoObject writes for a
		// NULL.
		if(specialcharge.getMinInvoiceAmount() != -999)
			stmt.setDouble(index++, specialcharge.getMinInvoiceAmount());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if(specialcharge.getMaxInvoiceAmount() != -999)
			stmt.setDouble(index++, specialcharge.getMaxInvoiceAmount());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, specialcharge.isEnableBillAssure() ? "Y" : "N");
		stmt.setInt(index++, specialcharge.getDeliveryDays());
		// ID parameter for the where clause of the update
		if (!createOperation) stmt.setLong(index++, po.getID());

		// execute the prepared stmt and throw an excp if noting can be created or modified
		int rows = stmt.executeUpdate();
		// A store that touches no row raises the same 1403 error as loadInfo; an insert relies on
		// executeUpdate raising its own error.
		if (!createOperation && rows == 0) throw new SQLException("", "", 1403);

		// Descriptions are written after the main row in both cases; on store the object's own ID
		// is used, since id stays 0.
		if (createOperation) pdDescriptionObject.storeDescriptions(id, sysUserID, specialcharge.getAllDescriptions());
		else pdDescriptionObject.storeDescriptions(specialcharge.getID(), sysUserID, specialcharge.getAllDescriptions());

		// Returns the new ID on create and 0 on store.
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long create(PreparedStatement stmt, SpecialCharge po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void store(PreparedStatement stmt, SpecialCharge po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Post create.
	 * @param obj the special charge
	 * @throws ServerArchipelException if anything goes wrong
	 */
	@Override
	public void actionsAfterCreatePO(SpecialCharge obj) throws ServerArchipelException {
		// Writes the satellite data after the main row exists: tax row, plant row, invoice line
		// links, then flex fields.
		SpecialCharge sc = obj;

		createOrStoreSpecialChargeTax(sc);
		createOrStorePlantSpecialCharge(sc);
		pdInvoiceLineType.updateRelatedChildren(ADD_INVOICELINETYPECHARGE, REMOVE_INVOICELINETYPECHARGE, sc.getID(), sc.getInvoiceLineTypes());
				
		//Store flex fields
		dialogFlexFieldPDHelper.storeFlexFields(obj, "SpecialCharge");		
		
	}

	/**
	 * Post store
	 * @param obj the special charge
	 * @throws ServerArchipelException if anything goes wrong
	 */
	@Override
	public void actionsAfterStorePO(SpecialCharge obj) throws ServerArchipelException {
		// A store reuses the create path because each satellite write is an insert that falls back
		// to an update.
		actionsAfterCreatePO(obj);
	}

	/**
	 * Tries an insert first and, when that path throws UniqueConstrainedException because the row
	 * exists, repeats the write as an update.
	 */
	private void createOrStoreSpecialChargeTax(PersistentObject obj) throws ServerArchipelException {
		try {
			createOrStoreSpecialChargeTax(obj, true);
		} catch (UniqueConstrainedException uce) {
			createOrStoreSpecialChargeTax(obj, false);
		}
	}

	private void createOrStoreSpecialChargeTax(PersistentObject obj, boolean createOperation) throws ServerArchipelException {
		SpecialCharge specialcharge = (SpecialCharge)obj;

		// Without a tax group nothing is written, and any existing tax row for the charge stays as
		// it is.
		if (specialcharge.getTaxGroup() == null) return;

		PreparedStatement stmt = null;
		long sysUserID = 0;
		try {
			sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
			if (createOperation) {
				stmt = con.prepareStatement(ADD_SpecialChargeTAX);
			}
			else {
				stmt = con.prepareStatement(MODIFY_SpecialChargeTAX);
			}

			stmt.setLong(1, specialcharge.getID());
			// The tax group's country supplies the country key, so a tax group passed in must
			// carry a country.
			stmt.setLong(2, specialcharge.getTaxGroup().getCountry().getID());
			stmt.setLong(3, specialcharge.getTaxGroup().getID());
			stmt.setLong(4, sysUserID);
			stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));

			// The update locates the row by the same charge and country it sets, so the pair
			// itself never changes.
			if (!createOperation) {
				stmt.setLong(6, specialcharge.getID());
				stmt.setLong(7, specialcharge.getTaxGroup().getCountry().getID());
			}
			stmt.execute();
		} catch (Exception ex) {
			// Errors go through the handler with extra arguments; a UniqueConstrainedException
			// thrown by it is what drives the update fallback in the caller.
			ExceptionHandlerServer.handle(ex, "system", " ",
					true, false);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Same insert-then-update pattern as the tax row, applied to the current plant's settings row.
	 */
	private void createOrStorePlantSpecialCharge(PersistentObject obj) throws ServerArchipelException {
		try {
			createOrStorePlantSpecialCharge(obj, true);
		} catch (UniqueConstrainedException uce) {
			createOrStorePlantSpecialCharge(obj, false);
		}
	}

	private void createOrStorePlantSpecialCharge(PersistentObject obj, boolean createOperation) throws ServerArchipelException {
		SpecialCharge specialcharge = (SpecialCharge)obj;
		PreparedStatement stmt = null;
		int index = 1;
		long sysUserID = 0;
		// Plant chosen as elsewhere: the current business unit's plant, or the first plant.
		long plantID = 0;
		try {
			sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
			if (this.getSession().getCurrentBusinessUnit() != null)
				plantID = this.getSession().getCurrentBusinessUnit().getPlant().getID();
			else
				plantID = pdPlant.getFirstPlant().getID();
			if (createOperation) {
				stmt = con.prepareStatement(ADD_PLANT_SPECIAL_CHARGE);
			} else {
				stmt = con.prepareStatement(MODIFY_PLANT_SPECIAL_CHARGE);
			}

			stmt.setLong(index++, specialcharge.getID());
			stmt.setLong(index++, plantID);
			stmt.setString(index++, specialcharge.isAutoAddToNewCustomer() ? "Y" : "N");
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			// A charge without a specific state gets NULL, which readDataIntoObject reads back as
			// "not in a specific state".
			if (specialcharge.getSpecificState() != null)
				stmt.setLong(index++, specialcharge.getSpecificState().getID());
			else
				stmt.setNull(index++, Types.NUMERIC);
			if (!createOperation) {
				stmt.setLong(index++, specialcharge.getID());
				// Last parameter, so index is not advanced; on update the parameters run to 8.
				stmt.setLong(index, plantID);
			}
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "system", " ",
					true, false);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**{@inheritDoc}*/
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Works from a new object holding only the ID, so the tax group is always null at first
		// and load(sc) reads it from the database.
		SpecialCharge sc = new SpecialCharge(id);
		PreparedStatement stmt = null;
		long plantID = 0;
		try {
			Connection con = Transaction.getConnection();
			if (this.getSession().getCurrentBusinessUnit() != null)
				plantID = this.getSession().getCurrentBusinessUnit().getPlant().getID();
			else
				plantID = pdPlant.getFirstPlant().getID();
			if (sc.getTaxGroup() == null || sc.getTaxGroup().getCountry() == null)
				load(sc);
			// When no tax group is found, the method returns before both deletes, so the plant row
			// is not deleted here either.
			if (sc.getTaxGroup() == null)
				return;
			// Deletes the tax row for the charge's tax country first, then the settings row for
			// the current plant.
			stmt = con.prepareStatement(REMOVE_SpecialChargeTAX);
			stmt.setLong(1, sc.getID());
			stmt.setLong(2, sc.getTaxGroup().getCountry().getID());
			stmt.executeUpdate();
			stmt.close();

			stmt = con.prepareStatement(REMOVE_PANT_SPECIAL_CHARGE);
			stmt.setLong(1, sc.getID());
			stmt.setLong(2, plantID);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Retrieves all special charges related to a product group or a finishing method.
	 *
	 * @return the special charges collection
	 * @throws ServerArchipelException if anything goes wrong
	 */
	public ArrayList getAllPGFMSpecialCharges(long productGroupID, long finMethID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// UNION removes duplicate IDs, so a charge linked to both the product group and the
			// finishing method appears once.
			String sqlStatement =
				" SELECT DISTINCT SPECIALCHARGE_ID " +
				" FROM PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ? " +
				" UNION " +
				" SELECT DISTINCT SPECIALCHARGE_ID " +
				" FROM FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ? " ;

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productGroupID);
			stmt.setLong(2, finMethID);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				SpecialCharge specialcharge = new SpecialCharge(rs.getLong(1));
				// Each ID is loaded with its own query, so the cost grows with the number of
				// linked charges.
				this.loadInfo(specialcharge);
				specialcharge.setDbFlag('I');
				al.add(specialcharge);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * convert property to columnname.
	 */
	@Override
	public String getDBColumnByProperty(String property){
		// Maps a filter or sort property to the SQL expression used in getCollection's where
		// clause, with the aliases a, psc and tg from that query; the match is case-sensitive and
		// property keys are used as written.
		if (property.equals("autoAddToNewCustomer"))
			return "psc.AUTOADDTONEWCUSTOMER";
		
		if (property.equals("autoAddStateId"))
			return "psc.AUTOADDSTATE_ID";
		
		if (property.equals("fixedAmount"))
			return "a.FIXEDAMOUNT";

		if (property.equals("APPLYWHENSETFORPRODUCTGROUP"))
			return "a.APPLYWHENSETFORPRODUCTGROUP";
		
		if (property.equals("frequency"))
			return "a.FREQUENCY";

		if (property.equals("startDate"))
			return "a.STARTDATE";

		if (property.equals("code"))
			return "a.CODE";
		
		// The language ID is written into the subselect text, not bound as a parameter.
		if (property.equals("description"))
			return getCFsDescriptionSubSelect("a.SPECIALCHARGE_ID", "SPECIALCHARGE", String.valueOf(getSession().getCurrentLanguage().getID()));
		
		if (property.equals("newAmount"))
			return "a.NEWAMOUNT";

		if (property.equals("newPercentage"))
			return "a.NEWPERCENTAGE";

		if (property.equals("includeInInvoiceMinimum"))
			return "a.INCLUDININVOICEMINIMUM";

		if (property.equals("maxAmount"))
			return "a.MAXIMUMAMOUNT";

		if (property.equals("minAmount"))
			return "a.MINIMUMAMOUNT";

		if (property.equals("oldAmount"))
			return "a.OLDAMOUNT";

		if (property.equals("oldPercentage"))
			return "a.OLDPERCENTAGE";
		
		if (property.equals("turnoverGroup"))
			return "tg_desc.description";

		if (property.equals("turnoverGroupCode"))
			return "tg.code";

		// This subselect and the one for taxGroupDesc each carry a country placeholder;
		// getCollection adds a country condition so that the placeholder gets the taxable
		// country's ID.
		if (property.equals("taxGroupCode"))
			return " (select c.code FROM SPECIALCHARGETAX b, TAXGROUP c, country d\n   where a.SPECIALCHARGE_ID = b.SPECIALCHARGE_ID and b.TAXGROUP_ID = c.TAXGROUP_ID\n" + 
					"     and b.country_id = d.country_id and d.country_id = ? and d.definetax = 'Y')";
		
		if (property.equals("taxGroupDesc"))
			return " (select c.description FROM SPECIALCHARGETAX b, TAXGROUP c, country d\n   where a.SPECIALCHARGE_ID = b.SPECIALCHARGE_ID and b.TAXGROUP_ID = c.TAXGROUP_ID\n" + 
					"     and b.country_id = d.country_id and d.country_id = ? and d.definetax = 'Y')";
		
		if (property.equals("billAssure"))
			return "A.ENABLEBILLASSURE";
		
		if (property.equals("deliveryDays"))
			return "A.DELIVERYDAYS";
		
		// Any unmapped property fails here, so every sortable or filterable field must have a
		// branch.
		throw new IllegalArgumentException("Wrong property : "+property);
	}
	
	/**
	 * The query groups by customer, so each row holds one customer's number of matching default
	 * rows; only the first row's count is returned, and 0 when no customer matches or on error.
	 */
	public long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID, long newTaxID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			// Matching rows are the charge's customer defaults whose turnover group has a tax
			// group other than newTaxID, for customers with no special charge row of their own
			// whose tax group is null or 0.
			String sqlStatement = 
				"select count(a.customer_id) from customerspecialchargetogdef a, turnovergroup tg " +
				"where a.specialcharge_id = ? " +
				"      and a.turnovergroup_id = tg.turnovergroup_id " +
				"      and tg.taxgroup_id <> ? " +
				"      and not exists (select 1 from customerspecialcharge b " +
				"           where nvl(b.taxgroup_id, 0) = 0 and b.customer_id = a.customer_id " +
				"                 and b.specialcharge_id = a.specialcharge_id) " +
				"group by a.customer_id ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, specialChargeID);
			stmt.setLong(2, newTaxID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return 0;
			}
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public TaxGroup getSpecialChargeTaxGroup(long customerID,long specialChargeID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try{
			// Picks the tax row for the customer's country; the returned TaxGroup carries only its
			// ID, and null means no tax row for that country.
			String sqlStatement = "select a.taxgroup_id from customer c,specialchargetax a where c.customer_id = ? and a.country_id = c.country_id and a.specialcharge_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, specialChargeID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				return new TaxGroup(rs.getLong(1));
			} else {
				return null;
			}
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}	
	}

	/**
	 * Returns a list with all the special charges, indicating the default price and the special charge price on the customer level if there exist
	 * 
	 * @param customerID the customer
	 * @return the fixed amount special charges with the prices applicable to the customer
	 * @throws ServerArchipelException if anything goes wrong
	 */
	public List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SpecialCharge> all = new ArrayList<SpecialCharge>();
		int index = 1;
		
		try{
			// Price subselects are ordered, then cut to one row with ROWNUM, which gives the top
			// row in Oracle: the general price from the highest-priority list with the newest
			// start date, the customer's top price list of the given type, and the newest
			// customer-specific price.
			String sqlStatement = 
				"select SC.SPECIALCHARGE_ID,\r\n" + 
				"       SC.CODE,\r\n" + 
				"       SC.FREQUENCY,\r\n" + 
				"       SC.NEWAMOUNT,\r\n" + 
				"       SC.OLDAMOUNT,\r\n" + 
				"       SC.STARTDATE,\r\n" + 
				"       (select PRICE\r\n" + 
				"          from (select GSP.PRICE\r\n" + 
				"                  from CUSTOMERSPECIALCHARGE CSP\r\n" + 
				"                  join PRICELISTPERCUSTOMER PLPC\r\n" + 
				"                    on PLPC.CUSTOMER_ID = CSP.CUSTOMER_ID\r\n" + 
				"                  join GENERALPRICELIST GPL\r\n" + 
				"                    on PLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\r\n" + 
				"                  join GENERALSPECIALCHARGEPRICE GSP\r\n" + 
				"                    on (GSP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID and\r\n" + 
				"                       GSP.SPECIALCHARGE_ID = CSP.SPECIALCHARGE_ID)\r\n" + 
				"                 where CSP.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\r\n" + 
				"                   and CSP.CUSTOMER_ID = ?\r\n" + 
				"                 order by PLPC.PRIORITY asc, GSP.STARTDATE desc)\r\n" + 
				"         where ROWNUM = 1) GENERALPRICE,\r\n" + 
				"       (select GENERALPRICELIST_ID\r\n" + 
				"          from (select PLPC.GENERALPRICELIST_ID\r\n" + 
				"                  from PRICELISTPERCUSTOMER PLPC\r\n" + 
				"                 where PLPC.CUSTOMER_ID = ?\r\n" + 
				"                   and PLPC.PRICETYPE = ?\r\n" + 
				"                 order by PLPC.PRIORITY asc)\r\n" + 
				"         where ROWNUM = 1) as CUSTOMERSPECIFIC,\r\n" + 
				"       (select PRICE\r\n" + 
				"          from (select CSCP.PRICE\r\n" + 
				"                  from CUSTOMERSPECIALCHARGEPRICE CSCP\r\n" + 
				"                 where CSCP.CUSTOMER_ID = ?\r\n" + 
				"                   and CSCP.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\r\n" + 
				"                 order by CSCP.STARTDATE desc)\r\n" + 
				"         where ROWNUM <= 1) CSCPRICE\r\n" + 
				"  from SPECIALCHARGE SC\r\n" + 
				" where SC.FIXEDAMOUNT = ?\r\n" + 
				" order by SC.CODE";
			
			stmt = con.prepareStatement(sqlStatement);
			// Bind order: customer, customer, price type 10, customer, then "Y" for fixed-amount
			// charges only.
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 10);
			stmt.setLong(index++, customerID);
			stmt.setString(index, "Y");
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				SpecialCharge sc = new SpecialCharge(rs.getLong(index++));
				sc.setCode(rs.getString(index++));
				sc.setFrequency(rs.getInt(index++));
				sc.setNewAmount(rs.getDouble(index++));
				sc.setOldAmount(rs.getDouble(index++));
				sc.setStartDate(rs.getDate(index++));
				
				// A general price overrides the charge's default new amount.
				double price = rs.getDouble(index++);
				if (!rs.wasNull()) {
					sc.setNewAmount(price);
				}
				
				// without a customer specific price list the customer special charge price applies
				long generalPriceListID = rs.getLong(index++);
				// Example: default 5, general price 7, customer price 6. With no list of type 10
				// the new amount ends as 6; with such a list it stays 7.
				if (generalPriceListID <= 0 && rs.wasNull()) {
					price = rs.getDouble(index);
					if (!rs.wasNull()) {
						sc.setNewAmount(price);
					} 
				}
				
				// Each charge also loads its descriptions with one more query per row.
				sc.setAllDescriptions(pdDescriptionObject.loadDescriptions(sc.getID()));
				all.add(sc);
			}
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
			// On a handled error the charges read so far are returned.
			return all;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return all;
	}
	
	/**
	 * Returns the special charge IDs that must be included in the processing
	 * 
	 * @param generalPriceListID the general price list
	 * @param priceListPerCustomerEndDate the latest start date of the special charge prices
	 * @param customerID the customer
	 * @return the special charge IDs, or null if anything goes wrong
	 * @throws ServerArchipelException if anything goes wrong
	 */
	public ArrayList<Long> getAllSpecialChargeIDForProcessing(long generalPriceListID, Date priceListPerCustomerEndDate, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> specialChargeIDs = new ArrayList<Long>();
		
		try{
			// Returns one ID per price row of the list starting on or before the date, leaving out
			// charges the customer already has, so a charge with several such start dates appears
			// once per row.
			String sqlStatement = 
				"select gscp.specialcharge_id " + 
				"  from generalspecialchargeprice gscp " + 
				" where gscp.generalpricelist_id = ? " + 
				"   and gscp.startdate <= ? " + 
				"   and not exists " + 
				" (select 1 " + 
				"          from customerspecialcharge csc " + 
				"         where csc.customer_id = ? " + 
				"           and csc.specialcharge_id = gscp.specialcharge_id) ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, generalPriceListID);
			stmt.setDate(index++, priceListPerCustomerEndDate);
			stmt.setLong(index++, customerID);			

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				specialChargeIDs.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns null, not an empty list, when an error is handled, as the javadoc states.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}		
		
		return specialChargeIDs;
	}	
	
	public ArrayList<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SpecialCharge> al = null;
		
		try {
			// Selects the newest price per charge from the customer's price lists of type 10
			// active today (active on or before today, inactive after today), skipping charges
			// already on the customer.
			String sqlStatement = 
				" select GSCP.SPECIALCHARGE_ID, GSCP.PRICE, GSCP.PERCENTAGE\r\n" + 
				"  from GENERALSPECIALCHARGEPRICE GSCP,\r\n" + 
				"       PRICELISTPERCUSTOMER      PLC,\r\n" + 
				"       GENERALPRICELIST          GPL\r\n" + 
				" where GSCP.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID\r\n" + 
				"   and PLC.CUSTOMER_ID = ?\r\n" + 
				"   and PLC.PRICETYPE = ?\r\n" + 
				"   and PLC.DATEACTIVE <= ?\r\n" + 
				"   and PLC.DATEINACTIVE > ?\r\n" + 
				"   and PLC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\r\n" + 
				"   and GPL.PRICETYPE = ?\r\n" + 
				"   and not exists (select 1\r\n" + 
				"          from CUSTOMERSPECIALCHARGE CSC\r\n" + 
				"         where CSC.SPECIALCHARGE_ID = GSCP.SPECIALCHARGE_ID\r\n" + 
				"           and CSC.CUSTOMER_ID = ?)\r\n" + 
				"   and GSCP.STARTDATE =\r\n" + 
				"       (select max(GCP.STARTDATE)\r\n" + 
				"          from GENERALSPECIALCHARGEPRICE GCP\r\n" + 
				"         where GCP.GENERALPRICELIST_ID = GSCP.GENERALPRICELIST_ID\r\n" + 
				"           and GCP.SPECIALCHARGE_ID = GSCP.SPECIALCHARGE_ID)";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The same current date bounds both sides of the active period.
			java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
			
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 10);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setInt(index++, 10);
			stmt.setLong(index++, customerID);
			
			rs = stmt.executeQuery();
			
			al = new ArrayList<SpecialCharge>(rs.getFetchSize());

			while (rs.next()) {
				SpecialCharge specialCharge = new SpecialCharge(rs.getLong(1));
				// The full charge is loaded first, and then its old and new amount and percentage
				// are replaced with the price list values.
				this.loadInfo(specialCharge);
				double amount = rs.getDouble(2);
				specialCharge.setOldAmount(amount);
				specialCharge.setNewAmount(amount);
				double percentage = rs.getDouble(3);
				specialCharge.setOldPercentage(percentage);
				specialCharge.setNewPercentage(percentage);
				al.add(specialCharge);
			}
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
			// When the error comes before the query runs, al is still null and null is returned.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
		
	}
	
	public SpecialCharge getSpecialChargeByCode(String scCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SpecialCharge sc = null;
		
		try{
			// Codes are matched exactly; with several matches only the first row is used, and null
			// is returned when none exists.
			String sqlStatement = "select SC.SPECIALCHARGE_ID from SPECIALCHARGE SC where SC.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setString(index++, scCode);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				sc = new SpecialCharge(rs.getLong(1));
				loadInfo(sc);
			}
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
			return sc;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return sc;
	}
	
	public boolean existsSpecialChargeWithEnableBillAssure() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		try{
			// ROWNUM = 1 ends the scan at the first charge with bill assure enabled; the method
			// only checks that a row exists.
			String sqlStatement = "select 1\n" +
			"  from SPECIALCHARGE SC\n" +
			" where SC.ENABLEBILLASSURE = ?\n" +
			"   and ROWNUM = 1\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			rs = stmt.executeQuery();
			
			result = rs.next();
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	public long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			// Returns the ID of one charge with the given delivery days, or 0 when there is none
			// or on error.
			String sqlStatement = "select SC.SPECIALCHARGE_ID\n" +
				"  from SPECIALCHARGE SC\n" +
				" where SC.DELIVERYDAYS = ?\n" +
				"   and ROWNUM = 1\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, deliveriesPerWeek);
			rs = stmt.executeQuery();
			
			if (!rs.next()) return 0;
			
			return rs.getLong(1);
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public boolean isPercentageSpecialCharge(String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		try{
			String sqlStatement = "select FIXEDAMOUNT" +
					"   from SPECIALCHARGE" +
					"  where CODE = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			
			// True only when a charge with this code exists and is not a fixed amount; an unknown
			// code gives false.
			if (rs.next()) {
				result = "N".equals(rs.getString(1));
			} 
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
}
