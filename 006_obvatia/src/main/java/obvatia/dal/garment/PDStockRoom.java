package obvatia.dal.garment;

import obvatia.bl.garment.DTOPhysicalStockAndReservedStock;
import obvatia.bl.garment.DTOSupplyChainRules;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Stock rooms, the business units they service (STOCKROOMSERVICINGBU) and what they hold (stock definitions per item and their reservations per grade).
 */
@Repository
public class PDStockRoom extends PersistenceDelegate<StockRoom> {

	/**
	 * The column order in TABLE_FIELDS is the order create binds values in and the order
	 * readDataIntoObject reads them in; all three change together. 17 columns, hence
	 * getParams(17).
	 */
	public PDStockRoom() {
		TABLE_FIELDS = "STOCKROOM_ID, CODE, FIXEDSTOCKROOM, NAME, REGISTERPICKINGFORCUSTOMERPOOL, REGISTERPICKINGFORGENERALPOOL, REGISTERPICKINGFORSALESNOTE, REGISTERPICKINGFORSTOCKDELIVER, REGISTERPICKINGFORWORKORDER, VOLUMECHECK, MANAGEDBYBU_ID, REGISTERPICKINGFROMSTOCK, STOCKROOMDEFINEDATLEVEL, STOCKROOMISNOTOFPLPC, USEWORKORDERPICKING, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STOCKROOM (" + TABLE_FIELDS + ") values (" + getParams(17) + ")";
		LOAD = "select " + TABLE_FIELDS + " from STOCKROOM where STOCKROOM_ID = ?";
		// The 16 set columns are bound first and STOCKROOM_ID last, which is why store passes
		// obj.getID() at the end.
		STORE = "update STOCKROOM set CODE = ?, FIXEDSTOCKROOM = ?, NAME = ?, REGISTERPICKINGFORCUSTOMERPOOL = ?, REGISTERPICKINGFORGENERALPOOL = ?, REGISTERPICKINGFORSALESNOTE = ?, REGISTERPICKINGFORSTOCKDELIVER = ?, REGISTERPICKINGFORWORKORDER = ?, VOLUMECHECK = ?, MANAGEDBYBU_ID = ?, REGISTERPICKINGFROMSTOCK = ?, STOCKROOMDEFINEDATLEVEL = ?, STOCKROOMISNOTOFPLPC = ?, USEWORKORDERPICKING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOM_ID = ?";
		REMOVE = "delete from STOCKROOM where STOCKROOM_ID = ?";
		TABLENAME = "STOCKROOM";
	}

