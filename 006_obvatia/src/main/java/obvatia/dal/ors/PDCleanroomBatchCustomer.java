/*
 * Maps CLEANROOMBATCHCUSTOMER rows, each tying a distribution point to a batch with a delivery
 * date, route and required sterilization date, and finds them for delivery and scanning. create,
 * store and loadInfo bind and read the eight TABLE_FIELDS columns in one order; readDataIntoObject
 * serves loadInfo, getCollection and the private read mapper. The two delivery queries share the
 * DELIVERY prefix and the readDelivery mapper, and both skip closed customers. The remaining
 * lookups find one customer by point, route and date, by unique item, or by pool item attributes.
 */
package obvatia.dal.ors;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CRBCustomerStatus;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The customers (distribution points) of a cleanroom batch with their delivery date and route.
 */
@Repository
public class PDCleanroomBatchCustomer extends PersistenceDelegate<CleanroomBatchCustomer> {

	public PDCleanroomBatchCustomer() {
		TABLE_FIELDS = "CLEANROOMBATCHCUSTOMER_ID, DELIVERYDATE, ROUTE_ID, CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP";
		// The 8 passed to getParams matches the eight columns of TABLE_FIELDS.
		CREATE = "insert into CLEANROOMBATCHCUSTOMER (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ?";
		STORE = "update CLEANROOMBATCHCUSTOMER set DELIVERYDATE = ?, ROUTE_ID = ?, CLEANROOMBATCH_ID = ?, DISTRIBUTIONPOINT_ID = ?, REQUIREDSTERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCUSTOMER_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ?";
		TABLENAME = "CLEANROOMBATCHCUSTOMER";
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchCustomer obj, long sysUserID) throws Exception {
		// The ID is assigned before binding so that it fills the first column and is returned.
		obj.setID(getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCUSTOMER"));
		// Values follow the CREATE column order, with route, batch and distribution point stored
		// as IDs.
		BillingSql.bind(stmt, obj.getID(), obj.getDeliveryDate(), PDRowSupport.id(obj.getDeliveryRoute()), PDRowSupport.id(obj.getCleanroomBatch()), PDRowSupport.id(obj.getDistributionPoint()), obj.getRequiredSterilizationDate(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchCustomer obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getDeliveryDate(), PDRowSupport.id(obj.getDeliveryRoute()), PDRowSupport.id(obj.getCleanroomBatch()), PDRowSupport.id(obj.getDistributionPoint()), obj.getRequiredSterilizationDate(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that matches no row raises the 1403 error.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchCustomer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CleanroomBatchCustomer obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// Delivery and sterilization dates are read as dates only, without a time part.
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setDeliveryRoute(PDRowSupport.ref(rs, idx++, Route::new));
		obj.setCleanroomBatch(PDRowSupport.ref(rs, idx++, CleanroomBatch::new));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setRequiredSterilizationDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<CleanroomBatchCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria mean that no where clause is added and all rows are read.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<CleanroomBatchCustomer> list = new ArrayList<>();
		try {
			// Sorting by ID keeps the order stable.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CLEANROOMBATCHCUSTOMER" + (where == null ? "" : " where " + where) + " order by CLEANROOMBATCHCUSTOMER_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					CleanroomBatchCustomer obj = new CleanroomBatchCustomer();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Errors go to the handler; if it returns, the list as filled so far is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement is closed; the connection from Transaction is not.
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * The prefix ends in "where " so each caller appends its own condition, and readDelivery reads
	 * these five columns by position.
	 */
	private static final String DELIVERY = "select CRBC.CLEANROOMBATCHCUSTOMER_ID, CRBC.CLEANROOMBATCH_ID, CRBC.DELIVERYDATE, CRBC.DISTRIBUTIONPOINT_ID, CRBC.ROUTE_ID"
			+ " from CLEANROOMBATCHCUSTOMER CRBC where ";

	/**
	 * The customers of the batch that are not closed, with delivery date and route.
	 */
	public List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException {
		// "<>" alone would drop rows whose status is NULL, because the comparison is unknown; the
		// "is null" test keeps customers that have no status.
		return BillingSql.list(DELIVERY + "CRBC.CLEANROOMBATCH_ID = ? and (CRBC.CRBCUSTOMERSTATUS is null or CRBC.CRBCUSTOMERSTATUS <> ?)"
				+ " order by CRBC.DELIVERYDATE", this::readDelivery, cleanroomBatchID, CRBCustomerStatus.CLOSED.get());
	}

	/**
	 * The batch customers of the distribution point for the delivery date that are not closed.
	 */
	public List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatchList(long distributionPointID, Date deliveryDate) throws ServerArchipelException {
		// This is the same filter as above, but for a distribution point and a delivery date, and
		// the results are sorted by batch.
		return BillingSql.list(DELIVERY + "CRBC.DISTRIBUTIONPOINT_ID = ? and CRBC.DELIVERYDATE = ? and (CRBC.CRBCUSTOMERSTATUS is null or CRBC.CRBCUSTOMERSTATUS <> ?)"
				+ " order by CRBC.CLEANROOMBATCH_ID", this::readDelivery, distributionPointID, deliveryDate, CRBCustomerStatus.CLOSED.get());
	}

	private DTOPackingNoteForCleanroomBatch readDelivery(ResultSet rs) throws SQLException {
		// Batch and distribution point are built directly from their IDs, while the route goes
		// through PDRowSupport.ref.
		CleanroomBatchCustomer customer = new CleanroomBatchCustomer(rs.getLong(1));
		customer.setCleanroomBatch(new CleanroomBatch(rs.getLong(2)));
		customer.setDeliveryDate(rs.getDate(3));
		customer.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
		customer.setDeliveryRoute(PDRowSupport.ref(rs, 5, Route::new));
		// The DTO's ID is the batch customer ID, and column 4 is read again to build the
		// DistributionPointLink.
		DTOPackingNoteForCleanroomBatch dto = new DTOPackingNoteForCleanroomBatch(customer.getID());
		dto.setCleanroomBatchCustomer(customer);
		dto.setDeliveryDate(customer.getDeliveryDate());
		dto.setDistributionPointLink(new DistributionPointLink(rs.getLong(4)));
		dto.setRouteForDeliveryDate(customer.getDeliveryRoute());
		return dto;
	}

	/**
	 * The batch customer of the distribution point in the batch for the route and delivery date, or
	 * null.
	 */
	public CleanroomBatchCustomer getCleanroomBatchCustomer(long distributionPointID, long cleanroomBatchID, long routeID, long deliveryDate) throws ServerArchipelException {
		// The long is taken as milliseconds for java.sql.Date.
		return getCleanroomBatchCustomer(distributionPointID, cleanroomBatchID, routeID, new Date(deliveryDate));
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer(long distributionPointID, long cleanroomBatchID, long routeID, Date deliveryDate) throws ServerArchipelException {
		// A routeID above 0 must match ROUTE_ID; 0 or below also accepts rows without a route, so
		// routeID 0 finds a customer with no route.
		return BillingSql.first("select " + getTableFields() + " from CLEANROOMBATCHCUSTOMER where DISTRIBUTIONPOINT_ID = ? and CLEANROOMBATCH_ID = ?"
				+ " and (ROUTE_ID = ? or (ROUTE_ID is null and ? <= 0)) and DELIVERYDATE = ?", this::read,
				distributionPointID, cleanroomBatchID, routeID, routeID, deliveryDate);
	}

	/**
	 * The batch customer the unique item is in within the batch, or null.
	 */
	public CleanroomBatchCustomer getCleanroomBatchCustomerByUiId(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException {
		// If the item sits in several customers of the batch, first returns only one of them.
		return BillingSql.first("select " + getTableFields("C") + " from CLEANROOMBATCHCUSTOMER C"
				+ " join CLEANROOMBATCHCONTENT CRBC on CRBC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID"
				+ " where CRBC.UNIQUEITEM_ID = ? and C.CLEANROOMBATCH_ID = ?", this::read, uniqueItemID, cleanroomBatchID);
	}

	/**
	 * The batch customer of the distribution point in the batch that already holds a pool item of
	 * the same product, finishing method and size in the container, or null.
	 */
	public CleanroomBatchCustomer getCleanroombatchCustomerForPoolItem(long cleanroomBatchID, long distributionPointID, long productID,
			long finishingMethodID, long sizeDefinitionID, String container) throws ServerArchipelException {
		// "CUSTOMERCONTAINER = ?" never matches when container is null, so the second test matches
		// rows without a container in that case; distinct removes the repeats that the item joins
		// produce.
		return BillingSql.first("select distinct " + getTableFields("C") + " from CLEANROOMBATCHCUSTOMER C"
				+ " join CLEANROOMBATCHCONTENT CRBC on CRBC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID"
				+ " join UNIQUEITEM UI on UI.UNIQUEITEM_ID = CRBC.UNIQUEITEM_ID"
				+ " where C.CLEANROOMBATCH_ID = ? and C.DISTRIBUTIONPOINT_ID = ? and UI.PRODUCT_ID = ? and UI.FINISHINGMETHOD_ID = ?"
				+ " and UI.SIZEDEFINITION_ID = ? and (CRBC.CUSTOMERCONTAINER = ? or (CRBC.CUSTOMERCONTAINER is null and ? is null))", this::read,
				cleanroomBatchID, distributionPointID, productID, finishingMethodID, sizeDefinitionID, container, container);
	}

	/**
	 * This mapper expects the TABLE_FIELDS columns to start at position 1.
	 */
	private CleanroomBatchCustomer read(ResultSet rs) throws SQLException {
		CleanroomBatchCustomer customer = new CleanroomBatchCustomer();
		readDataIntoObject(rs, customer, 1);
		return customer;
	}
}
