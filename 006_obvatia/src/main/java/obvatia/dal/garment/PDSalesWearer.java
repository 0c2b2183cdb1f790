package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SalesWearer;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDSalesWearer extends PersistenceDelegate<SalesWearer> {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDSalesWearer() {
		// The SQL texts are built once per instance and handed to the base class under these fixed
		// slots.
		CREATE 					= getSQLInsert();
		STORE 					= getSQLUpdate();
		REMOVE 					= getSQLDelete();
		LOAD 					= getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO 	= getLockAndGetUpdateInfo();
	}

	/**
	 * Devuelve una colección de objetos que cumplen los criterios de selección.
	 * 
	 * @param sc el objeto con los criterios.
	 * @return ArrayList
	 */
	@Override
	public ArrayList<SalesWearer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SalesWearer> al = null;
		String sqlStatement;
		String sqlWhere;
		try {
			sqlStatement = getSQLSelectAll();
			sqlWhere 	 = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The base query ends in "where 0 = 0", so criteria can always be appended with
				// "and".
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a where clause was produced; otherwise the statement
			// has no parameters.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				al.add(getSalesWearerFromRS(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Maps one row whose columns follow the getSQLSelectAll order (id, customer, name, emblem,
	 * active, wearer, user, timestamp). Both getCollection and getActiveSalesWearersOrderByName
	 * rely on this, so a new column must be added to every select list in the same position.
	 */
	private static SalesWearer getSalesWearerFromRS(ResultSet rs) throws SQLException {
		int index = 1;
		SalesWearer salesWearer = new SalesWearer(rs.getLong(index++)); // 1
		salesWearer.setCustomer(new Customer(rs.getLong(index++)));		// 2
		salesWearer.setName(rs.getString(index++));						// 3
		salesWearer.setEmblemName(rs.getString(index++));				// 4
		// Anything other than "Y", including NULL, loads as inactive.
		salesWearer.setActive("Y".equals(rs.getString(index++))); // 5
		long id2 = rs.getLong(index++);									// 6
		// getLong returns 0 for SQL NULL, so wasNull is what tells "no wearer" apart from a wearer
		// with id 0. Without it every unlinked row would get a Wearer(0).
		if (!rs.wasNull()) {
			salesWearer.setWearer(new Wearer(id2));
		}
		salesWearer.setSystemUserID(rs.getLong(index++));				// 7
		salesWearer.setTimestamp(rs.getTimestamp(index));				// 8
		return salesWearer;
	}

	/**
	 * Carga los datos de un objeto de la base de datos.
	 * 
	 * @param salesWearer the salesWearer to get.
	 * @param stmt the prepared statement.
	 * @throws SQLException.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, SalesWearer salesWearer) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, salesWearer.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the id that was just bound, so reading starts at column 2 and leaves
				// the object's id untouched.
				index = 2;
				salesWearer.setCustomer(new Customer(rs.getLong(index++)));	// 2
				salesWearer.setName(rs.getString(index++));					// 3
				salesWearer.setEmblemName(rs.getString(index++));			// 4
				salesWearer.setActive("Y".equals(rs.getString(index++))); // 5
				long id = rs.getLong(index++);								// 6
				if (!rs.wasNull()) {
					salesWearer.setWearer(new Wearer(id));
				}
				salesWearer.setSystemUserID(rs.getLong(index++));			// 7
				salesWearer.setTimestamp(rs.getTimestamp(index));			// 8
			} else {
				// Thrown with the same vendor code as a failed update in createOrStore, so callers
				// see a missing row the same way on load and on store.
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Crea un objeto en la base de datos o almacena los cambios del mismo.
	 * 
	 * @param stmt the statement
	 * @param salesWearer SalesWearer
	 * @param createOperation Indica si se trata de una alta o una actualización
	 * @return Identificador creado en caso de alta o 0 en caso de actualización.
	 * @throws SQLException
	 */
	public long createOrStore(PreparedStatement stmt, SalesWearer salesWearer, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0L;
		int index = 1;
		if (createOperation) {
			try {
				// The new id is taken and set on the object before any bind. If getting it fails,
				// nothing is written and the object keeps its old id.
				id = getTableNextID ("SALESWEARER");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			salesWearer.setID(id);
			stmt.setLong(index++, salesWearer.getID());
		}
		stmt.setLong(index++, salesWearer.getCustomer().getID());
		stmt.setString(index++, salesWearer.getName());
		stmt.setString(index++, salesWearer.getEmblemName());
		stmt.setString(index++, salesWearer.isActive() ? "Y" : "N");
		if (salesWearer.getWearer() == null) {
			// With no linked wearer the column is written as NULL rather than 0, which keeps the
			// "is not null" filters and the wasNull check consistent.
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, salesWearer.getWearer().getID());
		}
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the server's current time, never the value held on the
		// object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		// On store the index has reached 8 here: seven set columns plus the where id.
		if (!createOperation)
			stmt.setLong(index, salesWearer.getID()); 	// where
		
		int rows = stmt.executeUpdate();
		// Only an update that matched no row is an error. An insert that returns 0 rows is not
		// checked here.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	/**
	 * Crea una fila en la tabla de la base de datos.
	 * 
	 * @param stmt the statement.
	 * @param salesWearer the item to create.
	 * @param sysUserID the user who creates.
	 * @return the id.
	 * @throws SQLException
	 */
	@Override
	public long create(PreparedStatement stmt, SalesWearer salesWearer, long sysUserID) throws SQLException {
		return createOrStore(stmt, salesWearer, sysUserID, true);
	}

	/**
	 * Almacena los cambios realizados en un objeto.
	 * 
	 * @param stmt the statement.
	 * @param salesWearer the object with the changes.
	 * @param sysUserID the user who executes.
	 * @throws SQLException
	 */
	@Override
	public void store(PreparedStatement stmt, SalesWearer salesWearer, long sysUserID) throws SQLException {
		createOrStore(stmt, salesWearer, sysUserID, false);
	}

	/**
	 * Returns an empty list, never null, when the customer has no active rows.
	 */
	public List<SalesWearer> getActiveSalesWearersOrderByName(long customerId) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SalesWearer> al = new ArrayList<>();
		String sqlStatement;
		try {
			sqlStatement = "select SW.SALESWEARER_ID, "
					+ "       SW.CUSTOMER_LINK_ID, "
					+ "       SW.NAME, "
					+ "       SW.EMBLEMNAME, "
					+ "       SW.ACTIVE, "
					+ "       SW.WEARER_ID, "
					+ "       SW.SYSTEMUSER_ID, "
					+ "       SW.TIMESTAMP "
					+ "  from SALESWEARER SW "
					+ " where SW.CUSTOMER_LINK_ID = ? "
					+ "   and SW.ACTIVE = 'Y' "
					+ " order by SW.NAME ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(getSalesWearerFromRS(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Obtiene la lista de salesWearers homónimos, con el mismo nombre y customer que el pasado.
	 * 
	 * @param salesWearer
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<SalesWearer> getHomonymSalesWearers(SalesWearer salesWearer) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The lookup is by customer id and name of the given object. Both must be set, since
		// getCustomer() is dereferenced directly.
		sc.addCondition("customer", 1, salesWearer.getCustomer().getID(), 9);
		sc.addCondition("name", 16, salesWearer.getName(), 9);
		sc.addCondition("saleswearer_id", 2, salesWearer.getID(), 9);
		return getCollection(sc);
	}

	/**
	 * Devuelve una lista de salesWearers a partir de la lista de usuarios activos no definidos en la entidad salesWearers para este cliente.
	 * Solo trata con base de datos.
	 * 
	 * @param customer
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<SalesWearer> getSalesWearersToCreateFromWearers(Customer customer) throws ServerArchipelException {
		
		int wearerNameDefinition = getWearerNameDefinition(); 
		
		Connection con 			= Transaction.getConnection();
		// Selects wearers of the customer that are active now and are not yet linked to any
		// SalesWearer of that customer. The "is not null" inside the subquery is needed because
		// NOT IN against a set holding a NULL matches no row at all.
		String customerWearersSql = "select W.WEARER_ID, W.FULLNAME, W.FIRSTNAME, W.EMBLEMNAME \r\n"
				+ "  from WEARER W \r\n"
				+ " where W.CUSTOMER_ID = ? \r\n"
				+ "   and W.DATEACTIVE <= ? \r\n"
				+ "   and W.DATEINACTIVE > ? \r\n"
				+ "   and W.WEARER_ID not in \r\n"
				+ "       (select WEARER_ID \r\n"
				+ "          from SALESWEARER SW \r\n"
				+ "         where SW.CUSTOMER_LINK_ID = ? \r\n"
				+ "           and SW.WEARER_ID is not null)";
		
		ArrayList<SalesWearer> salesWearers = new ArrayList<>();
		int idx;
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		try (PreparedStatement stmt = con.prepareStatement(customerWearersSql)) {
			idx = 0;
			stmt.setLong(++idx, customer.getID());
			// The same instant is used for both bounds, so a wearer counts when DATEACTIVE <= now
			// < DATEINACTIVE. A wearer whose DATEINACTIVE equals now is already excluded.
			stmt.setTimestamp(++idx, now);
			stmt.setTimestamp(++idx, now);
			stmt.setLong(++idx, customer.getID());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// The new objects have no id and are not saved; this method only builds them.
				SalesWearer salesWearer = new SalesWearer();
				salesWearer.setCustomer(customer);
				idx = 0;
				salesWearer.setWearer(new Wearer(rs.getLong(++idx))); // usa la property que lo relaciona con el wearer
				String fullName = rs.getString(++idx);
				String firstName = rs.getString(++idx);
				// With setting 1 and a first name, the name is first plus full. For example, "Ana"
				// and "Ruiz" give "Ana Ruiz". With any other setting, or a null first name, only
				// the full name is used.
				salesWearer.setName(((wearerNameDefinition == 1) && firstName != null) ?
						firstName + " " + fullName : fullName);
				salesWearer.setEmblemName(rs.getString(++idx));
				salesWearer.setActive(true);
				salesWearers.add(salesWearer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return salesWearers;
	}

	/**
	 * Solo trata con base de datos.
	 * 
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public Set<String> getExistingSalesWearerNamesInUppercase(long customerId) throws ServerArchipelException {
		Connection con 			= Transaction.getConnection();
		String existingSalesWearerNamesSql = "select distinct name from SALESWEARER SW where SW.CUSTOMER_LINK_ID = ?";
		HashSet<String> existingNames = new HashSet<>();
		try (PreparedStatement stmt = con.prepareStatement(existingSalesWearerNamesSql)) {
			stmt.setLong(1, customerId);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Names are folded to upper case so callers can compare without case. Names that
				// differ only in case collapse into one entry.
				existingNames.add(rs.getString(1).toUpperCase());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return existingNames;
	}

	/**
	 * Solo trata con base de datos.
	 * 
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existWearersToAddFromCustomer(long customerId) throws ServerArchipelException {
		Connection con 			= Transaction.getConnection();
		// Uses the same filter as getSalesWearersToCreateFromWearers but stops at the first match,
		// so it only answers whether that list would be non-empty.
		String existWearersToAddSql = "select 1 from WEARER WE \r\n"
				+ " where WE.CUSTOMER_ID = ? \r\n"
				+ "   and WE.DATEACTIVE <= ? \r\n"
				+ "   and WE.DATEINACTIVE > ? \r\n"
				+ "   and WE.WEARER_ID not in \r\n"
				+ "       (select WEARER_ID \r\n"
				+ "          from SALESWEARER SW \r\n"
				+ "         where SW.CUSTOMER_LINK_ID = ? \r\n"
				+ "           and WEARER_ID is not null) \r\n"
				+ " fetch first 1 row only";
		boolean existWearersToAdd = false;
		int idx;
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		try (PreparedStatement stmt = con.prepareStatement(existWearersToAddSql)) {
			idx = 0;
			stmt.setLong(++idx, customerId);
			stmt.setTimestamp(++idx, now);
			stmt.setTimestamp(++idx, now);
			stmt.setLong(++idx, customerId);
			ResultSet rs = stmt.executeQuery();
			existWearersToAdd = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return existWearersToAdd;
	}

	/**
	 * Devuelve el nombre de las columnas de base de datos a partir del nombre de las propiedades del objeto.
	 * 
	 * @param propertyName the property name.
	 * @return the name of the corresponding column in db.
	 */
	@Override
	public String getDBColumnByProperty(String propertyName) {
		// Only these properties can be used in selection criteria. Any other name throws.
		if ("customer".equals(propertyName))	{ return "CUSTOMER_LINK_ID"; }
		else if ("active".equals(propertyName))	{ return "ACTIVE"; }
		else if ("emblemName".equals(propertyName))	{ return "EMBLEMNAME"; }
		else if ("name".equals(propertyName))	{ return "NAME"; }
		else if ("wearer".equals(propertyName))	{ return "WEARER_ID"; } 
		else if ("saleswearer_id".equals(propertyName))	{ return "SALESWEARER_ID"; }
		throw new java.lang.IllegalArgumentException("Wrong property : " + propertyName);
	}

	private static String getSQLSelectAll() {
		return " select SALESWEARER_ID, "
				+ "CUSTOMER_LINK_ID, "
				+ "NAME, "
				+ "EMBLEMNAME, "
				+ "ACTIVE, "
				+ "WEARER_ID, "
				+ "SYSTEMUSER_ID, "
				+ "TIMESTAMP " 
				+ " from SALESWEARER " 
				+ " where 0 = 0 ";
	}

	private static String getSQLSelectOneRecord() {
		return " select SALESWEARER_ID, "
				+ "CUSTOMER_LINK_ID, "
				+ "NAME, "
				+ "EMBLEMNAME, "
				+ "ACTIVE, "
				+ "WEARER_ID, "
				+ "SYSTEMUSER_ID, "
				+ "TIMESTAMP " 
				+ " from SALESWEARER " 
				+ " where SALESWEARER_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into SALESWEARER " 
				+ " (SALESWEARER_ID, "
				+ "CUSTOMER_LINK_ID, "
				+ "NAME, "
				+ "EMBLEMNAME, "
				+ "ACTIVE, "
				+ "WEARER_ID, "
				+ "SYSTEMUSER_ID, "
				+ "TIMESTAMP ) " 
				+ " values ( "
				+ getParams(8) 
				+ " )";
	}

	private static String getSQLUpdate() {
		return " update SALESWEARER " 
				+ " set "
				+ " CUSTOMER_LINK_ID = ?, "
				+ "NAME = ?, "
				+ "EMBLEMNAME = ?, "
				+ "ACTIVE = ?, "
				+ "WEARER_ID = ?, "
				+ "SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? " 
				+ " where SALESWEARER_ID = ? "; 
	}

	private static String getSQLDelete() {
		return " delete from SALESWEARER where SALESWEARER_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from SALESWEARER where SALESWEARER_ID = ? for update ";
	}
	
	private int getWearerNameDefinition() throws ServerArchipelException {
		// The value decides how names are composed in getSalesWearersToCreateFromWearers. Only 1
		// has a special meaning there.
		return systemSettingsAndModulesMgr.getIntSettingValue("WEARERNAMEDEFINITION"); 
	}

}
