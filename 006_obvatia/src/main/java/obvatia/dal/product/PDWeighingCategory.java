/*
 * Maps weighing categories between WeighingCategory objects and the WEIGHINGCATEGORY table and its
 * satellite tables: WEIGHINGCATEGORY_LINK, two description tables, WEIGHINGCATEGORYTAX and
 * WEIGHINGCATEGORYCHARGE. The constructor fills the inherited CREATE, LOAD, STORE and REMOVE
 * statements. create, store and readDataIntoObject bind or read columns strictly in those
 * statements' orders; create and store then write the link row and the descriptions. The before
 * and after hooks add customer activities, sync tax groups, special charges and flex fields, and
 * detach link rows on remove. The other methods are read queries for lists, combos, exports,
 * curtains, customers and packing notes, and -999 stands for a NULL EAN number or internal
 * calculation percentage in both directions.
 */
package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Activity;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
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
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDWeighingCategory extends PersistenceDelegate<WeighingCategory>
{   
	/**
	 * Bound to WEIGHINGCATEGORY_DESC in postConstruct; create and store pass it the category ID
	 * and all descriptions, and several loaders read descriptions back through it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Bound to WEIGHINGCATEGORY_LINK_DESC in postConstruct; it gets the same ID and descriptions
	 * as pdDescriptionObject, which lines up because createLink gives the link row the category's
	 * own ID.
	 */
	private final DescriptionObjectPDHelper pdLinkDescriptionObject;
	
	/**
	 * Loads and writes WEIGHINGCATEGORYTAX rows through the tax statements below; loadDetails and
	 * the two after-hooks are its callers here.
	 */
	private PDTaxGroup pdTaxGroup;
	/**
	 * Keeps WEIGHINGCATEGORYCHARGE in step with the category's special charges, using the add and
	 * remove statements.
	 */
	private PDSpecialCharge pdSpecialCharge; 
	
	/**
	 * Supplies the taxable country that decides which tax columns getCollection joins and which
	 * tax rows loadDetails loads.
	 */
	private PDCountry pdCountry;	
	private PDLanguage pdLanguage;
	/**
	 * Loads and stores the category's flex fields under the key "WeighingCategory".
	 */
	private PDDialogFlexFieldHelper<WeighingCategory> dialogFlexFieldPDHelper;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Six parameters in this order: link ID, category ID, code, legacy code, user, timestamp;
	 * createLink binds the category ID to both of the first two.
	 */
	private static final String CREATELINK = 
		"insert into weighingcategory_link ( " +
			"\t\t\tweighingcategory_link_id,  " +
			"\t\t\tweighingcategory_id,  " +
			"\t\t\tcode,  " +
			"\t\t\tlegacyweighingcategorycode, " +
			"\t\t\tsystemuser_id,  " +
			"\t\t\ttimestamp) values (?, ?, ?, ?, ?, ?) ";

	/**
	 * Rewrites only code, user and timestamp of the link rows that point at the category; the
	 * legacy code in the link row stays as it was created.
	 */
	private static final String STORELINK = 
		"update weighingcategory_link set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where weighingcategory_id = ? ";	
		
	/**
	 * The left outer join keeps a country row even when the category has no tax group for it, and
	 * only countries with DEFINETAX = 'Y' qualify; the text ends inside the WHERE clause so
	 * loadDetails can append a country condition before ORDER_BY_WEIGHINGCATEGORYTAX.
	 */
	private static final String
	LOAD_WEIGHINGCATEGORYTAX =
	    "select WEIGHINGCATEGORY_ID, WEIGHINGCATEGORYTAX.COUNTRY_ID, COUNTRY.CODE, WEIGHINGCATEGORYTAX.TAXGROUP_ID, " +
	       "TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, WEIGHINGCATEGORYTAX.SYSTEMUSER_ID, WEIGHINGCATEGORYTAX.TIMESTAMP  " +
	       "from WEIGHINGCATEGORYTAX left outer join TAXGROUP on WEIGHINGCATEGORYTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY " +
	      "where WEIGHINGCATEGORY_ID = ? and " +
	       "WEIGHINGCATEGORYTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and " +
	       "COUNTRY.DEFINETAX = 'Y' ";
	
	/**
	 * Appended last, after the optional country condition, so the rows come sorted by country
	 * code.
	 */
	private static final String
	ORDER_BY_WEIGHINGCATEGORYTAX =
	    " order by COUNTRY.CODE";
	
	
	/**
	 * Used alone after create; after a store it is passed together with MODIFY_WEIGHINGCATEGORYTAX
	 * to updateORCreateRelatedTaxGroups.
	 */
	private static final String
	ADD_WEIGHINGCATEGORYTAX =
		"insert into WEIGHINGCATEGORYTAX(WEIGHINGCATEGORY_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) " + 
		" values (?, ?, ?, ?, ?)";
		
	/**
	 * The WHERE clause identifies the row by the pair of category and country.
	 */
	private static final String
	MODIFY_WEIGHINGCATEGORYTAX =
		"update WEIGHINGCATEGORYTAX " + 
		" set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
		" where WEIGHINGCATEGORY_ID = ? and COUNTRY_ID = ?";

	/**
	 * Loads the special charge links of one category; loadDetails hands it to pdSpecialCharge
	 * together with the SpecialCharge class name.
	 */
	public static final String 
	LOAD_WEIGHINGCATEGORYCHARGE = 
		"select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " + 
		" from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?";
	
	public static final String
	ADD_WEIGHINGCATEGORYCHARGE =
		"insert into WEIGHINGCATEGORYCHARGE (WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) " + 
		" values (?, ?, ?, ?)";
		
	/**
	 * Deletes one category-to-charge link, identified by the pair of IDs.
	 */
	public static final String REMOVE_WEIGHINGCATEGORYCHARGE = "delete from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ? and SPECIALCHARGE_ID = ?";
	/**
	 * Same columns as LOAD_WEIGHINGCATEGORYCHARGE, but joins SPECIALCHARGE and keeps only charges
	 * whose FREQUENCY is not 10.
	 */
	public static final String LOAD_WEIGHINGCATEGORYCHARGE_NOREGISTEREDWEIGHT = "select W.WEIGHINGCATEGORY_ID, W.SPECIALCHARGE_ID, W.SYSTEMUSER_ID, W.TIMESTAMP " +
	" from WEIGHINGCATEGORYCHARGE W, SPECIALCHARGE SC where W.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and SC.FREQUENCY <> 10 and W.WEIGHINGCATEGORY_ID = ?";


	/**
	 * Spring supplies both description helpers; the constructor then sets the inherited statement
	 * fields that the create, load, store and remove paths use.
	 */
	@Autowired
	public PDWeighingCategory(DescriptionObjectPDHelper pdDescriptionObject,
			DescriptionObjectPDHelper pdLinkDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		this.pdLinkDescriptionObject = pdLinkDescriptionObject;
		
		// This order is the order readDataIntoObject reads, since LOAD and the dialog query select
		// exactly this list; misproduct_id is last here but thirteenth in CREATE and STORE.
		TABLE_FIELDS = " weighingcategory_id, code, active, rewash, systemuser_id, legacyweighingcategorycode , timestamp, turnovergroup_id, " +
		"activity_id, eannumber , RESIDENTIALLAUNDRY, exportdate, weighingUse, " +
		"extraInput, registrationUnit_ID, internalcalcpercentage, chargeUnit, misproduct_id ";
	
		// Eighteen placeholders, bound one by one in create; a column moved here must move there
		// too.
		CREATE =
			"insert into WEIGHINGCATEGORY (weighingcategory_id, code, active, rewash, systemuser_id, legacyweighingcategorycode , timestamp, " +
			"turnovergroup_id, activity_id, eannumber, RESIDENTIALLAUNDRY, exportdate, misproduct_id, weighingUse, " +
			"extraInput, registrationUnit_ID, internalcalcpercentage, chargeUnit) " + 
			"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		LOAD = 
			"select " + TABLE_FIELDS +
			" from WEIGHINGCATEGORY where weighingcategory_id = ? ";
	
		// Seventeen SET placeholders plus the ID in the WHERE clause, 18 in all, matched in order
		// by store.
		STORE =
			"update WEIGHINGCATEGORY set " +
			"code = ?, " +
			"active = ?, " +
			"rewash = ?, " +
			"systemuser_id = ?, " +
			" legacyweighingcategorycode = ?, " +
			"timestamp = ?, " +
			"turnovergroup_id = ?, " +
			"activity_id = ?, " +
			"eannumber = ?, " +
			"RESIDENTIALLAUNDRY = ?, " +
			"exportdate = ?, " +
			"misproduct_id = ? , " +
			"weighingUse = ?, " +
			"extraInput = ?, " + 
			"registrationUnit_ID = ?, " +
			"internalcalcpercentage = ?, " + 
			"chargeUnit = ? " + 
			"where weighingcategory_id = ?";
	
		// Deletes only the main row; actionsBeforeRemovePO clears the link rows' reference to this
		// ID.
		REMOVE = "delete from WEIGHINGCATEGORY where weighingcategory_id = ?";
	} 	
	
	/**
	 * Runs once after injection, so both helpers are bound to their tables before create, store or
	 * any loader uses them.
	 */
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("WEIGHINGCATEGORY_DESC");
		pdLinkDescriptionObject.initialize("WEIGHINGCATEGORY_LINK_DESC");
	}

	/**
	 * Binds the 18 STORE parameters in the statement's order, using "Y"/"N" for flags and NULL for
	 * absent references and for the -999 sentinels. After the main row it rewrites the link row
	 * and both description tables, so one store keeps all four in step. getActivity() must be set,
	 * since its ID is bound without a check.
	 */
	@Override
	public void store(PreparedStatement	stmt, WeighingCategory weigh, long sysUserID	) throws Exception {
		int index = 1;
		
		stmt.setString (index++, weigh.getCode());
		stmt.setString (index++, weigh.isActive() ? "Y" : "N");
		stmt.setString (index++, weigh.isRewash() ? "Y" : "N");
		stmt.setLong   (index++, sysUserID);
		stmt.setString(index++, weigh.getLegacyWeighingCategoryCode());
		// The row timestamp is always the current server time, not the object's timestamp; the
		// export query compares it with EXPORTDATE.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (weigh.getTurnoverGroup() == null) {
			stmt.setNull   (index++, Types.NUMERIC);
		} else {
			stmt.setLong   (index++, weigh.getTurnoverGroup().getID());
		}
		stmt.setLong   (index++, weigh.getActivity().getID());
		
		// -999 means no EAN number; readDataIntoObject and getCollection turn a NULL column back
		// into -999.
		if (weigh.getEANNumber() == -999) {
			stmt.setNull   (index++, Types.NUMERIC);
		} else {
			stmt.setLong   (index++, weigh.getEANNumber());
		}
		
		stmt.setString (index++, weigh.isResidentialLaundry() ? "Y" : "N");
		stmt.setTimestamp(index++, weigh.getExportDate());
		
		if (weigh.getMisProduct() != null) {
			stmt.setLong	(index++, weigh.getMisProduct().getID());
		} else {
			stmt.setNull	(index++, Types.NUMERIC);
		}

		// Stored as a byte; the curtains query selects weighing use 1 and the customer queries
		// weighing use 0.
		stmt.setByte (index++, weigh.getWeightingUse());
		stmt.setString(index++, weigh.isExtraInput() ? "Y" : "N");
		
		if (weigh.getRegistrationUnit() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, weigh.getRegistrationUnit().getID());
		}
			
		// Same -999 sentinel as the EAN number: a percentage of 12.5 is written as 12.5, while
		// -999 is written as NULL.
		if (weigh.getInternalCalcPercentage() == -999) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setDouble(index++, weigh.getInternalCalcPercentage());
		}

		stmt.setInt(index++, weigh.getChargeUnit());
		
		// The ID is the eighteenth and last parameter, for the WHERE clause, so index is not
		// advanced.
		stmt.setLong   (index	, weigh.getID());

		//if no records are affected throws fnf exception
		int rows = stmt.executeUpdate();	
		// No row has this ID; the same SQLException code that loadInfo raises for a missing row is
		// thrown, and the link row and descriptions are left untouched.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
		
		
		// storeLink does not check the row count, so a category without a link row still stores
		// without error.
		PreparedStatement stmtLink = Transaction.getConnection().prepareStatement(STORELINK);
		storeLink(stmtLink, weigh, sysUserID);
		stmtLink.close ();
		
		// Both helpers receive the same description set keyed by the category ID.
		pdDescriptionObject.storeDescriptions(weigh.getID(), sysUserID, weigh.getAllDescriptions()); 
		
		pdLinkDescriptionObject.storeDescriptions(weigh.getID(), sysUserID, weigh.getAllDescriptions()); 
	}
		
	/**
	 * Lightweight list for combo boxes: each element carries only ID, code and the description in
	 * the session language. A criteria clause from getSQLWhere becomes the WHERE clause and is
	 * bound by doBindVariables; no ORDER BY is added, so rows keep the database's order. ret
	 * starts as null, so a failure before the list is built can leave null as the result if the
	 * handler returns.
	 */
	public ArrayList<WeighingCategory> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Connection		con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		ResultSet		rs	= null;
		ArrayList<WeighingCategory>	ret	= null;

		try{

			String sqlStatement = 	"SELECT WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE \n" +
				", " +getCFsDescriptionSubSelect ( "WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(getSession().getCurrentLanguage().getID())) + " \n" +
				"FROM WEIGHINGCATEGORY \n";

			String sqlWhere	= getSQLWhere(sc);
			if	(sqlWhere != null) 
				sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);

			stmt	= con.prepareStatement(sqlStatement);
			
			if	(sqlWhere != null)
				doBindVariables(stmt, sc);

			rs	= stmt.executeQuery();
			// The fetch size serves only as initial capacity; the list grows as rows are added.
			ret	= new ArrayList<WeighingCategory>(rs.getFetchSize());

			WeighingCategory weigh = new WeighingCategory();
			while ( rs.next() ) {
				int i	= 1;

				weigh = new WeighingCategory(rs.getLong(i++));
				weigh.setCode(rs.getString(i++));
				weigh.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(i++));
				ret.add(weigh);
			}

		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close(rs,stmt);
		}

		return 	ret;
	}	

	/**
	 * Full list ordered by code. The SELECT grows two optional groups of three columns each,
	 * turnover group when USETURNOVERGROUP is on and tax group when a taxable country is found,
	 * and the read loop must consume columns in the same order. With both groups on, a row has 25
	 * columns: 19 base columns, 20 to 22 for the turnover group and 23 to 25 for the tax group.
	 * Each row also triggers separate loads for MIS product, registration unit and descriptions.
	 */
	@Override
	public ArrayList<WeighingCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection		con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		ResultSet		rs	= null;
		ArrayList<WeighingCategory>	al	= null;
		// Under US tax definition the taxable country is looked up from the current business
		// unit's plant country; when session, business unit or country is missing, or for other
		// tax definitions, the no-argument lookup is used. A null result turns the tax columns
		// off.
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());   
		Country country = isTaxDefinitionUS && getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant().getCountry() != null  ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) : pdCountry.getTaxableCountry();

	    // Starts as false, so a setting that cannot be read drops the turnover columns and the
	    // join.
	    boolean useTurnoverGroups = false;
	    try {
	    	useTurnoverGroups = systemSettingsAndModulesMgr.getBooleanSettingValue("USETURNOVERGROUP");
	    } catch (Exception e) {
	          //if exception occurs, the turnovergroup will be considered to be unused
	    }
	    	    
		WeighingCategory weigh = new WeighingCategory();
		try{
			String sqlStatement = 
				"SELECT WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE,  REWASH, " + 
				"WEIGHINGCATEGORY.ACTIVE, " + 
				"WEIGHINGCATEGORY.SYSTEMUSER_ID, " +
				"WEIGHINGCATEGORY.MISPRODUCT_ID, " +
				"LEGACYWEIGHINGCATEGORYCODE, " +
				"WEIGHINGCATEGORY.TIMESTAMP , " +
				"RESIDENTIALLAUNDRY, " +
				"EXPORTDATE, " +
				" ACTIVITY.ACTIVITY_ID, " + 
				"ACTIVITY.CODE, " + 
				"WEIGHINGCATEGORY.WeighingUse, " + 
				"WEIGHINGCATEGORY.ExtraInput, " + 
				"WEIGHINGCATEGORY.RegistrationUnit_ID, " + 
				"WEIGHINGCATEGORY.INTERNALCALCPERCENTAGE, " + 
				"WEIGHINGCATEGORY.CHARGEUNIT, " +
				getCFsDescriptionSubSelect ( "WEIGHINGCATEGORY.ACTIVITY_ID", "ACTIVITY", String.valueOf(getSession().getCurrentLanguage().getID())) + ", " + 
				"EANNUMBER ";

			// Three columns: ID, code and the description in the session language; the alias
			// DESCRIPTION is never read by name.
			if (useTurnoverGroups) {
				sqlStatement += ", WEIGHINGCATEGORY.TURNOVERGROUP_ID, TURNOVERGROUP.CODE, " +
					getCFsDescriptionSubSelect("WEIGHINGCATEGORY.TURNOVERGROUP_ID", "TURNOVERGROUP", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCRIPTION ";
		    }
			
			if (country != null) {
		      sqlStatement += ", TAXGROUP.TAXGROUP_ID, TAXGROUP.CODE, TAXGROUP.DESCRIPTION ";
			 }

			 sqlStatement += " FROM WEIGHINGCATEGORY ";
			 if (useTurnoverGroups) {
				 sqlStatement += "left outer join TURNOVERGROUP on WEIGHINGCATEGORY.TURNOVERGROUP_ID = TURNOVERGROUP.TURNOVERGROUP_ID ";
			 }
		     // The country ID is written into the SQL text; the inner join limits tax rows to that
		     // country before the outer join, so a category without a tax group there still
		     // appears, with NULL tax columns.
		     if (country != null) {
		        sqlStatement += "left outer join " +
		        			  	"(WEIGHINGCATEGORYTAX join TAXGROUP on WEIGHINGCATEGORYTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and WEIGHINGCATEGORYTAX.COUNTRY_ID = " + String.valueOf(country.getID()) + ") " +
		        			  	"on WEIGHINGCATEGORYTAX.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID";
		     }

		     // ACTIVITY is joined old-style after the ANSI joins, with its condition in the WHERE
		     // clause, so only categories with an existing activity are listed.
		     sqlStatement += ", ACTIVITY";

			 sqlStatement += 	 
			 " WHERE WEIGHINGCATEGORY.ACTIVITY_ID = ACTIVITY.ACTIVITY_ID ";

			 // Criteria are appended with AND because the WHERE clause already holds the activity
			 // join.
			 String sqlWhere	= getSQLWhere(sc);
			if	(sqlWhere != null) 
				sqlStatement = sqlStatement.concat("AND " + sqlWhere);
			
			sqlStatement = sqlStatement.concat(" ORDER BY WEIGHINGCATEGORY.CODE");
			

			stmt	= con.prepareStatement(sqlStatement);

			if	(sqlWhere != null)
				doBindVariables(stmt, sc);

			rs	= stmt.executeQuery();
			al	= new ArrayList<WeighingCategory>(rs.getFetchSize());
			while ( rs.next() ) {
				weigh	= new WeighingCategory();
				int i	= 1;
				long id = rs.getLong(i++);
				weigh.setID(id);
				weigh.setCode(rs.getString(i++));
				
				//just for weighingcategory list 
				weigh.setRewash("Y".equals(rs.getString(i++)));
				weigh.setActive("Y".equals(rs.getString(i++)));
	
				weigh.setSystemUserID(rs.getLong(i++));
				// MISPRODUCT_ID is column 6; NULL leaves the product null, otherwise a MISProduct
				// with that ID is passed to genericLoad, one extra call per row.
				long misProductID = rs.getLong(i++);
				
				if (rs.wasNull()) {
					weigh.setMisProduct(null);
				} else {
					weigh.setMisProduct(new MISProduct(misProductID));
					genericLoad(weigh.getMisProduct());
				}
				
				weigh.setLegacyWeighingCategoryCode(rs.getString(i++));
				weigh.setTimestamp(rs.getTimestamp(i++));
				weigh.setResidentialLaundry("Y".equals(rs.getString(i++)));
				Timestamp exportDate = rs.getTimestamp(i++);
				weigh.setExportDate(rs.wasNull() ? null : exportDate);
				
				// The activity gets ID and code from columns 11 and 12 here and its description
				// from column 18 below; it is attached to the category only after that.
				long actID = rs.getLong(i++);
				Activity act = new Activity(actID);
				act.setCode(rs.getString(i++));
				 
				weigh.setWeightingUse(rs.getByte(i++));
				weigh.setExtraInput("Y".equals(rs.getString(i++)));
				// Column 15; genericLoadInfo is called for the registration unit only when the ID
				// is not NULL.
				long registrationUnitID = rs.getLong(i++);
				if (!rs.wasNull()) {
					weigh.setRegistrationUnit(new RegistrationUnit(registrationUnitID));
					genericLoadInfo(weigh.getRegistrationUnit());					
				} else {
					weigh.setRegistrationUnit(null);
				}
				double intCalc = rs.getDouble(i++);
				if (rs.wasNull()) {
					weigh.setInternalCalcPercentage(-999);
				} else {
					weigh.setInternalCalcPercentage(intCalc);
				}
				
				weigh.setChargeUnit(rs.getInt(i++));
				
				// Column 18 is the activity description sub-select, placed before EANNUMBER in the
				// SELECT, so it is read between charge unit and EAN.
				act.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(i++));
				weigh.setActivity(act);
				
				// The category's own descriptions come from a separate query per row through
				// pdDescriptionObject.
				weigh.setAllDescriptions(pdDescriptionObject.loadDescriptions(id));
				
				TurnoverGroup trnGroup = null;
				
				// Column 19, the last base column; NULL becomes the -999 sentinel.
				long eanNumber = rs.getLong(i++);
				if (rs.wasNull()) {
					weigh.setEANNumber(-999);
				} else {
					weigh.setEANNumber(eanNumber);
				}
				
				// When the turnover group ID is NULL its code and description columns are skipped
				// with two increments, so the tax columns, when present, are still read at the
				// right positions.
				if (useTurnoverGroups) {
					long trnID = rs.getLong(i++);
					if (!rs.wasNull()) {
						trnGroup = new TurnoverGroup(trnID);
						trnGroup.setCode(rs.getString(i++));
						
						trnGroup.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(i++)));
						
					} else {
				        i++; i++;
					}
				}

                  weigh.setTurnoverGroup(trnGroup);

			      // The TaxGroup is built before the NULL check because getLong must run before
			      // wasNull can be asked; a NULL ID leaves the category without a tax group, and
			      // since these are the last columns the index need not advance.
			      if (country != null) {
		            TaxGroup taxGroup = new TaxGroup(rs.getLong(i++));
		            if (!rs.wasNull()) {
		              taxGroup.setCode(rs.getString(i++));
						taxGroup.setDescription(rs.getString(i++));
						taxGroup.setCountry(country);
						weigh.setTaxGroup(taxGroup);
		            }
			      }
				
				al.add(weigh);
			}
		}
		  
		catch ( Exception e ) {
			ExceptionHandlerServer.handle (e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return 	al;
	}

	/**
	 * Reads the TABLE_FIELDS columns in their order from idx and returns the index just past the
	 * last one, so a caller can read extra columns after them; starting at 1 it returns 19.
	 * References get only their IDs here; loadDetails fills them later.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs,	WeighingCategory weigh,	int idx) throws SQLException {
		weigh.setID(rs.getLong(idx++));
		weigh.setCode(rs.getString(idx++));
		weigh.setActive("Y".equals(rs.getString(idx++)));
		weigh.setRewash("Y".equals(rs.getString(idx++)));
		weigh.setSystemUserID(rs.getLong(idx++));
		weigh.setLegacyWeighingCategoryCode(rs.getString(idx++));
		weigh.setTimestamp(rs.getTimestamp(idx++));

		// A NULL or non-positive turnover group ID leaves the field as the object already had it;
		// an ID of 0, for example, sets no group.
		long id = rs.getLong(idx++);
		if (!rs.wasNull() && id > 0) weigh.setTurnoverGroup(new TurnoverGroup(id));

        weigh.setActivity(new Activity(rs.getLong(idx++)));
        
        // getLong gives 0 for NULL, so the value is set first and replaced by -999 when the column
        // was NULL.
        weigh.setEANNumber(rs.getLong(idx++));
        if (rs.wasNull()) weigh.setEANNumber(-999);
        weigh.setResidentialLaundry("Y".equals(rs.getString(idx++)));
		Timestamp exportDate = rs.getTimestamp(idx++);
		weigh.setExportDate(rs.wasNull() ? null : exportDate);

		weigh.setWeightingUse(rs.getByte(idx++));
		weigh.setExtraInput("Y".equals( rs.getString(idx++)));
		
		id = rs.getLong(idx++);
		if (!rs.wasNull()) {
			weigh.setRegistrationUnit(new RegistrationUnit(id));
		} else {
			weigh.setRegistrationUnit(null);
		}
			
		double intCalc = rs.getDouble(idx++);
		if (rs.wasNull()) {
			weigh.setInternalCalcPercentage(-999);
		} else {
			weigh.setInternalCalcPercentage(intCalc);
		}
			
		weigh.setChargeUnit(rs.getInt(idx++));
		
		
		// misproduct_id is the last TABLE_FIELDS column, unlike CREATE and STORE where it follows
		// exportdate.
		long misProductID = rs.getLong(idx++);
		if (rs.wasNull()) {
			weigh.setMisProduct(null);
		} else {
			weigh.setMisProduct(new MISProduct(misProductID));
		}

		return idx;
	}

	/**
	 * Runs the LOAD statement for the object's ID, fills the object from the single expected row
	 * and loads its descriptions; without a row it throws the same SQLException code as store.
	 * Only the result set is closed here, the statement belongs to the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, WeighingCategory weigh) throws Exception
	{
		ResultSet	rs	= null;

		try
		{
			stmt.setLong(1,	weigh.getID());
			rs	= stmt.executeQuery();

			if	(rs.next())
			{	
				readDataIntoObject(rs,	weigh, 1);
				weigh.setAllDescriptions( pdDescriptionObject.loadDescriptions(weigh.getID())); 
			}
			else
			{
				// Raised instead of leaving the object half filled, so callers can tell a missing
				// row from a loaded one.
				throw new SQLException("", "", 1403);
			}
		}
		finally
		{
			DbUtils.close(rs);
		} 
	}

	/**
	 * Fills the parts readDataIntoObject leaves as bare IDs: tax groups, special charges, turnover
	 * group, activity, registration unit and flex fields. With a taxable country only that
	 * country's tax row is loaded; without one, the rows of all tax-defining countries, sorted by
	 * country code. Under US tax definition the session needs a current business unit whose plant
	 * has a country, since that chain is read without null checks.
	 */
	@Override
	public void loadDetails(WeighingCategory weigh) throws ServerArchipelException {
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) : pdCountry.getTaxableCountry(); 

	      // The country ID is spliced into the SQL between the base query and the ORDER BY.
	      weigh.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups(country != null ? LOAD_WEIGHINGCATEGORYTAX + 
					 " AND COUNTRY.COUNTRY_ID = " + String.valueOf(country.getID()) + 
					 ORDER_BY_WEIGHINGCATEGORYTAX : LOAD_WEIGHINGCATEGORYTAX + ORDER_BY_WEIGHINGCATEGORYTAX, 
					 weigh.getID())); 
		  
		weigh.setSpecialCharges(pdSpecialCharge.loadRelatedChildren(LOAD_WEIGHINGCATEGORYCHARGE,
				weigh.getID(), "obvatia.bl.billing.SpecialCharge"));
			
		if (weigh.getTurnoverGroup() != null) genericLoadInfo(weigh.getTurnoverGroup());
		if (weigh.getActivity() != null) genericLoadInfo(weigh.getActivity());
		if (weigh.getRegistrationUnit() != null) genericLoadInfo(weigh.getRegistrationUnit());
			
		this.dialogFlexFieldPDHelper.loadFlexFields(weigh, "WeighingCategory");
	}

	/**
	 * Same activity load as in loadDetails, for callers needing only the activity; obj must be a
	 * WeighingCategory or the cast throws ClassCastException.
	 */
	public void loadActivityDetails(PersistentObject obj) throws ServerArchipelException {
		WeighingCategory weigh = (WeighingCategory)obj;
		if (weigh.getActivity() != null) genericLoadInfo(weigh.getActivity());
	}	

	/**
	 * Takes the next ID for WEIGHINGCATEGORY, sets it on the object at once so the link row and
	 * descriptions can use it, and binds the 18 CREATE parameters in that statement's order with
	 * the same NULL and -999 rules as store. After the insert it writes the link row and both
	 * description tables, then returns the new ID. The activity must be set, since its ID is bound
	 * without a check.
	 */
	@Override
	public long create(PreparedStatement stmt, WeighingCategory weigh, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGCATEGORY");

		int 		index	= 1;

		stmt.setLong	(index++, id);
		weigh.setID(id);
		
		stmt.setString	(index++, weigh.getCode());
		stmt.setString	(index++, weigh.isActive() ? "Y" : "N");
		stmt.setString	(index++, weigh.isRewash() ? "Y" : "N");
		stmt.setLong	(index++, sysUserID);
		stmt.setString(index++, weigh.getLegacyWeighingCategoryCode());	
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));	

		if (weigh.getTurnoverGroup() == null) {
			stmt.setNull   (index++, Types.NUMERIC);
		} else {
			stmt.setLong   (index++, weigh.getTurnoverGroup().getID());
		}
		stmt.setLong   (index++, weigh.getActivity().getID());
		
		if (weigh.getEANNumber() == -999) {
			stmt.setNull   (index++, Types.NUMERIC);
		} else {
			stmt.setLong   (index++, weigh.getEANNumber());
		}

		stmt.setString    (index++, weigh.isResidentialLaundry() ? "Y" : "N");
		stmt.setTimestamp (index++, weigh.getExportDate());
		

		if (weigh.getMisProduct() != null) {
			stmt.setLong	(index++, weigh.getMisProduct().getID());
		} else {
			stmt.setNull	(index++, Types.NUMERIC);
		}														
		
		stmt.setByte	(index++, weigh.getWeightingUse());
		stmt.setString	(index++, weigh.isExtraInput() ? "Y" : "N");

		if (weigh.getRegistrationUnit() != null) {
			stmt.setLong(index++, weigh.getRegistrationUnit().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		
		if (weigh.getInternalCalcPercentage() == -999) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setDouble(index++, weigh.getInternalCalcPercentage());
		}
		// Last of the 18 parameters, so index is not advanced.
		stmt.setInt(index, weigh.getChargeUnit());

		stmt.execute();
		
		// The link row is created only after the main row, since it carries the new category ID.
		PreparedStatement stmtLink = Transaction.getConnection().prepareStatement(CREATELINK);
		
		createLink(stmtLink, weigh, sysUserID);
		stmtLink.close ();
		
		pdDescriptionObject.storeDescriptions(id, sysUserID, weigh.getAllDescriptions()); 

		pdLinkDescriptionObject.storeDescriptions(weigh.getID(), sysUserID, weigh.getAllDescriptions());
		
		return id;
	}

	/**
	 * Runs once the new row exists: inserts the tax groups, syncs the special charges with the add
	 * and remove statements and stores the flex fields, all keyed by the ID set in create.
	 */
	@Override
	protected void actionsAfterCreatePO(WeighingCategory weigh) throws ServerArchipelException {
		pdTaxGroup.updateRelatedTaxGroups(ADD_WEIGHINGCATEGORYTAX, weigh.getID(), 
				weigh.getTaxGroups(), false);
		pdSpecialCharge.updateRelatedChildren(ADD_WEIGHINGCATEGORYCHARGE, REMOVE_WEIGHINGCATEGORYCHARGE, 
				weigh.getID(), weigh.getSpecialCharges());	

		this.dialogFlexFieldPDHelper.storeFlexFields(weigh, "WeighingCategory");
	} 	; 
	
	/**
	 * Convenience overload using the transaction connection and the session's system user.
	 */
	public void createLink(WeighingCategory weigh) throws ServerArchipelException 
	{	
		createLink(Transaction.getConnection(), weigh, getSysUserID());
	}

	/**
	 * Prepares CREATELINK and delegates; exceptions go to ExceptionHandlerServer, and the finally
	 * block closes the statement.
	 */
	public void createLink(Connection con, WeighingCategory weigh, long sysUserID) throws ServerArchipelException 
	{	
		PreparedStatement	stmt	= null;
		
		try {
			stmt = con.prepareStatement(CREATELINK);
			createLink(stmt, weigh, sysUserID);
				
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle (e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle (e);
			}
		}
	}
	
	/**
	 * Binds the six CREATELINK parameters; the link row takes the category's own ID as its key,
	 * which is why pdLinkDescriptionObject can store descriptions under the category ID. The
	 * statement is closed here after execution.
	 */
	public void createLink(PreparedStatement stmt, WeighingCategory weigh, long sysUserID) throws SQLException
	{	
		stmt.setLong	(1, weigh.getID());
		stmt.setLong	(2, weigh.getID());
		stmt.setString	(3, weigh.getCode());
		stmt.setString	(4, weigh.getLegacyWeighingCategoryCode());
		stmt.setLong	(5, sysUserID);
		stmt.setTimestamp	(6, Timestamp.valueOf(LocalDateTime.now()));

		stmt.executeUpdate ();
		stmt.close ();
	}

	/**
	 * Store counterpart of actionsAfterCreatePO: tax group rows go through the modify and add
	 * statements, and charges and flex fields are synced the same way as after a create.
	 */
	@Override
	protected void actionsAfterStorePO(WeighingCategory weigh) throws ServerArchipelException {
	pdTaxGroup.updateORCreateRelatedTaxGroups(MODIFY_WEIGHINGCATEGORYTAX, ADD_WEIGHINGCATEGORYTAX, weigh.getID(), weigh.getTaxGroups());
	pdSpecialCharge.updateRelatedChildren(ADD_WEIGHINGCATEGORYCHARGE, REMOVE_WEIGHINGCATEGORYCHARGE, 
			weigh.getID(), weigh.getSpecialCharges());	
		
	this.dialogFlexFieldPDHelper.storeFlexFields(weigh, "WeighingCategory");
	}

	/**
	 * Convenience overload using the transaction connection and the session's system user.
	 */
	public void storeLink(WeighingCategory weigh) throws ServerArchipelException 
	{			
		storeLink(Transaction.getConnection(), weigh, getSysUserID());
	}

	public void storeLink(Connection con, WeighingCategory weigh, long sysUserID) throws ServerArchipelException 
	{		
		PreparedStatement	stmt = null;
		
		try {
			stmt	= con.prepareStatement(STORELINK);
			storeLink(stmt, weigh, sysUserID);			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}	
	
	/**
	 * Binds code, user, current time and category ID for STORELINK, so every link row pointing at
	 * the category gets the new code; the row count is not checked and the statement is closed
	 * here.
	 */
	public void storeLink(PreparedStatement stmt, WeighingCategory weigh, long sysUserID) throws SQLException
	{	
		stmt.setString	(1, weigh.getCode());
		stmt.setLong	(2, sysUserID);
		stmt.setTimestamp	(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong	(4, weigh.getID());
		
		stmt.executeUpdate ();
		stmt.close ();	
	}

	/**
	 * Maps a property name to a qualified column; names are case-sensitive and any other name
	 * throws IllegalArgumentException. TURNOVERGROUP.CODE is only joined into getCollection's
	 * query when USETURNOVERGROUP is on.
	 */
	public static String getDBColumnByPropertyName (String property) {
	
		if (property.equals("code"))
			return "WEIGHINGCATEGORY.CODE";
		else if (property.equals("active"))
			return "WEIGHINGCATEGORY.ACTIVE";
		else if (property.equals("turnovergroup"))
			return "TURNOVERGROUP.CODE";
		else if (property.equals("residentialLaundry"))
			return "WEIGHINGCATEGORY.RESIDENTIALLAUNDRY";
		else 
			throw new IllegalArgumentException("Wrong column property "+property);
	}

	/**
	 * Instance hook for the base class, delegating to the static mapping.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}
	
	/**
	 * Lists link rows with the description in the session language. The language is bound as
	 * parameter 1, so doBindVariables numbers the criteria from 2.
	 */
	public ArrayList getAllLinkWeighingCategorys(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		String lastCode = "";

		WeighingCategory weigh = new WeighingCategory();

		try {

			String sqlStatement =
				"SELECT WL.WEIGHINGCATEGORY_LINK_ID, " +
				       "WL.CODE, " +
				       " (select wld.description from weighingcategory_link_DESC WLD where wld.weighingcategory_link_id = wl.weighingcategory_link_id and wld.language_id = ?) " + 
				  " FROM WEIGHINGCATEGORY_LINK WL ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);


			// Sorting by code puts equal codes next to each other, which the duplicate check below
			// relies on, as it compares each row only with the last one kept.
			sqlStatement = sqlStatement.concat(" ORDER BY WL.CODE");

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				weigh = new WeighingCategory();

				int i = 1;
				long id = rs.getLong(i++);
				weigh.setID(id);
				weigh.setCode(rs.getString(i++));
				weigh.addDescription(new DescriptionObject('X', getSession()
						.getCurrentLanguage(), rs.getString(i++)));

				// only the first link per code is kept
				if (((weigh.getCode() == null && lastCode != null) || (weigh
						.getCode() != null && lastCode == null))
						|| (weigh.getCode() != null && !weigh.getCode().equals(lastCode))) {
					// A null code counts as different from any non-null code, and two nulls in a
					// row count as equal; codes A, A, B, for example, give two entries, the first
					// A and B.
					lastCode = weigh.getCode();
					al.add(weigh);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Adds one description, with null language and type ' ', taken from the customer-language
	 * text, else the plant-language text, else a single space, so the result is never empty. A
	 * category ID without a row adds nothing.
	 */
	public void loadAdditionalInfoForManualInvoice(
			WeighingCategory weighingCategory, long plantLanguageID, long customerLanguageID) throws ServerArchipelException
	{

		String weighingCategoryDescr = null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement	stmt	= null;
		ResultSet rs = null;
		
		String sqlStatement = null;
		
		try
		{
			// Column 1 is the customer-language sub-select and column 2 the plant-language one;
			// this order decides which language wins.
			sqlStatement = "select " + 
					" "  + getCFsDescriptionSubSelect ( "WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(customerLanguageID)) + ", " +
					" "  + getCFsDescriptionSubSelect ( "WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(plantLanguageID)) + " " +
					 " from WEIGHINGCATEGORY " +
					 " where WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID = ? ";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, weighingCategory.getID());
			
			rs	= stmt.executeQuery();
			// i go through the result only once 
			if (rs.next()) {
				weighingCategoryDescr = rs.getString(1);	

				// A customer text that is null, empty or whitespace only falls back to the plant
				// language.
				if (weighingCategoryDescr == null || "".equals(weighingCategoryDescr.trim()))
				{
					weighingCategoryDescr = rs.getString(2);
				}
				
				// The plant text is checked only for null or empty, so a whitespace-only plant
				// text is kept as it is.
				if (weighingCategoryDescr == null || "".equals(weighingCategoryDescr))
				{
					weighingCategoryDescr = " ";
				}				
				weighingCategory.addDescription(new DescriptionObject(' ', null, weighingCategoryDescr));
			}
		}catch ( Exception e ) {
			ExceptionHandlerServer.handle (e);
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * createCustomerActivities compares against the activity still stored in the row, so it must
	 * run before STORE writes the new one; a UniqueConstrainedException is ignored so a duplicate
	 * activity row does not stop the store.
	 */
	@Override
	protected void actionsBeforeStorePO(WeighingCategory weigh) throws ServerArchipelException {

		try {
			createCustomerActivities(weigh);
		}
		catch (UniqueConstrainedException e) {
			// do nothing
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}	


	}
	
	/**
	 * When the category's activity changes, gives each customer linked to the category through
	 * WEIGHINGCATEGPERCUSTOMER a CUSTOMERACTIVITIES row for the new activity, unless the customer
	 * already has one or the customer's default business unit lacks the activity in
	 * BUSINESSUNITACTIVITIES. Process and invoice business unit are both the customer's default
	 * business unit, and FINALINVOICECREATED starts as 'N'.
	 */
	protected void createCustomerActivities(WeighingCategory weigh) throws ServerArchipelException {

		long crtSysUserID = getSession().getSysUserProfile().getObjectID();   
		
		long newActivityID = weigh.getActivity().getID();   
		// Stays -1 when no stored row exists, so an ID without a row is handled as an activity
		// change.
		long oldActivityID = -1;   

		Connection conn = null;    		
		PreparedStatement stmt = null;      
		ResultSet rs = null;
		
		try {
			conn = Transaction.getConnection();    

			// check if we are changing the activity for a weighingcategory   
			String sqlStatement = "SELECT ACTIVITY_ID from WEIGHINGCATEGORY WHERE WEIGHINGCATEGORY_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);    			
			stmt.setLong(1, weigh.getID());    			
			rs = stmt.executeQuery();
			
			if (rs.next()) {        	   
				oldActivityID = rs.getLong(1);             				
			}

			if (oldActivityID != newActivityID)    
			{    
				// DISTINCT keeps one row per customer even if the customer has several
				// WEIGHINGCATEGPERCUSTOMER rows for this category.
				sqlStatement = 

					"INSERT INTO CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID,  PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP, FINALINVOICECREATED) " +    
					
					
					" SELECT DISTINCT ?, wcpc.CUSTOMER_ID, c.DEFAULTBUSINESSUNIT_ID , c.DEFAULTBUSINESSUNIT_ID, ?, ?, 'N' " +    
					
					 " FROM WEIGHINGCATEGPERCUSTOMER wcpc, CUSTOMER c " + 
					 " WHERE wcpc.CUSTOMER_ID = c.CUSTOMER_ID AND wcpc.WEIGHINGCATEGORY_ID = ? AND " + 
					 " NOT EXISTS (SELECT x.ACTIVITY_id from CUSTOMERACTIVITIES x " + 
					      " WHERE x.ACTIVITY_ID = ? AND " + 
					  " x.CUSTOMER_ID = wcpc.CUSTOMER_ID " + 
					  " ) AND " + 
					 " EXISTS (SELECT y.ACTIVITY_id from BUSINESSUNITACTIVITIES y " + 
					      " WHERE y.ACTIVITY_ID = ? AND " + 
					      " y.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID) ";    

				// The first statement is closed before the variable is reused; the result set is
				// closed in finally.
				DbUtils.close(stmt);
				stmt = conn.prepareStatement(sqlStatement);    
				// Parameters 1, 5 and 6 all carry the new activity: the inserted value, the NOT
				// EXISTS check and the business unit check.
				stmt.setLong(1, newActivityID);    			
				stmt.setLong(2, crtSysUserID);    			
				stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));  
				stmt.setLong(4, weigh.getID());
				stmt.setLong(5, newActivityID);
				stmt.setLong(6, newActivityID);
				 
				stmt.execute();    

			}
		}
		
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}    
	}    

	/**
	 * Returns true when no other category has this EAN; the row with weighingCategoryID is left
	 * out of the count so a category may keep its own number. A count query returns one row, so
	 * the else branch is only a guard. If the handler returns instead of throwing, false is
	 * returned.
	 */
	public boolean isEANNumberUnique(long weighingCategoryID, long eanNumber) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = null;
		
		try 
		{
			sqlStatement = "select count(*) from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID != ? and EANNUMBER = ?";			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, weighingCategoryID);
			stmt.setLong(2, eanNumber);
			
			rs	= stmt.executeQuery();
			if (rs.next()) 			
			{
				return (rs.getInt(1) == 0);
			}	
			else 
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle (e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}

	/**
	 * Clears weighingcategory_id on the category's link rows and stamps user and time instead of
	 * deleting them, so the link rows remain after the category row is removed.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update weighingcategory_link " + "set weighingcategory_id = null," + "SYSTEMUSER_ID = ? , TIMESTAMP = ? "
					+ "where weighingcategory_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.executeUpdate();

			stmt.close();


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Counts distinct customers that use the category with no tax group on their per-customer row
	 * (NULL or 0) and that have a turnover group in customerweighingcategtogdef whose tax group
	 * differs from newTaxID. Without a result row, or when the handler returns after a failure, 0
	 * is returned.
	 */
	public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try 
		{
			String sqlStatement =  
				"select count(distinct wpc.customer_id) from customerweighingcategtogdef a, weighingcategpercustomer wpc, turnovergroup tg " +
				 "where a.weighingcategpercustomer_id = wpc.weighingcategpercustomer_id " +
					   "and wpc.weighingcategory_id = ? " +
					   "and a.turnovergroup_id = tg.turnovergroup_id " +
					   "and tg.taxgroup_id <> ? " +
					   "and exists (select * from weighingcategpercustomer b " +
						    "where b.customer_id = wpc.customer_id and b.weighingcategory_id = wpc.weighingcategory_id " +
					        "and nvl(wpc.taxgroup_id, 0) = 0) ";			
					
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, weighingCategoryID);
			stmt.setLong(2, newTaxID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
			else return 0;
			 
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle (e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return 0;
	}
	
	/**
	 * Builds the export list: one WeighingCategory per row with ID, export date, active flag,
	 * code, EAN, the turnover group's legacy code, descriptions in FI_FI, SV_SE and the plant
	 * language, and a tax rate. The code range applies, inclusively, only when both bounds are
	 * given; select 2 keeps never-exported rows, select 3 also rows changed after their last
	 * export, any other value adds no filter; activeOnly keeps active rows.
	 */
	public ArrayList getWeighingCategoryForProteusExport (String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		ArrayList categories = null;
		
		try 
		{
			
			Language languageFIN = pdLanguage.getLanguageForCode("FI_FI");
			Language languageSVE = pdLanguage.getLanguageForCode("SV_SE");
			String descriptionFIN = null;
			String descriptionSVE = null;
			
			// The plant language comes from the current business unit and is passed through
			// genericLoadInfo before use.
			long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
			Language currentLanguage = new Language();
			currentLanguage.setID(languageID);
			genericLoadInfo(currentLanguage);
			
			
			con = Transaction.getConnection();
			
			// If several countries define tax, the last row read wins; with none, -1 is bound and
			// the tax rate sub-select finds nothing.
			String sqlStatement =  
				" select c.country_id from country c where c.definetax = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			rs	= stmt.executeQuery();
			long taxCountryID = -1;
				while ( rs.next() ) {
					taxCountryID = rs.getLong(1);
				}
		
			
				DbUtils.close(rs, stmt);
				
				
				
			sqlStatement =  
				" select " +  
							" wc.weighingcategory_id, " + 
					 " wc.exportdate, " +
						" wc.active, " +
						" wc.code, " +
						" wc.eannumber, " +
						" tg.legacycode, " +
              " ";		
					
			// A language not found gets no column; its description variable becomes non-null here,
			// which tells the read loop not to consume a column for it.
			if (languageFIN != null)	
			{			
				sqlStatement += getCFsDescriptionSubSelect ( "wc.weighingcategory_id", "WEIGHINGCATEGORY", String.valueOf(languageFIN.getID())) + ", ";			
			}
			else 
				descriptionFIN = "";
			
			if (languageSVE != null)	
			{			
				sqlStatement += getCFsDescriptionSubSelect ( "wc.weighingcategory_id", "WEIGHINGCATEGORY", String.valueOf(languageSVE.getID())) + ", ";			
			}
			else 
				descriptionSVE = "";
			
			
			// The plant language ID is written into the SQL text, so this sub-select has no
			// placeholder.
			sqlStatement +="	  (select wd.description from weighingcategory_desc wd where wd.weighingcategory_id = wc.weighingcategory_id and wd.language_id = " + languageID + " ) ,"; 
			// Parameters 1 and 2: the category's tax row for the tax-defining country is matched
			// by tax group code to a group of the plant's country, whose rate is returned; a
			// category taxed with code X thus gets the rate of the plant-country group coded X.
			sqlStatement +=	" "	+ "(select tgMyPlant.taxrate from weighingcategorytax wct, taxgroup tg, taxgroup tgMyPlant " + 
									" where " +
											" wct.weighingcategory_id = wc.weighingcategory_id and wct.country_id = ? and tg.taxgroup_id = wct.taxgroup_id " +
										" and tgMyPlant.Code = tg.code and tgMyPlant.Country_Id = ? ) " +  
									"  " + 
								" from weighingcategory wc " +  
									"  " +
									"  left outer join turnovergroup tg on wc.turnovergroup_id= tg.turnovergroup_id " +
								"  " + 
								" where 0 = 0 ";
			
			if (minWeighingCat != null && maxWeighingCat != null)
			{
				sqlStatement += " and wc.code >= ? and wc.code <= ? ";	
			}
			
			// A NULL export date and 01/01/0001 both count as never exported; select 3 also takes
			// rows whose EXPORTDATE is older than TIMESTAMP, which create and store set to the
			// current time on each write.
			if (select == 2)
			{
				sqlStatement += " and nvl(wc.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
			}
			else if (select == 3)
			{
				sqlStatement += " and ( nvl(wc.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or wc.exportdate < wc.timestamp) ";
			}
			if (activeOnly)
			{
				sqlStatement += " and wc.active = 'Y' ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			// The two tax sub-select placeholders come first in the text, so the code range starts
			// at position 3.
			stmt.setLong(1, taxCountryID);
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
			
			int idx = 3;
			if (minWeighingCat != null && maxWeighingCat != null)
			{
				stmt.setString(idx++, minWeighingCat);
				stmt.setString(idx++, maxWeighingCat);
			}
			
			rs	= stmt.executeQuery();
			categories = new ArrayList();
			WeighingCategory weighingCat = null;
			while ( rs.next() ) {
				idx = 1;
				weighingCat = new WeighingCategory(rs.getLong(idx++));
				Timestamp exportDate = rs.getTimestamp(idx++);
				weighingCat.setExportDate(rs.wasNull() ? null : exportDate);
				weighingCat.setActive("Y".equals(rs.getString(idx++)));
				weighingCat.setCode(rs.getString(idx++));
				weighingCat.setEANNumber(rs.getLong(idx++));
				weighingCat.setTurnoverGroup(new TurnoverGroup());
				weighingCat.getTurnoverGroup().setLegacyCode(rs.getString(idx++));
				// Column positions shift with the languages found: with both present, the FI, SV
				// and plant descriptions are columns 7 to 9 and the tax rate column 10; with FI
				// missing, everything from SV moves down by one.
				if (descriptionFIN == null)
					weighingCat.addDescription(new DescriptionObject('X', languageFIN, rs.getString(idx++)));
				else 
					weighingCat.addDescription(new DescriptionObject('X', languageFIN, descriptionFIN));
				if (descriptionSVE == null)
					weighingCat.addDescription(new DescriptionObject('X', languageSVE, rs.getString(idx++)));
				else
					weighingCat.addDescription(new DescriptionObject('X', languageSVE, descriptionSVE));
				weighingCat.addDescription(new DescriptionObject('X', currentLanguage, rs.getString(idx++)));
			
				// the tax rate is carried in the system user ID
				int taxRate = rs.getInt(idx++);
				// A NULL rate becomes 0.
				if (!rs.wasNull())
				{
					weighingCat.setSystemUserID(taxRate);
				}
				else 
				{
					weighingCat.setSystemUserID(0);
				}
				
				
				categories.add(weighingCat);
			}
			
			
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle (e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		
		return categories;
		
	}
	
	
	/**
	 * Sets EXPORTDATE and TIMESTAMP to the current time and stamps the user, so the export's
	 * select 2 filter no longer returns the category.
	 */
	public void updateExportDate(long weighingCatID) throws ServerArchipelException {

		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			sqlStatement = "UPDATE weighingcategory " +
						   "SET EXPORTDATE = ?, " +
						        " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
							" WHERE weighingcategory_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, weighingCatID);
	
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

	}
	    /**
	     * Fills only code and description of the given category, in the session language; po must
	     * be a WeighingCategory, and without a matching row both stay as they were.
	     */
	    public void loadWeighingCategoryMinimalInfo(PersistentObject po) throws ServerArchipelException
	    {
	        WeighingCategory wc = (WeighingCategory) po;    
	        Connection con = Transaction.getConnection();    
	        PreparedStatement stmt = null;    
	        ResultSet rs = null;
	        try    
	        {    
	            // Passing "?" as the language argument puts a placeholder inside the sub-select,
	            // which is why it comes before the ID placeholder.
	            String sqlStatement = "select wc.code, \r\n" +     
	           getCFsDescriptionSubSelect( "wc.WEIGHINGCATEGORY_ID","WEIGHINGCATEGORY",  "?") + "  from weighingcategory wc\r\n" +  
	                " where wc.weighingcategory_id = ?\r\n"; 
	            stmt = con.prepareStatement(sqlStatement);    
	            // first the language, then the weighing category
	            stmt.setLong( 1, getSession().getCurrentLanguage().getID());
	            stmt.setLong(2, wc.getID());     

	            rs = stmt.executeQuery();     
	        
	            while ( rs.next() )    
	            {    
	                int index = 1;    
	                wc.setCode(rs.getString(index++));
	                wc.setDescription(rs.getString(index++));
	            }    
	        }    
	        catch (SQLException sqlE)    
	        {    
	            ExceptionHandlerServer.handle (sqlE);    
	        }    
	        finally    
	        {    
	            try    
	            {    
	                DbUtils.close(rs, stmt);    
	            }    
	            catch (Exception ex)    
	            {    
	                ExceptionHandlerServer.handle (ex);    
	            }    
	        }        
	    }
	
	 /**
	  * Lists the categories a customer can use for curtains at a process business unit: weighing
	  * use 1, a customer activity at that unit for the category's activity, a per-customer row
	  * active now and flagged for curtains, and a registration unit. Each result has ID, code,
	  * extra-input flag, registration unit code and decimals, plus descriptions loaded by one
	  * query per row.
	  */
	 public java.util.List<WeighingCategory>  getWeighingCategoriesForCurtains(long customerID, long businessUnitID) throws ServerArchipelException
	    {
	        Connection con = Transaction.getConnection();    
	        PreparedStatement stmt = null;    
	        ResultSet rs = null;
	        java.util.List<WeighingCategory> categories = new ArrayList<WeighingCategory>();
	        int index = 1;
	        try    
	        {    
	            String sqlStatement = "select WC.WEIGHINGCATEGORY_ID, WC.CODE, WC.EXTRAINPUT, " + 
	                "       RU.REGISTRATIONUNIT_ID, " + 
	                "       RU.CODE, " + 
	                "       RU.DECIMALS " + 
	                " from WEIGHINGCATEGORY         WC, " + 
	                "       WEIGHINGCATEGPERCUSTOMER WCPC, " + 
	                "       CUSTOMERACTIVITIES       CA, " + 
	                "       REGISTRATIONUNIT         RU " + 
	                " where CA.CUSTOMER_ID = ? " + 
	                "   and CA.PROCESSBUSINESSUNIT_ID = ? " +
	                "   and WC.ACTIVITY_ID = CA.ACTIVITY_ID " + 
	                "   and WC.WEIGHINGUSE = ? " + 
	                "   and WCPC.CUSTOMER_ID = CA.CUSTOMER_ID " + 
	                "   and WCPC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID " + 
	                "   and WCPC.DATEACTIVE <= ? " +
	                "   and WCPC.DATEINACTIVE > ? " +
	                "   and WCPC.USEDFORCURTAINS = ? " + 
	                "   and WC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID";
	               	            
	            stmt = con.prepareStatement(sqlStatement);

	            stmt.setLong( index++, customerID );
	            stmt.setLong( index++, businessUnitID );
	            stmt.setLong( index++, 1 );
	            // Both date bounds use the current time: active from on or before now, inactive
	            // strictly after now, so a row ending at this moment is excluded.
	            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
	            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
	            stmt.setLong( index, 1 ); // only categories used for curtains

	            rs = stmt.executeQuery(); 	            
	            		
	            while ( rs.next() ) 	            
	            {
	                index = 1;	                
	                WeighingCategory wc = new WeighingCategory(rs.getLong(index++));
	                wc.setCode(rs.getString(index++));
	                wc.setExtraInput("Y".equals(rs.getString(index++)));
	                // The inner join to REGISTRATIONUNIT ensures each row has a unit, so no NULL
	                // check is needed.
	                wc.setRegistrationUnit(new RegistrationUnit(rs.getLong(index++)));
	                wc.getRegistrationUnit().setCode(rs.getString(index++));
	                wc.getRegistrationUnit().setDecimals(rs.getInt(index++));
	                wc.setAllDescriptions(pdDescriptionObject.loadDescriptions(wc.getID())); 
	                categories.add(wc);	               
	            }	                	            
	        }    
	        catch (SQLException sqlE)    
	        {    
	            ExceptionHandlerServer.handle (sqlE);    
	        }    
	        finally    
	        {    
	            DbUtils.close(rs, stmt);    
	        }
	        
	        return categories;        
	    }
	
	/**
	 * Loads one category with the TABLE_FIELDS columns plus an INUSEBYCUSTOMERS flag, then its
	 * descriptions and everything loadDetails adds; returns null when the ID does not exist.
	 */
	public WeighingCategory loadWeighingCategoryForWeighingCategoryDialog(
			long weighingCategoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		WeighingCategory weighingCategory = null;

		int index = 1;

		// The text block continues the TABLE_FIELDS list with a comma and a CASE column that is
		// 'Y' when any WEIGHINGCATEGPERCUSTOMER row references the category.
		String sqlStatement = "select "
				+ TABLE_FIELDS
				+ """
							,\s
							case
							  when exists (select 1
							          from WEIGHINGCATEGPERCUSTOMER WCPC
							         where WCPC.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID) then
							   'Y'
							  else
							   'N'
							end INUSEBYCUSTOMERS \s""" + 
							" from WEIGHINGCATEGORY " 
				+ " where WEIGHINGCATEGORY_ID = ? ";

		try {
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, weighingCategoryID);
			
			rs = stmt.executeQuery();

			if (rs.next()) {				
				index = 1;

				weighingCategory = new WeighingCategory();
				
				index = readDataIntoObject(rs, weighingCategory, index);

				// readDataIntoObject returned 19, the position of INUSEBYCUSTOMERS right after the
				// 18 table columns.
				weighingCategory.setInUseByCustomers("Y".equals(rs.getString(index)));
				weighingCategory.setAllDescriptions(pdDescriptionObject.loadDescriptions(weighingCategory.getID())); 
				
				loadDetails(weighingCategory);				
			}

		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return weighingCategory;
	}
	
	/**
	 * Returns active categories with weighing use 0, not for curtains, active today for the
	 * customer, weighed clean or soiled as requested, whose activity the customer holds at
	 * processBusinessUnitID. The SQL and the bind sequence both change with two conditions, the
	 * INTERNALCALC module with a current business unit and a positive invoiceBusinessUnitID, and
	 * must stay in step.
	 */
	public List<WeighingCategory> getWeighingCategoriesForCustomer(long customerID, boolean selectClean, boolean selectSoil, long invoiceBusinessUnitID, long processBusinessUnitID) throws ServerArchipelException
	{
		List<WeighingCategory> weighingCategories = new ArrayList<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
				
		int index = 1;
		
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);		

		try
		{
			// In the internal variant ")))" closes the EXISTS, the ALLOWALLINTERNALBU group and
			// the business unit group; the short variant closes only the group. The last part
			// closes the IN sub-select, adding the invoice condition first when needed.
			String sqlStmt =
			"select W.WEIGHINGCATEGORY_ID, W.CODE, WD.DESCRIPTION\r\n" +
			"  from WEIGHINGCATEGORY W\r\n" +
			"  left outer join WEIGHINGCATEGORY_DESC WD\r\n" +
			"    on WD.WEIGHINGCATEGORY_ID = W.WEIGHINGCATEGORY_ID\r\n" +
			"   and WD.LANGUAGE_ID = ?\r\n" +
			" where W.WEIGHINGCATEGORY_ID in\r\n" +
			"       (select WPC.WEIGHINGCATEGORY_ID\r\n" + 
			"          from WEIGHINGCATEGPERCUSTOMER WPC\r\n" +
			"          join WEIGHINGCATEGORY WC\r\n" + 
			"            on WC.WEIGHINGCATEGORY_ID = WPC.WEIGHINGCATEGORY_ID\r\n" +
			"          join CUSTOMERACTIVITIES CA\r\n" +
			"            on CA.CUSTOMER_ID = WPC.CUSTOMER_ID\r\n" + 
			"           and CA.ACTIVITY_ID = WC.ACTIVITY_ID\r\n" +
			"         where WPC.CUSTOMER_ID = ?\r\n" + 
			"           and WC.ACTIVE = 'Y'\r\n" +
			"           and WC.WEIGHINGUSE = 0\r\n" +
			"           and WPC.USEDFORCURTAINS = 0\r\n" + 
			"           and WPC.DATEACTIVE <= ?\r\n" +
			"           and WPC.DATEINACTIVE > ?\r\n" + 
			"           and (WPC.WEIGHTCLEAN = ? or\r\n" +
			"               WPC.WEIGHTSOILED = ?)\r\n" + 
			"           and (CA.PROCESSBUSINESSUNIT_ID = ? "

					+ (hasInternalCalc && getSession().getCurrentBusinessUnit() != null ?

			" or CA.INTERNALPROCESSINGBU_ID = ? or\r\n" +
			"               (CA.ALLOWALLINTERNALBU = 'Y' and exists\r\n" + 
			"                (select 1\r\n" +
			"                    from INTERNALBUACTIVITIES IBU\r\n" +
			"                   where IBU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" +
			"                     and IBU.ACTIVITY_ID = CA.ACTIVITY_ID\r\n" + 
			"                     and IBU.INTERNALPROCESSINGBU_ID = ?)))\r\n" : ")\r\n")
					
					+ (invoiceBusinessUnitID > 0 ? " and CA.INVOICEBUSINESSUNIT_ID = ?)" : ")");

			stmt = con.prepareStatement(sqlStmt);
			
			//The order of the statement is crucial....
			
			// Language		
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			
			// Customer
			stmt.setLong(index++, customerID);
			
			// Date active
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			
			// Date inactive
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			
			// Clean
			stmt.setString(index++, selectClean ? "Y" : "N");
			
			// Soiled
			stmt.setString(index++, selectSoil ? "Y" : "N");

			// Process BU
			stmt.setLong(index++, processBusinessUnitID);
			
			// Same condition as in the SQL text; both internal placeholders take the current
			// business unit, so with the module and an invoice unit 10 parameters are bound: 7
			// fixed, 2 internal, 1 invoice.
			if (hasInternalCalc && getSession().getCurrentBusinessUnit() != null) {
				long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
				
				// Internal BU
				stmt.setLong(index++, currentBusinessUnitID);
				
				// Internal BU
				stmt.setLong(index++, currentBusinessUnitID);
			}
						
			if (invoiceBusinessUnitID > 0) {
				//Invoice BU				
				stmt.setLong(index, invoiceBusinessUnitID);
			}
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				WeighingCategory weighingCategory = new WeighingCategory(rs.getLong(index++));
				weighingCategory.setCode(rs.getString(index++));
				
				// Column 3 may be NULL when the language has no description row, because of the
				// outer join.
				weighingCategory.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index));
				
				weighingCategories.add(weighingCategory);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);			
		}
		
		return weighingCategories;
	}
	
	/**
	 * Returns active, weighing-use-0, non-curtain categories the customer weighs soiled, active
	 * today by date. With the INTERNALCALC module the customer must also hold the activity for the
	 * current business unit, as processing or internal processing unit or through allowed internal
	 * units; without the module no customer activity check is made.
	 */
	public List<WeighingCategory> getSoilWeighingCategoriesForCustomer(long customerID) throws ServerArchipelException {
		List<WeighingCategory> weighingCategories = new ArrayList<>();
				
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		
		try {
			// TRUNC drops any time part on both sides of the date range check.
			String sqlStmt =
			"select WC.WEIGHINGCATEGORY_ID, WC.CODE, WCD.DESCRIPTION\n" +
			"  from WEIGHINGCATEGPERCUSTOMER WCC\n" +
			"  join WEIGHINGCATEGORY WC\n" +
			"    on WC.WEIGHINGCATEGORY_ID = WCC.WEIGHINGCATEGORY_ID\n" +
			"  left outer join WEIGHINGCATEGORY_DESC WCD\n" +
			"    on WCD.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\n" +
			"   and WCD.LANGUAGE_ID = ?" +
			" where WCC.CUSTOMER_ID = ?\n" + 
			"   and WCC.WEIGHTSOILED = 'Y'\n" +
			"   and WCC.DATEACTIVE <= TRUNC(?)\n" +
			"   and WCC.DATEINACTIVE > TRUNC(?)\n" +
			"   and WC.ACTIVE = 'Y'\n" +
			"  and WC.WEIGHINGUSE = 0\n" +
			"  and WCC.USEDFORCURTAINS = 0\n";
			
			String internalCalcConditions = "and exists (select 1\n" + 
			"       from CUSTOMERACTIVITIES CA\n" +
			"      where CA.ACTIVITY_ID = WC.ACTIVITY_ID\n" +
			"        and CA.CUSTOMER_ID = WCC.CUSTOMER_ID\n" +
			"        and (CA.PROCESSBUSINESSUNIT_ID = ? or\n" +
			"            CA.INTERNALPROCESSINGBU_ID = ? or\n" +
			"            (CA.ALLOWALLINTERNALBU = 'Y' and\n" +
			"             exists (select 1\n" +
			"                from INTERNALBUACTIVITIES BUA\n" +
			"               where BUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\n" +
			"                 and BUA.ACTIVITY_ID = CA.ACTIVITY_ID\n" +
			"                 and BUA.INTERNALPROCESSINGBU_ID = ?))))";
			
			// internalCalcConditions is appended after the base text, so its three placeholders
			// follow the four base ones.
			stmt = Transaction.getConnection().prepareStatement(sqlStmt + (hasInternalCalc ? internalCalcConditions : ""));
			
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			Date today = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			
			// The current business unit must be set when the module is on; all three placeholders
			// take its ID.
			if (hasInternalCalc) {
				long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
				
				stmt.setLong(index++, currentBusinessUnitID);
				stmt.setLong(index++, currentBusinessUnitID);
				stmt.setLong(index, currentBusinessUnitID);
			}
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				WeighingCategory weighingCategory = new WeighingCategory(rs.getLong(index++));
				weighingCategory.setCode(rs.getString(index++));
				weighingCategory.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index));
				
				weighingCategories.add(weighingCategory);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt); 
		}
		
		return weighingCategories;
	}
	
	/**
	 * Picks the default category for a packing note: first from the standard delivery at the
	 * note's distribution point, then from the heaviest product line; null when neither finds one.
	 */
	public WeighingCategory getDefaultWeighingCategoryForPackingNote(long packingNoteID) throws ServerArchipelException {
		WeighingCategory defaultWeighingCategory = this.getDefaultWeighingCategoryFromStandardDelivery(packingNoteID);
		
		if (defaultWeighingCategory == null) {
			defaultWeighingCategory = this.getDefaultWeighingCategoryFromProduct(packingNoteID);
		}
		
		return defaultWeighingCategory;
	}
	
	private WeighingCategory getDefaultWeighingCategoryFromStandardDelivery(long packingNoteID) throws ServerArchipelException {
		WeighingCategory defaultWeighingCategory = null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		int index = 1;
		try {
			// Only the standard delivery with SEQUENCENUMBER 1 counts, and only when it names a
			// category.
			String defaultWeighingCategoryFromConsumptionPointSql = "select S.WEIGHINGCATEGORY_ID\r\n" + 
					"  from PACKINGNOTE P\r\n" + 
					"  join STANDARDDELIVERY S\r\n" + 
					"    on S.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID\r\n" + 
					"   and S.SEQUENCENUMBER = 1\r\n" + 
					" where P.PACKINGNOTE_ID = ?\r\n" + 
					"   and S.WEIGHINGCATEGORY_ID is not null";
			
			stmt = con.prepareStatement(defaultWeighingCategoryFromConsumptionPointSql);
			
			stmt.setLong(index, packingNoteID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// index is still 1 and serves as both the bind position and the column read.
				defaultWeighingCategory = new WeighingCategory(rs.getLong(index));
				loadInfo(defaultWeighingCategory);
			}			 
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return defaultWeighingCategory;		
	}
	
	private WeighingCategory getDefaultWeighingCategoryFromProduct(long packingNoteID) throws ServerArchipelException {
		WeighingCategory defaultWeighingCategory = null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		int index = 1;
		try {
			// Line weight is TOBEDELIVEREDAMOUNT times THEORETICALWEIGHT; ROWNUM = 1 is applied
			// outside the ordered sub-query so it picks the heaviest line, e.g. lines of 10 × 0.5
			// and 4 × 2 give 5 and 8, so the second wins.
			final String defaultWeighingCategoryFromProductWithHighestWeightSql = "select W.WEIGHINGCATEGORY_ID\r\n" + 
					"  from (select P.WEIGHINGCATEGORY_ID\r\n" + 
					"          from PACKINGNOTELINE PL\r\n" + 
					"          join PRODUCT P\r\n" + 
					"            on P.PRODUCT_ID = PL.PRODUCT_ID\r\n" + 
					"         where PL.PACKINGNOTE_ID = ?\r\n" + 
					"           and P.WEIGHINGCATEGORY_ID is not null\r\n" + 
					"         order by PL.TOBEDELIVEREDAMOUNT * P.THEORETICALWEIGHT desc) W\r\n" + 
					" where ROWNUM = 1";

			
			stmt = con.prepareStatement(defaultWeighingCategoryFromProductWithHighestWeightSql);
			
			stmt.setLong(index, packingNoteID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				defaultWeighingCategory = new WeighingCategory(rs.getLong(index));
				loadInfo(defaultWeighingCategory);
			}			 
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return defaultWeighingCategory;		
	}
}
