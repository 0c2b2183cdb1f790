/*
 * Maps customer residential settings to and from the CUSTOMERRESIDENTIALSETTINGS table, one row
 * per customer keyed by CUSTOMER_ID, and answers single-value lookups against that table. The
 * constructor gives the base delegate fixed SQL texts. Create and store both go through
 * createOrStore, which binds every column in placeholder order; after either one, the price and
 * patch-price lists are written through genericStoreAll. loadInfo fills one object from the
 * 49-column single-record select, getCollection builds many objects from a shorter 45-column
 * select, and loadDetails then resolves referenced objects. getCollection and the lookup methods
 * take their connection from Transaction, close their result set and statement, and pass failures
 * to ExceptionHandlerServer.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository component. Its methods keep their state in local variables;
 * the only fields they set are the inherited statement texts assigned in the constructor.
 */
@Repository
public class PDCustomerResidentialSettings extends PersistenceDelegate<CustomerResidentialSettings> {

	/**
	 * Sets the statement texts once. The insert and update texts must list their columns in the
	 * exact order createOrStore binds them, and the single-record select must match the order
	 * loadInfo reads them.
	 */
	public PDCustomerResidentialSettings() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Creation runs the same follow-up as an update, so a new settings row is always followed by
	 * writing its price and patch-price lists.
	 */
	@Override
	protected void actionsAfterCreatePO(CustomerResidentialSettings obj) throws ServerArchipelException {
		actionsAfterStorePO(obj);
	}

	@Override
	protected void actionsAfterStorePO(CustomerResidentialSettings obj) throws ServerArchipelException {
		CustomerResidentialSettings settings = obj;
		// Both lists are stored under the settings ID, which createOrStore also writes as
		// CUSTOMER_ID. Prices are written first, then patch prices.
		genericStoreAll(settings.getID(), settings.getAllPrices());
		genericStoreAll(settings.getID(), settings.getAllPatchPrices());
	}

	/**
	 * Returns one settings object per row of the shorter select, filtered by the criteria. Rows
	 * built here lack the fields that only the single-record select holds: rent for clients,
	 * one-time charge and its product, and the delivery note layout.
	 */
	@Override
	public ArrayList<CustomerResidentialSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerResidentialSettings> list = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// The base select ends in where 0=0, so a criteria clause can be appended with AND
			// without checking whether a WHERE already exists.
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a clause was added, because the base select itself has
			// no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint and may be 0. It serves as the initial
			// capacity, and the list grows as rows arrive.
			list = new ArrayList<CustomerResidentialSettings>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 was read as the ID just above, so reading starts at column 2. index
				// must advance once per column, in the exact order of getSQLSelectAll.
				int index = 1;
				index++;
				CustomerResidentialSettings settings = new CustomerResidentialSettings(id);
				settings.setCustomerClients(rs.getInt(index++));
				
				// getLong returns 0 for SQL NULL, so wasNull, checked straight after the read, is
				// what tells a missing layout apart from ID 0.
				long labelLayoutID = rs.getLong(index++);
				if (rs.wasNull())
					settings.setLabelLayout(null);
				else
					settings.setLabelLayout(new LabelLayout(labelLayoutID));
				settings.setFirstTimeFreeOfChargeLabels(rs.getInt(index++));
				settings.setRemark(rs.getString(index++));
				// Flags are stored as Y/N text. Any other value, including NULL or a lowercase y,
				// reads as false.
				settings.setPrintStickerAtPackingStation("Y".equals(rs.getString(index++)));
				settings.setPrintWashList("Y".equals(rs.getString(index++)));
				settings.setPrintLatePieces("Y".equals(rs.getString(index++)));
				settings.setInscanBulkAllowed(rs.getInt(index++));
				settings.setAllowRepair(rs.getInt(index++));
				settings.setAcceptAllProducts("Y".equals(rs.getString(index++)));
				settings.setAcceptOtherClients(rs.getInt(index++));
				settings.setPresortCustomer("Y".equals(rs.getString(index++)));
				settings.setSortOrder(rs.getInt(index++));
				settings.setOutscanBulk("Y".equals(rs.getString(index++)));
				settings.setReturnItems(rs.getInt(index++));
				settings.setPrintQtyReceived("Y".equals(rs.getString(index++))); 
				settings.setPrintIDCode("Y".equals(rs.getString(index++))); 
				settings.setSystemUserID(rs.getLong(index++));
				// The audit columns are read back here so the object carries the last writer and
				// write time that createOrStore stamped.
				settings.setTimestamp(rs.getTimestamp(index++));
				settings.setPrintPriceOnDelNote(rs.getInt(index++)); 
				
