/*
 * Persists washing processes in WASHINGPROCESS through the inherited PersistenceDelegate flow. The
 * constructor sets the SQL that the base class prepares, and create, store and loadInfo bind
 * values in that SQL's column order. Throughout, the description helper keeps each process's
 * per-language texts in step. Further BillingSql queries list processes per product, machine or
 * plant and choose the one used at outscan, all without the description helper.
 */
package obvatia.dal.product;

import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Washing processes; the ones a machine runs are in WASHINGPROCESSPERMACHINE, the ones of a product in PRODUCTWASHINGPROCESS.
 */
@Repository
public class PDWashingProcess extends PersistenceDelegate<WashingProcess> {

	/**
	 * Reads and writes a process's description rows by ID; initialize points it at
	 * WASHINGPROCESS_DESC.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * getParams is given the six-column count of TABLE_FIELDS, and STORE sets five columns with
	 * the ID last, which is the order create and store bind in.
	 */
	public PDWashingProcess(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "WASHINGPROCESS_ID, CODE, COLOR, SORTCODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WASHINGPROCESS (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from WASHINGPROCESS where WASHINGPROCESS_ID = ?";
		STORE = "update WASHINGPROCESS set CODE = ?, COLOR = ?, SORTCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WASHINGPROCESS_ID = ?";
		REMOVE = "delete from WASHINGPROCESS where WASHINGPROCESS_ID = ?";
		TABLENAME = "WASHINGPROCESS";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("WASHINGPROCESS_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, WashingProcess obj, long sysUserID) throws Exception {
		// The ID is set before binding, so the inserted row, its descriptions and the caller's
		// object all carry it.
		obj.setID(getTableNextID(Transaction.getConnection(), "WASHINGPROCESS"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getColor(), obj.getSortCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WashingProcess obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getColor(), obj.getSortCode(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no process has this ID; the SQLException stops the call before any
		// description is written.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WashingProcess obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// These are loaded after the result set closes and replace the object's descriptions.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	/**
	 * Reads the six TABLE_FIELDS columns from idx on and returns the next index, so idx 1 gives 7.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, WashingProcess obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setColor(rs.getString(idx++));
		obj.setSortCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<WashingProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria leave the query unfiltered, so every process is read, ordered by ID.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<WashingProcess> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from WASHINGPROCESS" + (where == null ? "" : " where " + where) + " order by WASHINGPROCESS_ID");
			// Only a where clause brings marks to bind.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					WashingProcess obj = new WashingProcess();
					readDataIntoObject(rs, obj, 1);
					obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned; the
			// statement is closed either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * Only "code" and "color" map to columns; any other name, null included, throws
	 * IllegalArgumentException.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if ("code".equals(property)) {
			return "WASHINGPROCESS.CODE";
		} else if ("color".equals(property)) {
			return "WASHINGPROCESS.COLOR";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	/** The processes of the product (all when productID <= 0), described in the language. */
	public ArrayList<WashingProcess> getAllWashingProcesses(long languageID, long productID) throws ServerArchipelException {
		// productID fills both marks, and "? <= 0" holds for 0 or a negative ID, so every process
		// is listed. For example, 0 lists all processes, while 42 lists only those linked to
		// product 42 in PRODUCTWASHINGPROCESS. languageID goes to the description subselect as
		// text, and that subselect supplies the fourth column readShort reads.
		return BillingSql.list("select WP.WASHINGPROCESS_ID, WP.CODE, WP.COLOR, " + getCFsDescriptionSubSelect("WP.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(languageID))
				+ " from WASHINGPROCESS WP where ? <= 0 or exists (select 1 from PRODUCTWASHINGPROCESS PWP where PWP.PRODUCT_ID = ? and PWP.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID)"
				+ " order by WP.CODE", this::readShort, productID, productID);
	}

	public ArrayList<WashingProcess> getAllWashingProcesForWeb(WebLanguagesDTO languages, long productID) throws ServerArchipelException {
		// Both language IDs are bound before the two productID values, so they fill the marks that
		// come first in the statement.
		return BillingSql.list("select WP.WASHINGPROCESS_ID, WP.CODE, WP.COLOR, " + getCFsDescriptionSubSelectForWeb("WP.WASHINGPROCESS_ID", "WASHINGPROCESS")
				+ " from WASHINGPROCESS WP where ? <= 0 or exists (select 1 from PRODUCTWASHINGPROCESS PWP where PWP.PRODUCT_ID = ? and PWP.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID)"
				+ " order by WP.CODE", this::readShort, languages.getWebUserLanguageID(), languages.getWebUserPlantLanguageID(), productID, productID);
	}

	public ArrayList<WashingProcess> getCollectionForMachine(long machineID) throws ServerArchipelException {
		return BillingSql.list("select " + getTableFields("WP") + " from WASHINGPROCESS WP join WASHINGPROCESSPERMACHINE X on X.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID"
				+ " where X.MACHINE_ID = ? order by WP.CODE", this::read, machineID);
	}

	public ArrayList<WashingProcess> getCollectionForActiveMachinesOfPlant(long plantID) throws ServerArchipelException {
		// distinct keeps one row for a process run by several active machines of the plant.
		return BillingSql.list("select distinct " + getTableFields("WP") + " from WASHINGPROCESS WP join WASHINGPROCESSPERMACHINE X on X.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID"
				+ " join MACHINE M on M.MACHINE_ID = X.MACHINE_ID where M.PLANT_ID = ? and M.ACTIVE = 'Y' order by WP.CODE", this::read, plantID);
	}

	/**
	 * The process items of the product and size are washed with for the customer: the customer's
	 * product list setting, else the product's; null when neither has one.
	 */
	public WashingProcess getWashingProcesForOutscan(long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// max() yields a single value even when several product list rows match; 0 or below counts
		// as unset.
		long id = BillingSql.longValue("select max(WASHINGPROCESS_ID) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				customerID, productID, sizeDefinitionID);
		if (id <= 0) {
			// Falls back to the product's own process when the customer's list has none.
			id = BillingSql.longValue("select WASHINGPROCESS_ID from PRODUCT where PRODUCT_ID = ?", productID);
		}
		if (id <= 0) {
			return null;
		}
		return BillingSql.first("select " + TABLE_FIELDS + " from WASHINGPROCESS where WASHINGPROCESS_ID = ?", this::read, id);
	}

	/**
	 * Maps the short listings: ID, code, color, then the description in column 4.
	 */
	private WashingProcess readShort(ResultSet rs) throws SQLException {
		WashingProcess wp = new WashingProcess(rs.getLong(1));
		wp.setCode(rs.getString(2));
		wp.setColor(rs.getString(3));
		wp.setDescription(rs.getString(4));
		return wp;
	}

	private WashingProcess read(ResultSet rs) throws SQLException {
		WashingProcess obj = new WashingProcess();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
