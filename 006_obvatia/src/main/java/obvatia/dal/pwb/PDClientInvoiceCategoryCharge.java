/*
 * Persists the special charges of client invoice categories in CLIENTINVOICECATEGORYCHARGE and
 * queries them per category or per client. The constructor builds the SQL for the inherited
 * machinery, and create, store and readDataIntoObject share the TABLE_FIELDS order. read maps a
 * row for the query methods. Client-based queries reach the category through the OF_CLIENT join on
 * CLIENTBILLINGINFO. getLinesToInvoice keeps only charges whose start date has been reached, and
 * the correction query goes back from a delivery note's booked charges to the category charges
 * behind them.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Special charges of a client invoice category, with frequency and (old and new) amount from a start date.
 */
@Repository
public class PDClientInvoiceCategoryCharge extends PersistenceDelegate<ClientInvoiceCategoryCharge> {

	public PDClientInvoiceCategoryCharge() {
		// Eleven columns. Their order is shared by CREATE, STORE, both bind calls and
		// readDataIntoObject.
		TABLE_FIELDS = "CLIENTINVOICECATEGORYCHARGE_ID, CLIENTINVOICECATEGORY_ID, FIXEDAMOUNT, FREQUENCY, NEWAMOUNT, OLDAMOUNT, PRICEONDELNOTE, STARTDATE, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTINVOICECATEGORYCHARGE (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORYCHARGE_ID = ?";
		STORE = "update CLIENTINVOICECATEGORYCHARGE set CLIENTINVOICECATEGORY_ID = ?, FIXEDAMOUNT = ?, FREQUENCY = ?, NEWAMOUNT = ?, OLDAMOUNT = ?, PRICEONDELNOTE = ?, STARTDATE = ?, SPECIALCHARGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTINVOICECATEGORYCHARGE_ID = ?";
		REMOVE = "delete from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORYCHARGE_ID = ?";
		TABLENAME = "CLIENTINVOICECATEGORYCHARGE";
	}

	/**
	 * The next table ID is set on the object before binding, so the caller sees it; the timestamp
	 * is taken at insert time.
	 */
	@Override
	public long create(PreparedStatement stmt, ClientInvoiceCategoryCharge obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTINVOICECATEGORYCHARGE"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getClientInvoiceCategory()), obj.isFixedAmount(), obj.getFrequency(), obj.getNewAmount(), obj.getOldAmount(), obj.getPriceondelnote(), obj.getStartDate(), obj.getSpecialChargeID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	/**
	 * The ID is bound last for the where clause; an update that changes no row is raised as an
	 * SQLException.
	 */
	@Override
	public void store(PreparedStatement stmt, ClientInvoiceCategoryCharge obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getClientInvoiceCategory()), obj.isFixedAmount(), obj.getFrequency(), obj.getNewAmount(), obj.getOldAmount(), obj.getPriceondelnote(), obj.getStartDate(), obj.getSpecialChargeID(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Fills the given object from the row with its ID; a missing row raises an SQLException.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ClientInvoiceCategoryCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * FIXEDAMOUNT is true only for 'Y'. STARTDATE is read as a date without time. Returns the
	 * index after the eleven columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ClientInvoiceCategoryCharge obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setClientInvoiceCategory(PDRowSupport.ref(rs, idx++, ClientInvoiceCategory::new));
		obj.setFixedAmount("Y".equals(rs.getString(idx++)));
		obj.setFrequency(rs.getInt(idx++));
		obj.setNewAmount(rs.getDouble(idx++));
		obj.setOldAmount(rs.getDouble(idx++));
		obj.setPriceondelnote(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSpecialChargeID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The fragment expects the alias C and ends in an open where on the client ID. Callers can
	 * only append "and" conditions, and the client ID is the first placeholder in the text.
	 */
	private static final String OF_CLIENT = " join CLIENTBILLINGINFO CBI on CBI.CLIENTINVOICECATEGORY_ID = C.CLIENTINVOICECATEGORY_ID where CBI.CLIENT_ID = ?";

	/**
	 * Sorted by start date, oldest first.
	 */
	public ArrayList<ClientInvoiceCategoryCharge> loadAll(long clientInvoiceCategoryID) throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = ? order by STARTDATE",
				this::read, clientInvoiceCategoryID);
	}

	/**
	 * Deletes every row of the category for that special charge.
	 */
	public void removeClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException {
		BillingSql.update("delete from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = ? and SPECIALCHARGE_ID = ?", clientInvoiceCategoryID, specialChargeID);
	}

	/** Whether the client's category charges for one of the (special charge) products. */
	public boolean existClientInvoiceCategoryChargerForClientID(long clientID, List<Long> specialChargeIDs) throws ServerArchipelException {
		// A null or empty list returns false without querying, since an empty in list is not valid
		// SQL.
		if (specialChargeIDs == null || specialChargeIDs.isEmpty()) {
			return false;
		}
		// True when any charge of the client's category has a special charge in the list.
		return BillingSql.exists("select 1 from CLIENTINVOICECATEGORYCHARGE C" + OF_CLIENT + " and C.SPECIALCHARGE_ID in (" + BillingSql.marks(specialChargeIDs) + ")",
				BillingSql.params(specialChargeIDs, clientID));
	}

	public boolean hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(long clientID, int frequency) throws ServerArchipelException {
		// True when any charge of the client's category has another frequency. For example,
		// charges with frequencies 1 and 4, checked against 1, give true.
		return BillingSql.exists("select 1 from CLIENTINVOICECATEGORYCHARGE C" + OF_CLIENT + " and C.FREQUENCY <> ?", clientID, frequency);
	}

	public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryCharges(long clientID) throws ServerArchipelException {
		// All charges of the client's category, oldest start date first.
		return BillingSql.list("select " + getTableFields("C") + " from CLIENTINVOICECATEGORYCHARGE C" + OF_CLIENT + " order by C.STARTDATE", this::read, clientID);
	}

	/** The charges of the category of the note's client that the note was charged with. */
	public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryChargesForCorrectionCDN(long clientDeliveryNoteID) throws ServerArchipelException {
		// No distinct is used, so a category charge booked on the note several times comes back
		// once per booking.
		return BillingSql.list("select " + getTableFields("C") + " from CLIENTINVOICECATEGORYCHARGE C join CLIENTDELIVERYNOTESPECCHARGE SC"
				+ " on SC.CLIENTINVOICECATEGORYCHARGE_ID = C.CLIENTINVOICECATEGORYCHARGE_ID where SC.CLIENTDELIVERYNOTE_ID = ?", this::read, clientDeliveryNoteID);
	}

	/** The charges of the category in force today, to invoice per period. */
	public List<ClientInvoiceCategoryCharge> getLinesToInvoice(long clientInvoiceCategoryID) throws ServerArchipelException {
		// Today's date is bound as a date. A charge starting tomorrow is left out until that day,
		// while charges starting today or earlier are all returned, however old.
		return BillingSql.list("select " + TABLE_FIELDS + " from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = ? and STARTDATE <= ? order by STARTDATE",
				this::read, clientInvoiceCategoryID, new Date(System.currentTimeMillis()));
	}

	/**
	 * Row mapper for the query methods, starting at column 1.
	 */
	private ClientInvoiceCategoryCharge read(ResultSet rs) throws SQLException {
		ClientInvoiceCategoryCharge charge = new ClientInvoiceCategoryCharge();
		readDataIntoObject(rs, charge, 1);
		return charge;
	}
}