				long delNoteFormLayoutID = rs.getLong(index++);
				if (!rs.wasNull()) 
					settings.setClientDelNoteFormLayout(new FormLayout(delNoteFormLayoutID));
				else
					settings.setClientDelNoteFormLayout(null);
				
				long invoiceFormLayoutID = rs.getLong(index++);
				if (!rs.wasNull()) 
					settings.setClientInvoiceFormLayout(new FormLayout(invoiceFormLayoutID));
				else
					settings.setClientInvoiceFormLayout(null);
				
				settings.setOutScanSort(rs.getInt(index++));
				settings.setRejectOnDeviceFull("Y".equals(rs.getString(index++)));
				
				long ltxSortingMethodID = rs.getLong(index++);
				if (!rs.wasNull()) 
					settings.setLtxSortingMethod(new LTXSortingMethod(ltxSortingMethodID));
				else
					settings.setLtxSortingMethod(null);
				
				settings.setSortGroup(rs.getString(index++));
				
				settings.setWebPortalBilling(rs.getInt(index++));
				settings.setWebPortalDelayedPieces(rs.getInt(index++));
				settings.setWebPortalLabels(rs.getInt(index++));
				
				// When no printer is set, the setter is not called, so the object keeps whatever
				// its constructor gave it. The excess-amount layout and the end-user price list
				// below follow the same rule.
				long labelPrinterID = rs.getLong(index++);
				if (!rs.wasNull()) 
					settings.setLabelPrinter(new LabelPrinter(labelPrinterID));
				
				settings.setPrintClientDeliveryNote(rs.getInt(index++));
				settings.setOutRegistration(rs.getInt(index++));
				settings.setCappedClientInvoice(rs.getByte(index++));
				
				long layoutID = rs.getLong(index++);
				if (!rs.wasNull()) 
					settings.setExcessAmountInvoiceLayout(new FormLayout(layoutID));
				
				// In this select the inactive-client columns come before ENDUSERPRICELIST_ID,
				// unlike the single-record select. The read order here therefore differs from
				// loadInfo, and each must follow its own SQL.
				settings.setInactiveClientsServiceDays(rs.getInt(index++));
				settings.setAllowUnknownClients(rs.getInt(index++));
				settings.setAllowPoolClients(rs.getInt(index++));
				// The column ACCEPTINACTIVECLIENTS feeds the allowInactiveClients property.
				settings.setAllowInactiveClients(rs.getInt(index++));
				
				long endUserPriceListID = rs.getLong(index++);
				if (!rs.wasNull()) 
					settings.setEndUserPriceList(new GeneralPriceList(endUserPriceListID));
				
				settings.setAllowClientInvoiceEmailing("Y".equals(rs.getString(index++)));
				
				settings.setInvoiceSpecialScans(rs.getInt(index++));
				settings.setClientFilterAssignProduct(rs.getInt(index++));
				
				settings.setLinenPerClientRoom(rs.getInt(index++));
				settings.setClientsPerRoom(rs.getInt(index++));
				