	@Override
	public long create(PreparedStatement stmt, StockRoom obj, long sysUserID) throws Exception {
		// The ID is assigned to obj before binding, so it is the first value of the insert and
		// what create returns.
		obj.setID(getTableNextID(Transaction.getConnection(), "STOCKROOM"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.isFixedStockroom(), obj.getName(), obj.isRegisterPickingForCustomerPool(), obj.isRegisterPickingForGeneralPool(), obj.isRegisterPickingForSalesNote(), obj.isRegisterPickingForStockDeliver(), obj.isRegisterPickingForWorkorder(), obj.isVolumeCheck(), PDRowSupport.id(obj.getManagedByBU()), obj.isRegisterPickingFromStock(), obj.getStockroomDefinedAtLevel(), obj.isStockroomIsNotOfPLPC(), obj.isUseWorkorderPicking(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockRoom obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.isFixedStockroom(), obj.getName(), obj.isRegisterPickingForCustomerPool(), obj.isRegisterPickingForGeneralPool(), obj.isRegisterPickingForSalesNote(), obj.isRegisterPickingForStockDeliver(), obj.isRegisterPickingForWorkorder(), obj.isVolumeCheck(), PDRowSupport.id(obj.getManagedByBU()), obj.isRegisterPickingFromStock(), obj.getStockroomDefinedAtLevel(), obj.isStockroomIsNotOfPLPC(), obj.isUseWorkorderPicking(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the stock room does not exist; it raises the same exception
		// loadInfo raises when no row is found.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockRoom obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StockRoom obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setFixedStockroom("Y".equals(rs.getString(idx++)));
		obj.setName(rs.getString(idx++));
		obj.setRegisterPickingForCustomerPool("Y".equals(rs.getString(idx++)));
		obj.setRegisterPickingForGeneralPool("Y".equals(rs.getString(idx++)));
		obj.setRegisterPickingForSalesNote("Y".equals(rs.getString(idx++)));
		obj.setRegisterPickingForStockDeliver("Y".equals(rs.getString(idx++)));
		obj.setRegisterPickingForWorkorder("Y".equals(rs.getString(idx++)));
		obj.setVolumeCheck("Y".equals(rs.getString(idx++)));
		obj.setManagedByBU(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setRegisterPickingFromStock("Y".equals(rs.getString(idx++)));
		obj.setStockroomDefinedAtLevel(rs.getInt(idx++));
		obj.setStockroomIsNotOfPLPC("Y".equals(rs.getString(idx++)));
		obj.setUseWorkorderPicking("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<StockRoom> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria selects all stock rooms; variables are bound only when a where clause
		// was built.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<StockRoom> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from STOCKROOM" + (where == null ? "" : " where " + where) + " order by STOCKROOM_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					StockRoom obj = new StockRoom();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Errors go to the server exception handler; the statement is still closed in finally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	private static final String SRPG_OF_ITEM = " from STOCKRESERVATIONPERGRADE SRPG join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID";

	/**
	 * The quantity available on stock for the product size: in the preferred stock room (when >
	 * 0) or in the stock rooms servicing the current business unit, of the customer's own stock
	 * when customerOwned, else of the general stock; non-unique stock only when onlyNonUnique.
	 * Reserved quantities are taken off.
	 */
	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique,
			boolean addModif, boolean isBillToCustomer, long preferredStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException {
		// With 10 non-unique, 3 non-unique reserved, 4 unique items, 1 unique reserved and 2
		// unique-with-modifications reserved: onlyNonUnique gives 7, otherwise 8, or 10 when
		// addModif.
		String available = onlyNonUnique ? "SRPG.QTYNONUNIQUE - SRPG.QTYNONUNIQUERESERVED"
				: "SRPG.QTYNONUNIQUE - SRPG.QTYNONUNIQUERESERVED + coalesce((select count(*) from UNIQUEITEMFIXEDINFO UIFI where UIFI.STOCKRESERVATIONPERGRADE_ID"
						+ " = SRPG.STOCKRESERVATIONPERGRADE_ID), 0) - SRPG.QTYUNIQUERESERVED" + (addModif ? "" : " - SRPG.QTYUNIQUEWIITHMODIFRESERVED");
		// Placeholders are bound in order: customerOwned twice (the customer is checked only for
		// own stock), priority twice (<= 0 takes every grade, otherwise grades with PRIORITY up to
		// it), preferredStockroomID twice (> 0 restricts to that stock room, otherwise the rooms
		// servicing the current business unit). No matching rows give 0.
		return BillingSql.longValue("select coalesce(sum(" + available + "), 0)" + SRPG_OF_ITEM + " join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRPG.QUALITYGRADE_ID"
				+ " where SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SDI.CUSTOMEROWNED = ? and (? = 'N' or SDI.CUSTOMER_ID = ?) and (? <= 0 or QG.PRIORITY <= ?)"
				+ " and (SDI.STOCKROOM_ID = ? or (? <= 0 and SDI.STOCKROOM_ID in (select STOCKROOM_ID from STOCKROOMSERVICINGBU where BUSINESSUNIT_ID = ?)))",
				productID, sizeDefinitionID, customerOwned, customerOwned, customerID, priority, priority, preferredStockroomID, preferredStockroomID,
				PDRowSupport.currentBusinessUnitID());
	}

	/** Whether picking is registered for the stock of the reservation's stock room. */
	public boolean isStockRegisterPicking(long stockReservationPerGradeID) throws ServerArchipelException {
		// False also when the reservation does not exist.
		return BillingSql.exists("select 1" + SRPG_OF_ITEM + " join STOCKROOM SR on SR.STOCKROOM_ID = SDI.STOCKROOM_ID where SRPG.STOCKRESERVATIONPERGRADE_ID = ?"
				+ " and SR.REGISTERPICKINGFROMSTOCK = 'Y'", stockReservationPerGradeID);
	}

	/** The supply chain rules of the stock room per grade category. */
	public HashMap<Integer, DTOSupplyChainRules> getSupplyChainPerGradeCategory(long stockRoomID) throws ServerArchipelException {
		HashMap<Integer, DTOSupplyChainRules> rules = new HashMap<>();
		// Supplier IDs that are null in the table read as 0.
		for (DTOSupplyChainRules rule : BillingSql.list("select GRADECATEGORY, PREFERREDEXTERNALSUPPLIER_ID, PREFERREDINTERNALSUPPLIER_ID from STOCKROOMSUPPLYCHAIN"
				+ " where STOCKROOM_ID = ?", rs -> {
					DTOSupplyChainRules r = new DTOSupplyChainRules();
					r.setGradeCategory(rs.getInt(1));
					r.setPreferredExternalSupplierID(rs.getLong(2));
					r.setPreferredInternalSupplierID(rs.getLong(3));
					return r;
				}, stockRoomID)) {
			// Keyed by grade category; when one category has several rows, a later row replaces an
			// earlier one in the map.
			rules.put(rule.getGradeCategory(), rule);
		}
		return rules;
	}

	/** The stock room with the highest priority (lowest number) servicing the business unit, or null. */
	public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException {
		// Rows are ordered by ascending PRIORITY and the first is taken, so the lowest number
		// wins; the select must list TABLE_FIELDS in order for read.
		return BillingSql.first("select " + getTableFields("SR") + " from STOCKROOM SR join STOCKROOMSERVICINGBU SRBU on SRBU.STOCKROOM_ID = SR.STOCKROOM_ID"
				+ " where SRBU.BUSINESSUNIT_ID = ? order by SRBU.PRIORITY", this::read, businessUnitID);
	}

	/** The stock type of the location's stock room (its code), or null. */
	public String getStockType(long stockRoomLocationID) throws ServerArchipelException {
		return BillingSql.stringValue("select SR.STOCKTYPE from STOCKROOM SR join STOCKROOMLOCATION SRL on SRL.STOCKROOM_ID = SR.STOCKROOM_ID where SRL.STOCKROOMLOCATION_ID = ?",
				stockRoomLocationID);
	}

	public boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from STOCKROOMSERVICINGBU where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?", stockRoomID, businessUnitID);
	}

	/**
	 * The stock room the customer's product size is delivered from: the customer's product list
	 * line (with the finishing method when > 0) when checkExistingPLPC, else the reason code's
	 * stock room (when > 0), else the stock room of the customer's business unit; null when none.
	 */
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID,
			boolean checkExistingPLPC) throws ServerArchipelException {
		// Passing -1 skips the business-unit step of the overload.
		return getDefaultStockroomForPLPC(customerID, productID, sizeDefinitionID, finishingMethodID, reasonCodeID, checkExistingPLPC, -1);
	}

	/**
	 * As above; the last choice is the first stock room servicing the business unit (when
	 * businessUnitID > 0) instead of the customer's business unit.
	 */
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID,
			boolean checkExistingPLPC, long businessUnitID) throws ServerArchipelException {
		// Each step runs only while no stock room was found (id <= 0).
		long id = -1;
		if (checkExistingPLPC) {
			// Several matching product list lines give the highest stock room ID; a
			// finishingMethodID <= 0 ignores the finishing method.
			id = BillingSql.longValue("select max(DEFAULTSTOCKROOM_ID) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
					+ " and (? <= 0 or FINISHINGMETHOD_ID = ?)", customerID, productID, sizeDefinitionID, finishingMethodID, finishingMethodID);
		}
		if (id <= 0 && reasonCodeID > 0) {
			id = BillingSql.longValue("select STOCKROOM_ID from REASONCODE where REASONCODE_ID = ?", reasonCodeID);
		}
		if (id <= 0 && businessUnitID > 0) {
			// The lowest PRIORITY number wins; among equal priorities, the lowest stock room ID.
			id = BillingSql.longValue("select min(SRBU.STOCKROOM_ID) from STOCKROOMSERVICINGBU SRBU where SRBU.BUSINESSUNIT_ID = ?"
					+ " and SRBU.PRIORITY = (select min(X.PRIORITY) from STOCKROOMSERVICINGBU X where X.BUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID)", businessUnitID);
		}
		if (id <= 0) {
			// Still reached when businessUnitID > 0 but the business unit step found nothing.
			id = BillingSql.longValue("select min(SRBU.STOCKROOM_ID) from STOCKROOMSERVICINGBU SRBU join CUSTOMER C on C.DEFAULTBUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID"
					+ " where C.CUSTOMER_ID = ? and SRBU.PRIORITY = (select min(X.PRIORITY) from STOCKROOMSERVICINGBU X where X.BUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID)", customerID);
		}
		// Only ID, code and name are filled in the returned stock room.
		return id > 0 ? getCodeAndName(id) : null;
	}

	/** The stock rooms servicing the business unit (only fixed ones / only those for emblems when asked), by code. */
	public ArrayList<StockRoom> getAllStockRoomsServicedByBUForCombo(BusinessUnit businessUnit, boolean onlyFixed, boolean onlyForEmblems) throws ServerArchipelException {
		// businessUnit must not be null; its ID is read for the binding.
		return BillingSql.list("select " + getTableFields("SR") + " from STOCKROOM SR join STOCKROOMSERVICINGBU SRBU on SRBU.STOCKROOM_ID = SR.STOCKROOM_ID"
				+ " where SRBU.BUSINESSUNIT_ID = ?" + (onlyFixed ? " and SR.FIXEDSTOCKROOM = 'Y'" : "") + (onlyForEmblems ? " and SRBU.FOREMBLEMS = 'Y'" : "")
				+ " order by SR.CODE", this::read, businessUnit.getID());
	}

	/** The business unit that manages the stock room, with code and description, or null. */
	public DTOBusinessUnit getManagedByBUForStockRoom(long stockRoomID) throws ServerArchipelException {
		return BillingSql.first("select BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION from BUSINESSUNIT BU join STOCKROOM SR on SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID"
				+ " where SR.STOCKROOM_ID = ?", rs -> {
					DTOBusinessUnit bu = new DTOBusinessUnit();
					bu.setID(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
					return bu;
				}, stockRoomID);
	}

	/**
	 * The items on stock at the standard location: non-unique quantity plus unique items (of the
	 * product and size when > 0, of the customer's own stock when customerOwned and customerID > 0).
	 */
	public long getActualStockPerStandardLocation(long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException {
		// Unlike getPhysicalAndReservedStock, this counts unique items with modifications as well.
		// Customer filtering applies only when customerOwned and customerID > 0; otherwise every
		// owner's stock at the location counts.
		return BillingSql.longValue("select coalesce(sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE), 0) from STOCKQUANTITY SQ join STOCKRESERVATIONPERGRADE SRPG"
				+ " on SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID"
				+ " where SQ.STOCKROOMLOCATION_ID = ? and (? <= 0 or SDI.PRODUCT_ID = ?) and (? = 'N' or SDI.CUSTOMER_ID = ?)", stockRoomLocationID, productID, productID,
				customerOwned && customerID > 0, customerID);
	}

	/**
	 * Fills the items on stock of each location of the list (of the product when > 0; of the own
	 * stock of the related customer when customerOwned is "Y"); returns the list.
	 */
	public List<StockRoomLocation> getActualStockPerStandardLocation(List<StockRoomLocation> locations, long productID, String customerOwned, long customerRelatedID,
			long stockRoomID) throws ServerArchipelException {
		// One query per location; the given list's objects are updated and the same list is
		// returned.
		for (StockRoomLocation location : locations) {
			location.setNoOfItemsStocked(getActualStockPerStandardLocation(location.getID(), productID, "Y".equals(customerOwned), customerRelatedID));
		}
		return locations;
	}

	/**
	 * The stock of the line's product and size in the grade it asks in the stock room (of the
	 * customer's own stock when customerOwned): on stock (non-unique and unique items) and reserved.
	 */
	public DTOPhysicalStockAndReservedStock getPhysicalAndReservedStock(long customerID, boolean customerOwned, WorkOrderLine wol, long stockRoomID)
			throws ServerArchipelException {
		// Physical stock sums, per reservation row, its STOCKQUANTITY unique and non-unique
		// quantities. Reserved stock leaves out unique items reserved with modifications. Both are
		// 0 when nothing matches.
		DTOPhysicalStockAndReservedStock dto = BillingSql.first("select coalesce(sum((select coalesce(sum(SQ.QTYUNIQUE + SQ.QTYNONUNIQUE), 0) from STOCKQUANTITY SQ"
				+ " where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID)), 0), coalesce(sum(SRG.QTYUNIQUERESERVED + SRG.QTYNONUNIQUERESERVED), 0)"
				+ " from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID"
				+ " where SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SDI.CUSTOMEROWNED = ? and (? <= 0 or SDI.CUSTOMER_ID = ?)"
				+ " and (? <= 0 or SRG.QUALITYGRADE_ID = ?)", rs -> {
					DTOPhysicalStockAndReservedStock stock = new DTOPhysicalStockAndReservedStock();
					stock.setPhysicalStock(rs.getLong(1));
					stock.setReservedStock(rs.getLong(2));
					return stock;
				}, stockRoomID, wol.getProduct().getID(), wol.getSizeDefinition().getID(), customerOwned, customerID, customerID,
				wol.getRequestedGrade() == null ? -1L : wol.getRequestedGrade().getID(), wol.getRequestedGrade() == null ? -1L : wol.getRequestedGrade().getID());
		return dto;
	}

	/** The stock room with code and name only, or null. */
	public StockRoom getCodeAndName(long stockRoomID) throws ServerArchipelException {
		return BillingSql.first("select STOCKROOM_ID, CODE, NAME from STOCKROOM where STOCKROOM_ID = ?", rs -> {
			StockRoom sr = new StockRoom(rs.getLong(1));
			sr.setCode(rs.getString(2));
			sr.setName(rs.getString(3));
			return sr;
		}, stockRoomID);
	}

	/** The stock room the customer's orders are placed on (ORDERINGSTOCKROOM_ID of the customer), or null. */
	public StockRoom getOrderingStockRoomForCustomer(long customerID) throws ServerArchipelException {
		long id = BillingSql.longValue("select ORDERINGSTOCKROOM_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
		// A customer without an ordering stock room (id <= 0) gives null.
		return id > 0 ? getCodeAndName(id) : null;
	}

	/** @return the plant of the business unit that manages the stock room, -1 when unknown */
	public long getPlantForStockroom(long stockRoomID) throws ServerArchipelException {
		long id = BillingSql.longValue("select BU.PLANT_ID from BUSINESSUNIT BU join STOCKROOM SR on SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID where SR.STOCKROOM_ID = ?", stockRoomID);
		// Any ID <= 0 is returned as -1.
		return id > 0 ? id : -1;
	}

	/**
	 * Row mapper for selects listing TABLE_FIELDS from the first column.
	 */
	private StockRoom read(ResultSet rs) throws SQLException {
		StockRoom obj = new StockRoom();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
