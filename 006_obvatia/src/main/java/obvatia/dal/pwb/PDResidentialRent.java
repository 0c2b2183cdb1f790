/*
 * Persists the customer's rent lines in RESIDENTIALRENT (product, size, finishing method, business
 * unit, quantity and an active period) and derives client rent adjustments from them. The CRUD
 * methods fill the PersistenceDelegate statements in one fixed column order, while the list
 * queries share the ACTIVE clause to pick the lines valid on a date and narrow step by step from
 * product to size to finishing method. moveRentForCustomer writes CLIENTRENTADJUSTMENT rows
 * through addAdjustment, reading the client's current totals and the new customer's start
 * quantities from loadResidentialRentForNewClient.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The products, sizes and finishing methods a customer rents to its clients, with the quantity a new client starts with.
 */
@Repository
public class PDResidentialRent extends PersistenceDelegate<ResidentialRent> {

	public PDResidentialRent() {
		// Eleven columns, ID first and SYSTEMUSER_ID and TIMESTAMP last; create, store and
		// readDataIntoObject follow this order.
		TABLE_FIELDS = "RESIDENTIALRENT_ID, CUSTOMER_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, QUANTITY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into RESIDENTIALRENT (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from RESIDENTIALRENT where RESIDENTIALRENT_ID = ?";
		STORE = "update RESIDENTIALRENT set CUSTOMER_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, BUSINESSUNIT_ID = ?, QUANTITY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDENTIALRENT_ID = ?";
		REMOVE = "delete from RESIDENTIALRENT where RESIDENTIALRENT_ID = ?";
		TABLENAME = "RESIDENTIALRENT";
	}

