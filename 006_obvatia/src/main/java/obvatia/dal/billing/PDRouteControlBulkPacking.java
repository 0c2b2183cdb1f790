/*
 * Keeps the ROUTECONTROLBULKPACKING rows that record, for each route control, what has to be bulk
 * packed, where it is picked from and how much has been packed. The constructor stores fixed
 * single-row insert, update, delete, load and lock SQL in PersistenceDelegate fields, and the base
 * class runs create, store and loadInfo with statements prepared from that SQL. The other methods
 * prepare their own statements on the connection from Transaction. prepareRouteForBulkPacking
 * rebuilds a route's rows from its packing note lines in a fixed order: deactivate, merge, delete
 * leftovers, assign stock locations, then refresh the route's bulk packing status. The listing,
 * scan-check, shortage, full-pack and swap methods then read or change single rows while packing
 * goes on, and every method that opens its own statement passes caught exceptions to
 * ExceptionHandlerServer.
 */
package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlBulkPacking;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.request.BPAShortageRequestDTO;
import obvatia.dto.bpa.response.BPARouteControlBulkPackInfoDTO;
import obvatia.dto.bpa.response.BPARouteControlBulkPacking;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for RouteControlBulkPacking. The two collaborator fields are dereferenced
 * without null checks by prepareRouteForBulkPacking, populateStockLocation,
 * populateStockLocationForCustomerLogoMat and getBulkPackingLogoMats, so both must be set before
 * those methods run.
 */
@Repository
public class PDRouteControlBulkPacking extends PersistenceDelegate<RouteControlBulkPacking> {

	/**
	 * Source of the plant settings this class reads (BPASHOW2STEPPACK, DELIVERYPICKUPSCANCHECKFM,
	 * BPAEXSORTING) and of the UNFCUSTOM module check that decides which one-way location query
	 * populateStockLocation runs.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Delegate for the per-department table ROUTECONTROLBPPACKDEPT. prepareRouteForBulkPacking
	 * calls it only when it gets a plant department id greater than zero.
	 */
	private PDRouteControlBPPackDept pdRouteControlBPPackDept;

