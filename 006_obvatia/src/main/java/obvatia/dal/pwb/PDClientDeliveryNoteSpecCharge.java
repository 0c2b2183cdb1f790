/*
 * Persists the special charges booked on client delivery notes in CLIENTDELIVERYNOTESPECCHARGE and
 * queries them per note, per special charge and for invoicing. The constructor builds the SQL that
 * the inherited persistence machinery prepares and hands to create, store and loadInfo. Those
 * methods bind or read columns in TABLE_FIELDS order, and readDataIntoObject is the row mapper,
 * which the query methods reach through read. Invoicing runs in two steps: getLinesToInvoice picks
 * the charges of the chosen notes, and setLinesToInvoiced later writes the invoice line back onto
 * each charge that got one.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Special charges booked on client delivery notes.
 */
@Repository
public class PDClientDeliveryNoteSpecCharge extends PersistenceDelegate<ClientDeliveryNoteSpecCharge> {

	/**
	 * TABLE_FIELDS is shared by CREATE, LOAD and the query methods. A new column must therefore be
	 * added here, to the insert parameter count, to STORE, to both bind calls and to
	 * readDataIntoObject, in the same position in each.
	 */
	public PDClientDeliveryNoteSpecCharge() {
		TABLE_FIELDS = "CLIENTDELIVERYNOTESPECCHARGE_ID, CLIENTDELIVERYNOTE_ID, COSTCENTER_ID, INVOICELINE_ID, PRICE, PRICEONDELNOTE, QUANTITY, CLIENTINVOICECATEGORYCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTDELIVERYNOTESPECCHARGE (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTESPECCHARGE_ID = ?";
		STORE = "update CLIENTDELIVERYNOTESPECCHARGE set CLIENTDELIVERYNOTE_ID = ?, COSTCENTER_ID = ?, INVOICELINE_ID = ?, PRICE = ?, PRICEONDELNOTE = ?, QUANTITY = ?, CLIENTINVOICECATEGORYCHARGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTESPECCHARGE_ID = ?";
		REMOVE = "delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTESPECCHARGE_ID = ?";
		TABLENAME = "CLIENTDELIVERYNOTESPECCHARGE";
	}

