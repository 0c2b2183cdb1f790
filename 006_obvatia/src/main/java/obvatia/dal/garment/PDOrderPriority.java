/*
 * Persists order priorities in ORDERPRIORITY together with their descriptions, which
 * DescriptionObjectPDHelper keeps in ORDERPRIORITY_DESC. The helper is injected and bound to that
 * table in initialize. It is then written after each insert or update and read after each load,
 * keyed by the priority's ID. The order type enum is stored as its integer value and mapped back
 * by orderType. Lookups return the default priority of an order type and the active priorities in
 * sequence order.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Priorities orders (e.g. work orders) can have; one per order type is the default.
 */
@Repository
public class PDOrderPriority extends PersistenceDelegate<OrderPriority> {

	/**
	 * Shared helper for the description rows; initialize binds it to ORDERPRIORITY_DESC before any
	 * create, store or loadInfo uses it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDOrderPriority(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "ORDERPRIORITY_ID, ACTIVE, CODE, PRIORITYCODE, PRIORITYCOLOR, SEQUENCENUMBER, ORDERTYPE, DEFAULTPRIORITY, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ORDERPRIORITY (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from ORDERPRIORITY where ORDERPRIORITY_ID = ?";
		STORE = "update ORDERPRIORITY set ACTIVE = ?, CODE = ?, PRIORITYCODE = ?, PRIORITYCOLOR = ?, SEQUENCENUMBER = ?, ORDERTYPE = ?, DEFAULTPRIORITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDERPRIORITY_ID = ?";
		REMOVE = "delete from ORDERPRIORITY where ORDERPRIORITY_ID = ?";
		TABLENAME = "ORDERPRIORITY";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	/**
	 * Runs once after construction and injection, so the helper knows its table before the first
	 * persistence call.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("ORDERPRIORITY_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, OrderPriority obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "ORDERPRIORITY"));
		// A null order type is bound as null; otherwise the enum's integer value is stored.
		BillingSql.bind(stmt, obj.getID(), obj.isActive(), obj.getCode(), obj.getPriorityCode(), obj.getPriorityColor(), obj.getSequenceNumber(), obj.getOrderType() == null ? null : obj.getOrderType().getValue(), obj.isDefaultPriority(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written after the insert because they are keyed by the ID drawn just
		// above.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, OrderPriority obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.isActive(), obj.getCode(), obj.getPriorityCode(), obj.getPriorityColor(), obj.getSequenceNumber(), obj.getOrderType() == null ? null : obj.getOrderType().getValue(), obj.isDefaultPriority(), sysUserID, PDRowSupport.now(), obj.getID());
		// The missing-row check comes before the description update, so an unknown ID raises the
		// 1403 SQLException before any description is written.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OrderPriority obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Descriptions are loaded after the result set is closed, and only once the row has been
		// found.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, OrderPriority obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setCode(rs.getString(idx++));
		obj.setPriorityCode(rs.getString(idx++));
		obj.setPriorityColor(rs.getString(idx++));
		obj.setSequenceNumber(rs.getShort(idx++));
		// getInt gives 0 for a NULL column, and orderType returns null for any value that no enum
		// constant carries. So a NULL or unknown ORDERTYPE reads as a null type, unless some
		// constant has the value 0.
		obj.setOrderType(orderType(rs.getInt(idx++)));
		obj.setDefaultPriority("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The default priority of the order type (only when active if onlyActive), or null.
	 */
	public OrderPriority getDefaultPriority(OrderPriority.OrderType orderType, boolean onlyActive) throws ServerArchipelException {
		// orderType must not be null, since getValue is called on it. With onlyActive false an
		// inactive default can be returned, and if several defaults match, no ordering decides
		// which one comes first.
		return BillingSql.first("select " + TABLE_FIELDS + " from ORDERPRIORITY where ORDERTYPE = ? and DEFAULTPRIORITY = 'Y'" + (onlyActive ? " and ACTIVE = 'Y'" : ""),
				this::read, orderType.getValue());
	}

	/**
	 * Linear search over the enum constants: returns the first whose value matches, or null when
	 * none does.
	 */
	private static OrderPriority.OrderType orderType(int value) {
		for (OrderPriority.OrderType type : OrderPriority.OrderType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return null;
	}

	public List<OrderPriority> getAllOrderPrioritiesForRA() throws ServerArchipelException {
		// Inactive priorities are left out, and the rest come in ascending SEQUENCENUMBER order.
		return BillingSql.list("select " + TABLE_FIELDS + " from ORDERPRIORITY where ACTIVE = 'Y' order by SEQUENCENUMBER", this::read);
	}

	private OrderPriority read(ResultSet rs) throws SQLException {
		OrderPriority obj = new OrderPriority();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
