/*
 * Persists PLANT rows and answers lookups around plants. The inherited framework uses the
 * statements set in the constructor together with loadInfo, create, store and getCollection, which
 * share one column order through read and bind. The logo lives in the same table but outside
 * SELECT and is reached through the BlobPDHelper. The lookups run SqlRunner queries, several of
 * them through firstPlant, which builds plants from SELECT rows sorted by code; others go through
 * business units or user groups to the plant. loadDetails adds the plant's departments and loads
 * its country and that country's default currency.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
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
 * The plants (laundries) with their address, language, time zone and logo.
 */
@Repository
public class PDPlant extends PersistenceDelegate<Plant> {

	/**
	 * Seventeen columns, ID first; read expects them in this order from column 2 on, and LOGO is
	 * not among them.
	 */
	private static final String SELECT = "select PLANT_ID, CODE, NAME, DESCRIPTION, LANGUAGE_ID, COUNTRY_ID, ADDRESS_ID, PHONENO, FAXNO, EMAIL, ACTIVE, TIMEZONE, TIMEZONEHRSDIFF, INVOICEREMARKSTARTDATE, INVOICEREMARKENDDATE, SYSTEMUSER_ID, TIMESTAMP from PLANT";

	public PDPlant() {
		// bind started at 2 fills places 2 to 17 after the new ID. In the update it starts at 1,
		// ends at 16 and returns 17 for PLANT_ID.
		CREATE = "insert into PLANT (PLANT_ID, CODE, NAME, DESCRIPTION, LANGUAGE_ID, COUNTRY_ID, ADDRESS_ID, PHONENO, FAXNO, EMAIL, ACTIVE, TIMEZONE, TIMEZONEHRSDIFF, INVOICEREMARKSTARTDATE, INVOICEREMARKENDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
		STORE = "update PLANT set CODE = ?, NAME = ?, DESCRIPTION = ?, LANGUAGE_ID = ?, COUNTRY_ID = ?, ADDRESS_ID = ?, PHONENO = ?, FAXNO = ?, EMAIL = ?, ACTIVE = ?, TIMEZONE = ?, TIMEZONEHRSDIFF = ?, INVOICEREMARKSTARTDATE = ?, INVOICEREMARKENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ?";
		LOAD = SELECT + " where PLANT_ID = ?";
		REMOVE = "delete from PLANT where PLANT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Plant obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, Plant obj) throws SQLException {
		// Starts past the ID in column 1, which the caller has set.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setName(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		// Each reference column is read twice: readID maps NULL to -1, and index - 1 rereads the
		// value once index has moved on. A NULL or a 0 gives no object.
		obj.setLanguage(readID(rs, index++) > 0 ? new Language(rs.getLong(index - 1)) : null);
		obj.setCountry(readID(rs, index++) > 0 ? new Country(rs.getLong(index - 1)) : null);
		obj.setAddress(readID(rs, index++) > 0 ? new Address(rs.getLong(index - 1)) : null);
		obj.setPhoneNo(rs.getString(index++));
		obj.setFaxNo(rs.getString(index++));
		obj.setEMail(rs.getString(index++));
		// Only the exact string Y counts as active; N, any other value or NULL read as inactive,
		// while bind writes only Y or N.
		obj.setActive("Y".equals(rs.getString(index++)));
		obj.setTimezone(rs.getString(index++));
		// A NULL hour difference reads as 0 through getInt.
		obj.setTimezoneHrsDiff(rs.getInt(index++));
		obj.setInvoiceRemarkStartDate(rs.getDate(index++));
		obj.setInvoiceRemarkEndDate(rs.getDate(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public long create(PreparedStatement stmt, Plant obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PLANT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Plant obj, long sysUserID) throws Exception {
		// The ID goes at the index bind returns, 17. When no row has that ID the update counts 0
		// and the 1403 SQLException is thrown.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, Plant obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getName());
		stmt.setString(index++, obj.getDescription());
		setID(stmt, index++, obj.getLanguage() == null ? -1 : obj.getLanguage().getID());
		setID(stmt, index++, obj.getCountry() == null ? -1 : obj.getCountry().getID());
		setID(stmt, index++, obj.getAddress() == null ? -1 : obj.getAddress().getID());
		stmt.setString(index++, obj.getPhoneNo());
		stmt.setString(index++, obj.getFaxNo());
		stmt.setString(index++, obj.getEMail());
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setString(index++, obj.getTimezone());
		stmt.setInt(index++, obj.getTimezoneHrsDiff());
		// The invoice remark dates are written as timestamps from their millisecond value and read
		// back by getDate; a null date is bound as SQL NULL.
		stmt.setTimestamp(index++, obj.getInvoiceRemarkStartDate() == null ? null : new Timestamp(obj.getInvoiceRemarkStartDate().getTime()));
		stmt.setTimestamp(index++, obj.getInvoiceRemarkEndDate() == null ? null : new Timestamp(obj.getInvoiceRemarkEndDate().getTime()));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<Plant> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<Plant> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<Plant> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Plant obj = new Plant(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * loadDetails dereferences this to read the plant's departments, so it has to be set before
	 * loadDetails runs.
	 */
	private PDPlantDepartment pdPlantDepartment;

	/**
	 * Reads and writes the LOGO column of one plant by ID, apart from SELECT, so getImage is where
	 * the image is fetched.
	 */
	private final BlobPDHelper logo = new BlobPDHelper("select LOGO from PLANT where PLANT_ID = ?", "update PLANT set LOGO = ? where PLANT_ID = ?");

	@Override
	public void loadDetails(Plant plant) throws ServerArchipelException {
		plant.setAllPlantDepartments(pdPlantDepartment.loadAll(plant.getID()));
		// its country with the default currency (its decimals), as the plant's readers use them
		if (plant.getCountry() != null) {
			genericLoadInfo(plant.getCountry());
			if (plant.getCountry().getDefaultCurrency() != null) {
				genericLoadInfo(plant.getCountry().getDefaultCurrency());
			}
		}
	}

	private Plant readPlant(ResultSet rs) throws SQLException {
		Plant plant = new Plant(rs.getLong(1));
		read(rs, plant);
		return plant;
	}

	private Plant firstPlant(String where, Object... values) throws ServerArchipelException {
		// The condition is spliced in after where and the values are bound in order. Results sort
		// by CODE, so the lowest code wins when several rows match.
		return SqlRunner.first(SELECT + " where " + where + " order by CODE", this::readPlant, values);
	}

	/**
	 * The plant with the lowest code; null when there is none.
	 */
	public Plant getFirstPlant() throws ServerArchipelException {
		// An always-true condition, needed because firstPlant always adds a where clause.
		return firstPlant("0 = 0");
	}

	/**
	 * The plant whose tax settings apply to the whole company: the first active plant.
	 */
	public Plant getFirstPlantForTax() throws ServerArchipelException {
		return firstPlant("ACTIVE = 'Y'");
	}

	/**
	 * The plant of the code with its details (the route assistant reads its country's currency).
	 */
	public Plant getPlantByCode(String code) throws ServerArchipelException {
		Plant plant = firstPlant("CODE = ?", code);
		if (plant != null) {
			loadDetails(plant);
		}
		return plant;
	}

	/**
	 * The ID of the plant of the business unit, -1 when it has none.
	 */
	public long getPlantForBusinessUnit(long businessUnitID) throws ServerArchipelException {
		return SqlRunner.firstLong("select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", -1, businessUnitID);
	}

	/**
	 * The plant of the business unit with this code; with loadInfo its data, else its ID only.
	 */
	public Plant getPlantForBusinessUnitCode(String businessUnitCode, boolean loadInfo) throws ServerArchipelException {
		// -1 is the default given to firstLong. Any ID of 0 or below, this default included,
		// raises an exception rather than returning null.
		long plantID = SqlRunner.firstLong("select PLANT_ID from BUSINESSUNIT where CODE = ?", -1, businessUnitCode);
		if (plantID <= 0) {
			throw new ServerArchipelException("No plant for business unit " + businessUnitCode, "");
		}
		Plant plant = new Plant(plantID);
		if (loadInfo) {
			loadInfo(plant);
		}
		return plant;
	}

	public String getPlantCodeByID(long plantID) throws ServerArchipelException {
		return SqlRunner.first("select CODE from PLANT where PLANT_ID = ?", rs -> rs.getString(1), plantID);
	}

	public String getPlantCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException {
		return SqlRunner.first("select P.CODE from PLANT P join BUSINESSUNIT B on B.PLANT_ID = P.PLANT_ID where B.BUSINESSUNIT_ID = ?",
				rs -> rs.getString(1), businessUnitID);
	}

	/**
	 * The code and name of the plant (as code and description).
	 */
	public DTOCode getPlantCodeAndNameByID(long plantID) throws ServerArchipelException {
		// NAME fills the description of the DTOCode, after the ID and the code.
		return SqlRunner.first("select PLANT_ID, CODE, NAME from PLANT where PLANT_ID = ?", rs -> new DTOCode(rs.getLong(1), rs.getString(2), rs.getString(3)),
				plantID);
	}

	/**
	 * The language of the plant with its code, null when the plant has none.
	 */
	public Language getLanguageFromPlantID(long plantID) throws ServerArchipelException {
		// The inner join gives null when the plant has no language or does not exist.
		return SqlRunner.first("select L.LANGUAGE_ID, L.CODE, L.DESCRIPTION from LANGUAGES L join PLANT P on P.LANGUAGE_ID = L.LANGUAGE_ID where P.PLANT_ID = ?",
				rs -> {
					Language language = new Language(rs.getLong(1));
					language.setCode(rs.getString(2));
					language.setDescription(rs.getString(3));
					return language;
				}, plantID);
	}

	/**
	 * The turnover group that credit squeezes are booked on in the plant of the business unit,
	 * null when the plant has none.
	 */
	public PersistentObject creditSqueezeTGOfBU(long businessUnitID) throws ServerArchipelException {
		long turnoverGroupID = SqlRunner.firstLong("select P.CREDITSQUEEZETURNOVERGROUP_ID from PLANT P join BUSINESSUNIT B on B.PLANT_ID = P.PLANT_ID "
				+ "where B.BUSINESSUNIT_ID = ?", -1, businessUnitID);
		// Both the default -1 and any ID of 0 or below give null. Otherwise the turnover group is
		// loaded by genericLoadInfo before it is returned.
		if (turnoverGroupID <= 0) {
			return null;
		}
		TurnoverGroup turnoverGroup = new TurnoverGroup(turnoverGroupID);
		genericLoadInfo(turnoverGroup);
		return turnoverGroup;
	}

	/**
	 * The first plant (lowest code) of the business units the user's group may work in; null
	 * when there is none.
	 */
	public Plant getFirstPlantForSystemUser(long systemUserID) throws ServerArchipelException {
		// The subquery walks from the user to the user group, to its permitted business units, to
		// their plants. A user with no such unit gets null.
		return firstPlant("PLANT_ID in (select B.PLANT_ID from BUSINESSUNIT B join BUSINESSUNITPERUSERGROUP G on G.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "
				+ "join SYSTEMUSER U on U.USERGROUP_ID = G.USERGROUP_ID where U.SYSTEMUSER_ID = ?)", systemUserID);
	}

	/**
	 * The logo of the plant, null when it has none.
	 */
	public InternalImage getImage(long plantID) throws ServerArchipelException {
		byte[] data = logo.loadInfo(plantID);
		if (data == null) {
			return null;
		}
		InternalImage image = new InternalImage();
		image.setInternalImageData(data);
		// The size is the byte count of the logo, for example 2048 for a 2048-byte image.
		image.setInternalImageSize(data.length);
		return image;
	}

	public List<Plant> loadPlants(List<Long> plantIDs) throws ServerArchipelException {
		// No IDs means no query: an empty new list is returned, also for null.
		if (plantIDs == null || plantIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// prepareConditionsForSqlInSplitted gets the number of IDs, and the IDs are bound in list
		// order, so three IDs give three bound values. The plants come back sorted by code, not in
		// list order.
		return SqlRunner.list(SELECT + " where " + prepareConditionsForSqlInSplitted("PLANT_ID", plantIDs.size()) + " order by CODE", this::readPlant,
				plantIDs.toArray());
	}

	public int getNumberOfPlants() throws ServerArchipelException {
		// The count comes back as a long and is narrowed to int; 0 is the default when the query
		// yields no row.
		return (int) SqlRunner.firstLong("select count(*) from PLANT", 0);
	}

}