	/**
	 * Fills the inherited SQL fields once per instance. The bind order in createOrStore and the
	 * read order in loadInfo must follow the column order of these texts, so a column added here
	 * must be added to both methods at the same position.
	 */
	public PDRouteControlBulkPacking() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Appends the criteria from SelectionCriteria to the select-all text, binds them only when a
	 * where clause was produced, and maps each row by column position into a new
	 * RouteControlBulkPacking. An empty result gives an empty list. If
	 * ExceptionHandlerServer.handle returns instead of throwing, and the failure came before the
	 * list was created, the method returns null.
	 */
	@Override
	public ArrayList<RouteControlBulkPacking> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteControlBulkPacking> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// Joining with AND works because getSQLSelectAll ends in the always-true 'where 0
				// = 0'. The statement would be left without a where part otherwise.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			// doBindVariables has to fill the placeholders in the order that getSQLWhere wrote
			// them for the same criteria.
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// getFetchSize is only a driver hint, used here as the starting capacity. The list
			// still grows past it as rows are added.
			al = new ArrayList<RouteControlBulkPacking>(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;
				// Positions follow getSQLSelectAll: 1 id, 2 route control, 3 customer, 4 product,
				// 5 size, 6 finishing method, up to 20 plant department. index is incremented
				// after each read, so a new column needs its read inserted at exactly the matching
				// place.
				RouteControlBulkPacking routeControlBulkPacking = new RouteControlBulkPacking(rs.getLong(index++));
				routeControlBulkPacking.setRouteControl(new RouteControl(rs.getLong(index++)));
				long customerID = rs.getLong(index++);
				// wasNull has to be checked straight after getLong, because getLong returns 0 for
				// SQL NULL. A missing customer therefore becomes a null link instead of a
				// CustomerLink with id 0.
				if (rs.wasNull()) {
					routeControlBulkPacking.setCustomer(null);
				} else {
					routeControlBulkPacking.setCustomer(new CustomerLink(customerID));
				}
				// Product, size and finishing method are wrapped without a null check. A NULL in
				// one of those columns arrives as a link with id 0.
				routeControlBulkPacking.setProduct(new ProductLink(rs.getLong(index++)));
				routeControlBulkPacking.setSizeDefinition(new SizeDefinitionLink(rs.getLong(index++)));
				routeControlBulkPacking.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				routeControlBulkPacking.setSequenceNr(rs.getInt(index++));
				routeControlBulkPacking.setCustomerProductCode(rs.getString(index++));
				routeControlBulkPacking.setCustomerProductDesc(rs.getString(index++));
				routeControlBulkPacking.setBundleSize(rs.getInt(index++));
				routeControlBulkPacking.setType(rs.getInt(index++));
				routeControlBulkPacking.setQuantityToBePacked(rs.getInt(index++));
				routeControlBulkPacking.setQuantityPacked(rs.getInt(index++));
				// Active and passive stock locations are nullable and get the same wasNull
				// treatment as the customer. The populateStockLocation methods fill them after the
				// rows are built.
				long activeStockLocationId = rs.getLong(index++);
				if (rs.wasNull()) {
					routeControlBulkPacking.setActiveStockLocation(null);
				} else {
					routeControlBulkPacking.setActiveStockLocation(new ActiveStockLocation(activeStockLocationId));
				}
				long passiveStockLocationId = rs.getLong(index++);
				if (rs.wasNull()) {
					routeControlBulkPacking.setPassiveStockLocation(null);
				} else {
					routeControlBulkPacking.setPassiveStockLocation(new StockRoomLocation(passiveStockLocationId));
				}
				// ACTIVE holds 'Y' or 'N'. Anything else, NULL included, reads as inactive.
				routeControlBulkPacking.setActive("Y".equals(rs.getString(index++)));
				routeControlBulkPacking.setSystemUserID(rs.getLong(index++));
				routeControlBulkPacking.setTimestamp(rs.getTimestamp(index++));
				routeControlBulkPacking.setQuantityPrePacked(rs.getInt(index++));
				// The last column is read without incrementing index. When PLANTDEPARTMENT_ID is
				// NULL the setter is skipped, so the new object keeps its default value instead of
				// getting an explicit null.
				long plantDepartmentID = rs.getLong(index);
				if (!rs.wasNull()) {
					routeControlBulkPacking.setPlantDepartment(new PlantDepartment(plantDepartmentID));
				}
				al.add(routeControlBulkPacking);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Binds the row id into the LOAD statement from getSQLSelectOneRecord and copies the result
	 * into the given object. A missing row raises SQLException with vendor code 1403, the same
	 * code createOrStore raises when an update hits no row.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlBulkPacking routeControlBulkPacking)
			throws SQLException {
		int index = 1;
		ResultSet rs = null;

		try {
			// After this bind index is 2. That also fits the result set, because column 1 of LOAD
			// is the id itself, so the same counter carries on with ROUTECONTROL_ID at column 2.
			stmt.setLong(index++, routeControlBulkPacking.getID());
			rs = stmt.executeQuery();
			// Only the first row is read. The id is the key, so at most one row can come back.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			routeControlBulkPacking.setRouteControl(new RouteControl(rs.getLong(index++)));

			long customerID = rs.getLong(index++);
			if (rs.wasNull()) {
				routeControlBulkPacking.setCustomer(null);
			} else {
				routeControlBulkPacking.setCustomer(new CustomerLink(customerID));
			}

			routeControlBulkPacking.setProduct(new ProductLink(rs.getLong(index++)));
			routeControlBulkPacking.setSizeDefinition(new SizeDefinitionLink(rs.getLong(index++)));
			routeControlBulkPacking.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			routeControlBulkPacking.setSequenceNr(rs.getInt(index++));
			routeControlBulkPacking.setCustomerProductCode(rs.getString(index++));
			routeControlBulkPacking.setCustomerProductDesc(rs.getString(index++));
			routeControlBulkPacking.setBundleSize(rs.getInt(index++));
			routeControlBulkPacking.setType(rs.getInt(index++));
			routeControlBulkPacking.setQuantityToBePacked(rs.getInt(index++));
			routeControlBulkPacking.setQuantityPacked(rs.getInt(index++));
			long activeStockLocationId = rs.getLong(index++);
			if (rs.wasNull()) {
				routeControlBulkPacking.setActiveStockLocation(null);
			} else {
				routeControlBulkPacking.setActiveStockLocation(new ActiveStockLocation(activeStockLocationId));
			}
			long passiveStockLocationId = rs.getLong(index++);
			if (rs.wasNull()) {
				routeControlBulkPacking.setPassiveStockLocation(null);
			} else {
				routeControlBulkPacking.setPassiveStockLocation(new StockRoomLocation(passiveStockLocationId));
			}
			routeControlBulkPacking.setActive("Y".equals(rs.getString(index++)));
			routeControlBulkPacking.setSystemUserID(rs.getLong(index++));
			routeControlBulkPacking.setTimestamp(rs.getTimestamp(index++));
			routeControlBulkPacking.setQuantityPrePacked(rs.getInt(index++));
			// As in getCollection, a NULL department leaves the object's plant department
			// untouched. A stale value on a reused object would survive the load.
			long plantDepartmentID = rs.getLong(index);
			if (!rs.wasNull()) {
				routeControlBulkPacking.setPlantDepartment(new PlantDepartment(plantDepartmentID));
			}
		} finally {
			// Only the result set is closed here. The statement was handed in by the caller, which
			// also closes it.
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared binder for CREATE and STORE. On create, a new id is taken from getTableNextID,
	 * written into the object and bound first. On update, the id is bound after the data columns
	 * for the where clause. The 19 data columns between them are bound in the same order both
	 * times, matching getSQLInsert columns 2 to 20 and the set list of getSQLUpdate. Returns the
	 * new id on create and 0 on update.
	 */
	public long createOrStore(PreparedStatement stmt, RouteControlBulkPacking routeControlBulkPacking, long sysUserID,
			boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				// Any failure while fetching the next id is rethrown as SQLException with a
				// localized message, so callers of create only have to handle one exception type.
				id = getTableNextID("ROUTECONTROLBULKPACKING");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			routeControlBulkPacking.setID(id);
			stmt.setLong(index++, routeControlBulkPacking.getID());
		}
		// Route control, product, size definition and finishing method are dereferenced without
		// null checks, so they must be set before saving. Customer, both stock locations and plant
		// department may be null and are bound as NUMERIC NULL.
		stmt.setLong(index++, routeControlBulkPacking.getRouteControl().getID());
		if (routeControlBulkPacking.getCustomer() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, routeControlBulkPacking.getCustomer().getID());
		}
		stmt.setLong(index++, routeControlBulkPacking.getProduct().getID());
		stmt.setLong(index++, routeControlBulkPacking.getSizeDefinition().getID());
		stmt.setLong(index++, routeControlBulkPacking.getFinishingMethod().getID());
		stmt.setInt(index++, routeControlBulkPacking.getSequenceNr());
		stmt.setString(index++, routeControlBulkPacking.getCustomerProductCode());
		stmt.setString(index++, routeControlBulkPacking.getCustomerProductDesc());
		stmt.setInt(index++, routeControlBulkPacking.getBundleSize());
		stmt.setInt(index++, routeControlBulkPacking.getType());
		stmt.setInt(index++, routeControlBulkPacking.getQuantityToBePacked());
		stmt.setInt(index++, routeControlBulkPacking.getQuantityPacked());
		if (routeControlBulkPacking.getActiveStockLocation() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, routeControlBulkPacking.getActiveStockLocation().getID());
		}
		if (routeControlBulkPacking.getPassiveStockLocation() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, routeControlBulkPacking.getPassiveStockLocation().getID());
		}
		// The boolean goes back to the 'Y' or 'N' form that the readers compare against.
		stmt.setString(index++, routeControlBulkPacking.isActive() ? "Y" : "N");
		// SYSTEMUSER_ID comes from the sysUserID argument and TIMESTAMP from the server clock.
		// Values already set on the object for these two fields are not written.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, routeControlBulkPacking.getQuantityPrePacked());
		if (routeControlBulkPacking.getPlantDepartment() != null) {
			stmt.setLong(index++, routeControlBulkPacking.getPlantDepartment().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}

		// On update no id was bound first, so index is 20 after the 19 data columns, which is the
		// where-clause placeholder of getSQLUpdate.
		if (!createOperation) {
			stmt.setLong(index, routeControlBulkPacking.getID());
		}
		int rows = stmt.executeUpdate();
		// Only updates are checked. Zero affected rows raises the 1403 SQLException so callers can
		// tell that the row is gone. An insert's row count is not inspected.
		if (!createOperation) {
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlBulkPacking routeControlBulkPacking, long sysUserID)
			throws SQLException {
		return createOrStore(stmt, routeControlBulkPacking, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlBulkPacking routeControlBulkPacking, long sysUserID)
			throws SQLException {
		createOrStore(stmt, routeControlBulkPacking, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		String queryStmt =
		" select " +

		/* 0 */
		"        ROUTECONTROLBULKPACKING_ID," + "\r\n" +

		/* 1 */
		"        ROUTECONTROL_ID," + "\r\n" +

		/* 2 */
		"        CUSTOMER_LINK_ID," + "\r\n" +

		/* 3 */
		"        PRODUCT_LINK_ID," + "\r\n" +

		/* 4 */
		"        SIZEDEFINITION_LINK_ID," + "\r\n" +

		/* 5 */
		"        FINISHINGMETHOD_ID," + "\r\n" +

		/* 6 */
		"        SEQUENCENUMBER," + "\r\n" +

		/* 7 */
		"        CUSTOMPRODUCTCODE," + "\r\n" +

		/* 8 */
		"        CUSTOMPRODUCTDESCRIPTION," + "\r\n" +

		/* 9 */
		"        BUNDLESIZE," + "\r\n" +

		/* 10 */
		"        TYPE," + "\r\n" +

		/* 11 */
		"        QUANTITYTOBEPACKED," + "\r\n" +

		/* 12 */
		"        QUANTITYPACKED," + "\r\n" +

		/* 13 */
		"        ACTIVESTOCKLOCATION_ID," + "\r\n" +

		/* 14 */
		"        PASSIVESTOCKLOCATION_ID," + "\r\n" +

		/* 15 */
		"        ACTIVE," + "\r\n" +

		/* 16 */
		"        SYSTEMUSER_ID," + "\r\n" +

		/* 17 */
		"        TIMESTAMP," + "\r\n" +

		/* 18 */
		"        QUANTITYPREPACKED," + "\r\n" +

		/* 19 */
		"        PLANTDEPARTMENT_ID" + "\r\n" +

		"  from ROUTECONTROLBULKPACKING" + "\r\n" +

		" where 0 = 0 ";

		return queryStmt;
	}

	/**
	 * Same columns as getSQLSelectAll, filtered by id. loadInfo depends on column 1 being the id
	 * so that its reads can continue from position 2.
	 */
	private static String getSQLSelectOneRecord() {
		String queryStmt =
		" select  " +

		/* 0 */
		"        ROUTECONTROLBULKPACKING_ID," + "\r\n" +

		/* 1 */
		"        ROUTECONTROL_ID," + "\r\n" +

		/* 2 */
		"        CUSTOMER_LINK_ID," + "\r\n" +

		/* 3 */
		"        PRODUCT_LINK_ID," + "\r\n" +

		/* 4 */
		"        SIZEDEFINITION_LINK_ID," + "\r\n" +

		/* 5 */
		"        FINISHINGMETHOD_ID," + "\r\n" +

		/* 6 */
		"        SEQUENCENUMBER," + "\r\n" +

		/* 7 */
		"        CUSTOMPRODUCTCODE," + "\r\n" +

		/* 8 */
		"        CUSTOMPRODUCTDESCRIPTION," + "\r\n" +

		/* 9 */
		"        BUNDLESIZE," + "\r\n" +

		/* 10 */
		"        TYPE," + "\r\n" +

		/* 11 */
		"        QUANTITYTOBEPACKED," + "\r\n" +

		/* 12 */
		"        QUANTITYPACKED," + "\r\n" +

		/* 13 */
		"        ACTIVESTOCKLOCATION_ID," + "\r\n" +

		/* 14 */
		"        PASSIVESTOCKLOCATION_ID," + "\r\n" +

		/* 15 */
		"        ACTIVE," + "\r\n" +

		/* 16 */
		"        SYSTEMUSER_ID," + "\r\n" +

		/* 17 */
		"        TIMESTAMP," + "\r\n" +

		/* 18 */
		"        QUANTITYPREPACKED," + "\r\n" +

		/* 19 */
		"        PLANTDEPARTMENT_ID" + "\r\n" +

		"  from ROUTECONTROLBULKPACKING" + "\r\n" +

		" where ROUTECONTROLBULKPACKING_ID = ?";

		return queryStmt;
	}

	/**
	 * Insert of all 20 columns. getParams(20) supplies the value list, and createOrStore binds the
	 * id first and then the other columns in this listed order.
	 */
	private static String getSQLInsert() {
		String queryStmt =
		"insert into ROUTECONTROLBULKPACKING" + "\r\n" + "  (" +

		/* 0 */
		" ROUTECONTROLBULKPACKING_ID," + "\r\n" +

		/* 1 */
		"   ROUTECONTROL_ID," + "\r\n" +

		/* 2 */
		"   CUSTOMER_LINK_ID," + "\r\n" +

		/* 3 */
		"   PRODUCT_LINK_ID," + "\r\n" +

		/* 4 */
		"   SIZEDEFINITION_LINK_ID," + "\r\n" +

		/* 5 */
		"   FINISHINGMETHOD_ID," + "\r\n" +

		/* 6 */
		"   SEQUENCENUMBER," + "\r\n" +

		/* 7 */
		"   CUSTOMPRODUCTCODE," + "\r\n" +

		/* 8 */
		"   CUSTOMPRODUCTDESCRIPTION," + "\r\n" +

		/* 9 */
		"   BUNDLESIZE," + "\r\n" +

		/* 10 */
		"   TYPE," + "\r\n" +

		/* 11 */
		"   QUANTITYTOBEPACKED," + "\r\n" +

		/* 12 */
		"   QUANTITYPACKED," + "\r\n" +

		/* 13 */
		"   ACTIVESTOCKLOCATION_ID," + "\r\n" +

		/* 14 */
		"   PASSIVESTOCKLOCATION_ID," + "\r\n" +

		/* 15 */
		"   ACTIVE," + "\r\n" +

		/* 16 */
		"   SYSTEMUSER_ID," + "\r\n" +

		/* 17 */
		"   TIMESTAMP," + "\r\n" +

		/* 18 */
		"   QUANTITYPREPACKED," + "\r\n" +

		/* 19 */
		"   PLANTDEPARTMENT_ID)" + "\r\n" +
		"values" + "(" + "\r\n" + getParams(20) + " )";

		return queryStmt;
	}

	/**
	 * Updates every column except the key, with the key as the final placeholder, which matches
	 * the update path of createOrStore.
	 */
	private static String getSQLUpdate() {
		String queryStmt =
		"update ROUTECONTROLBULKPACKING" + "\r\n" +

				" set "

				/* 0 */
				+ "ROUTECONTROL_ID          = ?," + "\r\n" +

				/* 1 */
				"    CUSTOMER_LINK_ID         = ?," + "\r\n" +

				/* 2 */
				"    PRODUCT_LINK_ID          = ?," + "\r\n" +

				/* 3 */
				"    SIZEDEFINITION_LINK_ID   = ?," + "\r\n" +

				/* 4 */
				"    FINISHINGMETHOD_ID       = ?," + "\r\n" +

				/* 5 */
				"    SEQUENCENUMBER           = ?," + "\r\n" +

				/* 6 */
				"    CUSTOMPRODUCTCODE        = ?," + "\r\n" +

				/* 7 */
				"    CUSTOMPRODUCTDESCRIPTION = ?," + "\r\n" +

				/* 8 */
				"    BUNDLESIZE               = ?," + "\r\n" +

				/* 9 */
				"    TYPE                     = ?," + "\r\n" +

				/* 10 */
				"    QUANTITYTOBEPACKED       = ?," + "\r\n" +

				/* 11 */
				"    QUANTITYPACKED           = ?," + "\r\n" +

				/* 12 */
				"    ACTIVESTOCKLOCATION_ID   = ?," + "\r\n" +

				/* 13 */
				"    PASSIVESTOCKLOCATION_ID  = ?," + "\r\n" +

				/* 14 */
				"    ACTIVE                   = ?," + "\r\n" +

				/* 15 */
				"    SYSTEMUSER_ID            = ?," + "\r\n" +

				/* 16 */
				"    TIMESTAMP                = ?," + "\r\n" +

				/* 17 */
				"    QUANTITYPREPACKED        = ?," + "\r\n" +

				/* 18 */
				"    PLANTDEPARTMENT_ID       = ?" + "\r\n" +

				"where ROUTECONTROLBULKPACKING_ID = ?";

		return queryStmt;
	}

	/**
	 * Delete by key, used as the inherited REMOVE statement.
	 */
	private static String getSQLDelete() {
		String queryStmt =
				" delete from ROUTECONTROLBULKPACKING where ROUTECONTROLBULKPACKING_ID = ? ";

		return queryStmt;

	}

	/**
	 * Row-locking read used as LOCK_AND_GET_UPD_INFO. 'for update' holds the row lock until the
	 * transaction ends and returns the last user and timestamp stored on the row.
	 */
	private static String getLockAndGetUpdateInfo() {
		String queryStmt = " select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLBULKPACKING "
				+ " where ROUTECONTROLBULKPACKING_ID = ? " + " for update ";

		return queryStmt;
	}

	/**
	 * One ordering rule for getBulkPackingProducts. sortWithinGroup is the letter compared with
	 * the character of the BPASORTWITHINGROUP setting at the row's TYPE position. productType
	 * narrows 'B' rules to one TYPE. orderCriteria are SQL expressions that become ORDER BY keys
	 * in list order.
	 */
	private static class ProductsSortCriteria {
		String sortWithinGroup;
		int productType;
		List<String> orderCriteria;

		public ProductsSortCriteria(String sortWithinGroup, int productType, List<String> orderCriteria) {
			this.sortWithinGroup = sortWithinGroup;
			this.productType = productType;
			this.orderCriteria = orderCriteria;
		}

		public String getSortWithinGroup() {
			return sortWithinGroup;
		}

		public int getProductType() {
			return productType;
		}

		public List<String> getOrderCriteria() {
			return orderCriteria;
		}
	}

	/**
	 * Base packing-list query for one route. Its placeholders, in order, are the language id three
	 * times (product, size and colour descriptions), the setting name joined through SYSTEMSETTING
	 * for the route's plant, and the route control id, and getBulkPackingProducts binds them in
	 * that order. The stored custom code and description win over the product's own through NVL.
	 * LOCATION shows the active section-location, else the passive row-location code, else NULL.
	 * The SS, PPS, PG and SD joins are there for the ORDER BY that the caller appends.
	 */
	private static String getSqlStatementForBulkProducts() {
		String queryStmt =
		"select RCBP.ROUTECONTROLBULKPACKING_ID," + "\r\n" +

				"       RCBP.TYPE," + "\r\n" +

				"       NVL(RCBP.CUSTOMPRODUCTCODE, P.CODE) PRODUCTCODE," + "\r\n" +

				"       NVL(RCBP.CUSTOMPRODUCTDESCRIPTION," + "\r\n" +

				"           (select PD.DESCRIPTION" + "\r\n" +

				"              from PRODUCT_DESC PD" + "\r\n" +

				"             where PD.PRODUCT_ID = RCBP.PRODUCT_LINK_ID" + "\r\n" +

				"               and PD.LANGUAGE_ID = ?)) PRODUCTDESC," + "\r\n" +

				"       (select SD.DESCRIPTION" + "\r\n" +

				"          from SIZEDEFINITION_DESC SD" + "\r\n" +

				"         where SD.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

				"           and SD.LANGUAGE_ID = ?) SIZEDESC," + "\r\n" +

				"       (select CD.DESCRIPTION" + "\r\n" +

				"          from COLOR_DESC CD" + "\r\n" +

				"         where CD.COLOR_ID = P.COLOR_ID" + "\r\n" +

				"           and CD.LANGUAGE_ID = ?) COLOR," + "\r\n" +

				"       C.NAME CUSTOMERNAME," + "\r\n" +

				"       case" + "\r\n" +

				"         when RCBP.ACTIVESTOCKLOCATION_ID is not null then" + "\r\n" +

				"          trim(ASL.SECTION) || '-' || trim(ASL.LOCATION)" + "\r\n" +

				"         else" + "\r\n" +

				"          case" + "\r\n" +

				"            when RCBP.PASSIVESTOCKLOCATION_ID is not null then" + "\r\n" +

				"             trim(SRL.ROWCODE) || '-' || trim(SRL.LOCATIONCODE)" + "\r\n" +

				"            else" + "\r\n" +

				"             null" + "\r\n" +

				"          end" + "\r\n" +

				"       end LOCATION," + "\r\n" +

				"       RCBP.BUNDLESIZE," + "\r\n" +

				"       RCBP.QUANTITYTOBEPACKED," + "\r\n" +

				"       RCBP.QUANTITYPACKED" + "\r\n" +

				"  from ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

				"  join PRODUCT P" + "\r\n" +

				"    on P.PRODUCT_ID = RCBP.PRODUCT_LINK_ID" + "\r\n" +

				"  join ROUTECONTROL RC" + "\r\n" +

				"    on RC.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID" + "\r\n" +

				"  join SYSTEMSETTING SS" + "\r\n" +

				"    on (SS.PLANT_ID = RC.PLANT_ID and SS.NAME = ?)" + "\r\n" +

				"  left outer join CUSTOMER C" + "\r\n" +

				"    on C.CUSTOMER_ID = RCBP.CUSTOMER_LINK_ID" + "\r\n" +

				"  left outer join ACTIVESTOCKLOCATION ASL" + "\r\n" +

				"    on ASL.ACTIVESTOCKLOCATION_ID = RCBP.ACTIVESTOCKLOCATION_ID" + "\r\n" +

				"  left outer join STOCKROOMLOCATION SRL" + "\r\n" +

				"    on SRL.STOCKROOMLOCATION_ID = RCBP.PASSIVESTOCKLOCATION_ID" + "\r\n" +

				"  left outer join PLANTPRODUCTSETTINGS PPS" + "\r\n" +

				"    on PPS.PRODUCT_ID = P.PRODUCT_ID" + "\r\n" +

				"  left outer join PRODUCTGROUP PG" + "\r\n" +

				"    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" + "\r\n" +

				"  left outer join SIZEDEFINITION SD" + "\r\n" +

				"    on SD.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

				" where RCBP.ROUTECONTROL_ID = ?" + "\r\n";

		return queryStmt;
	}

	/**
	 * Sort key that returns the size code only when the code has no digits-separator-digits part
	 * (separator *, /, X or x), and NULL otherwise. 'XL' yields 'XL', while '12X20' yields NULL
	 * and is ordered by the numeric key instead.
	 */
	private static String getSQLSizeDefinitionChar() {
		return "case" + "\r\n" +

				"  when REGEXP_SUBSTR(SD.CODE, '(\\d+)[*/Xx](\\d+)') is null then" + "\r\n" +

				"    SD.CODE" + "\r\n" +

				"end" + "\r\n";
	}

	/**
	 * Numeric companion key for dimension-style size codes. It multiplies the first digit run by
	 * the digits after the separator, so '12X20' gives 12 * 20 = 240 and '60*85' gives 5100. Codes
	 * without the pattern give NULL.
	 */
	private static String getSQLSizeDefinitionNumber() {
		return "case" + "\r\n" +

				"   when REGEXP_SUBSTR(SD.CODE, '(\\d+)[*/Xx](\\d+)') is not null then" + "\r\n" +

				"     cast(TO_CHAR(TO_NUMBER(REGEXP_SUBSTR(SD.CODE, '\\d+')) *" + "\r\n" +

				"       TO_NUMBER(REGEXP_SUBSTR(SD.CODE, '[*/Xx](\\d+)', 1, 1, null, 1))) as int) " + "\r\n" +

				"end" + "\r\n";
	}

	/**
	 * Builds five rules. The 'A' rule applies to every TYPE and orders by location priority or
	 * picking sequence, then section or row, then location code, active location first. The four
	 * 'B' rules are tied to types 1 to 4: type 1 orders by active section and location, type 2
	 * adds packing sequence, group, product and size keys, and types 3 and 4 use those keys
	 * without location. List order fixes the precedence of the generated keys.
	 */
	private List<ProductsSortCriteria> createProductsCriteriaList() {
		List<ProductsSortCriteria> productsSortCriteria = new ArrayList<ProductsSortCriteria>();

		productsSortCriteria.add(new ProductsSortCriteria("A", 0,
				new ArrayList<String>(Arrays.asList("NVL(ASL.PRIORITY, SRL.PICKINGSEQUENCE)", "NVL(ASL.SECTION, SRL.ROWCODE)",
						"NVL(ASL.LOCATION, SRL.LOCATIONCODE)"))));

		productsSortCriteria.add(
				new ProductsSortCriteria("B", 1, new ArrayList<String>(Arrays.asList("ASL.SECTION", "ASL.LOCATION"))));

		productsSortCriteria.add(new ProductsSortCriteria("B", 2, new ArrayList<String>(Arrays.asList("ASL.SECTION",
				"ASL.LOCATION", "PPS.PACKINGSEQUENCE", "PG.CODE", "P.CODE", getSQLSizeDefinitionChar(), getSQLSizeDefinitionNumber()))));

		productsSortCriteria.add(new ProductsSortCriteria("B", 3, new ArrayList<String>(Arrays.asList("PPS.PACKINGSEQUENCE",
				"PG.CODE", "P.CODE", getSQLSizeDefinitionChar(), getSQLSizeDefinitionNumber()))));

		productsSortCriteria.add(new ProductsSortCriteria("B", 4, new ArrayList<String>(Arrays.asList("PPS.PACKINGSEQUENCE",
				"PG.CODE", "P.CODE", getSQLSizeDefinitionChar(), getSQLSizeDefinitionNumber()))));

		return productsSortCriteria;
	}

	/**
	 * Assembles the route's packing list SQL at run time. It takes the base query and an optional
	 * department filter, orders by the position of TYPE in the BPAGROUPSEQ setting value, then
	 * adds one CASE key per criterion of every rule, then customer and product code. A CASE yields
	 * its expression only when the rule's letter matches the setting character for the row's TYPE,
	 * and for 'B' rules the TYPE itself, otherwise NULL. ssBPASORTWITHINGROUP must hold at least
	 * four characters, because the type 4 merge check reads position four.
	 */
	public List<BPARouteControlBulkPacking> getBulkPackingProducts(long routeControlID, long plantDepartmentID, String ssBPASORTWITHINGROUP)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<BPARouteControlBulkPacking> rcBulkPackingList = new ArrayList<BPARouteControlBulkPacking>();

		// The session language selects the description row in all three description subqueries of
		// the base query.
		long languageID = getSession().getCurrentLanguage().getID();
		List<ProductsSortCriteria> productsSortCriteria = createProductsCriteriaList();

		try {
			StringBuilder sqlStatement = new StringBuilder(getSqlStatementForBulkProducts());
			// INSTR gives the 1-based position of the type digit in the setting text. With a value
			// of '2143', type 2 rows sort first (1) and type 3 rows last (4). A type missing from
			// the text gives 0 and sorts ahead of all of them.
			sqlStatement.append((plantDepartmentID > 0 ? "   and RCBP.PLANTDEPARTMENT_ID = ?" + "\r\n" : "")
					+ " order by INSTR(SS.VALUE, RCBP.TYPE)," + "\r\n");

			for (int i = 0; i < productsSortCriteria.size(); i++) {
				for (int j = 0; j < productsSortCriteria.get(i).getOrderCriteria().size(); j++) {
					// SUBSTR(?, RCBP.TYPE, 1) picks the setting character for this row's type, so
					// with 'AABB' a type 3 row reads 'B'. 'A' rule keys apply to every type whose
					// character is 'A'. 'B' rule keys also need TYPE to match, so a type 3 row
					// uses only the type 3 criteria.
					sqlStatement.append("case" + "\r\n" + "  when SUBSTR( ?, RCBP.TYPE, 1) = ? "
							+ ("B".equals(productsSortCriteria.get(i).getSortWithinGroup()) ? " and RCBP.TYPE = ? " : "") + "   then "
							+ productsSortCriteria.get(i).getOrderCriteria().get(j) + "\r\n" + "end,\r\n");
				}
			}
			// Tie-breakers after all rule keys. 'nulls last' applies only to P.CODE.
			sqlStatement.append("RCBP.CUSTOMER_LINK_ID," + "\r\n" + "P.CODE nulls last\r\n");

			stmt = con.prepareStatement(sqlStatement.toString());

			// Fixed binds come in the order their placeholders occur in the text: three language
			// ids, the setting name BPAGROUPSEQ, the route id, then the department id when the
			// filter was appended.
			int index = 1;
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setString(index++, "BPAGROUPSEQ");
			stmt.setLong(index++, routeControlID);
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
			}
			// Each generated CASE takes the setting text, the rule letter and, for 'B' rules, the
			// rule's type. With the five rules this adds 3×2 + 2×3 + 7×3 + 5×3 + 5×3 = 63 binds,
			// and loop order and counts must match the append loop exactly or every later
			// placeholder shifts.
			for (int i = 0; i < productsSortCriteria.size(); i++) {
				for (int j = 0; j < productsSortCriteria.get(i).getOrderCriteria().size(); j++) {
					stmt.setString(index++, ssBPASORTWITHINGROUP);
					stmt.setString(index++, productsSortCriteria.get(i).getSortWithinGroup());
					if ("B".equals(productsSortCriteria.get(i).getSortWithinGroup())) {
						stmt.setInt(index++, productsSortCriteria.get(i).getProductType());
					}
				}
			}

			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;
				BPARouteControlBulkPacking rcBulkPacking = new BPARouteControlBulkPacking();
				rcBulkPacking.setId(rs.getLong(index++));
				rcBulkPacking.setType(rs.getInt(index++));
				rcBulkPacking.setProductCode(rs.getString(index++));
				rcBulkPacking.setProductDesc(rs.getString(index++));
				rcBulkPacking.setSizeDesc(rs.getString(index++));
				rcBulkPacking.setColor(rs.getString(index++));
				rcBulkPacking.setCustomerName(rs.getString(index++));
				rcBulkPacking.setLocation(rs.getString(index++));
				rcBulkPacking.setBundleSize(rs.getInt(index++));
				rcBulkPacking.setQuantityToBePacked(rs.getInt(index++));
				// QUANTITYPACKED stays NULL until something has been packed. The setter is skipped
				// in that case so the DTO keeps its unset value, which getNewBulkPackingRecord
				// treats as 0 when it sums.
				int quantityPacked = rs.getInt(index);
				if (!rs.wasNull()) {
					rcBulkPacking.setQuantityPacked(quantityPacked);
				}

				rcBulkPackingList.add(rcBulkPacking);
			}
			// when the fourth character of ssBPASORTWITHINGROUP is 'B', combine type 4 records with the same product code and size
			if (ssBPASORTWITHINGROUP.charAt(3) == 'B') {
				List<BPARouteControlBulkPacking> newBulkPackingList = new ArrayList<BPARouteControlBulkPacking>();
				// Rows of other types keep the SQL order, and the merged type 4 rows are placed
				// after all of them, so the TYPE-based ordering for type 4 is replaced by this
				// position.
				newBulkPackingList.addAll(rcBulkPackingList.stream().filter(item -> item.getType() != 4).collect(Collectors.toList()));
				newBulkPackingList.addAll(getNewBulkPackingRecord(rcBulkPackingList.stream().filter(item -> item.getType() == 4)
						.collect(Collectors.toList())));

				return newBulkPackingList;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rcBulkPackingList;
	}

	/**
	 * Groups rows by product code concatenated with size description, keeping first-seen order
	 * through the LinkedHashMap. The first row of a group supplies the id, texts, location and
	 * bundle size. Quantities to pack are added, and packed quantities are added with NULL counted
	 * as 0. Rows A (to pack 3, packed NULL) and B (to pack 2, packed 1) with the same key give one
	 * entry with A's id, to pack 5 and packed 1.
	 */
	private static List<BPARouteControlBulkPacking> getNewBulkPackingRecord(List<BPARouteControlBulkPacking> bulkPackingList) {
		return bulkPackingList.stream()
				.collect(Collectors.toMap(p -> p.getProductCode() + p.getSizeDesc(),
						p -> new BPARouteControlBulkPacking(p.getId(), p.getType(), p.getProductCode(), p.getProductDesc(),
								p.getSizeDesc(), p.getColor(), p.getCustomerName(), p.getLocation(), p.getBundleSize(),
								p.getQuantityToBePacked(), p.getQuantityPacked()),
						(oldRecord, newRecord) -> new BPARouteControlBulkPacking(oldRecord.getId(), oldRecord.getType(),
								oldRecord.getProductCode(), oldRecord.getProductDesc(), oldRecord.getSizeDesc(), oldRecord.getColor(),
								oldRecord.getCustomerName(), oldRecord.getLocation(), oldRecord.getBundleSize(),
								oldRecord.getQuantityToBePacked() + newRecord.getQuantityToBePacked(),
								(oldRecord.getQuantityPacked() != null ? oldRecord.getQuantityPacked() : 0)
										+ (newRecord.getQuantityPacked() != null ? newRecord.getQuantityPacked() : 0)),
						LinkedHashMap::new))
				.values().stream().collect(Collectors.toList());
	}

	/**
	 * Lists only TYPE 1 rows of a route with the stop number of the customer's stop on that route,
	 * looked up only among stops whose STATUS is one of the two bound values. BPAEXSORTING decides
	 * the stop direction: 0 or 2 ascending, any other value descending. After the stop come group
	 * sequence, location priority or picking sequence, location text, customer and product code.
	 */
	public List<BPARouteControlBulkPacking> getBulkPackingLogoMats(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<BPARouteControlBulkPacking> rcBulkPackingList = new ArrayList<BPARouteControlBulkPacking>();

		long languageID = getSession().getCurrentLanguage().getID();
		// Read before the try block, so a failure while reading this setting leaves the method
		// without going through ExceptionHandlerServer here.
		int ssBPAEXSORTING = systemSettingsAndModulesMgr.getIntSettingValue("BPAEXSORTING");

		try {
			String sqlStatement = "select RCBP.ROUTECONTROLBULKPACKING_ID," + "\r\n" +

					"       RCBP.TYPE," + "\r\n" +

					"       NVL(RCBP.CUSTOMPRODUCTCODE, P.CODE) PRODUCTCODE," + "\r\n" +

					"       NVL(RCBP.CUSTOMPRODUCTDESCRIPTION," + "\r\n" +

					"           (select PD.DESCRIPTION" + "\r\n" +

					"              from PRODUCT_DESC PD" + "\r\n" +

					"             where PD.PRODUCT_ID = RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"               and PD.LANGUAGE_ID = ?)) PRODUCTDESC," + "\r\n" +

					"       (select SD.DESCRIPTION" + "\r\n" +

					"          from SIZEDEFINITION_DESC SD" + "\r\n" +

					"         where SD.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

					"           and SD.LANGUAGE_ID = ?) SIZEDESC," + "\r\n" +

					"       (select CD.DESCRIPTION" + "\r\n" +

					"          from COLOR_DESC CD" + "\r\n" +

					"         where CD.COLOR_ID = P.COLOR_ID" + "\r\n" +

					"           and CD.LANGUAGE_ID = ?) COLOR," + "\r\n" +

					"       C.NAME CUSTOMERNAME," + "\r\n" +

					"       S.STOPNUMBER," + "\r\n" +

					"       case" + "\r\n" +

					"         when RCBP.ACTIVESTOCKLOCATION_ID is not null then" + "\r\n" +

					"          trim(ASL.SECTION) || '-' || trim(ASL.LOCATION)" + "\r\n" +

					"         else" + "\r\n" +

					"          case" + "\r\n" +

					"            when RCBP.PASSIVESTOCKLOCATION_ID is not null then" + "\r\n" +

					"             trim(SRL.ROWCODE) || '-' || trim(SRL.LOCATIONCODE)" + "\r\n" +

					"            else" + "\r\n" +

					"             null" + "\r\n" +

					"          end" + "\r\n" +

					"       end LOCATION," + "\r\n" +

					"       RCBP.BUNDLESIZE," + "\r\n" +

					"       RCBP.QUANTITYTOBEPACKED," + "\r\n" +

					"       RCBP.QUANTITYPACKED" + "\r\n" +

					"  from ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"  join PRODUCT P" + "\r\n" +

					"    on P.PRODUCT_ID = RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"  join ROUTECONTROL RC" + "\r\n" +

					"    on RC.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID" + "\r\n" +

					"  join SYSTEMSETTING SS" + "\r\n" +

					"    on (SS.PLANT_ID = RC.PLANT_ID and SS.NAME = ?)" + "\r\n" +

					"  left outer join CUSTOMER C" + "\r\n" +

					"    on C.CUSTOMER_ID = RCBP.CUSTOMER_LINK_ID" + "\r\n" +

					"  left outer join STOP S" + "\r\n" +

					"    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID" + "\r\n" +

					"   and S.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID" + "\r\n" +

					"   and S.STATUS in (?, ?)" + "\r\n" +

					"  left outer join ACTIVESTOCKLOCATION ASL" + "\r\n" +

					"    on ASL.ACTIVESTOCKLOCATION_ID = RCBP.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"  left outer join STOCKROOMLOCATION SRL" + "\r\n" +

					"    on SRL.STOCKROOMLOCATION_ID = RCBP.PASSIVESTOCKLOCATION_ID" + "\r\n" +

					" where RCBP.ROUTECONTROL_ID = ?" + "\r\n" +

					" and RCBP.TYPE = ?" + "\r\n";

			// Apart from whitespace, the two branches differ only in 'desc'. Each one ends with a
			// comma because the rest of the ORDER BY is appended next.
			if (ssBPAEXSORTING == 0 || ssBPAEXSORTING == 2) {
				sqlStatement += "order by S.STOPNUMBER," + "\r\n ";
			} else {
				sqlStatement += " order by S.STOPNUMBER desc," + "\r\n";
			}

			sqlStatement += " 				 INSTR(SS.VALUE, RCBP.TYPE)," + "\r\n" +

					"          NVL(ASL.PRIORITY, SRL.PICKINGSEQUENCE)," + "\r\n" +

					"          LOCATION," + "\r\n" +

					"          RCBP.CUSTOMER_LINK_ID," + "\r\n" +

					"          P.CODE nulls last" + "\r\n";

			stmt = con.prepareStatement(sqlStatement);

			// Placeholder order: language id three times, setting name, the two STOP status values
			// 0 and 3 of the outer join, route id, and TYPE 1 last from the final filter.
			int index = 1;
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setString(index++, "BPAGROUPSEQ");
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index, 1);

			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;
				BPARouteControlBulkPacking rcBulkPacking = new BPARouteControlBulkPacking();
				rcBulkPacking.setId(rs.getLong(index++));
				rcBulkPacking.setType(rs.getInt(index++));
				rcBulkPacking.setProductCode(rs.getString(index++));
				rcBulkPacking.setProductDesc(rs.getString(index++));
				rcBulkPacking.setSizeDesc(rs.getString(index++));
				rcBulkPacking.setColor(rs.getString(index++));
				// CUSTOMERNAME comes before STOPNUMBER in the select, so the name is saved first
				// and joined after the stop number. The shown text is the localized titleStop
				// label, the stop number and the name, separated by spaces.
				String customerName = rs.getString(index++);
				rcBulkPacking
						.setCustomerName(getResourceBundle("RouteStatusControl_Res").getString("titleStop") + " "
								+ rs.getString(index++) + " " + customerName);
				rcBulkPacking.setLocation(rs.getString(index++));
				rcBulkPacking.setBundleSize(rs.getInt(index++));
				rcBulkPacking.setQuantityToBePacked(rs.getInt(index++));
				int quantityPacked = rs.getInt(index);
				if (!rs.wasNull()) {
					rcBulkPacking.setQuantityPacked(quantityPacked);
				}

				rcBulkPackingList.add(rcBulkPacking);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rcBulkPackingList;
	}

	/**
	 * Rebuilds the route's rows, limited to one plant department when the id is above zero. The
	 * order matters. Rows are first marked inactive, the merges reactivate or insert each row
	 * still backed by packing note lines, and only then are the remaining unpacked inactive rows
	 * deleted. Locations are filled after the row set is final, and the status merge reads the
	 * final quantities. With BPASHOW2STEPPACK on, only type 1 rows are merged, so the others stay
	 * inactive and are deleted unless something was packed.
	 */
	public void prepareRouteForBulkPacking(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		if (plantDepartmentID > 0) {
			// The pack department table is touched only when a department is given: an insert
			// here, then cleanup after the delete and a status update at the end.
			pdRouteControlBPPackDept.insertRouteControlBPPackDept(routeControlID);
		}
		// set all the rows inactive
		setInactiveAllRows(routeControlID, plantDepartmentID);

		// insert or update records for activestocktype 1
		inserOrUpdateRouteControlBulkPackingForTypeCustomerLogoMat(routeControlID, plantDepartmentID);

		if (!systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")) {
			// insert or update records for activestocktype <> 1
			inserOrUpdateRouteControlBulkPackingForTypeDifferentThan1(routeControlID, plantDepartmentID);
		}

		// Rows still marked 'N' after the merges are no longer backed by packing notes. Only those
		// with a NULL packed quantity are removed.
		deleteInactiveRows(routeControlID, plantDepartmentID);

		if (plantDepartmentID > 0) {
			// delete records for inactive rows from table 'ROUTECONTROLBPPACKDEPT'
			pdRouteControlBPPackDept.deleteForInactiveRows(routeControlID, plantDepartmentID, false);
		}

		// fill in 'ACTIVESTOCKLOCATION_ID' or 'PASSIVESTOCKLOCATION_ID' for rows not yet fully packed
		populateStockLocation(routeControlID, plantDepartmentID);

		// insert or update the bulk packing status in table 'ROUTECONTROLEXTRAINFO'
		updateBulkPackingStatusInRouteControlExtraInfo(routeControlID);

		if (plantDepartmentID > 0) {
			// update table 'ROUTECONTROLBPPACKDEPT' bulk packing status
			pdRouteControlBPPackDept.updateBulkPackingStatus(routeControlID, plantDepartmentID, false);
		}
	}

	/**
	 * Marks every row of the route, or of the route and department, as 'N' and stamps user and
	 * time. The merges set 'Y' again on rows they match, which is how deleteInactiveRows later
	 * tells stale rows apart.
	 */
	public void setInactiveAllRows(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int index = 1;
		try {

			String sqlStatement = " update ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"     set RCBP.ACTIVE = ?," + "\r\n" +

					"         RCBP.SYSTEMUSER_ID = ?," + "\r\n" +

					"         RCBP.TIMESTAMP = ?" + "\r\n" +

					"   where RCBP.ROUTECONTROL_ID = ?" + (plantDepartmentID > 0 ? "     and RCBP.PLANTDEPARTMENT_ID = ?" : "");

			stmt = con.prepareStatement(sqlStatement);

			// Binds follow the text: ACTIVE 'N', user, time, route, then the department only when
			// its filter was appended.
			stmt.setString(index++, "N");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			if (plantDepartmentID > 0) {
				stmt.setLong(index, plantDepartmentID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Creates one row per piece to pack for type 1. Packing note lines of the route with a
	 * PUTUPTYPE of 2 or 4 are summed per route, customer, product, size and finishing method, plus
	 * department when given. The sum is crossed with a generated series 1 to 100, so a total of 3
	 * gives SEQNR 1, 2 and 3, each to pack 1. Existing rows for the same key and sequence are
	 * updated and set to 'Y', and new ones get bundle size 1 and a NULL packed quantity. A total
	 * above 100 yields 100 rows.
	 */
	public void inserOrUpdateRouteControlBulkPackingForTypeCustomerLogoMat(long routeControlID, long plantDepartmentID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// Lines qualify when the product has active stock type 1 and the customer product
			// entry has specific type 0 or none, or when the customer product entry sets specific
			// type 1 for any product. Custom code and description come from the customer product
			// list entry valid on the driving date, else from any entry for the same key, with max
			// picking one when several match.
			String sqlStatement = "merge into ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					" using (select X.ROUTECONTROL_ID," + "\r\n" +

					"       X.CUSTOMER_ID," + "\r\n" +

					"       X.PRODUCT_ID," + "\r\n" +

					"       X.SIZEDEFINITION_ID," + "\r\n" +

					"       X.FINISHINGMETHOD_ID," + "\r\n" +

					"       X.PRODUCTCODE," + "\r\n" +

					"       X.PRODUCTDESCRIPTION," + "\r\n" + (plantDepartmentID > 0 ? "       X.PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"       SN.SEQNR," + "\r\n" +

					"       1 TOBEDELIV" + "\r\n" +

					"  from (select RC.ROUTECONTROL_ID," + "\r\n" +

					"               C.CUSTOMER_ID," + "\r\n" +

					"               PNL.PRODUCT_ID," + "\r\n" +

					"               PNL.SIZEDEFINITION_ID," + "\r\n" +

					"               PNL.FINISHINGMETHOD_ID," + "\r\n" +

					(plantDepartmentID > 0 ? "               PN.PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"               sum(PNL.TOBEDELIVEREDAMOUNT) TOTALTOBEDELIVERED," + "\r\n" +

					"               NVL((select max(PLPC.CUSTOMCODE)" + "\r\n" +

					"                     from PRODUCTLISTPERCUSTOMER PLPC" + "\r\n" +

					"                    where PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"                      and PLPC.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"                      and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"                      and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID" + "\r\n" +

					"                      and PLPC.DATEACTIVE <= RC.DRIVINGDATE" + "\r\n" +

					"                      and PLPC.DATEINACTIVE >= RC.DRIVINGDATE)," + "\r\n" +

					"                   (select max(PLPC.CUSTOMCODE)" + "\r\n" +

					"                      from PRODUCTLISTPERCUSTOMER PLPC" + "\r\n" +

					"                     where PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"                       and PLPC.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"                       and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"                       and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)) PRODUCTCODE," + "\r\n" +

					"               NVL((select max(PLPC.CUSTOMDESCRIPTION)" + "\r\n" +

					"                     from PRODUCTLISTPERCUSTOMER PLPC" + "\r\n" +

					"                    where PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"                      and PLPC.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"                      and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"                      and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID" + "\r\n" +

					"                      and PLPC.DATEACTIVE <= RC.DRIVINGDATE" + "\r\n" +

					"                      and PLPC.DATEINACTIVE >= RC.DRIVINGDATE)," + "\r\n" +

					"                   (select max(PLPC.CUSTOMDESCRIPTION)" + "\r\n" +

					"                      from PRODUCTLISTPERCUSTOMER PLPC" + "\r\n" +

					"                     where PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"                       and PLPC.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"                       and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"                       and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)) PRODUCTDESCRIPTION" + "\r\n" +

					"          from ROUTECONTROL RC" + "\r\n" +

					"          join PACKINGNOTE PN" + "\r\n" +

					"            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" + "\r\n" +

					"          join PACKINGNOTELINE PNL" + "\r\n" +

					"            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" + "\r\n" +

					"          join PRODUCT P" + "\r\n" +

					"            on P.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"          join DISTRIBUTIONPOINT DP" + "\r\n" +

					"            on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID" + "\r\n" +

					"          join DEPARTMENT D" + "\r\n" +

					"            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID" + "\r\n" +

					"          join CUSTOMER C" + "\r\n" +

					"            on C.CUSTOMER_ID = D.CUSTOMER_ID" + "\r\n" +

					"          join STATUS ST" + "\r\n" +

					"            on ST.STATUS_ID = PN.STATUS_ID" + "\r\n" +

					"          left outer join PRODUCTLISTPERCUSTOMER PLPC2" + "\r\n" +

					"            on PLPC2.PRODUCT_ID = P.PRODUCT_ID" + "\r\n" +

					"           and PLPC2.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"           and PLPC2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"           and PLPC2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID" + "\r\n" +

					"           and PLPC2.DATEACTIVE <= RC.DRIVINGDATE" + "\r\n" +

					"           and PLPC2.DATEINACTIVE >= RC.DRIVINGDATE" + "\r\n" +

					"          left outer join PLPCEXTRAINFO PEI" + "\r\n" +

					"            on PEI.PRODUCTLISTPERCUSTOMER_ID =" + "\r\n" +

					"               PLPC2.PRODUCTLISTPERCUSTOMER_ID" + "\r\n" +

					"         where RC.ROUTECONTROL_ID = ?" + "\r\n" +

					"           and PNL.PUTUPTYPE in (?, ?)" + "\r\n" +

					"           and ((P.BULKPACKINGACTIVESTOCKTYPE = ? and" + "\r\n" +

					"               (exists (select PEI.PRODUCTLISTPERCUSTOMER_ID" + "\r\n" +

					"                            from PLPCEXTRAINFO PEI" + "\r\n" +

					"                           where PEI.PRODUCTLISTPERCUSTOMER_ID =" + "\r\n" +

					"                                 PLPC2.PRODUCTLISTPERCUSTOMER_ID" + "\r\n" +

					"                             and PEI.SPECIFICBULKPACKINGTYPE = ?) or" + "\r\n" +

					"                PEI.SPECIFICBULKPACKINGTYPE is null)) or exists" + "\r\n" +

					"                (select PEI.PRODUCTLISTPERCUSTOMER_ID" + "\r\n" +

					"                   from PLPCEXTRAINFO PEI" + "\r\n" +

					"                  where PEI.PRODUCTLISTPERCUSTOMER_ID =" + "\r\n" +

					"                        PLPC2.PRODUCTLISTPERCUSTOMER_ID" + "\r\n" +

					"                    and PEI.SPECIFICBULKPACKINGTYPE = ?))" + "\r\n" +

					"           and ST.CODE <> ? -- exclude cancelled packingnotes " + "\r\n" +

					(plantDepartmentID > 0 ? "           and PN.PLANTDEPARTMENT_ID = ?" + "\r\n" : "") +
					"         group by RC.ROUTECONTROL_ID," + "\r\n" +

					"                  C.CUSTOMER_ID," + "\r\n" +

					"                  PNL.PRODUCT_ID," + "\r\n" +

					"                  PNL.SIZEDEFINITION_ID," + "\r\n" +

					"                  PNL.FINISHINGMETHOD_ID," + "\r\n" +

					(plantDepartmentID > 0 ? "                  PN.PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"                  RC.DRIVINGDATE) X," + "\r\n" +

					"       (select ROWNUM as SEQNR from DUAL connect by ROWNUM <= 100) SN" + "\r\n" +

					" where SN.SEQNR <= TOTALTOBEDELIVERED) MERGE_QUERY" + "\r\n" +

					" on (RCBP.ROUTECONTROL_ID = MERGE_QUERY.ROUTECONTROL_ID and" + "\r\n" +

					"      RCBP.CUSTOMER_LINK_ID = MERGE_QUERY.CUSTOMER_ID and" + "\r\n" +

					"      RCBP.PRODUCT_LINK_ID = MERGE_QUERY.PRODUCT_ID and" + "\r\n" +

					"      RCBP.SIZEDEFINITION_LINK_ID = MERGE_QUERY.SIZEDEFINITION_ID and" + "\r\n" +

					"      RCBP.FINISHINGMETHOD_ID = MERGE_QUERY.FINISHINGMETHOD_ID and" + "\r\n" +

					"      RCBP.SEQUENCENUMBER = MERGE_QUERY.SEQNR)" + "\r\n" +

					" when not matched then" + "\r\n" +

					"   insert" + "\r\n" +

					"     (ROUTECONTROLBULKPACKING_ID," + "\r\n" +

					"      ROUTECONTROL_ID," + "\r\n" +

					"      CUSTOMER_LINK_ID," + "\r\n" +

					"      PRODUCT_LINK_ID," + "\r\n" +

					"      SIZEDEFINITION_LINK_ID," + "\r\n" +

					"      FINISHINGMETHOD_ID," + "\r\n" +

					"      CUSTOMPRODUCTCODE," + "\r\n" +

					"      CUSTOMPRODUCTDESCRIPTION," + "\r\n" + (plantDepartmentID > 0 ? "      PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"      BUNDLESIZE," + "\r\n" +

					"      TYPE," + "\r\n" +

					"      QUANTITYTOBEPACKED," + "\r\n" +

					"      QUANTITYPACKED," + "\r\n" +

					"      SYSTEMUSER_ID," + "\r\n" +

					"      TIMESTAMP," + "\r\n" +

					"      SEQUENCENUMBER," + "\r\n" +

					"      ACTIVE)" + "\r\n" +

					"   values" + "\r\n" +

					"     (SEQ_ROUTECONTROLBULKPACKING.NEXTVAL," + "\r\n" +

					"      MERGE_QUERY.ROUTECONTROL_ID," + "\r\n" +

					"      MERGE_QUERY.CUSTOMER_ID," + "\r\n" +

					"      MERGE_QUERY.PRODUCT_ID," + "\r\n" +

					"      MERGE_QUERY.SIZEDEFINITION_ID," + "\r\n" +

					"      MERGE_QUERY.FINISHINGMETHOD_ID," + "\r\n" +

					"      MERGE_QUERY.PRODUCTCODE," + "\r\n" +

					"      MERGE_QUERY.PRODUCTDESCRIPTION," + "\r\n" + (plantDepartmentID > 0 ? "      MERGE_QUERY.PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"      1, -- bundlesize" + "\r\n" +

					"      ?, -- type" + "\r\n" +

					"      MERGE_QUERY.TOBEDELIV," + "\r\n" +

					"      null, -- quantitypacked null initially" + "\r\n" +

					"      ?," + "\r\n" +

					"      ?," + "\r\n" +

					"      MERGE_QUERY.SEQNR," + "\r\n" +

					"      ?)" + "\r\n" +

					" when matched then" + "\r\n" +

					"   update" + "\r\n" +

					"      set RCBP.QUANTITYTOBEPACKED       = MERGE_QUERY.TOBEDELIV," + "\r\n" +

					"          RCBP.CUSTOMPRODUCTCODE        = MERGE_QUERY.PRODUCTCODE," + "\r\n" +

					"          RCBP.CUSTOMPRODUCTDESCRIPTION = MERGE_QUERY.PRODUCTDESCRIPTION," + "\r\n" +
					(plantDepartmentID > 0 ? "          RCBP.PLANTDEPARTMENT_ID       = MERGE_QUERY.PLANTDEPARTMENT_ID," + "\r\n"
							: "")

					+ "          RCBP.ACTIVE                   = ?," + "\r\n" +

					"          RCBP.TYPE                   	 = ?," + "\r\n" +

					"          RCBP.TIMESTAMP                = ?," + "\r\n" +

					"          RCBP.SYSTEMUSER_ID            = ?" + "\r\n";

			// Binds follow the text: route id, PUTUPTYPE 2 and 4, stock type 1, specific types 0
			// and 1 for the two exists tests, the excluded status code '40', the optional
			// department, then the insert's TYPE 1, user, time and ACTIVE 'Y', and the update's
			// ACTIVE 'Y', TYPE 1, time and user.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 1);
			stmt.setString(index++, "40");
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
			}
			// The department placeholder is bound before the insert values because its filter sits
			// in the inner where clause, earlier in the text than the merge actions.
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 1);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, getSession().getSysUserProfile().getID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Creates one row, always with sequence 1, per group of the other types. Lines are summed per
	 * route, resolved customer, product, size, finishing method, optional department, resulting
	 * type and the product size's PACKINGAMOUNT, which becomes the bundle size. Stock type 1 keeps
	 * the customer. Type 2 picks a column through CUSTOMERRELATED (2 gives BILLTOCUSTOMER, 0 or 1
	 * the customer itself). Other types get no customer. The type is a specific type of 1 or 2
	 * from the customer entry, else the product's type with 0 mapped to 4.
	 */
	public void inserOrUpdateRouteControlBulkPackingForTypeDifferentThan1(long routeControlID, long plantDepartmentID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// Lines qualify when the product's stock type is not 1 and the customer entry has
			// specific type 0 or none, or when the entry sets specific type 2, and only with a
			// positive amount to deliver. The merge compares customers with NVL(-1), so rows
			// without a customer match earlier rows without a customer instead of being inserted
			// again.
			String sqlStatement = "merge into ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					" using (select RC.ROUTECONTROL_ID," + "\r\n" +

					"               RC.DRIVINGDATE," + "\r\n" +

					"               case" + "\r\n" +

					"                 when P.BULKPACKINGACTIVESTOCKTYPE = 1 then" + "\r\n" +

					"                  C.CUSTOMER_ID" + "\r\n" +

					"                 when P.BULKPACKINGACTIVESTOCKTYPE = 2 then" + "\r\n" +

					"                  DECODE(C.CUSTOMERRELATED," + "\r\n" +

					"                         1," + "\r\n" +

					"                         C.CUSTOMER_ID," + "\r\n" +

					"                         2," + "\r\n" +

					"                         C.BILLTOCUSTOMER," + "\r\n" +

					"                         3," + "\r\n" +

					"                         C.MASTERACCOUNT_ID," + "\r\n" +

					"                         4," + "\r\n" +

					"                         C.COMMONCUSTOMER_ID," + "\r\n" +

					"                         5," + "\r\n" +

					"                         C.OTHERCUSTOMER_ID," + "\r\n" +

					"                         0," + "\r\n" +

					"                         C.CUSTOMER_ID," + "\r\n" +

					"                         null)" + "\r\n" +

					"                 else" + "\r\n" +

					"                  null" + "\r\n" +

					"               end CUSTOMER_ID," + "\r\n" +

					"               PNL.PRODUCT_ID," + "\r\n" +

					"               PNL.SIZEDEFINITION_ID," + "\r\n" +

					"               PNL.FINISHINGMETHOD_ID," + "\r\n" +

					"               " + (plantDepartmentID > 0 ? "PN.PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"               max(NVL((select max(PLPC.CUSTOMCODE)" + "\r\n" +

					"                     from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P1" + "\r\n" +

					"                    where PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"                      and PLPC.PRODUCT_ID = P1.PRODUCT_ID" + "\r\n" +

					"                      and PLPC.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"                      and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"                      and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID" + "\r\n" +

					"                      and PLPC.DATEACTIVE <= RC.DRIVINGDATE" + "\r\n" +

					"                      and PLPC.DATEINACTIVE >= RC.DRIVINGDATE" + "\r\n" +

					"                      and P1.BULKPACKINGACTIVESTOCKTYPE != ?" + "\r\n" +

					"                      and P1.BULKPACKINGACTIVESTOCKTYPE != ?)," + "\r\n" +

					"                   (select max(PLPC.CUSTOMCODE)" + "\r\n" +

					"                      from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P1" + "\r\n" +

					"                     where PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"                       and PLPC.PRODUCT_ID = P1.PRODUCT_ID" + "\r\n" +

					"                       and PLPC.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"                       and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"                       and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID" + "\r\n" +

					"                       and P1.BULKPACKINGACTIVESTOCKTYPE != ?" + "\r\n" +

					"                       and P1.BULKPACKINGACTIVESTOCKTYPE != ?))) PRODUCTCODE," + "\r\n" +

					"               max(NVL((select max(PLPC.CUSTOMDESCRIPTION)" + "\r\n" +

					"                     from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P1" + "\r\n" +

					"                    where PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"                      and PLPC.PRODUCT_ID = P1.PRODUCT_ID" + "\r\n" +

					"                      and PLPC.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"                      and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"                      and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID" + "\r\n" +

					"                      and PLPC.DATEACTIVE <= RC.DRIVINGDATE" + "\r\n" +

					"                      and PLPC.DATEINACTIVE >= RC.DRIVINGDATE" + "\r\n" +

					"                      and P1.BULKPACKINGACTIVESTOCKTYPE != ?" + "\r\n" +

					"                      and P1.BULKPACKINGACTIVESTOCKTYPE != ?)," + "\r\n" +

					"                   (select max(PLPC.CUSTOMDESCRIPTION)" + "\r\n" +

					"                      from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P1" + "\r\n" +

					"                     where PLPC.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +

					"                       and PLPC.PRODUCT_ID = P1.PRODUCT_ID" + "\r\n" +

					"                       and PLPC.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"                       and PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"                       and PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID" + "\r\n" +

					"                       and P1.BULKPACKINGACTIVESTOCKTYPE != ?" + "\r\n" +

					"                       and P1.BULKPACKINGACTIVESTOCKTYPE != ?))) PRODUCTDESCRIPTION," + "\r\n" +

					"               case" + "\r\n" +

					"                 when PEI.SPECIFICBULKPACKINGTYPE = 1 then" + "\r\n" +
					"              		 1" + "\r\n" +

					"                 when PEI.SPECIFICBULKPACKINGTYPE = 2 then" + "\r\n" +

					"                  2" + "\r\n" +

					"                 when PEI.SPECIFICBULKPACKINGTYPE = 0 or PEI.SPECIFICBULKPACKINGTYPE is null then" + "\r\n" +

					"                  case" + "\r\n" +

					"                    when P.BULKPACKINGACTIVESTOCKTYPE = 0 then" + "\r\n" +

					"                     4" + "\r\n" +

					"                    else" + "\r\n" +

					"                     P.BULKPACKINGACTIVESTOCKTYPE" + "\r\n" +

					"                  end" + "\r\n" +

					"               end BULKPACKINGACTIVESTOCKTYPE," + "\r\n" +

					"               PS.PACKINGAMOUNT," + "\r\n" +

					"               1 SEQNR, -- sequencenumber always 1 for activestocktypes <> 1" + "\r\n" +

					"               sum(PNL.TOBEDELIVEREDAMOUNT) TOBEDELIV" + "\r\n" +

					"          from ROUTECONTROL RC" + "\r\n" +

					"          join PACKINGNOTE PN" + "\r\n" +

					"            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" + "\r\n" +

					"          join PACKINGNOTELINE PNL" + "\r\n" +

					"            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" + "\r\n" +

					"          join PRODUCT P" + "\r\n" +

					"            on P.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"          join DISTRIBUTIONPOINT DP" + "\r\n" +

					"            on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID" + "\r\n" +

					"          join DEPARTMENT D" + "\r\n" +

					"            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID" + "\r\n" +

					"          join CUSTOMER C" + "\r\n" +

					"            on C.CUSTOMER_ID = D.CUSTOMER_ID" + "\r\n" +

					"          join PRODUCTSIZE PS" + "\r\n" +

					"            on PS.PRODUCT_ID = PNL.PRODUCT_ID" + "\r\n" +

					"           and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +

					"          join STATUS ST" + "\r\n" +

					"            on ST.STATUS_ID = PN.STATUS_ID" + "\r\n" +

					"          left outer join PRODUCTLISTPERCUSTOMER PLPC2  " + "\r\n" +
					"					   on (PLPC2.CUSTOMER_ID = C.CUSTOMER_ID" + "\r\n" +
					"       	 and PLPC2.PRODUCT_ID = P.PRODUCT_ID" + "\r\n" +
					" 				 and PLPC2.DATEACTIVE <= RC.DRIVINGDATE" + "\r\n" +
					"          and PLPC2.DATEINACTIVE >= RC.DRIVINGDATE" + "\r\n" +
					"        	 and PLPC2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + "\r\n" +
					"        	 and PLPC2.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) " + "\r\n" +
					"					 left outer join PLPCEXTRAINFO PEI  " + "\r\n" +
					"					   on PLPC2.PRODUCTLISTPERCUSTOMER_ID = PEI.PRODUCTLISTPERCUSTOMER_ID          where RC.ROUTECONTROL_ID = ?" + "\r\n" +

					"           and PNL.PUTUPTYPE in (?, ?)" + "\r\n" +

					"            and ((P.BULKPACKINGACTIVESTOCKTYPE <> ? and" + "\r\n" +
					" 			   					 (PEI.SPECIFICBULKPACKINGTYPE = ? " + "\r\n" +
					"																	or PEI.SPECIFICBULKPACKINGTYPE is null)) or" + "\r\n" +

					"              PEI.SPECIFICBULKPACKINGTYPE = ?)" + "\r\n" +

					"           and ST.CODE <> ?" + "\r\n" +

					(plantDepartmentID > 0 ? "           and PN.PLANTDEPARTMENT_ID = ?" + "\r\n" : "") +

					"           and PNL.TOBEDELIVEREDAMOUNT > 0" + "\r\n" +

					"         group by RC.ROUTECONTROL_ID," + "\r\n" +

					"                  RC.DRIVINGDATE," + "\r\n" +

					"                  case" + "\r\n" +

					"                    when P.BULKPACKINGACTIVESTOCKTYPE = 1 then" + "\r\n" +

					"                     C.CUSTOMER_ID" + "\r\n" +

					"                    when P.BULKPACKINGACTIVESTOCKTYPE = 2 then" + "\r\n" +

					"                     DECODE(C.CUSTOMERRELATED," + "\r\n" +

					"                            1," + "\r\n" +

					"                            C.CUSTOMER_ID," + "\r\n" +

					"                            2," + "\r\n" +

					"                            C.BILLTOCUSTOMER," + "\r\n" +

					"                            3," + "\r\n" +

					"                            C.MASTERACCOUNT_ID," + "\r\n" +

					"                            4," + "\r\n" +

					"                            C.COMMONCUSTOMER_ID," + "\r\n" +

					"                            5," + "\r\n" +

					"                            C.OTHERCUSTOMER_ID," + "\r\n" +

					"                            0," + "\r\n" +

					"                            C.CUSTOMER_ID," + "\r\n" +

					"                            null)" + "\r\n" +

					"                    else" + "\r\n" +

					"                     null" + "\r\n" +

					"                  end," + "\r\n" +

					"                  PNL.PRODUCT_ID," + "\r\n" +

					"                  PNL.SIZEDEFINITION_ID," + "\r\n" +

					"                  PNL.FINISHINGMETHOD_ID," + "\r\n" +

					(plantDepartmentID > 0 ? "                  PN.PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"                  P.CODE," + "\r\n" +

					"                  case" + "\r\n" +

					"                    when PEI.SPECIFICBULKPACKINGTYPE = 1 then" + "\r\n" +
					"              		    1" + "\r\n" +

					"                    when PEI.SPECIFICBULKPACKINGTYPE = 2 then" + "\r\n" +

					"                     2" + "\r\n" +

					"                    when PEI.SPECIFICBULKPACKINGTYPE = 0 or PEI.SPECIFICBULKPACKINGTYPE is null then" + "\r\n" +

					"                     case" + "\r\n" +

					"                       when P.BULKPACKINGACTIVESTOCKTYPE = 0 then" + "\r\n" +

					"                        4" + "\r\n" +

					"                       else" + "\r\n" +

					"                        P.BULKPACKINGACTIVESTOCKTYPE" + "\r\n" +

					"                     end" + "\r\n" +

					"                  end," + "\r\n" +

					"                  PS.PACKINGAMOUNT) MERGE_QUERY" + "\r\n" +

					" on (RCBP.ROUTECONTROL_ID = MERGE_QUERY.ROUTECONTROL_ID and" + "\r\n" +

					"      NVL(RCBP.CUSTOMER_LINK_ID, -1) = NVL(MERGE_QUERY.CUSTOMER_ID, -1) and" + "\r\n" +

					"      RCBP.PRODUCT_LINK_ID = MERGE_QUERY.PRODUCT_ID and" + "\r\n" +

					"      RCBP.SIZEDEFINITION_LINK_ID = MERGE_QUERY.SIZEDEFINITION_ID and" + "\r\n" +

					"      RCBP.FINISHINGMETHOD_ID = MERGE_QUERY.FINISHINGMETHOD_ID and" + "\r\n" +

					"      RCBP.SEQUENCENUMBER = MERGE_QUERY.SEQNR)" + "\r\n" +

					" when not matched then" + "\r\n" +

					"   insert" + "\r\n" +

					"     (ROUTECONTROLBULKPACKING_ID," + "\r\n" +

					"      ROUTECONTROL_ID," + "\r\n" +

					"      CUSTOMER_LINK_ID," + "\r\n" +

					"      PRODUCT_LINK_ID," + "\r\n" +

					"      SIZEDEFINITION_LINK_ID," + "\r\n" +

					"      FINISHINGMETHOD_ID," + "\r\n" +

					"      CUSTOMPRODUCTCODE," + "\r\n" +

					"      CUSTOMPRODUCTDESCRIPTION," + "\r\n" + (plantDepartmentID > 0 ? "      PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"      BUNDLESIZE," + "\r\n" +

					"      type," + "\r\n" +

					"      QUANTITYTOBEPACKED," + "\r\n" +

					"      QUANTITYPACKED," + "\r\n" +

					"      SYSTEMUSER_ID," + "\r\n" +

					"      timestamp," + "\r\n" +

					"      SEQUENCENUMBER," + "\r\n" +

					"      ACTIVE)" + "\r\n" +

					"   values" + "\r\n" +

					"     (SEQ_ROUTECONTROLBULKPACKING.NEXTVAL," + "\r\n" +

					"      MERGE_QUERY.ROUTECONTROL_ID," + "\r\n" +

					"      MERGE_QUERY.CUSTOMER_ID," + "\r\n" +

					"      MERGE_QUERY.PRODUCT_ID," + "\r\n" +

					"      MERGE_QUERY.SIZEDEFINITION_ID," + "\r\n" +

					"      MERGE_QUERY.FINISHINGMETHOD_ID," + "\r\n" +

					"      MERGE_QUERY.PRODUCTCODE," + "\r\n" +

					"      MERGE_QUERY.PRODUCTDESCRIPTION," + "\r\n" + (plantDepartmentID > 0 ? "      MERGE_QUERY.PLANTDEPARTMENT_ID," + "\r\n" : "") +

					"      MERGE_QUERY.PACKINGAMOUNT, -- bundlesize" + "\r\n" +

					"      MERGE_QUERY.BULKPACKINGACTIVESTOCKTYPE," + "\r\n" +

					"      MERGE_QUERY.TOBEDELIV," + "\r\n" +

					"      null, -- quantitypacked null initially " + "\r\n" +

					"      ?," + "\r\n" +

					"      ?," + "\r\n" +

					"      MERGE_QUERY.SEQNR," + "\r\n" +

					"      'Y')" + "\r\n" +

					" when matched then" + "\r\n" +

					"   update" + "\r\n" +

					"      set RCBP.QUANTITYTOBEPACKED			 = MERGE_QUERY.TOBEDELIV," + "\r\n" +

					"          RCBP.BUNDLESIZE								 = MERGE_QUERY.PACKINGAMOUNT," + "\r\n" +

					"          RCBP.CUSTOMPRODUCTCODE        = MERGE_QUERY.PRODUCTCODE," + "\r\n" +

					"          RCBP.CUSTOMPRODUCTDESCRIPTION = MERGE_QUERY.PRODUCTDESCRIPTION," + "\r\n" +
					(plantDepartmentID > 0 ? "          RCBP.PLANTDEPARTMENT_ID       = MERGE_QUERY.PLANTDEPARTMENT_ID," + "\r\n"
							: "")
					+ "          RCBP.ACTIVE            			= 'Y'," + "\r\n" +

					"          RCBP.TYPE              			= MERGE_QUERY.BULKPACKINGACTIVESTOCKTYPE," + "\r\n" +

					"          RCBP.TIMESTAMP         			= SYSDATE," + "\r\n" +

					"          RCBP.SYSTEMUSER_ID 					= ?" + "\r\n";

			stmt = con.prepareStatement(sqlStatement);

			// The first eight binds are the pairs 0 and 3 for the P1 stock-type exclusions in the
			// four custom code and description lookups, so products of type 0 or 3 get no custom
			// code and the listing falls back to P.CODE. After them come route id, PUTUPTYPE 2 and
			// 4, excluded type 1, specific types 0 and 2, status '40', the optional department,
			// insert user and time, and update user.
			int index = 1;
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 2);
			stmt.setString(index++, "40");
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
			}
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			// The update part writes ACTIVE 'Y' and SYSDATE as literals, so only its user id is a
			// placeholder.
			stmt.setLong(index, getSession().getSysUserProfile().getID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Deletes rows that are still 'N' after the merges and have a NULL packed quantity. A row
	 * packed with 0 is kept, because only NULL qualifies.
	 */
	public void deleteInactiveRows(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int index = 1;
		try {

			String sqlStatement = "delete from ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					" where RCBP.ROUTECONTROL_ID = ?" + "\r\n" +

					"   and RCBP.ACTIVE = ?" + "\r\n" +

					"   and RCBP.QUANTITYPACKED is null" + "\r\n" +

					(plantDepartmentID > 0 ? " and RCBP.PLANTDEPARTMENT_ID = ?" + "\r\n" : "");

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, routeControlID);
			// 'N' selects the rows that neither merge reactivated.
			stmt.setString(index++, "N");
			if (plantDepartmentID > 0) {
				stmt.setLong(index, plantDepartmentID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills locations per type. Type 1 uses unique items, types 2 and 3 use active stock location
	 * contents, and type 4 uses stock room locations, with the UNF query chosen when the UNFCUSTOM
	 * module is present. Every step only changes rows whose packed quantity differs from the
	 * quantity to pack.
	 */
	public void populateStockLocation(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		populateStockLocationForCustomerLogoMat(routeControlID, plantDepartmentID);
		populateStockLocationForBulkLogoMat(routeControlID, plantDepartmentID);
		populateStockLocationForPool(routeControlID, plantDepartmentID);
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
			populateStockLocationForOneWayUNF(routeControlID, plantDepartmentID);
		} else {
			populateStockLocationForOneWay(routeControlID, plantDepartmentID);
		}
	}

	/**
	 * For each open type 1 row, ranks the unique items of the same customer, product and size that
	 * sit in an active stock location. Finishing method must match too, except in two-step mode
	 * without DELIVERYPICKUPSCANCHECKFM. Items planned out on the route's original date and route
	 * score 1, the same date on another route 2, anything else 3, then ordered by stay change date
	 * and item id. A row with sequence s takes the location of the item ranked s minus the number
	 * of fully packed type 1 rows of its key. With one such row, sequence 2 gets the best item.
	 */
	public void populateStockLocationForCustomerLogoMat(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The two-step condition is tested three times while the text is built. All three
			// pieces have to agree, or the extra wrapper select and its closing ') where ACTIVESL
			// = 1' do not pair up. In that mode each location goes to at most one row, the one
			// with the lowest id.
			String sqlStatement = " merge into ROUTECONTROLBULKPACKING RCBUPA" + "\r\n" +

					" using (" +
					(systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")
							&& !systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYPICKUPSCANCHECKFM")
									? "select ROUTECONTROLBULKPACKING_ID, ACTIVESTOCKLOCATION_ID, ACTIVESL" + "\r\n"
											+ "  from (select ROW_NUMBER() OVER(partition by X.ACTIVESTOCKLOCATION_ID order by X.ROUTECONTROLBULKPACKING_ID) as ACTIVESL, "
									: "select \r\n")

					+ "				   X.ROUTECONTROLBULKPACKING_ID, X.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"          from (select ROW_NUMBER() OVER(partition by Y.ROUTECONTROLBULKPACKING_ID order by Y.MATCHSCORE, Y.STAYCHANGEDATE, Y.UNIQUEITEM_ID nulls last) as MATNR," + "\r\n" +

					"                       Y.ROUTECONTROLBULKPACKING_ID," + "\r\n" +

					"                       Y.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"                  from (select /*+index (u XIF11UNIQUEITEM)*/ -- hint to search via index on relatedcustomer_id" + "\r\n" +
					"                         RCBP.ROUTECONTROLBULKPACKING_ID," + "\r\n" +

					"                         U.ACTIVESTOCKLOCATION_ID," + "\r\n" +

					"                         case" + "\r\n" +

					"                           when (UR.PLANNEDOUTDATE = RC.ORIGINALDRIVINGDATE and" + "\r\n" +

					"                                UR.PLANNEDOUTROUTE_ID = RC.ROUTE_ID) then" + "\r\n" +

					"                            1" + "\r\n" +

					"                           else" + "\r\n" +

					"                            case" + "\r\n" +

					"                              when (UR.PLANNEDOUTDATE = RC.ORIGINALDRIVINGDATE) then" + "\r\n" +

					"                               2" + "\r\n" +

					"                              else" + "\r\n" +

					"                               3" + "\r\n" +

					"                            end" + "\r\n" +

					"                         end MATCHSCORE," + "\r\n" +

					"                         U.STAYCHANGEDATE," + "\r\n" +

					"                         U.UNIQUEITEM_ID " + "\r\n" +

					"                          from UNIQUEITEM U" + "\r\n" +

					"                          left outer join UNIQUEITEMROUTE UR" + "\r\n" +

					"                            on (UR.UNIQUEITEM_ID = U.UNIQUEITEM_ID)," + "\r\n" +

					"                         ROUTECONTROL RC, ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"                         where U.RELATEDCUSTOMER_ID = RCBP.CUSTOMER_LINK_ID" + "\r\n" +

					"                           and U.PRODUCT_ID = RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"                           and U.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

					(systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")
							&& !systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYPICKUPSCANCHECKFM") ? ""
									: "                    				and U.FINISHINGMETHOD_ID = RCBP.FINISHINGMETHOD_ID" + "\r\n")

					+ "                           and U.ACTIVESTOCKLOCATION_ID is not null" + "\r\n" +

					"                           and RCBP.ROUTECONTROL_ID = ?" + "\r\n" + (plantDepartmentID > 0 ? "  and RCBP.PLANTDEPARTMENT_ID = ?" + "\r\n" : "") +

					"                           and RCBP.TYPE = ?" + "\r\n" +

					"                           and NVL(RCBP.QUANTITYPACKED, -1) <>" + "\r\n" +

					"                               RCBP.QUANTITYTOBEPACKED -- only determine when not yet packed" + "\r\n" +

					"                           and RC.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID) Y) X," + "\r\n" +

					"               ROUTECONTROLBULKPACKING RCB" + "\r\n" +

					"         where RCB.ROUTECONTROLBULKPACKING_ID = X.ROUTECONTROLBULKPACKING_ID" + "\r\n" +

					"           and RCB.SEQUENCENUMBER = X.MATNR +" + "\r\n" +

					"       NVL((select count(1)" + "\r\n" +

					"             from ROUTECONTROLBULKPACKING Q" + "\r\n" +

					"            where Q.ROUTECONTROL_ID = RCB.ROUTECONTROL_ID" + "\r\n" +

					"              and Q.CUSTOMER_LINK_ID = RCB.CUSTOMER_LINK_ID" + "\r\n" +

					"              and Q.PRODUCT_LINK_ID = RCB.PRODUCT_LINK_ID" + "\r\n" +

					"              and Q.SIZEDEFINITION_LINK_ID = RCB.SIZEDEFINITION_LINK_ID" + "\r\n" +

					"              and Q.FINISHINGMETHOD_ID = RCB.FINISHINGMETHOD_ID" + "\r\n" +

					"              and Q.TYPE = ?" + "\r\n" + (plantDepartmentID > 0 ? "              and Q.PLANTDEPARTMENT_ID = RCB.PLANTDEPARTMENT_ID" + "\r\n" : "") +

					"              and Q.QUANTITYPACKED = Q.QUANTITYTOBEPACKED)," + "\r\n" +

					"           0)"
					+ (systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")
							&& !systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYPICKUPSCANCHECKFM")
									? ") where ACTIVESL = 1"
									: "")

					+ ") MERGEQUERY" + "\r\n" +

					" on (RCBUPA.ROUTECONTROLBULKPACKING_ID = MERGEQUERY.ROUTECONTROLBULKPACKING_ID)" + "\r\n" +

					" when matched then" + "\r\n" +

					"   update" + "\r\n" +

					"      set RCBUPA.ACTIVESTOCKLOCATION_ID = MERGEQUERY.ACTIVESTOCKLOCATION_ID," + "\r\n" +

					"          RCBUPA.SYSTEMUSER_ID = ?," + "\r\n" +

					"          RCBUPA.TIMESTAMP = ?";

			stmt = con.prepareStatement(sqlStatement);

			// Binds: route id, then the department right after it, because its filter follows the
			// route filter in the text, then TYPE 1 for the open rows, TYPE 1 for the fully packed
			// count, user and time.
			int index = 1;

			stmt.setLong(index++, routeControlID);
			if (plantDepartmentID > 0) {
				stmt.setLong(index++, plantDepartmentID);
			}
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * For open type 2 rows, sets the active stock location to the first matching content location
	 * in the route's plant where multiple storage is allowed and the location is active, ordered
	 * by priority, section and location. An exact finishing method match comes first, then content
	 * without a finishing method. If neither exists the column becomes NULL. Customers are
	 * compared with NVL(-1), so content without a customer matches rows without a customer.
	 */
	public void populateStockLocationForBulkLogoMat(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "  update ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"    set RCBP.ACTIVESTOCKLOCATION_ID = NVL((select X.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"                                            from (select AC.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"                                                    from ACTIVESTOCKLOCATIONCONTENT AC" + "\r\n" +

					"                                                    join ACTIVESTOCKLOCATION AL" + "\r\n" +

					"                                                      on AL.ACTIVESTOCKLOCATION_ID =" + "\r\n" +

					"                                                         AC.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"                                                    join BUSINESSUNIT B" + "\r\n" +

					"                                                      on B.BUSINESSUNIT_ID =" + "\r\n" +

					"                                                         AL.BUSINESSUNIT_ID," + "\r\n" +

					"                                                   ROUTECONTROL RC" + "\r\n" +

					"                                                   where AL.MULTIPLESTORAGEALLOWED = ?" + "\r\n" +

					"                                                     and AL.ACTIVE = ?" + "\r\n" +

					"                                                     and RC.ROUTECONTROL_ID =" + "\r\n" +

					"                                                         RCBP.ROUTECONTROL_ID" + "\r\n" +

					"                                                     and B.PLANT_ID =" + "\r\n" +

					"                                                         RC.PLANT_ID" + "\r\n" +

					"                                                     and NVL(AC.CUSTOMER_ID," + "\r\n" +

					"                                                             -1) =" + "\r\n" +

					"                                                         NVL(RCBP.CUSTOMER_LINK_ID," + "\r\n" +

					"                                                             -1)" + "\r\n" +

					"                                                     and AC.PRODUCT_ID =" + "\r\n" +

					"                                                         RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"                                                     and AC.SIZEDEFINITION_ID =" + "\r\n" +

					"                                                         RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

					"                                                     and AC.FINISHINGMETHOD_ID =" + "\r\n" +

					"                                                         RCBP.FINISHINGMETHOD_ID -- exact match on finishingmethod" + "\r\n" +

					"                                                   order by AL.PRIORITY," + "\r\n" +

					"                                                            AL.SECTION," + "\r\n" +

					"                                                            AL.LOCATION) X" + "\r\n" +

					"                                           where ROWNUM = 1)," + "\r\n" +

					"                                          (select X.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"                                             from (select AC.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"                                                     from ACTIVESTOCKLOCATIONCONTENT AC" + "\r\n" +

					"                                                     join ACTIVESTOCKLOCATION AL" + "\r\n" +

					"                                                       on AL.ACTIVESTOCKLOCATION_ID =" + "\r\n" +

					"                                                          AC.ACTIVESTOCKLOCATION_ID" + "\r\n" +

					"                                                     join BUSINESSUNIT B" + "\r\n" +

					"                                                       on B.BUSINESSUNIT_ID =" + "\r\n" +

					"                                                          AL.BUSINESSUNIT_ID," + "\r\n" +

					"                                                    ROUTECONTROL RC" + "\r\n" +

					"                                                    where AL.MULTIPLESTORAGEALLOWED = ?" + "\r\n" +

					"                                                      and AL.ACTIVE = ?" + "\r\n" +

					"                                                      and RC.ROUTECONTROL_ID =" + "\r\n" +

					"                                                          RCBP.ROUTECONTROL_ID" + "\r\n" +

					"                                                      and B.PLANT_ID =" + "\r\n" +

					"                                                          RC.PLANT_ID" + "\r\n" +

					"                                                      and NVL(AC.CUSTOMER_ID," + "\r\n" +

					"                                                              -1) =" + "\r\n" +

					"                                                          NVL(RCBP.CUSTOMER_LINK_ID," + "\r\n" +

					"                                                              -1)" + "\r\n" +

					"                                                      and AC.PRODUCT_ID =" + "\r\n" +

					"                                                          RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"                                                      and AC.SIZEDEFINITION_ID =" + "\r\n" +

					"                                                          RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

					"                                                      and AC.FINISHINGMETHOD_ID is null -- finishingmethod null" + "\r\n" +

					"                                                    order by AL.PRIORITY," + "\r\n" +

					"                                                             AL.SECTION," + "\r\n" +

					"                                                             AL.LOCATION) X" + "\r\n" +

					"                                            where ROWNUM = 1))," + "\r\n" +

					"        RCBP.SYSTEMUSER_ID = ?," + "\r\n" +

					"        RCBP.TIMESTAMP = ?" + "\r\n" +

					"  where RCBP.ROUTECONTROL_ID = ?" + "\r\n" +

					"    and RCBP.TYPE = ?" + "\r\n" + (plantDepartmentID > 0 ? "    and RCBP.PLANTDEPARTMENT_ID = ?" + "\r\n" : "") +

					"    and NVL(RCBP.QUANTITYPACKED, -1) < RCBP.QUANTITYTOBEPACKED";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// The four 'Y' values fill MULTIPLESTORAGEALLOWED and ACTIVE in the exact-match lookup
			// and then in the fallback lookup. User, time, route, TYPE 2 and the optional
			// department follow.
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 2);
			if (plantDepartmentID > 0) {
				stmt.setLong(index, plantDepartmentID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same fill as for type 2, but for type 3 rows, and only from content entries that have no
	 * customer. The text comes from getQueryForPopulateStockLocationForPool, and the binds here
	 * have to follow its placeholder order.
	 */
	public void populateStockLocationForPool(long routeControlID, long plantDepartmentID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = getQueryForPopulateStockLocationForPool(plantDepartmentID);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 3);
			if (plantDepartmentID > 0) {
				stmt.setLong(index, plantDepartmentID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Placeholders in order: MULTIPLESTORAGEALLOWED and ACTIVE for the exact finishing method
	 * lookup, the same two for the lookup without finishing method, then user, time, route id,
	 * TYPE, and the department when given.
	 */
	private String getQueryForPopulateStockLocationForPool(long plantDepartmentID) {
		return " update ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

				"    set RCBP.ACTIVESTOCKLOCATION_ID = NVL((select X.ACTIVESTOCKLOCATION_ID" + "\r\n" +

				"                                            from (select AC.ACTIVESTOCKLOCATION_ID" + "\r\n" +

				"                                                    from ACTIVESTOCKLOCATIONCONTENT AC" + "\r\n" +

				"                                                    join ACTIVESTOCKLOCATION AL" + "\r\n" +

				"                                                      on AL.ACTIVESTOCKLOCATION_ID =" + "\r\n" +

				"                                                         AC.ACTIVESTOCKLOCATION_ID" + "\r\n" +

				"                                                    join BUSINESSUNIT B" + "\r\n" +

				"                                                      on B.BUSINESSUNIT_ID =" + "\r\n" +

				"                                                         AL.BUSINESSUNIT_ID," + "\r\n" +

				"                                                   ROUTECONTROL RC" + "\r\n" +

				"                                                   where AL.MULTIPLESTORAGEALLOWED = ?" + "\r\n" +

				"                                                     and AL.ACTIVE = ?" + "\r\n" +

				"                                                     and RC.ROUTECONTROL_ID =" + "\r\n" +

				"                                                         RCBP.ROUTECONTROL_ID" + "\r\n" +

				"                                                     and B.PLANT_ID =" + "\r\n" +

				"                                                         RC.PLANT_ID" + "\r\n" +

				"                                                     and AC.CUSTOMER_ID is null" + "\r\n" +

				"                                                     and AC.PRODUCT_ID =" + "\r\n" +

				"                                                         RCBP.PRODUCT_LINK_ID" + "\r\n" +

				"                                                     and AC.SIZEDEFINITION_ID =" + "\r\n" +

				"                                                         RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

				"                                                     and AC.FINISHINGMETHOD_ID =" + "\r\n" +

				"                                                         RCBP.FINISHINGMETHOD_ID -- exact match on finishingmethod" + "\r\n" +

				"                                                   order by AL.PRIORITY," + "\r\n" +

				"                                                            AL.SECTION," + "\r\n" +

				"                                                            AL.LOCATION) X" + "\r\n" +

				"                                           where ROWNUM = 1)," + "\r\n" +

				"                                          (select X.ACTIVESTOCKLOCATION_ID" + "\r\n" +

				"                                             from (select AC.ACTIVESTOCKLOCATION_ID" + "\r\n" +

				"                                                     from ACTIVESTOCKLOCATIONCONTENT AC" + "\r\n" +

				"                                                     join ACTIVESTOCKLOCATION AL" + "\r\n" +

				"                                                       on AL.ACTIVESTOCKLOCATION_ID =" + "\r\n" +

				"                                                          AC.ACTIVESTOCKLOCATION_ID" + "\r\n" +

				"                                                     join BUSINESSUNIT B" + "\r\n" +

				"                                                       on B.BUSINESSUNIT_ID =" + "\r\n" +

				"                                                          AL.BUSINESSUNIT_ID," + "\r\n" +

				"                                                    ROUTECONTROL RC" + "\r\n" +

				"                                                    where AL.MULTIPLESTORAGEALLOWED = ?" + "\r\n" +

				"                                                      and AL.ACTIVE = ?" + "\r\n" +

				"                                                      and RC.ROUTECONTROL_ID =" + "\r\n" +

				"                                                          RCBP.ROUTECONTROL_ID" + "\r\n" +

				"                                                      and B.PLANT_ID =" + "\r\n" +

				"                                                          RC.PLANT_ID" + "\r\n" +

				"                                                      and AC.CUSTOMER_ID is null" + "\r\n" +

				"                                                      and AC.PRODUCT_ID =" + "\r\n" +

				"                                                          RCBP.PRODUCT_LINK_ID" + "\r\n" +

				"                                                      and AC.SIZEDEFINITION_ID =" + "\r\n" +

				"                                                          RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

				"                                                      and AC.FINISHINGMETHOD_ID is null -- finishingmethod null" + "\r\n" +

				"                                                    order by AL.PRIORITY," + "\r\n" +

				"                                                             AL.SECTION," + "\r\n" +

				"                                                             AL.LOCATION) X" + "\r\n" +

				"                                            where ROWNUM = 1))," + "\r\n" +

				"        RCBP.SYSTEMUSER_ID = ?," + "\r\n" +

				"        RCBP.TIMESTAMP = ?" + "\r\n" +

				"  where RCBP.ROUTECONTROL_ID = ?" + "\r\n" +

				"    and RCBP.TYPE = ?" + "\r\n" + (plantDepartmentID > 0 ? "    and RCBP.PLANTDEPARTMENT_ID = ?" + "\r\n" : "") +

				"    and NVL(RCBP.QUANTITYPACKED, -1) < RCBP.QUANTITYTOBEPACKED";
	}

	/**
	 * For open type 4 rows, sets the passive stock room location to a picking location holding
	 * stock of the row's product and size. The stockroom must serve the session's business unit,
	 * and the quality grade must be flagged as new garment. The order is stockroom servicing
	 * priority, standard location priority, then larger non-unique quantity first. With no
	 * candidate the column is set to NULL. The business unit comes from the session, not from the
	 * route.
	 */
	public void populateStockLocationForOneWay(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " update ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"    set RCBP.PASSIVESTOCKLOCATION_ID =" + "\r\n" +

					"        (select Y.STOCKROOMLOCATION_ID" + "\r\n" +

					"           from (select SL.STOCKROOMLOCATION_ID" + "\r\n" +

					"                  from STOCKROOM S" + "\r\n" +

					"                  join (select S.STOCKROOM_ID STID" + "\r\n" +

					"                         from STOCKROOM S" + "\r\n" +

					"                         join STOCKROOMSSERVICINGBU SRSB" + "\r\n" +

					"                           on SRSB.STOCKROOM_ID = S.STOCKROOM_ID" + "\r\n" +

					"                          and SRSB.BUSINESSUNIT_ID = ?) AVAILABLE_STOCKROOMS" + "\r\n" +

					"                    on AVAILABLE_STOCKROOMS.STID = S.STOCKROOM_ID" + "\r\n" +

					"                  join STOCKDEFINITIONPERITEM SDI" + "\r\n" +

					"                    on SDI.STOCKROOM_ID = S.STOCKROOM_ID" + "\r\n" +

					"                  join STOCKRESERVATIONPERGRADE SRG" + "\r\n" +

					"                    on SRG.STOCKDEFINITIONPERITEM_ID =" + "\r\n" +

					"                       SDI.STOCKDEFINITIONPERITEM_ID" + "\r\n" +

					"                  join QUALITYGRADE Q" + "\r\n" +

					"                    on Q.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID" + "\r\n" +

					"                   and Q.NEWGARMENT = ?" + "\r\n" +

					"                  join STOCKQUANTITY SQ" + "\r\n" +

					"                    on SQ.STOCKRESERVATIONPERGRADE_ID =" + "\r\n" +

					"                       SRG.STOCKRESERVATIONPERGRADE_ID" + "\r\n" +

					"                  join STOCKROOMLOCATION SL" + "\r\n" +

					"                    on SL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID" + "\r\n" +

					"                  join LOCATIONTYPE LT" + "\r\n" +

					"                    on LT.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID" + "\r\n" +

					"                   and LT.PICKINGLOCATION = ?" + "\r\n" +

					"                  join STANDARDLOCATIONPERPRODUCT SLPP" + "\r\n" +

					"                    on SLPP.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID" + "\r\n" +

					"                   and SLPP.PRODUCT_ID = SDI.PRODUCT_ID" + "\r\n" +

					"                  join STOCKROOMSSERVICINGBU SRSB" + "\r\n" +

					"                    on SRSB.STOCKROOM_ID = S.STOCKROOM_ID" + "\r\n" +

					"                   and SRSB.BUSINESSUNIT_ID = ?" + "\r\n" +

					"                 where SDI.PRODUCT_ID = RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"                   and SDI.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

					"                 order by SRSB.PRIORITY   asc," + "\r\n" +

					"                          SLPP.PRIORITY   asc," + "\r\n" +

					"                          SQ.QTYNONUNIQUE desc) Y" + "\r\n" +

					"          where ROWNUM = 1), RCBP.SYSTEMUSER_ID = ?, RCBP.TIMESTAMP = ? " + "\r\n" +

					"  where RCBP.ROUTECONTROL_ID = ?" + "\r\n" +

					"    and RCBP.TYPE = ?" + "\r\n" + (plantDepartmentID > 0 ? "    and RCBP.PLANTDEPARTMENT_ID = ?" + "\r\n" : "") +

					"    and NVL(RCBP.QUANTITYPACKED, -1) < RCBP.QUANTITYTOBEPACKED";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Binds in text order: business unit for the available-stockrooms subquery, NEWGARMENT
			// 'Y', PICKINGLOCATION 'Y', business unit again for the second servicing join, then
			// user, time, route, TYPE 4 and the optional department.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 4);
			if (plantDepartmentID > 0) {
				stmt.setLong(index, plantDepartmentID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Type 4 variant run when the UNFCUSTOM module is present. It uses the same target and
	 * ordering, but candidate stockrooms are those serving any business unit of the route's plant
	 * rather than the session's unit, so the session unit is not bound.
	 */
	public void populateStockLocationForOneWayUNF(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " update ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"    set RCBP.PASSIVESTOCKLOCATION_ID =" + "\r\n" +

					"        (select Y.STOCKROOMLOCATION_ID" + "\r\n" +

					"           from (select SL.STOCKROOMLOCATION_ID" + "\r\n" +

					"                   from STOCKROOMLOCATION SL" + "\r\n" +

					"                   join LOCATIONTYPE LT" + "\r\n" +

					"                     on LT.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID" + "\r\n" +

					"                   join STOCKQUANTITY SQ" + "\r\n" +

					"                     on SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID" + "\r\n" +

					"                   join STOCKRESERVATIONPERGRADE SRG" + "\r\n" +

					"                     on SRG.STOCKRESERVATIONPERGRADE_ID =" + "\r\n" +

					"                        SQ.STOCKRESERVATIONPERGRADE_ID" + "\r\n" +

					"                   join STOCKDEFINITIONPERITEM SDI" + "\r\n" +

					"                     on SDI.STOCKDEFINITIONPERITEM_ID =" + "\r\n" +

					"                        SRG.STOCKDEFINITIONPERITEM_ID" + "\r\n" +

					"                   join STANDARDLOCATIONPERPRODUCT SLPP" + "\r\n" +

					"                     on SLPP.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID" + "\r\n" +

					"                    and SLPP.PRODUCT_ID = SDI.PRODUCT_ID" +

					"                   join STOCKROOM SR" + "\r\n" +

					"                     on SR.STOCKROOM_ID = SDI.STOCKROOM_ID" + "\r\n" +

					"                   join STOCKROOMSSERVICINGBU SRSB" + "\r\n" +

					"                     on SRSB.STOCKROOM_ID = SR.STOCKROOM_ID" + "\r\n" +

					"                   join BUSINESSUNIT BU" + "\r\n" +

					"                     on BU.BUSINESSUNIT_ID = SRSB.BUSINESSUNIT_ID" + "\r\n" +

					"                   join QUALITYGRADE Q" + "\r\n" +

					"                     on Q.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID, ROUTECONTROL RC" + "\r\n" +

					"                  where LT.PICKINGLOCATION = ?" + "\r\n" +

					"                    and Q.NEWGARMENT = ?" + "\r\n" +
					"								 						 and SRG.QUALITYGRADE_ID = Q.QUALITYGRADE_ID" + "\r\n" +
					"                    and SL.STOCKROOM_ID = SDI.STOCKROOM_ID" + "\r\n" +

					"                    and RC.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID" + "\r\n" +

					"                    and BU.PLANT_ID = RC.PLANT_ID" + "\r\n" +

					"                    and SDI.PRODUCT_ID = RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"                    and SDI.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

					"                  order by SRSB.PRIORITY asc, SLPP.PRIORITY asc, SQ.QTYNONUNIQUE desc) Y" + "\r\n" +

					"          where ROWNUM = 1), RCBP.SYSTEMUSER_ID = ?, RCBP.TIMESTAMP = ? " + "\r\n" +

					"  where RCBP.ROUTECONTROL_ID = ?" + "\r\n" +

					"    and RCBP.TYPE = ?" + "\r\n" + (plantDepartmentID > 0 ? "    and RCBP.PLANTDEPARTMENT_ID = ?" + "\r\n" : "") +

					"    and NVL(RCBP.QUANTITYPACKED, -1) < RCBP.QUANTITYTOBEPACKED";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// PICKINGLOCATION and NEWGARMENT come first, both 'Y', followed by user, time, route,
			// TYPE 4 and the optional department.
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 4);
			if (plantDepartmentID > 0) {
				stmt.setLong(index, plantDepartmentID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Sums the route's shortfall over all rows and all departments. Each row counts its quantity
	 * to pack minus its packed quantity capped at the quantity to pack, with NULL taken as 0, so
	 * rows (to pack 4, packed 6) and (3, NULL) give 0 + 3 = 3. A route without an extra-info row
	 * gets status 1. An existing status 3 goes back to 2 when the shortfall is positive, and other
	 * statuses stay. A route with no rows yields no merge source, so nothing changes.
	 */
	public void updateBulkPackingStatusInRouteControlExtraInfo(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "   merge into ROUTECONTROLEXTRAINFO RCI" + "\r\n" +

					"   using (select RCBP.ROUTECONTROL_ID," + "\r\n" +

					"                 sum(RCBP.QUANTITYTOBEPACKED -" + "\r\n" +

					"                     LEAST(NVL(RCBP.QUANTITYPACKED, 0)," + "\r\n" +

					"                           RCBP.QUANTITYTOBEPACKED)) TOTALSHORT" + "\r\n" +

					"            from ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"           where RCBP.ROUTECONTROL_ID = ?" + "\r\n" +

					"           group by RCBP.ROUTECONTROL_ID) MERGEQUERY" + "\r\n" +

					"   on (RCI.ROUTECONTROL_ID = MERGEQUERY.ROUTECONTROL_ID)" + "\r\n" +

					"   when not matched then" + "\r\n" +

					"     insert" + "\r\n" +

					"       (ROUTECONTROL_ID, BULKPACKINGSTATUS, SYSTEMUSER_ID, TIMESTAMP)" + "\r\n" +

					"     values" + "\r\n" +

					"       (MERGEQUERY.ROUTECONTROL_ID,"
					+ "\r\n" +

					"        ?, -- not started" + "\r\n" +

					"        ?," + "\r\n" +

					"        ?)" + "\r\n" +

					"   when matched then" + "\r\n" +

					"     update" + "\r\n" +

					"        set RCI.BULKPACKINGSTATUS = case" + "\r\n" +

					"                                      when RCI.BULKPACKINGSTATUS = ? and MERGEQUERY.TOTALSHORT > 0 then" + "\r\n" +

					"                                       ?" + " -- in progress " + "when originally completed" + "\r\n" +

					"                                      else" + "\r\n" +

					"                                       RCI.BULKPACKINGSTATUS -- leave untouched" + "\r\n" +

					"                                    end," + "\r\n" +

					"            RCI.SYSTEMUSER_ID     = ?," + "\r\n" +

					"            RCI.TIMESTAMP         = ?";

			stmt = con.prepareStatement(sqlStatement);

			// Binds: route, status 1 for the insert, insert user and time, status 3 to compare,
			// status 2 to set, then update user and time.
			int index = 1;

			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Overwrites the packed quantity of one row with the DTO's value and stamps user and time. The
	 * value is stored as given, and an unknown id changes nothing without an error. The route
	 * status is not recalculated here.
	 */
	public void shortProduct(BPAShortageRequestDTO shortageRequestDTO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		try {
			String sqlStatement = "update ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"   set RCBP.QUANTITYPACKED = ?, RCBP.SYSTEMUSER_ID = ?, RCBP.TIMESTAMP = ? " + "\r\n" +

					" where RCBP.ROUTECONTROLBULKPACKING_ID = ?" + "\r\n";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(index++, shortageRequestDTO.getQuantityPacked());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, shortageRequestDTO.getRouteControlBulkPackingID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when the scanned primary id belongs to a unique item stored in the same active stock
	 * location as the row. A row without an active location cannot match, because the join
	 * compares NULL.
	 */
	public boolean isCorrectScannedIDCodeForRouteControlBulkPacking(String idCode, long routeControlBulkPackingID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The inner catch turns any failure into false. The outer finally closes the result
			// set and statement on every return path.
			try {
				String sqlStatement = "select 1" + "\r\n" +

						"  from ROUTECONTROLBULKPACKING T, UNIQUEITEM UI" + "\r\n" +

						" where T.ACTIVESTOCKLOCATION_ID = UI.ACTIVESTOCKLOCATION_ID" + "\r\n" +

						"   and T.ROUTECONTROLBULKPACKING_ID = ? " + "\r\n" +

						"   and UI.PRIMARYID = ? " + "\r\n";

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;
				stmt.setLong(index++, routeControlBulkPackingID);
				stmt.setString(index, idCode);

				rs = stmt.executeQuery();

				if (!rs.next()) {
					return false;
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * True when the scanned item has the row's product, size, finishing method and customer, and a
	 * STAY_ID equal to what appServerCache.getStayID(1, 34, default locale) returns. Its location
	 * is not checked. A row without a customer never matches.
	 */
	public boolean isDifferentScannedIDCodeForRouteControlBulkPacking(String idCode, long routeControlBulkPackingID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {
				String sqlStatement = "select 1" + "\r\n" +

						"  from ROUTECONTROLBULKPACKING T, UNIQUEITEM UI" + "\r\n" +

						" where T.ROUTECONTROLBULKPACKING_ID = ? " + "\r\n" +

						"   and UI.PRIMARYID = ? " + "\r\n" +

						"   and UI.PRODUCT_ID = T.PRODUCT_LINK_ID" + "\r\n" +

						"   and UI.SIZEDEFINITION_ID = T.SIZEDEFINITION_LINK_ID" + "\r\n" +

						"   and UI.FINISHINGMETHOD_ID = T.FINISHINGMETHOD_ID" + "\r\n" +

						"   and UI.STAY_ID = ?" + "\r\n" +

						"   and T.CUSTOMER_LINK_ID = UI.RELATEDCUSTOMER_ID" + "\r\n";

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;
				stmt.setLong(index++, routeControlBulkPackingID);
				stmt.setString(index++, idCode);
				stmt.setLong(index, appServerCache.getStayID(1, 34, Locale.getDefault()));

				rs = stmt.executeQuery();

				if (!rs.next()) {
					return false;
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Marks a row fully packed. With BUNDLESIZE above 1 the packed quantity is rounded up to whole
	 * bundles, so 7 to pack with bundle 3 stores CEIL(7/3)*3 = 9. Otherwise the quantity to pack
	 * is stored. updateBulkPackingStatusInRouteControlExtraInfo caps the packed quantity with
	 * LEAST, so the extra 2 counts as no shortfall.
	 */
	public void fullyPackProduct(long routeControlBulkPackID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"   set RCBP.QUANTITYPACKED = case" + "\r\n" +

					"                               when RCBP.BUNDLESIZE > 1 then" + "\r\n" +

					"                                CEIL(RCBP.QUANTITYTOBEPACKED / RCBP.BUNDLESIZE) * RCBP.BUNDLESIZE" + "\r\n" +

					"                               else" + "\r\n" +

					"                                RCBP.QUANTITYTOBEPACKED" + "\r\n" +

					"                             end, RCBP.SYSTEMUSER_ID = ?, RCBP.TIMESTAMP = ?" + "\r\n" +

					" where RCBP.ROUTECONTROLBULKPACKING_ID = ?" + "\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlBulkPackID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * True when the route has no type 1 row with a NULL packed quantity. A row packed with 0
	 * counts as done, and a route without type 1 rows counts as finished. There is no department
	 * filter, and errors return false.
	 */
	public boolean isPack1Finished(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1" + "\r\n" +
							"  from ROUTECONTROLBULKPACKING RCBP" + "\r\n" +
							" where RCBP.ROUTECONTROL_ID = ?" + "\r\n" +
							"   and RCBP.TYPE = ?" + "\r\n" +
							"   and RCBP.QUANTITYPACKED is null";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlId);
			stmt.setInt(2, 1);
			rs = stmt.executeQuery();
			
			return !rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * For a type 1 row, finds the open sibling (same route, customer, product, size and finishing
	 * method, NULL packed quantity) with the smallest sequence below the current one, and swaps
	 * the two sequence numbers. With current 4 and sibling 2 the writes are 999, then sibling 4,
	 * then current 2. Nothing changes when the row is not type 1 or has no such sibling.
	 */
	public void swapSequences(long routeControlBulkPackingID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "with CURRENT_RCBP as" + "\r\n" +

					" (select RCBP.ROUTECONTROLBULKPACKING_ID," + "\r\n" +

					"         RCBP.ROUTECONTROL_ID," + "\r\n" +

					"         RCBP.CUSTOMER_LINK_ID," + "\r\n" +

					"         RCBP.PRODUCT_LINK_ID," + "\r\n" +

					"         RCBP.SIZEDEFINITION_LINK_ID," + "\r\n" +

					"         RCBP.FINISHINGMETHOD_ID," + "\r\n" +

					"         RCBP.SEQUENCENUMBER," + "\r\n" +

					"         RCBP.TYPE" + "\r\n" +

					"    from ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"   where RCBP.ROUTECONTROLBULKPACKING_ID = ?" + "\r\n" +

					"     and RCBP.TYPE = ?)," + "\r\n" +

					"NEW_RCBP as" + "\r\n" +

					" (select *" + "\r\n" +

					"    from (select RCBP.ROUTECONTROLBULKPACKING_ID, RCBP.SEQUENCENUMBER" + "\r\n" +

					"            from ROUTECONTROLBULKPACKING RCBP, CURRENT_RCBP" + "\r\n" +

					"           where RCBP.ROUTECONTROL_ID = CURRENT_RCBP.ROUTECONTROL_ID" + "\r\n" +

					"             and RCBP.PRODUCT_LINK_ID = CURRENT_RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"             and RCBP.SIZEDEFINITION_LINK_ID =" + "\r\n" +

					"                 CURRENT_RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +

					"             and RCBP.FINISHINGMETHOD_ID = CURRENT_RCBP.FINISHINGMETHOD_ID" + "\r\n" +

					"             and RCBP.ROUTECONTROLBULKPACKING_ID <>" + "\r\n" +

					"                 CURRENT_RCBP.ROUTECONTROLBULKPACKING_ID" + "\r\n" +

					"             and RCBP.CUSTOMER_LINK_ID = CURRENT_RCBP.CUSTOMER_LINK_ID" + "\r\n" +

					"             and RCBP.SEQUENCENUMBER < CURRENT_RCBP.SEQUENCENUMBER" + "\r\n" +

					"             and RCBP.TYPE = CURRENT_RCBP.TYPE" + "\r\n" +

					"             and RCBP.QUANTITYPACKED is null" + "\r\n" +

					"           order by RCBP.SEQUENCENUMBER)" + "\r\n" +

					"   where ROWNUM <= 1)" + "\r\n" +

					"select CURRENT_RCBP.SEQUENCENUMBER," + "\r\n" +

					"       NEW_RCBP.ROUTECONTROLBULKPACKING_ID," + "\r\n" +

					"       NEW_RCBP.SEQUENCENUMBER" + "\r\n" +

					"  from CURRENT_RCBP, NEW_RCBP";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlBulkPackingID);
			stmt.setInt(2, 1);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				int originalSequenceNumber = rs.getInt(index++);
				long othernRCBP = rs.getLong(index++);
				int otherSequenceNumber = rs.getInt(index);

				// 999 is parked first so the two rows never hold the same number at once. The
				// merge creates numbers from 1 to 100 only, so 999 stays clear of real sequences.
				updateColumn("ROUTECONTROLBULKPACKING", "SEQUENCENUMBER", routeControlBulkPackingID, 999);
				updateColumn("ROUTECONTROLBULKPACKING", "SEQUENCENUMBER", othernRCBP, originalSequenceNumber);
				updateColumn("ROUTECONTROLBULKPACKING", "SEQUENCENUMBER", routeControlBulkPackingID, otherSequenceNumber);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the TYPEOFMERCHANDISE of the row's product. A missing row gives -1, and so does a
	 * failure when the handler returns instead of throwing. A NULL value reads as 0 through
	 * getInt.
	 */
	public int getProductTypeOfMerchandise(long routeControlBulkPackingID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select P.TYPEOFMERCHANDISE" + "\r\n" +

					"  from ROUTECONTROLBULKPACKING RCBP, PRODUCT P" + "\r\n" +

					" where RCBP.ROUTECONTROLBULKPACKING_ID = ?" + "\r\n" +

					"   and P.PRODUCT_ID = RCBP.PRODUCT_LINK_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlBulkPackingID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return -1;
			}

			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Collects every row that shares the route, product and size of the given row, across all
	 * customers, finishing methods, types and departments, with its quantity to pack. Rows are
	 * ordered by packing sequence, group code, product code, size and customer. The inner join on
	 * PRODUCTGROUP drops products without a group, and only SQLException is handled here.
	 */
	public HashMap<Long, Integer> getAllRouteControlBulkPackingIDsForType4(long routeControlBulkPackingID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// keeps the order of the query, the packed quantity is distributed in that order
		HashMap<Long, Integer> routeControlBulkPackingList = new LinkedHashMap<Long, Integer>();

		try {
			String sqlStatement = "select RCBP.ROUTECONTROLBULKPACKING_ID, RCBP.QUANTITYTOBEPACKED" + "\r\n" +

					"  from ROUTECONTROLBULKPACKING RCBP" + "\r\n" +

					"  join PRODUCT P" + "\r\n" +

					"    on P.PRODUCT_ID = RCBP.PRODUCT_LINK_ID" + "\r\n" +

					"  join PRODUCTGROUP PG" + "\r\n" +

					"    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" + "\r\n" +

					"  left outer join PLANTPRODUCTSETTINGS PPS" + "\r\n" +

					"    on PPS.PRODUCT_ID = P.PRODUCT_ID" + "\r\n" +

					" where RCBP.PRODUCT_LINK_ID =" + "\r\n" +

					"       (select ROUTECONTROLBULKPACKING.PRODUCT_LINK_ID" + "\r\n" +

					"          from ROUTECONTROLBULKPACKING" + "\r\n" +

					"         where ROUTECONTROLBULKPACKING.ROUTECONTROLBULKPACKING_ID = ?)" + "\r\n" +

					"   and RCBP.SIZEDEFINITION_LINK_ID =" + "\r\n" +

					"       (select ROUTECONTROLBULKPACKING.SIZEDEFINITION_LINK_ID" + "\r\n" +

					"          from ROUTECONTROLBULKPACKING" + "\r\n" +

					"         where ROUTECONTROLBULKPACKING.ROUTECONTROLBULKPACKING_ID = ?)" + "\r\n" +

					"   and RCBP.ROUTECONTROL_ID =" + "\r\n" +

					"       (select ROUTECONTROLBULKPACKING.ROUTECONTROL_ID" + "\r\n" +

					"          from ROUTECONTROLBULKPACKING" + "\r\n" +

					"         where ROUTECONTROLBULKPACKING.ROUTECONTROLBULKPACKING_ID = ?)" + "\r\n" +

					" order by PPS.PACKINGSEQUENCE," + "\r\n" +

					"          PG.CODE," + "\r\n" +

					"          P.CODE," + "\r\n" +

					"          RCBP.SIZEDEFINITION_LINK_ID," + "\r\n" +

					"          RCBP.CUSTOMER_LINK_ID," + "\r\n" +

					"          P.CODE nulls last";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// The same id fills all three scalar subqueries that look up product, size and route
			// of the given row.
			stmt.setLong(index++, routeControlBulkPackingID);
			stmt.setLong(index++, routeControlBulkPackingID);
			stmt.setLong(index, routeControlBulkPackingID);

			rs = stmt.executeQuery();

			// Each key is a row id and occurs once, so no entry is overwritten and insertion order
			// equals query order.
			while (rs.next()) {
				routeControlBulkPackingList.put(rs.getLong(1), rs.getInt(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControlBulkPackingList;
	}

	/**
	 * Spreads one packed total over the rows in map order. Each row gets up to its own quantity to
	 * pack, and the rows after the total is used up get 0. A total of 5 over rows needing 3, 4 and
	 * 2 writes 3, 2 and 0. With 10 the writes are 3, 4 and 2, and the remaining 1 is not stored.
	 */
	public void shortProductType4B(int quantityPacked, final Map<Long, Integer> routeControlBulkPackingList)
			throws ServerArchipelException {

		// One DTO is reused for every row. shortProduct reads it fully before the next iteration
		// changes it.
		BPAShortageRequestDTO shortageRequestDTO = new BPAShortageRequestDTO();

		for (Map.Entry<Long, Integer> entry : routeControlBulkPackingList.entrySet()) {
			// A remainder exactly equal to the row's need takes the else branch, stores the full
			// need and drops the remainder to 0.
			if (quantityPacked > entry.getValue()) {
				shortageRequestDTO.setQuantityPacked(entry.getValue());
				quantityPacked -= entry.getValue();
			} else {
				shortageRequestDTO.setQuantityPacked(quantityPacked);
				quantityPacked = 0;
			}

			shortageRequestDTO.setRouteControlBulkPackingID(entry.getKey());
			shortProduct(shortageRequestDTO);
		}
	}

	/**
	 * Finds a type 1 row on any route of the plant with the same customer, product, size and
	 * finishing method as the pool item. The row must have no packed quantity (NULL or 0), a route
	 * status other than 3 and an original driving date of today or later. With no ORDER BY, any
	 * one qualifying row may be returned. Returns null when none qualifies.
	 */
	public BPARouteControlBulkPackInfoDTO getFirstRouteForShortedProductType1(UniqueItemPool uip, long plantId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BPARouteControlBulkPackInfoDTO result = null;

		try {
			String sqlStatement = "select R.ROUTECODE, D.DESCRIPTION, RCBP.ROUTECONTROLBULKPACKING_ID" + "\r\n" +
					"  from ROUTECONTROLBULKPACKING RCBP" + "\r\n" +
					"  join ROUTECONTROL RC on RC.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID" + "\r\n" +
					"  join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID" + "\r\n" +
					"  join DAY_DESC D on D.DAY_ID = R.DRIVINGDAY_ID" + "\r\n" +
					"  join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID" + "\r\n" +
					" where RCBP.CUSTOMER_LINK_ID = ?" + "\r\n" +
					"   and RCBP.PRODUCT_LINK_ID = ?" + "\r\n" +
					"   and RCBP.SIZEDEFINITION_LINK_ID = ?" + "\r\n" +
					"   and RCBP.FINISHINGMETHOD_ID = ?" + "\r\n" +
					"   and NVL(RCBP.QUANTITYPACKED, 0) = 0" + "\r\n" +
					"   and RCBP.TYPE = 1" + "\r\n" +
					"   and RCEI.BULKPACKINGSTATUS != 3" + "\r\n" +
					"   and RC.ORIGINALDRIVINGDATE >= ?" + "\r\n" +
					"   and RC.PLANT_ID = ? fetch first 1 row only";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The customer comes from the item's customer product list entry, which must be
			// present, as must product, size and finishing method.
			stmt.setLong(index++, uip.getPlpc().getCustomer().getID());
			stmt.setLong(index++, uip.getProduct().getID());
			stmt.setLong(index++, uip.getSizeDefinition().getID());
			stmt.setLong(index++, uip.getFinishingMethod().getID());
			// Today's server date is the cut-off, so earlier routes are skipped even when still
			// unpacked.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, plantId);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				result = new BPARouteControlBulkPackInfoDTO();
				result.setRouteCode(rs.getString(index++));
				result.setRouteDay(rs.getString(index++));
				result.setBulkPackingLineId(rs.getLong(index));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
}