	/**
	 * Takes the next table ID first and sets it on the object, so the caller sees the new ID.
	 * Values are bound in TABLE_FIELDS order, with references reduced to their IDs and the
	 * timestamp taken at the moment of the insert.
	 */
	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNoteSpecCharge obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTESPECCHARGE"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getClientDeliveryNote()), PDRowSupport.id(obj.getCostCenter()), PDRowSupport.id(obj.getInvoiceLine()), obj.getPrice(), obj.getPriceOnDelNote(), obj.getQuantity(), PDRowSupport.id(obj.getSpecialCharge()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	/**
	 * Binds the same values as create minus the ID, which goes last to fill the where clause. An
	 * update that hits no row is raised as an SQLException, so a vanished charge is not passed
	 * over in silence.
	 */
	@Override
	public void store(PreparedStatement stmt, ClientDeliveryNoteSpecCharge obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getClientDeliveryNote()), PDRowSupport.id(obj.getCostCenter()), PDRowSupport.id(obj.getInvoiceLine()), obj.getPrice(), obj.getPriceOnDelNote(), obj.getQuantity(), PDRowSupport.id(obj.getSpecialCharge()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Loads by the object's ID and fills that same object; no matching row raises an SQLException.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNoteSpecCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads ten columns from idx onward and returns the index after the last one, so a caller can
	 * map a wider row. References come back as objects built from their IDs.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ClientDeliveryNoteSpecCharge obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setClientDeliveryNote(PDRowSupport.ref(rs, idx++, ClientDeliveryNote::new));
		obj.setCostCenter(PDRowSupport.ref(rs, idx++, CostCenter::new));
		obj.setInvoiceLine(PDRowSupport.ref(rs, idx++, InvoiceLine::new));
		obj.setPrice(rs.getDouble(idx++));
		obj.setPriceOnDelNote(rs.getDouble(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setSpecialCharge(PDRowSupport.ref(rs, idx++, ClientInvoiceCategoryCharge::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Looks for an existing row with the same note and special charge. A result of zero or less
	 * becomes -1.
	 */
	@Override
	public long getUnique(ClientDeliveryNoteSpecCharge po) throws ServerArchipelException {
		long id = BillingSql.longValue("select CLIENTDELIVERYNOTESPECCHARGE_ID from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTE_ID = ?"
				+ " and CLIENTINVOICECATEGORYCHARGE_ID = ?", PDRowSupport.id(po.getClientDeliveryNote()), PDRowSupport.id(po.getSpecialCharge()));
		return id > 0 ? id : -1;
	}

	public ArrayList<ClientDeliveryNoteSpecCharge> loadAll(long clientDeliveryNoteID) throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTE_ID = ? order by CLIENTDELIVERYNOTESPECCHARGE_ID",
				this::read, clientDeliveryNoteID);
	}

	/** Creates the new charges (no ID yet) and stores the others, all under the note. */
	public void storeAll(long clientDeliveryNoteID, List<ClientDeliveryNoteSpecCharge> charges) throws ServerArchipelException {
		// A null list is a no-op.
		if (charges == null) {
			return;
		}
		for (ClientDeliveryNoteSpecCharge charge : charges) {
			// Every charge is tied to the given note before saving, replacing whatever note it
			// held.
			charge.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
			// An ID above zero means the row exists and is updated. Zero or below means a new row:
			// a charge with ID 0 is inserted and gets its ID from create.
			if (charge.getID() > 0) {
				store(charge);
			} else {
				create(charge);
			}
		}
	}

	/**
	 * Removes all charges of the note in one statement, whether invoiced or not.
	 */
	public void deleteAll(long clientDeliveryNoteID) throws ServerArchipelException {
		BillingSql.update("delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTE_ID = ?", clientDeliveryNoteID);
	}

	/** The charge of the note for the special charge, or null. */
	public ClientDeliveryNoteSpecCharge getClientDeliveryNoteSpecialCharge(long clientDeliveryNoteID, long specialChargeID) throws ServerArchipelException {
		// Same note and special charge pair that getUnique checks, but this returns the whole row.
		return BillingSql.first("select " + TABLE_FIELDS + " from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTE_ID = ? and CLIENTINVOICECATEGORYCHARGE_ID = ?",
				this::read, clientDeliveryNoteID, specialChargeID);
	}

	/**
	 * The not invoiced charges of the notes (of the invoice business unit when given); with
	 * minQuantity 1 only charges with a quantity, and with includeEmptyNotes the notes'
	 * charges without quantity as well.
	 */
	public List<ClientDeliveryNoteSpecCharge> getLinesToInvoice(BusinessUnit invoiceBU, List<?> clientDeliveryNotes, boolean tgForecastGen, int minQuantity,
			boolean includeEmptyNotes) throws ServerArchipelException {
		// Notes may come as persistent objects or as raw numeric IDs; any other element type fails
		// the cast.
		List<Long> ids = new ArrayList<>();
		if (clientDeliveryNotes != null) {
			for (Object note : clientDeliveryNotes) {
				ids.add(note instanceof PersistentObject ? ((PersistentObject) note).getID() : ((Number) note).longValue());
			}
		}
		// A null or empty note list returns an empty list without querying, which also keeps the
		// in clause from being empty.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		// With tgForecastGen set, the invoice line filter is dropped, so already invoiced charges
		// come back too. The business unit ID is bound twice, or -1 when there is none. In that
		// case `? <= 0` holds and notes of every unit pass; otherwise only notes of that unit or
		// with no unit pass. Rows are grouped by note.
		List<ClientDeliveryNoteSpecCharge> charges = BillingSql.list("select " + getTableFields("C") + " from CLIENTDELIVERYNOTESPECCHARGE C"
				+ " join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = C.CLIENTDELIVERYNOTE_ID where C.CLIENTDELIVERYNOTE_ID in (" + BillingSql.marks(ids) + ")"
				+ (tgForecastGen ? "" : " and C.INVOICELINE_ID is null") + " and (? <= 0 or CDN.INVOICEBUSINESSUNIT_ID = ? or CDN.INVOICEBUSINESSUNIT_ID is null)"
				+ " order by C.CLIENTDELIVERYNOTE_ID", this::read, BillingSql.params(List.of(invoiceBU == null ? -1L : invoiceBU.getID(), invoiceBU == null ? -1L : invoiceBU.getID()), ids.toArray()));
		// The quantity filter runs only when includeEmptyNotes is false. For example, with
		// minQuantity 1 a charge of quantity 0 is dropped. With includeEmptyNotes true,
		// minQuantity has no effect.
		if (!includeEmptyNotes) {
			charges.removeIf(charge -> charge.getQuantity() < minQuantity);
		}
		return charges;
	}

	/** Stores the invoice line of each charge. */
	public void setLinesToInvoiced(List<?> charges) throws ServerArchipelException {
		// A null list is a no-op.
		if (charges == null) {
			return;
		}
		for (Object o : charges) {
			// Elements must be ClientDeliveryNoteSpecCharge; anything else throws on the cast.
			ClientDeliveryNoteSpecCharge charge = (ClientDeliveryNoteSpecCharge) o;
			// Charges without an invoice line are skipped. Only the invoice line, user and
			// timestamp columns change, so price and quantity stay as stored.
			if (charge.getInvoiceLine() != null) {
				BillingSql.update("update CLIENTDELIVERYNOTESPECCHARGE set INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTESPECCHARGE_ID = ?",
						PDRowSupport.id(charge.getInvoiceLine()), getSysUserID(), PDRowSupport.now(), charge.getID());
			}
		}
	}

	/**
	 * Row mapper for the query methods. It starts at column 1, so their select lists must begin
	 * with the TABLE_FIELDS columns.
	 */
	private ClientDeliveryNoteSpecCharge read(ResultSet rs) throws SQLException {
		ClientDeliveryNoteSpecCharge charge = new ClientDeliveryNoteSpecCharge();
		readDataIntoObject(rs, charge, 1);
		return charge;
	}
}
