/*
 * Persists garment dispenser transactions in GDTRANSACTION and creates them in bulk. The delegate
 * methods bind and read the 41 columns in TABLE_FIELDS order. Two builders write new rows through
 * the inherited create: createGDTransactionSendToGD adds one SEND_TO_GD row per item scanned on a
 * packing note, and createGDTransactionsForProductSizes adds one PRODUCT row per customer and
 * size. Rows stay outstanding while EXPORTDATE is null, which existOutstandingTransactions tests,
 * until setNAGDTransactionsExported stamps them with today's date and an export status.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Transactions for garment dispensers (GDTRANSACTION), exported to the dispenser interfaces: items sent to a dispenser, product and wearer data.
 */
@Repository
public class PDGDTransaction extends PersistenceDelegate<GDTransaction> {

	public PDGDTransaction() {
		// Column order here fixes the bind order in create and the read order in
		// readDataIntoObject. Adding a column also means raising the parameter count in CREATE.
		TABLE_FIELDS = "GDTRANSACTION_ID, ACCEPTDATE, BATCHDATE, BATCHNUMBER, BUSINESSUNIT_ID, CARDNUMBER, CHANGESPERWEEK, COSTCENTERCODE, CREATIONDATE, CREDIT, CUSTOMER_ID, CUSTOMEROWNED, DEPARTMENTNUMBER, DUMMYFORPOOL, EXPORTDATE, FUNCTIONCODE, GARMENTDISPENSERCODE, GDTRANSACTIONTYPE, GRADECODE, LASTISSUEDATE, MYGENDER, NUMBEROFWASHINGS, PERSONALIZEDITEM, PRIMARYID, PRODUCTCODE, PRODUCTDESCRIPTION, PRODUCTTRANSACTIONDATE, SECONDARYID, SEX, SIZECODE, WEARERDATEACTIVE, WEARERDATEINACTIVE, WEARERFIRSTNAME, WEARERNAME, WEARERNUMBER, ADMINNR, OLDADMINNUMBER, OLDGDCODE, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into GDTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(41) + ")";
		LOAD = "select " + TABLE_FIELDS + " from GDTRANSACTION where GDTRANSACTION_ID = ?";
		STORE = "update GDTRANSACTION set ACCEPTDATE = ?, BATCHDATE = ?, BATCHNUMBER = ?, BUSINESSUNIT_ID = ?, CARDNUMBER = ?, CHANGESPERWEEK = ?, COSTCENTERCODE = ?, CREATIONDATE = ?, CREDIT = ?, CUSTOMER_ID = ?, CUSTOMEROWNED = ?, DEPARTMENTNUMBER = ?, DUMMYFORPOOL = ?, EXPORTDATE = ?, FUNCTIONCODE = ?, GARMENTDISPENSERCODE = ?, GDTRANSACTIONTYPE = ?, GRADECODE = ?, LASTISSUEDATE = ?, MYGENDER = ?, NUMBEROFWASHINGS = ?, PERSONALIZEDITEM = ?, PRIMARYID = ?, PRODUCTCODE = ?, PRODUCTDESCRIPTION = ?, PRODUCTTRANSACTIONDATE = ?, SECONDARYID = ?, SEX = ?, SIZECODE = ?, WEARERDATEACTIVE = ?, WEARERDATEINACTIVE = ?, WEARERFIRSTNAME = ?, WEARERNAME = ?, WEARERNUMBER = ?, ADMINNR = ?, OLDADMINNUMBER = ?, OLDGDCODE = ?, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GDTRANSACTION_ID = ?";
		REMOVE = "delete from GDTRANSACTION where GDTRANSACTION_ID = ?";
		TABLENAME = "GDTRANSACTION";
	}

	@Override
	public long create(PreparedStatement stmt, GDTransaction obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "GDTRANSACTION"));
		// Business unit, customer and status are written as their IDs through PDRowSupport.id; all
		// values run in TABLE_FIELDS order.
		BillingSql.bind(stmt, obj.getID(), obj.getAcceptDate(), obj.getBatchDate(), obj.getBatchNumber(), PDRowSupport.id(obj.getBusinessUnit()), obj.getCardNumber(), obj.getChangesPerWeek(), obj.getCostCenterCode(), obj.getCreationDate(), obj.getCredit(), PDRowSupport.id(obj.getCustomer()), obj.isCustomerOwned(), obj.getDepartmentNumber(), obj.isDummyForPool(), obj.getExportDate(), obj.getFunctionCode(), obj.getGarmentDispenserCode(), obj.getGdTransactionType(), obj.getGradeCode(), obj.getLastIssueDate(), obj.getMyGender(), obj.getNumberOfWashings(), obj.isPersonalizedItem(), obj.getPrimaryID(), obj.getProductCode(), obj.getProductDescription(), obj.getProductTransactionDate(), obj.getSecondaryID(), obj.getSex(), obj.getSizeCode(), obj.getWearerDateActive(), obj.getWearerDateInactive(), obj.getWearerFirstName(), obj.getWearerName(), obj.getWearerNumber(), obj.getAdminNr(), obj.getOldAdminNumber(), obj.getOldGDCode(), PDRowSupport.id(obj.getStatus()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GDTransaction obj, long sysUserID) throws Exception {
		// These are the same values as create without the leading ID, which is bound last for the
		// where clause.
		BillingSql.bind(stmt, obj.getAcceptDate(), obj.getBatchDate(), obj.getBatchNumber(), PDRowSupport.id(obj.getBusinessUnit()), obj.getCardNumber(), obj.getChangesPerWeek(), obj.getCostCenterCode(), obj.getCreationDate(), obj.getCredit(), PDRowSupport.id(obj.getCustomer()), obj.isCustomerOwned(), obj.getDepartmentNumber(), obj.isDummyForPool(), obj.getExportDate(), obj.getFunctionCode(), obj.getGarmentDispenserCode(), obj.getGdTransactionType(), obj.getGradeCode(), obj.getLastIssueDate(), obj.getMyGender(), obj.getNumberOfWashings(), obj.isPersonalizedItem(), obj.getPrimaryID(), obj.getProductCode(), obj.getProductDescription(), obj.getProductTransactionDate(), obj.getSecondaryID(), obj.getSex(), obj.getSizeCode(), obj.getWearerDateActive(), obj.getWearerDateInactive(), obj.getWearerFirstName(), obj.getWearerName(), obj.getWearerNumber(), obj.getAdminNr(), obj.getOldAdminNumber(), obj.getOldGDCode(), PDRowSupport.id(obj.getStatus()), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the transaction ID is unknown, which is reported as an
		// SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GDTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GDTransaction obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setAcceptDate(rs.getDate(idx++));
		obj.setBatchDate(rs.getDate(idx++));
		obj.setBatchNumber(rs.getInt(idx++));
		obj.setBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setCardNumber(rs.getString(idx++));
		obj.setChangesPerWeek(rs.getInt(idx++));
		obj.setCostCenterCode(rs.getString(idx++));
		// CREATIONDATE is read as a timestamp, so its time of day is kept, while the other date
		// columns are read as dates.
		obj.setCreationDate(rs.getTimestamp(idx++));
		obj.setCredit(rs.getInt(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		// Flag columns hold "Y" for true; null or any other value reads as false.
		obj.setCustomerOwned("Y".equals(rs.getString(idx++)));
		obj.setDepartmentNumber(rs.getLong(idx++));
		obj.setDummyForPool("Y".equals(rs.getString(idx++)));
		obj.setExportDate(rs.getDate(idx++));
		obj.setFunctionCode(rs.getString(idx++));
		obj.setGarmentDispenserCode(rs.getString(idx++));
		obj.setGdTransactionType(rs.getInt(idx++));
		obj.setGradeCode(rs.getString(idx++));
		obj.setLastIssueDate(rs.getDate(idx++));
		obj.setMyGender(rs.getString(idx++));
		obj.setNumberOfWashings(rs.getLong(idx++));
		obj.setPersonalizedItem("Y".equals(rs.getString(idx++)));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setProductCode(rs.getString(idx++));
		obj.setProductDescription(rs.getString(idx++));
		obj.setProductTransactionDate(rs.getDate(idx++));
		obj.setSecondaryID(rs.getString(idx++));
		obj.setSex(rs.getString(idx++));
		obj.setSizeCode(rs.getString(idx++));
		obj.setWearerDateActive(rs.getDate(idx++));
		obj.setWearerDateInactive(rs.getDate(idx++));
		obj.setWearerFirstName(rs.getString(idx++));
		obj.setWearerName(rs.getString(idx++));
		obj.setWearerNumber(rs.getLong(idx++));
		obj.setAdminNr(rs.getString(idx++));
		obj.setOldAdminNumber(rs.getString(idx++));
		obj.setOldGDCode(rs.getString(idx++));
		// STATUS_ID becomes a Status reference through PDRowSupport.ref, like the business unit
		// and customer above.
		obj.setStatus(PDRowSupport.ref(rs, idx++, Status::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Transaction type of an item sent to a garment dispenser. */
	public static final int SEND_TO_GD = 1;
	/** Transaction type of the product data of a product size. */
	public static final int PRODUCT = 2;

	/** Whether transactions of the customer's business unit are not exported yet. */
	public boolean existOutstandingTransactions(long customerID, long businessUnitID) throws ServerArchipelException {
		// A row counts only when it matches both the customer and the business unit, and a null
		// EXPORTDATE is what marks it as not exported.
		return BillingSql.exists("select 1 from GDTRANSACTION where CUSTOMER_ID = ? and BUSINESSUNIT_ID = ? and EXPORTDATE is null", customerID, businessUnitID);
	}

	/** Marks the customer's transactions as exported today with the export status. */
	public void setNAGDTransactionsExported(long customerID, List<Long> transactionIDs, int exportStatus) throws ServerArchipelException {
		// Returning early avoids an empty in () list, which SQL rejects, and leaves every row
		// untouched.
		if (transactionIDs == null || transactionIDs.isEmpty()) {
			return;
		}
		// The customer condition limits the update to that customer's rows, so IDs belonging to
		// other customers are not changed. EXPORTDATE gets today's date without a time, which
		// takes the rows out of existOutstandingTransactions.
		BillingSql.update("update GDTRANSACTION set EXPORTDATE = ?, EXPORTSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and GDTRANSACTION_ID in ("
				+ BillingSql.marks(transactionIDs) + ")", BillingSql.params(transactionIDs, Date.valueOf(LocalDate.now()), exportStatus, getSysUserID(), PDRowSupport.now(), customerID));
	}

	/**
	 * A transaction holding the codes of the customer (with its number), product, size and
	 * grade, for checking a dispenser transaction can be made; null when one of them is unknown.
	 */
	public GDTransaction loadCodesForGDTransaction(long customerID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {
		// The four tables are joined without any relation between them, each limited to one ID, so
		// a row comes back only when all four IDs exist. The customer keeps the given ID and takes
		// CUSTOMERNUMBER as its number.
		return BillingSql.first("select C.CUSTOMERNUMBER, P.CODE, S.CODE, QG.CODE from CUSTOMER C, PRODUCT P, SIZEDEFINITION S, QUALITYGRADE QG"
				+ " where C.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and S.SIZEDEFINITION_ID = ? and QG.QUALITYGRADE_ID = ?", rs -> {
					GDTransaction gdt = new GDTransaction();
					Customer customer = new Customer(customerID);
					customer.setNumber(rs.getLong(1));
					gdt.setCustomer(customer);
					gdt.setProductCode(rs.getString(2));
					gdt.setSizeCode(rs.getString(3));
					gdt.setGradeCode(rs.getString(4));
					return gdt;
				}, customerID, productID, sizeDefinitionID, qualityGradeID);
	}

	/**
	 * One transaction per item delivered on the packing note, sent to the dispenser (for the
	 * general pool without personalization).
	 */
	public void createGDTransactionSendToGD(PackingNote packingNote, GarmentDispenser garmentDispenser, int interfaceI, boolean generalPool) throws ServerArchipelException {
		// Each delivery scan on the packing note is joined to its unique item, product and size. A
		// scan whose item, product or size row is missing drops out of the inner joins.
		List<Object[]> items = BillingSql.list("select UI.PRIMARYID, UI.SECONDARYID, P.CODE, S.CODE, UI.NUMBEROFWASHES, UI.CUSTOMER_ID from DELIVERYSCAN DS"
				+ " join UNIQUEITEM UI on UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID where DS.PACKINGNOTE_ID = ?",
				rs -> new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getLong(6) }, packingNote.getID());
		for (Object[] item : items) {
			GDTransaction gdt = new GDTransaction();
			gdt.setGdTransactionType(SEND_TO_GD);
			gdt.setGarmentDispenserCode(garmentDispenser.getCode());
			gdt.setPrimaryID((String) item[0]);
			gdt.setSecondaryID((String) item[1]);
			gdt.setProductCode((String) item[2]);
			gdt.setSizeCode((String) item[3]);
			gdt.setNumberOfWashings((Long) item[4]);
			gdt.setCustomer(new Customer((Long) item[5]));
			// For the general pool the item is a pool dummy and not personalized, and otherwise
			// the reverse, so exactly one of the two flags is set.
			gdt.setPersonalizedItem(!generalPool);
			gdt.setDummyForPool(generalPool);
			// The business unit comes from the current session, not from the packing note.
			gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
			gdt.setCreationDate(PDRowSupport.now());
			// Each item is saved by its own create call, so a failure partway leaves earlier items
			// of the packing note already handed to create.
			create(gdt);
		}
	}

	/**
	 * The product data of each size of the product, for every customer with a garment dispenser
	 * that has the product in its product list.
	 */
	public void createGDTransactionsForProductSizes(Product product) throws ServerArchipelException {
		// distinct keeps each customer once even when it has several dispensers or several product
		// list rows for the product.
		List<Long> customers = BillingSql.list("select distinct CGD.CUSTOMER_ID from CUSTOMERGARMENTDISPENSER CGD join PRODUCTLISTPERCUSTOMER PLPC"
				+ " on PLPC.CUSTOMER_ID = CGD.CUSTOMER_ID where PLPC.PRODUCT_ID = ?", rs -> rs.getLong(1), product.getID());
		// Sizes come in the product's size sequence order, which sets the creation order for each
		// customer.
		List<String> sizes = BillingSql.list("select S.CODE from PRODUCTSIZE PS join SIZEDEFINITION S on S.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID where PS.PRODUCT_ID = ?"
				+ " order by PS.SEQUENCENUMBER", rs -> rs.getString(1), product.getID());
		// Creates one row per customer and size, so two customers with three sizes give six rows;
		// no customers or no sizes give none.
		for (Long customerID : customers) {
			for (String size : sizes) {
				GDTransaction gdt = new GDTransaction();
				gdt.setGdTransactionType(PRODUCT);
				gdt.setCustomer(new Customer(customerID));
				gdt.setProductCode(product.getCode());
				gdt.setProductDescription(product.getDescription());
				gdt.setSizeCode(size);
				// PRODUCTTRANSACTIONDATE is today's date without a time, while CREATIONDATE
				// carries the current timestamp.
				gdt.setProductTransactionDate(Date.valueOf(LocalDate.now()));
				gdt.setCreationDate(PDRowSupport.now());
				create(gdt);
			}
		}
	}
}