				list.add(settings);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method still returns list. That is
			// null when the failure came before the query ran, and otherwise holds the rows built
			// so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are passed for closing. The connection is not
			// passed, so it stays with the Transaction.
			DbUtils.close(rs, stmt);
		}
		return list;	
	}

	/**
	 * Fills an existing object from the single-record select. The caller supplies the prepared
	 * statement, whose only placeholder is the customer ID taken from the object.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerResidentialSettings po) throws Exception {
		int index = 1;
		CustomerResidentialSettings settings = po;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, settings.getID());
			rs = stmt.executeQuery();
			// A missing row for this ID raises an SQLException with vendor code 1403, the same
			// code createOrStore raises when an update touches no rows.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// index is reset to 2 because it was used for the bind above, and column 1 is the ID
			// the object already holds.
			index = 2;
			
			settings.setCustomerClients(rs.getInt(index++));
			long labelLayoutID = rs.getLong(index++);
			if (rs.wasNull())
				settings.setLabelLayout(null);
			else
				settings.setLabelLayout(new LabelLayout(labelLayoutID));
			settings.setFirstTimeFreeOfChargeLabels(rs.getInt(index++));
			settings.setRemark(rs.getString(index++));
			settings.setPrintStickerAtPackingStation("Y".equals(rs.getString(index++)));
			settings.setPrintWashList("Y".equals(rs.getString(index++)));
			settings.setPrintLatePieces("Y".equals(rs.getString(index++)));
			settings.setInscanBulkAllowed(rs.getInt(index++));
			settings.setAllowRepair(rs.getInt(index++));
			settings.setAcceptAllProducts("Y".equals(rs.getString(index++)));
			settings.setAcceptOtherClients(rs.getInt(index++));
			settings.setPresortCustomer("Y".equals(rs.getString(index++)));
			settings.setSortOrder(rs.getInt(index++));
			settings.setOutscanBulk("Y".equals(rs.getString(index++)));
			settings.setReturnItems(rs.getInt(index++));
			settings.setPrintQtyReceived("Y".equals(rs.getString(index++))); 
			settings.setPrintIDCode("Y".equals(rs.getString(index++))); 
			settings.setSystemUserID(rs.getLong(index++));
			settings.setTimestamp(rs.getTimestamp(index++));
			settings.setPrintPriceOnDelNote(rs.getInt(index++)); 
			
			long delNoteFormLayoutID = rs.getLong(index++);
			if (!rs.wasNull()) 
				settings.setClientDelNoteFormLayout(new FormLayout(delNoteFormLayoutID));
			else
				settings.setClientDelNoteFormLayout(null);
			
			long invoiceFormLayoutID = rs.getLong(index++);
			if (!rs.wasNull()) 
				settings.setClientInvoiceFormLayout(new FormLayout(invoiceFormLayoutID));
			else
				settings.setClientInvoiceFormLayout(null);
			
			settings.setOutScanSort(rs.getInt(index++));
			settings.setRejectOnDeviceFull("Y".equals(rs.getString(index++)));
			
			long ltxSortingMethodID = rs.getLong(index++);
			if (!rs.wasNull()) 
				settings.setLtxSortingMethod(new LTXSortingMethod(ltxSortingMethodID));
			else
				settings.setLtxSortingMethod(null);
			
			settings.setSortGroup(rs.getString(index++));
			settings.setWebPortalBilling(rs.getInt(index++));
			settings.setWebPortalDelayedPieces(rs.getInt(index++));
			settings.setWebPortalLabels(rs.getInt(index++));
			
			long labelPrinterID = rs.getLong(index++);
			if (!rs.wasNull()) 
				settings.setLabelPrinter(new LabelPrinter(labelPrinterID));
			
			settings.setPrintClientDeliveryNote(rs.getInt(index++));
			settings.setOutRegistration(rs.getInt(index++));
			settings.setCappedClientInvoice(rs.getByte(index++));
			
			long layoutID = rs.getLong(index++);
			if (!rs.wasNull()) 
				settings.setExcessAmountInvoiceLayout(new FormLayout(layoutID));
			
			// Here the price-list column comes before the inactive-client columns, matching
			// getSQLSelectOneRecord. Moving a column on only one side would shift every later
			// read.
			long endUserPriceListID = rs.getLong(index++);
			if (!rs.wasNull()) 
				settings.setEndUserPriceList(new GeneralPriceList(endUserPriceListID));
			
			settings.setInactiveClientsServiceDays(rs.getInt(index++));
			settings.setAllowUnknownClients(rs.getInt(index++));
			settings.setAllowPoolClients(rs.getInt(index++));
			settings.setAllowInactiveClients(rs.getInt(index++));
			
			// These four fields exist only in the single-record select, so they are filled here
			// and never by getCollection.
			settings.setRentForClients(rs.getInt(index++));
			settings.setOneTimeCharge(rs.getInt(index++));
			
			long productID = rs.getLong(index++);
			if (!rs.wasNull()) 
				settings.setOneTimeChargeProduct(new Product(productID));
			
			long dnLayoutID = rs.getLong(index++);
			if (!rs.wasNull()) 
				settings.setDeliveryNoteLayout(new FormLayout(dnLayoutID));
			
			settings.setAllowClientInvoiceEmailing("Y".equals(rs.getString(index++)));
			
			settings.setInvoiceSpecialScans(rs.getInt(index++));
			settings.setClientFilterAssignProduct(rs.getInt(index++));
			
			settings.setLinenPerClientRoom(rs.getInt(index++));
			settings.setClientsPerRoom(rs.getInt(index++));
			
		}
		finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Adds derived data after the row is loaded: whether any client or department room links to
	 * the customer, and the full contents of three referenced objects.
	 */
	@Override
	public void loadDetails(CustomerResidentialSettings po) throws ServerArchipelException {
		CustomerResidentialSettings settings = po;
		// Example: 3 clients and 2 rooms give a count of 5, so clientsConnected becomes true. Zero
		// of each leaves it false.
		settings.setClientsConnected(this.calculateNoClientsConnected(settings.getID())>0);
		
		// Only these three references are loaded in full. The other layouts and lists keep just
		// the IDs set by loadInfo.
		if (settings.getLabelPrinter() != null)
			genericLoadInfo(settings.getLabelPrinter());
		if (settings.getOneTimeChargeProduct() != null)
			genericLoadInfo(settings.getOneTimeChargeProduct());
		if (settings.getDeliveryNoteLayout() != null)
			genericLoadInfo(settings.getDeliveryNoteLayout());
	}
	
	/**
	 * Binds all columns for either the insert or the update. Both statements share one column
	 * order except for the customer ID, which comes first for the insert and last, in the WHERE
	 * clause, for the update, so each ends with 49 parameters.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		CustomerResidentialSettings settings = (CustomerResidentialSettings) po;
		// On insert the settings ID becomes CUSTOMER_ID, so the object must already carry its
		// customer's ID.
		if (createOperation) {
			stmt.setLong(index, settings.getID());
			index++;
		}
		stmt.setInt(index++, settings.getCustomerClients());
		// Nullable foreign keys are bound as NULL of type NUMERIC when the reference is null.
		// Otherwise the ID of the referenced object is stored.
		if (settings.getLabelLayout() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, settings.getLabelLayout().getID());
		// index is advanced after the if/else because both branches bind the same position.
		index++;
		stmt.setInt(index++, settings.getFirstTimeFreeOfChargeLabels());
		stmt.setString(index++, settings.getRemark());
		stmt.setString(index++, settings.isPrintStickerAtPackingStation() ? "Y" : "N");
		stmt.setString(index++, settings.isPrintWashList() ? "Y" : "N");
		stmt.setString(index++, settings.isPrintLatePieces() ? "Y" : "N");
		stmt.setInt(index++, settings.getInscanBulkAllowed());
		stmt.setInt(index++, settings.getAllowRepair());
		stmt.setString(index++, settings.isAcceptAllProducts() ? "Y" : "N");
		stmt.setInt(index++, settings.getAcceptOtherClients());
		stmt.setString(index++, settings.isPresortCustomer() ? "Y" : "N");
		stmt.setInt(index++, settings.getSortOrder());
		stmt.setString(index++, settings.isOutscanBulk() ? "Y" : "N");
		stmt.setInt(index++, settings.getReturnItems());
		stmt.setString(index++, settings.isPrintQtyReceived() ? "Y" : "N");
		stmt.setString(index++, settings.isPrintIDCode() ? "Y" : "N");
		// The audit columns come from the caller's user ID and the current local time of the JVM,
		// not from the object, so every create or store stamps them afresh.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, settings.getPrintPriceOnDelNote());
		
		if (settings.getClientDelNoteFormLayout() != null)
			stmt.setLong(index++, settings.getClientDelNoteFormLayout().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (settings.getClientInvoiceFormLayout() != null)
			stmt.setLong(index++, settings.getClientInvoiceFormLayout().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		stmt.setInt(index++, settings.getOutScanSort());
		stmt.setString(index++, settings.isRejectOnDeviceFull() ? "Y" : "N");
		
		if (settings.getLtxSortingMethod() != null)
			stmt.setLong(index++, settings.getLtxSortingMethod().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		stmt.setString(index++, settings.getSortGroup());
		
		stmt.setInt(index++, settings.getWebPortalBilling());
		stmt.setInt(index++, settings.getWebPortalDelayedPieces());
		stmt.setInt(index++, settings.getWebPortalLabels());
		
		if (settings.getLabelPrinter() != null)
			stmt.setLong(index++, settings.getLabelPrinter().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		stmt.setInt(index++, settings.getPrintClientDeliveryNote());
		stmt.setInt(index++, settings.getOutRegistration());
		stmt.setByte(index++, settings.getCappedClientInvoice());
		
		if (settings.getExcessAmountInvoiceLayout() != null)
			stmt.setLong(index++, settings.getExcessAmountInvoiceLayout().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		if (settings.getEndUserPriceList() != null)
			stmt.setLong(index++, settings.getEndUserPriceList().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		stmt.setInt(index++, settings.getInactiveClientsServiceDays());
		stmt.setInt(index++, settings.getAllowUnknownClients());
		stmt.setInt(index++, settings.getAllowPoolClients());
		stmt.setInt(index++, settings.getAllowInactiveClients());
		stmt.setInt(index++, settings.getRentForClients());
		stmt.setInt(index++, settings.getOneTimeCharge());
		
		if (settings.getOneTimeChargeProduct() != null)
			stmt.setLong(index++, settings.getOneTimeChargeProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		if (settings.getDeliveryNoteLayout() != null)
			stmt.setLong(index++, settings.getDeliveryNoteLayout().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		stmt.setString(index++, settings.isAllowClientInvoiceEmailing() ? "Y" : "N");
		
		stmt.setInt(index++, settings.getInvoiceSpecialScans());
		stmt.setInt(index++, settings.getClientFilterAssignProduct());
		
		stmt.setInt(index++, settings.getLinenPerClientRoom());
		stmt.setInt(index++, settings.getClientsPerRoom());
		
		// On update, index is 49 here, which is the WHERE placeholder. On insert the 49th
		// placeholder was already filled by CLIENTSPERROOM, so nothing more is bound.
		if (!createOperation)
			stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row becomes the 1403 SQLException, so callers can tell it
		// apart from success. The row count of an insert is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		// Returns the ID already on the object; no key is generated here.
		return settings.getID();
	}
	
	/**
	 * Insert path, with the customer ID bound as the first parameter.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerResidentialSettings po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Update path; the ID that createOrStore returns is discarded.
	 */
	@Override
	public void store(PreparedStatement stmt, CustomerResidentialSettings po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		// Lists 45 columns, with no rent, one-time-charge or delivery-note-layout columns.
		// getCollection reads them in this order.
		final String SQL_SELECT_ALL = "select CUSTOMER_ID, CUSTOMERCLIENTS, LABELLAYOUT_ID, FIRSTTIMEFREEOFCHARGELABELS, "
			+ "REMARK, PRINTSTICKERATPACKINGSTATION, PRINTWASHLIST, PRINTLATEPIECES, INSCANBULKALLOWED, ALLOWREPAIR,"
			+ "ACCEPTALLPRODUCT, ACCEPTOTHERCLIENTS, PRESORTCUSTOMER, SORTORDER, OUTSCANBULK, RETURNITEMS, "
			+ "PRINTQTYRECEIVED, PRINTIDCODE, SYSTEMUSER_ID, TIMESTAMP, PRINTPRICEONDELNOTE, CLIENTDELNOTEFORMLAYOUT_ID, "
			+" CLIENTINVOICEFORMLAYOUT_ID, OUTSCANSORT, REJECTONDEVICEFULL, LTXSORTINGMETHOD_ID, SORTGROUP, " 
			+" WEBPORTALBILLING, WEBPORTALDELAYEDPIECES, WEBPORTALLABELS, WEBPORTALLABELPRINTER_ID, PRINTCLIENTDELIVERYNOTE , OUTREGISTRATION, CAPPEDCLIENTINVOICE, EXCESSAMOUNTINVOICELAYOUT_ID, "
			+"INACTIVECLIENTSERVICEDAYS, ALLOWUNKNOWNCLIENTS, ALLOWPOOLCLIENTS, ACCEPTINACTIVECLIENTS, ENDUSERPRICELIST_ID, "
			+"ALLOWCLIENTINVOICEEMAILING, INVOICESPECIALSCANS, CLIENTFILTERASSIGNPRODUCT, LINENPERCLIENTROOM, CLIENTSPERROOM" 
			+" from CUSTOMERRESIDENTIALSETTINGS where 0=0";
		return SQL_SELECT_ALL;
	}
	
	private static String getSQLSelectOneRecord() {
		// Lists 49 columns in the order loadInfo reads them. The single placeholder is the
		// customer ID.
		String SQL_SELECT_ONE_RECORD = "select CUSTOMER_ID, CUSTOMERCLIENTS, LABELLAYOUT_ID, FIRSTTIMEFREEOFCHARGELABELS, "
			+ "REMARK, PRINTSTICKERATPACKINGSTATION, PRINTWASHLIST, PRINTLATEPIECES, INSCANBULKALLOWED, ALLOWREPAIR, "
			+"ACCEPTALLPRODUCT, ACCEPTOTHERCLIENTS, PRESORTCUSTOMER, SORTORDER, OUTSCANBULK, RETURNITEMS, PRINTQTYRECEIVED, "
			+"PRINTIDCODE, SYSTEMUSER_ID, TIMESTAMP ,PRINTPRICEONDELNOTE, CLIENTDELNOTEFORMLAYOUT_ID, "
			+"CLIENTINVOICEFORMLAYOUT_ID, OUTSCANSORT, REJECTONDEVICEFULL, LTXSORTINGMETHOD_ID, SORTGROUP, "
			+"WEBPORTALBILLING, WEBPORTALDELAYEDPIECES, WEBPORTALLABELS, WEBPORTALLABELPRINTER_ID, PRINTCLIENTDELIVERYNOTE , OUTREGISTRATION," 
			+" CAPPEDCLIENTINVOICE, EXCESSAMOUNTINVOICELAYOUT_ID, ENDUSERPRICELIST_ID, INACTIVECLIENTSERVICEDAYS, ALLOWUNKNOWNCLIENTS, " 
			+"ALLOWPOOLCLIENTS, ACCEPTINACTIVECLIENTS, RENTFORCLIENTS, ONETIMECHARGE, ONETIMECHARGEPRODUCT_ID, " 
			+"DELIVERYNOTELAYOUT_ID, ALLOWCLIENTINVOICEEMAILING, INVOICESPECIALSCANS, CLIENTFILTERASSIGNPRODUCT, "
			+" LINENPERCLIENTROOM, CLIENTSPERROOM "	
			+" from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?";
		return SQL_SELECT_ONE_RECORD;
	}

	private static String getSQLInsert() {
		// The argument 49 equals the number of listed columns and the number of values
		// createOrStore binds for an insert; all three must change together.
		String SQL_INSERT = "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, LABELLAYOUT_ID, "
			+ "FIRSTTIMEFREEOFCHARGELABELS, REMARK, PRINTSTICKERATPACKINGSTATION, PRINTWASHLIST, PRINTLATEPIECES, "
			+"INSCANBULKALLOWED, ALLOWREPAIR, " 
			+" ACCEPTALLPRODUCT, ACCEPTOTHERCLIENTS, PRESORTCUSTOMER, SORTORDER, OUTSCANBULK, RETURNITEMS, "
			+"PRINTQTYRECEIVED, PRINTIDCODE, SYSTEMUSER_ID, TIMESTAMP, PRINTPRICEONDELNOTE, CLIENTDELNOTEFORMLAYOUT_ID, "
			+"CLIENTINVOICEFORMLAYOUT_ID, OUTSCANSORT, REJECTONDEVICEFULL, LTXSORTINGMETHOD_ID, SORTGROUP, "
			+"WEBPORTALBILLING, WEBPORTALDELAYEDPIECES, WEBPORTALLABELS, WEBPORTALLABELPRINTER_ID, PRINTCLIENTDELIVERYNOTE , OUTREGISTRATION," 
			+"CAPPEDCLIENTINVOICE, EXCESSAMOUNTINVOICELAYOUT_ID, ENDUSERPRICELIST_ID, INACTIVECLIENTSERVICEDAYS, ALLOWUNKNOWNCLIENTS, " 
			+"ALLOWPOOLCLIENTS, ACCEPTINACTIVECLIENTS, RENTFORCLIENTS, ONETIMECHARGE, ONETIMECHARGEPRODUCT_ID, " 
			+"DELIVERYNOTELAYOUT_ID, ALLOWCLIENTINVOICEEMAILING, INVOICESPECIALSCANS, CLIENTFILTERASSIGNPRODUCT, " 
			+"LINENPERCLIENTROOM, CLIENTSPERROOM) " 
			+"values ( "+getParams(49)+" )";
		return SQL_INSERT;
	}

	private static String getSQLUpdate() {
		// Holds 48 assignments plus the CUSTOMER_ID condition, bound in createOrStore's order with
		// the ID last.
		String SQL_UPDATE = "update CUSTOMERRESIDENTIALSETTINGS "
			+"set CUSTOMERCLIENTS = ?, LABELLAYOUT_ID = ?, FIRSTTIMEFREEOFCHARGELABELS = ?, "
			+"REMARK = ?, PRINTSTICKERATPACKINGSTATION = ?, PRINTWASHLIST = ?, PRINTLATEPIECES = ?, "
			+"INSCANBULKALLOWED = ?, ALLOWREPAIR = ?, ACCEPTALLPRODUCT = ?, ACCEPTOTHERCLIENTS = ?, "
			+"PRESORTCUSTOMER = ?, SORTORDER = ?, OUTSCANBULK = ?, RETURNITEMS = ?, PRINTQTYRECEIVED = ?, "
			+"PRINTIDCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRINTPRICEONDELNOTE = ?, CLIENTDELNOTEFORMLAYOUT_ID = ?, "
			+"CLIENTINVOICEFORMLAYOUT_ID = ?, OUTSCANSORT = ?, REJECTONDEVICEFULL = ?, LTXSORTINGMETHOD_ID = ?, "
			+"SORTGROUP = ?,WEBPORTALBILLING = ?, WEBPORTALDELAYEDPIECES = ?, WEBPORTALLABELS = ?, "
			+"WEBPORTALLABELPRINTER_ID = ?, PRINTCLIENTDELIVERYNOTE = ?, OUTREGISTRATION = ?, "
			+"CAPPEDCLIENTINVOICE = ?, EXCESSAMOUNTINVOICELAYOUT_ID = ?, "
			+"ENDUSERPRICELIST_ID = ?, INACTIVECLIENTSERVICEDAYS = ?, ALLOWUNKNOWNCLIENTS = ?, " 
			+"ALLOWPOOLCLIENTS = ?, ACCEPTINACTIVECLIENTS = ?, RENTFORCLIENTS = ?, ONETIMECHARGE = ?, "
			+"ONETIMECHARGEPRODUCT_ID = ?,  DELIVERYNOTELAYOUT_ID = ?, ALLOWCLIENTINVOICEEMAILING = ?, " 
			+"INVOICESPECIALSCANS = ?, CLIENTFILTERASSIGNPRODUCT = ?,  " 
			+"LINENPERCLIENTROOM = ?, CLIENTSPERROOM = ? "
			+"where CUSTOMER_ID = ? ";
		return SQL_UPDATE;
	}

	private static String getSQLDelete() {
		// Removes only the customer's settings row; this statement does not touch the lists
		// written by genericStoreAll.
		return "delete from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
		// Locks the row with FOR UPDATE and returns the user and timestamp last written by
		// createOrStore. The lock lasts until the surrounding transaction ends.
		return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ? for update ";
	}
	
	/**
	 * Resolves a client to its customer's presort flag through CLIENT. Returns false when the
	 * client or the settings row does not exist.
	 */
	public boolean clientHasPresortCustomer(long clientId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		try {
			String sqlStatement = 
				  "SELECT crs.presortcustomer \n"
				+ "FROM customerresidentialsettings crs, client c \n"
				+ "WHERE crs.customer_id = c.customer_id \n"
				+ "      AND c.client_id = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Compares ignoring case, so y and Y both count, whereas the loaders above accept
				// only Y.
				ret = "Y".equalsIgnoreCase(rs.getString(1));
				return ret;
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}
	
	/**
	 * Adds the number of the customer's clients to the number of rooms in its departments.
	 */
	public int calculateNoClientsConnected(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// UNION ALL keeps both one-row counts even when they are equal. With plain UNION, 2
			// clients and 2 rooms would collapse to one row and sum to 2 instead of 4.
			String sqlStatement = "select count(1) from client a where a.customer_id = ? " 
				+"union all select count(1) from departmentroom b, department c where b.department_id  = c.department_id and c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			int count = 0;
			// Each count query returns exactly one row, so this loop adds two values.
			while (rs.next()) {
				count += rs.getInt(1);
			}
			return count;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// A failure that the handler does not rethrow reports 0, which loadDetails reads as no
			// clients connected.
			return 0;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds the label layout of the customer that owns the item's client and loads it in full.
	 * Returns null when nothing matches or when the customer has no layout.
	 */
	public LabelLayout getCodeLabelLayoutForResidentialItem(long uniqueResidentialItemID, boolean isRag) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LabelLayout ll = null;
		try {
			String sqlStatement = "select crs.labellayout_id from customerresidentialsettings crs, client c, ";
			// The flag picks the item table and its client column: client_link_id for ragged
			// items, client_id for unique items. The single parameter is bound to the chosen
			// table's item ID.
			if (isRag) {
				sqlStatement += " raggedresidentialitem r where      r.client_link_id = c.client_id      and r.raggedresidentialitem_id = ? ";
			}
			else {
				sqlStatement += " uniqueresidentialitem r where      r.client_id = c.client_id      and r.uniqueresidentialitem_id = ? ";
			}
			// Appended in both branches because both use the aliases r, c and crs.
			sqlStatement += " and c.customer_id = crs.customer_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueResidentialItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long labelLayoutID = rs.getLong(1);
				if (!rs.wasNull()) {
					ll = new LabelLayout(labelLayoutID);
					genericLoadInfo(ll);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return ll;
	}

	/**
	 * Returns the bill-to customer of an invoice in the current business unit when that customer
	 * has an end-user price list, and -1 otherwise.
	 */
	public long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long customerID = -1L;
		long enduserpricelistID = -1L;
		try {
			// The outer join keeps customers that have no settings row. Their settings columns
			// come back NULL, and the check below turns that into -1.
			String sqlStatement = "select crs.customer_id, crs.enduserpricelist_id\n"+
								  "from invoiceheader ih, customer_link  c left outer join customerresidentialsettings crs on crs.customer_id = c.customer_id\n"+
								  "where ih.invoicenumber = ?\n"+
								  "and ih.billtocustomer_link_id = c.customer_id\n"+
								  "and ih.invoicebusinessunit_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceNumber);
			// The second placeholder is the session's current business unit, so the same invoice
			// number in another unit is not matched.
			stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerID = rs.getLong(1);
				enduserpricelistID = rs.getLong(2);
				// wasNull refers to the last column read, which is the price-list ID. Example:
				// customer 42 with price list 7 returns 42, while the same customer with no list
				// returns -1.
				if (rs.wasNull()) 
					return -1L;
				else
					return customerID;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return -1L;		
	}

	/**
	 * Reads one customer's sticker flag, ignoring case. Returns false when no settings row exists.
	 */
	public boolean getCustomerPrintStickerAtPackingStation(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement =
				" select CRS.PRINTSTICKERATPACKINGSTATION \n"+
				"  from CUSTOMERRESIDENTIALSETTINGS CRS \n"+
				" where CRS.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = "Y".equalsIgnoreCase(rs.getString(1));
				return result;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;		
	}	
	
	/**
	 * Returns 0 when the customer has no row or the column is NULL, because getInt maps NULL to 0.
	 */
	public int getRentForClients(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement =
				" select CRS.RENTFORCLIENTS \n"+
				"  from CUSTOMERRESIDENTIALSETTINGS CRS \n"+
				" where CRS.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
				return result;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;		
	}	
	
	/**
	 * Reads the same column as getClientFilterAssignProductForCustomer, reached from a client
	 * through CLIENT.CUSTOMER_ID. Returns 0 when either row is missing or the value is NULL.
	 */
	public int getClientFilterAssignProduct(long clientId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement =
				" select CRS.CLIENTFILTERASSIGNPRODUCT \n"+
				"  from CUSTOMERRESIDENTIALSETTINGS CRS, CLIENT C \n"+
				" where C.CLIENT_ID = ? \n"+
				" and C.CUSTOMER_ID = CRS.CUSTOMER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
				return result;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;		
	}
	
	/**
	 * Direct lookup by customer. Returns 0 when no row exists or the value is NULL.
	 */
	public int getClientFilterAssignProductForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement =
				" select CRS.CLIENTFILTERASSIGNPRODUCT \n"+
				"  from CUSTOMERRESIDENTIALSETTINGS CRS \n"+
				" where CRS.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;		
	}
	
	/**
	 * A customer counts as residential when it has a settings row.
	 */
	public boolean isResidentialCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement =
				"select count(1) " +
				"  from CUSTOMERRESIDENTIALSETTINGS CRS " +
				" where CRS.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// count always yields one row, so the result depends only on whether the count is
			// above 0.
			if (rs.next()) 
				result = rs.getInt(1) > 0;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;		

	}

	/**
	 * Returns true only when the customer's LINENPERCLIENTROOM is exactly 1. Other values, NULL or
	 * a missing row give false.
	 */
	public boolean existLinenPerClientRoom(long customerID)throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement =
				" select * \n"+
				" from CUSTOMERRESIDENTIALSETTINGS CRS \n"+
				" where CRS.CUSTOMER_ID = ?  and CRS.LINENPERCLIENTROOM = 1";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) 
				result = true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;		

	}	
	
}