	@Override
	public long create(PreparedStatement stmt, ResidentialRent obj, long sysUserID) throws Exception {
		// The ID is set on the object before the insert, so the returned ID and the object agree.
		obj.setID(getTableNextID(Transaction.getConnection(), "RESIDENTIALRENT"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizedefinition()), PDRowSupport.id(obj.getBusinessUnit()), obj.getQuantity(), obj.getDateActive(), obj.getDateInactive(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ResidentialRent obj, long sysUserID) throws Exception {
		// Bound in STORE's order, with the ID last for the where clause; the user is the sysUserID
		// argument.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizedefinition()), PDRowSupport.id(obj.getBusinessUnit()), obj.getQuantity(), obj.getDateActive(), obj.getDateInactive(), sysUserID, PDRowSupport.now(), obj.getID());
		// No row updated means the ID does not exist, reported as an SQLException with code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidentialRent obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is reported the same way as in store.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ResidentialRent obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizedefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		// getInt gives 0 for a NULL quantity; getDate gives null for an open DATEACTIVE or
		// DATEINACTIVE.
		obj.setQuantity(rs.getInt(idx++));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * A line counts on date d when DATEACTIVE is empty or on or before d and DATEINACTIVE is empty
	 * or after d; the end is exclusive, so a line with DATEINACTIVE equal to d no longer counts on
	 * d. It takes three values: customer, date, date.
	 */
	private static final String ACTIVE = " where CUSTOMER_ID = ? and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)";

	public void updateResidentialRentBU(long customerID, long fromBusinessUnitID, long toBusinessUnitID) throws ServerArchipelException {
		// Moves every line of the customer at the source business unit to the target one and
		// stamps user and time; lines at other business units are left as they are.
		BillingSql.update("update RESIDENTIALRENT set BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and BUSINESSUNIT_ID = ?",
				toBusinessUnitID, getSysUserID(), PDRowSupport.now(), customerID, fromBusinessUnitID);
	}

	/** The rent a new client starts with on the date: one adjustment per rented product line. */
	public ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, Date date) throws ServerArchipelException {
		// One view per active line, ordered by product and size.
		return BillingSql.list("select RESIDENTIALRENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY from RESIDENTIALRENT" + ACTIVE
				+ " order by PRODUCT_ID, SIZEDEFINITION_ID", rs -> {
					// The views are built with ID -1 and all carry the requested date as their
					// adjustment date.
					ClientRentAdjustmentView view = new ClientRentAdjustmentView(-1);
					view.setProduct(new Product(rs.getLong(2)));
					view.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
					view.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
					view.setQuantity(rs.getInt(5));
					view.setAdjustmentDate(date);
					return view;
				}, customerID, date, date);
	}

	public ArrayList<Product> loadResidentialRentProducts(long customerID, Date date) throws ServerArchipelException {
		// The replace prefixes only the first column after where, giving R.CUSTOMER_ID; distinct
		// yields each product once although it may have several size and finishing method lines.
		return BillingSql.list("select distinct R.PRODUCT_ID, P.CODE from RESIDENTIALRENT R join PRODUCT P on P.PRODUCT_ID = R.PRODUCT_ID" + ACTIVE.replace(" where ", " where R.")
				+ " order by P.CODE", rs -> {
					Product product = new Product(rs.getLong(1));
					product.setCode(rs.getString(2));
					return product;
				}, customerID, date, date);
	}

	public ArrayList<SizeDefinition> loadResidentialRentSizeDefinitionsForProduct(long customerID, Date date, long productID) throws ServerArchipelException {
		// Sizes of one product among the active lines; values are bound as customer, date, date,
		// then product.
		return BillingSql.list("select distinct R.SIZEDEFINITION_ID, S.CODE from RESIDENTIALRENT R join SIZEDEFINITION S on S.SIZEDEFINITION_ID = R.SIZEDEFINITION_ID"
				+ ACTIVE.replace(" where ", " where R.") + " and R.PRODUCT_ID = ? order by S.CODE", rs -> {
					SizeDefinition size = new SizeDefinition(rs.getLong(1));
					size.setCode(rs.getString(2));
					return size;
				}, customerID, date, date, productID);
	}

	public ArrayList<FinishingMethod> loadResidentialRentFinMethodsForProductAndSize(long customerID, Date date, long productID, long sizeDefinitionID)
			throws ServerArchipelException {
		// Finishing methods of one product and size among the active lines; the two extra values
		// follow the three of ACTIVE.
		return BillingSql.list("select distinct R.FINISHINGMETHOD_ID, F.CODE from RESIDENTIALRENT R join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = R.FINISHINGMETHOD_ID"
				+ ACTIVE.replace(" where ", " where R.") + " and R.PRODUCT_ID = ? and R.SIZEDEFINITION_ID = ? order by F.CODE", rs -> {
					FinishingMethod fm = new FinishingMethod(rs.getLong(1));
					fm.setCode(rs.getString(2));
					return fm;
				}, customerID, date, date, productID, sizeDefinitionID);
	}

	/** Whether the customer rents the line (onlyActive: today). */
	public boolean hasResidentialRent(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean onlyActive) throws ServerArchipelException {
		// Today comes from LocalDate.now() in the JVM's default time zone.
		Date today = Date.valueOf(LocalDate.now());
		return BillingSql.exists("select 1 from RESIDENTIALRENT where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?"
				+ (onlyActive ? " and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)" : ""),
				onlyActive ? new Object[] { customerID, productID, sizeDefinitionID, finishingMethodID, today, today }
						: new Object[] { customerID, productID, sizeDefinitionID, finishingMethodID });
	}

	/** Whether the customer has a residential rent price for the line. */
	public boolean hasResidentialRentPrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// A price row with no size or no finishing method matches any size or finishing method of
		// the product.
		return BillingSql.exists("select 1 from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null)"
				+ " and (FINISHINGMETHOD_ID = ? or FINISHINGMETHOD_ID is null)", customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * Books the rent of a client that moves to another customer as adjustments of today with the
	 * reason: type 2 or 3 ends the rent the client has (per line, its current quantity taken off),
	 * type 1 or 3 starts the new customer's rent (its start quantities).
	 */
	public void moveRentForCustomer(long toCustomerID, long fromClientID, long clientID, long reasonCodeID, int type) throws ServerArchipelException {
		// Type 1 only starts the new rent, 2 only ends the current one, 3 does both, and any other
		// value books nothing.
		Date today = Date.valueOf(LocalDate.now());
		if (type == 2 || type == 3) {
			// Current totals are summed per line from the adjustments of fromClientID, and lines
			// that net to zero are skipped; adjustments of +10 and -3 give 7, so -7 is booked.
			List<long[]> current = BillingSql.list("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, sum(QUANTITY) from CLIENTRENTADJUSTMENT where CLIENT_ID = ?"
					+ " group by PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID having sum(QUANTITY) <> 0",
					rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) }, fromClientID);
			for (long[] line : current) {
				// The negated total is booked on clientID, not on fromClientID, and the long sum
				// is cast to int.
				addAdjustment(clientID, line[0], line[1], line[2], (int) -line[3], today, reasonCodeID);
			}
		}
		if (type == 1 || type == 3) {
			// Start quantities are the new customer's lines that are active today.
			for (ClientRentAdjustmentView view : loadResidentialRentForNewClient(toCustomerID, today)) {
				addAdjustment(clientID, view.getProduct().getID(), view.getSizeDefinition().getID(), view.getFinishingMethod().getID(), view.getQuantity(), today,
						reasonCodeID);
			}
		}
	}

	private void addAdjustment(long clientID, long productID, long sizeDefinitionID, long finishingMethodID, int quantity, Date date, long reasonCodeID)
			throws ServerArchipelException {
		// The ID comes from the sequence, not from getTableNextID; a reason code of 0 or less is
		// stored as NULL.
		BillingSql.update("insert into CLIENTRENTADJUSTMENT (CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, ADJUSTMENTDATE,"
				+ " REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP) values (SEQ_CLIENTRENTADJUSTMENT.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?)", clientID, productID, sizeDefinitionID,
				finishingMethodID, quantity, date, reasonCodeID > 0 ? reasonCodeID : null, getSysUserID(), PDRowSupport.now());
	}
}
