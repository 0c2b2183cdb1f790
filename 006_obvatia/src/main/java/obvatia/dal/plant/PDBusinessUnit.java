/*
 * Persists BUSINESSUNIT rows and answers lookups about business units. One select list (SELECT)
 * and one reader (read) serve loadInfo, the criteria query and the units helper, so their column
 * orders must match. bind writes the same fields in the same order for the insert, where they
 * follow the ID, and for the update, where they come before the key. Missing references are
 * written as SQL NULL and read back as null; -1 marks "no value" along the way. Many lookups run
 * through SqlRunner, and several filter by the user group of the session.
 */
package obvatia.dal.plant;

import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The business units of the plants: the units that process and invoice the work of a plant.
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> {

	/**
	 * Column 1 is the ID; columns 2 to 17 are read in this order by read. Adding a column means
	 * changing SELECT, CREATE, STORE, read and bind together.
	 */
	private static final String SELECT = "select BUSINESSUNIT_ID, PLANT_ID, CODE, DESCRIPTION, CONTACTCATEGORY_ID, DIVISION_ID, REGION_ID, LABELLAYOUTACTIVESTOCK_ID, RECIPIENTEMAILADDRESSNOERROS, ORSERVICINGBU, STATUSBARCOLOR, FOLLOWUPUSER_ID, HASGENERATIONCONFIGURATION, ILNNUMBER, VATNUMBER, SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNIT";

	public PDBusinessUnit() {
		// Seventeen placeholders: the ID plus the sixteen fields that bind writes.
		CREATE = "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE, DESCRIPTION, CONTACTCATEGORY_ID, DIVISION_ID, REGION_ID, LABELLAYOUTACTIVESTOCK_ID, RECIPIENTEMAILADDRESSNOERROS, ORSERVICINGBU, STATUSBARCOLOR, FOLLOWUPUSER_ID, HASGENERATIONCONFIGURATION, ILNNUMBER, VATNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
		STORE = "update BUSINESSUNIT set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, CONTACTCATEGORY_ID = ?, DIVISION_ID = ?, REGION_ID = ?, LABELLAYOUTACTIVESTOCK_ID = ?, RECIPIENTEMAILADDRESSNOERROS = ?, ORSERVICINGBU = ?, STATUSBARCOLOR = ?, FOLLOWUPUSER_ID = ?, HASGENERATIONCONFIGURATION = ?, ILNNUMBER = ?, VATNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNIT_ID = ?";
		LOAD = SELECT + " where BUSINESSUNIT_ID = ?";
		REMOVE = "delete from BUSINESSUNIT where BUSINESSUNIT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BusinessUnit obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403, the same code store uses
			// when its update matches nothing.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			// Closes both the result set and the statement that was passed in.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, BusinessUnit obj) throws SQLException {
		// Starts at column 2 because the caller reads column 1, the ID, when it constructs the
		// object.
		int index = 2;
		// readID has already advanced index, so index - 1 points back to the column just checked.
		// For example, a NULL PLANT_ID makes readID return -1, and the plant is set to null.
		obj.setPlant(readID(rs, index++) > 0 ? new Plant(rs.getLong(index - 1)) : null);
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setContactCategory(readID(rs, index++) > 0 ? new ContactCategory(rs.getLong(index - 1)) : null);
		obj.setDivision(readID(rs, index++) > 0 ? new Division(rs.getLong(index - 1)) : null);
		obj.setRegion(readID(rs, index++) > 0 ? new Region(rs.getLong(index - 1)) : null);
		obj.setLabelLayoutActiveStock(readID(rs, index++) > 0 ? new LabelLayout(rs.getLong(index - 1)) : null);
		obj.setRecipientEmailAddressNoErros(rs.getString(index++));
		// Flags are stored as "Y" or "N"; any other value, NULL included, reads as false.
		obj.setOrServicingBU("Y".equals(rs.getString(index++)));
		obj.setStatusBarColor(rs.getInt(index++));
		obj.setFollowUpUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setHasGenerationConfiguration("Y".equals(rs.getString(index++)));
		// getLong returns 0 for SQL NULL, so an empty ILN number reads as 0, and bind later writes
		// 0 rather than NULL.
		obj.setILNNumber(rs.getLong(index++));
		obj.setVatNumber(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		// The last column, 17, needs no further increment.
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// wasNull must be checked right after getLong on the same column. Because read tests for >
		// 0, both NULL and a stored 0 end up as no reference.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Zero and negative IDs, including the -1 that bind passes for a missing reference, are
		// written as SQL NULL of type NUMERIC.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(BusinessUnit obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, BusinessUnit obj, long sysUserID) throws Exception {
		// The new ID is set on the object before binding, so the caller's object carries its key
		// after the insert.
		long id = getTableNextID(Transaction.getConnection(), "BUSINESSUNIT");
		obj.setID(id);
		stmt.setLong(1, id);
		// The fields start at placeholder 2, right after the ID.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BusinessUnit obj, long sysUserID) throws Exception {
		// Starting at 1, bind fills placeholders 1 to 16 and returns 17, which is the placeholder
		// of the where clause.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the sixteen non-key fields from index onward and returns the next free index; starting
	 * at 2 it returns 18, which create ignores. The timestamp is the server's current time, not
	 * the object's timestamp.
	 */
	private static int bind(PreparedStatement stmt, BusinessUnit obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getPlant() == null ? -1 : obj.getPlant().getID());
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		setID(stmt, index++, obj.getContactCategory() == null ? -1 : obj.getContactCategory().getID());
		setID(stmt, index++, obj.getDivision() == null ? -1 : obj.getDivision().getID());
		setID(stmt, index++, obj.getRegion() == null ? -1 : obj.getRegion().getID());
		setID(stmt, index++, obj.getLabelLayoutActiveStock() == null ? -1 : obj.getLabelLayoutActiveStock().getID());
		stmt.setString(index++, obj.getRecipientEmailAddressNoErros());
		stmt.setString(index++, obj.isOrServicingBU() ? "Y" : "N");
		stmt.setInt(index++, obj.getStatusBarColor());
		setID(stmt, index++, obj.getFollowUpUser() == null ? -1 : obj.getFollowUpUser().getID());
		stmt.setString(index++, obj.isHasGenerationConfiguration() ? "Y" : "N");
		// This is a primitive long, so the column is never written as NULL; a unit without an ILN
		// number stores 0.
		stmt.setLong(index++, obj.getILNNumber());
		stmt.setString(index++, obj.getVatNumber());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<BusinessUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The pseudo-field forServerCache is no column: all business units, each with its plant loaded
		// (the server cache takes its plants from them).
		SelectionCriteria.ConditionObject forServerCache = sc == null ? null : sc.getConditionForField("forServerCache");
		// The pseudo-field is removed from the criteria before the query runs, which also changes
		// the caller's sc object.
		if (forServerCache != null) {
			sc.removeCondition(forServerCache);
		}
		// Results are sorted by unit code.
		ArrayList<BusinessUnit> units = query(sc, "CODE");
		for (BusinessUnit unit : units) {
			// Plants are loaded one call per unit, so units that share a plant cause repeated
			// loads of that plant.
			if (forServerCache != null && unit.getPlant() != null) {
				genericLoadInfo(unit.getPlant());
			}
		}
		return units;
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<BusinessUnit> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<BusinessUnit> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// A null where clause means no criteria, and the statement returns every row.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				// Values are bound only when there is a where clause; its placeholders come from
				// the same sc.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnit obj = new BusinessUnit(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if that returns normally, the rows
			// read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Row mapper for SqlRunner that builds the object the same way as the loop in query.
	 */
	private BusinessUnit readUnit(ResultSet rs) throws SQLException {
		BusinessUnit unit = new BusinessUnit(rs.getLong(1));
		read(rs, unit);
		return unit;
	}

	private List<BusinessUnit> units(String where, Object... values) throws ServerArchipelException {
		// The where fragment uses ? placeholders, and values fills them in order; results are
		// sorted by CODE.
		return SqlRunner.list(SELECT + " where " + where + " order by CODE", this::readUnit, values);
	}

	/**
	 * The code and description of the business unit only.
	 */
	public BusinessUnit getBusinessUnitCodeAndDesc(long businessUnitID) throws ServerArchipelException {
		// The object gets the requested ID because the query does not return it; all fields other
		// than code and description stay unset.
		return SqlRunner.first("select CODE, DESCRIPTION from BUSINESSUNIT where BUSINESSUNIT_ID = ?", rs -> {
			BusinessUnit unit = new BusinessUnit(businessUnitID);
			unit.setCode(rs.getString(1));
			unit.setDescription(rs.getString(2));
			return unit;
		}, businessUnitID);
	}

	/**
	 * The business unit (code and description) a residential item belongs to.
	 */
	public BusinessUnit getBusinessUnitCodeAndDescForUri(long uniqueResidentialItemID) throws ServerArchipelException {
		// A result of 0 or less (the default is -1) gives null without running a second query.
		long unitID = SqlRunner.firstLong("select BUSINESSUNIT_ID from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", -1, uniqueResidentialItemID);
		return unitID <= 0 ? null : getBusinessUnitCodeAndDesc(unitID);
	}

	public BusinessUnit loadMinimalInfo(long businessUnitID) throws ServerArchipelException {
		// Returns only code and description, not a full load.
		return getBusinessUnitCodeAndDesc(businessUnitID);
	}

	public DTOBusinessUnit getBuCodeDescAndColor(long businessUnitID) throws ServerArchipelException {
		return SqlRunner.first("select CODE, DESCRIPTION, STATUSBARCOLOR, PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", rs -> {
			DTOBusinessUnit unit = new DTOBusinessUnit();
			unit.setID(businessUnitID);
			unit.setCode(rs.getString(1));
			unit.setDescription(rs.getString(2));
			unit.setStatusBarColor(rs.getInt(3));
			// getLong gives 0 when PLANT_ID is NULL.
			unit.setPlantId(rs.getLong(4));
			return unit;
		}, businessUnitID);
	}

	/**
	 * The code of the business unit and its plant (ID and code).
	 */
	public void loadBuCodeAndPlant(BusinessUnit businessUnit) throws ServerArchipelException {
		// Because of the inner join, a unit without a plant matches no row and businessUnit stays
		// unchanged. The lambda fills the object that was passed in, and the value first returns
		// is discarded.
		SqlRunner.first("select B.CODE, P.PLANT_ID, P.CODE from BUSINESSUNIT B join PLANT P on P.PLANT_ID = B.PLANT_ID where B.BUSINESSUNIT_ID = ?", rs -> {
			businessUnit.setCode(rs.getString(1));
			Plant plant = new Plant(rs.getLong(2));
			plant.setCode(rs.getString(3));
			businessUnit.setPlant(plant);
			return businessUnit;
		}, businessUnit.getID());
	}

	/**
	 * The business unit with its plant's data.
	 */
	public void loadInfoAndPlant(BusinessUnit businessUnit) throws ServerArchipelException {
		loadInfo(businessUnit);
		// The plant that read creates holds only its ID; genericLoadInfo fills in the rest.
		genericLoadInfo(businessUnit.getPlant());
	}

	public long getPlantIdForBusinessUnitId(long businessUnitID) throws ServerArchipelException {
		return SqlRunner.firstLong("select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", -1, businessUnitID);
	}

	/** The country of the business unit's plant, -1 when unknown. */
	public long getCountryIDFromBU(long businessUnitID) throws ServerArchipelException {
		// The not-null filter means a plant without a country gives the default, -1.
		return SqlRunner.firstLong("select P.COUNTRY_ID from BUSINESSUNIT BU join PLANT P on P.PLANT_ID = BU.PLANT_ID where BU.BUSINESSUNIT_ID = ? and P.COUNTRY_ID is not null",
				-1, businessUnitID);
	}

	/**
	 * Whether the customer is served by the business unit (as its default unit or through one of
	 * its activities).
	 */
	public boolean isBusinessUnitForCustomer(long businessUnitID, long customerID) throws ServerArchipelException {
		// The activities table is queried only when the default-unit check fails.
		return SqlRunner.exists("select 1 from CUSTOMER where CUSTOMER_ID = ? and DEFAULTBUSINESSUNIT_ID = ?", customerID, businessUnitID)
				|| SqlRunner.exists("select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?", customerID, businessUnitID);
	}

	/**
	 * Whether the session's user group may work in both business units.
	 */
	public boolean checkBUForUserGroup(long processBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException {
		// Requires a session whose user profile has a user group.
		long userGroupID = getSession().getSysUserProfile().getUserGroup().getID();
		// Both units must be linked to the group; the second query runs only when the first
		// succeeds.
		return SqlRunner.exists("select 1 from BUSINESSUNITPERUSERGROUP where USERGROUP_ID = ? and BUSINESSUNIT_ID = ?", userGroupID, processBusinessUnitID)
				&& SqlRunner.exists("select 1 from BUSINESSUNITPERUSERGROUP where USERGROUP_ID = ? and BUSINESSUNIT_ID = ?", userGroupID, internalBusinessUnitID);
	}

	/**
	 * The business units of the session's user group.
	 */
	public ArrayList<BusinessUnit> getCollectionPerSystemUser() throws ServerArchipelException {
		// Wrapped in an ArrayList because units returns a List.
		return new ArrayList<>(units("BUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNITPERUSERGROUP where USERGROUP_ID = ?)",
				getSession().getSysUserProfile().getUserGroup().getID()));
	}

	public List<BusinessUnit> getCollectionPerSystemUserAndPlant(long plantID) throws ServerArchipelException {
		// Values bind in placeholder order: the plant ID first, then the group ID.
		return units("PLANT_ID = ? and BUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNITPERUSERGROUP where USERGROUP_ID = ?)", plantID,
				getSession().getSysUserProfile().getUserGroup().getID());
	}

	public List<BusinessUnit> getAllBusinessUnitsOfPlant(long plantID) throws ServerArchipelException {
		return units("PLANT_ID = ?", plantID);
	}

	/**
	 * The business unit of the plant with the lowest code; null when there is none.
	 */
	public BusinessUnit getFirstBusinessUnitOfPlant(long plantID) throws ServerArchipelException {
		// The first element has the lowest code because units sorts by CODE.
		List<BusinessUnit> units = getAllBusinessUnitsOfPlant(plantID);
		return units.isEmpty() ? null : units.get(0);
	}

	/**
	 * The business unit that processes the product for the customer (from the customer's
	 * activity for the product's activity), else the customer's default unit.
	 */
	public BusinessUnit getBusinessUnitByProductAndCustomer(long productID, long customerID) throws ServerArchipelException {
		// For example, if the product's activity is A and the customer's activity A has process
		// unit 7, the result is 7. Without such a row, the customer's default unit is used; if
		// that is missing too, the result is null. Otherwise the unit is fully loaded.
		long unitID = SqlRunner.firstLong("select CA.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA join PRODUCT P on P.ACTIVITY_ID = CA.ACTIVITY_ID "
				+ "where CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ?", -1, customerID, productID);
		if (unitID <= 0) {
			unitID = SqlRunner.firstLong("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", -1, customerID);
		}
		if (unitID <= 0) {
			return null;
		}
		BusinessUnit unit = new BusinessUnit(unitID);
		loadInfo(unit);
		return unit;
	}

	/**
	 * The business unit that invoices (or processes) the route on the plant: the unit of the
	 * route's stops' customers, -1 when there is none.
	 */
	public long getBusinessUnitIdForRouteControlAndPlant(long routeControlID, long plantID, boolean forInvoicing) throws ServerArchipelException {
		// The column comes from a fixed pair, so the flag is the only thing that changes the SQL
		// text.
		String column = forInvoicing ? "C.DEFAULTINVOICEBUSINESSUNIT_ID" : "C.DEFAULTBUSINESSUNIT_ID";
		// When the route's customers point at several units of the plant, the smallest unit ID is
		// taken.
		return SqlRunner.firstLong("select min(B.BUSINESSUNIT_ID) from STOP S join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "join BUSINESSUNIT B on B.BUSINESSUNIT_ID = " + column + " where S.ROUTECONTROL_ID = ? and B.PLANT_ID = ?", -1, routeControlID, plantID);
	}

	/**
	 * Creates the sequence of the business unit (name and unit code joined by an underscore)
	 * from start up to max.
	 */
	public void createSequence(String sequenceName, String businessUnitCode, long start, long max) throws ServerArchipelException {
		// For example, "INV" and "BU1" give "INV_BU1".
		String name = sequenceName + "_" + businessUnitCode;
		// The name goes straight into DDL text, so it must start with a letter and contain only
		// letters, digits and underscores; "INV_BU-1" throws IllegalArgumentException.
		if (!name.matches("[A-Za-z][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Wrong sequence name: " + name);
		}
		// An existing sequence is left untouched. start and max are numbers, so they are put into
		// the text as they are.
		if (!existsSequence(name)) {
			SqlRunner.update("create sequence " + name + " start with " + start + " maxvalue " + max);
		}
	}

	/** @return the location in the business unit's stockroom where deposit stock is kept, or null */
	public String getDepositStockLocationForBU(long businessUnitID) throws ServerArchipelException {
		return BillingSql.stringValue("select DEPOSITSTOCKLOCATION from BUSINESSUNIT where BUSINESSUNIT_ID = ?", businessUnitID);
	}

	/** The business unit of the route of the stop, or null. */
	public BusinessUnit getBusinessUnitOfStop(long stopID) throws ServerArchipelException {
		// The = comparison expects at most one unit, found through stop, route control and route.
		List<BusinessUnit> found = units("BUSINESSUNIT_ID = (select R.BUSINESSUNIT_ID from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID"
				+ " join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where S.STOP_ID = ?)", stopID);
		return found.isEmpty() ? null : found.get(0);
	}
}
