package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDDialogFlexFields;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer employments and their links.
 */
@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

	private PDDistributionPoint pdDistributionPoint;
	private PDCustomerActivities pdCustomerActivities;
	private PDWearerInventory pdWearerInventory;
	private PDWearerEmpPrice pdWearerEmpPrice;
	private PDLabelLayout pdLabelLayout;
	private PDWorkOrder pdWorkOrder;
	private PDCustomer pdCustomer;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDSizeDefinition pdSizeDefinition;
	private PDGarmentDispenser pdGarmentDispenser;
	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private PDWEBUser pdWebUser;
	private PDBusinessUnit pdBusinessUnit;
	private PDDialogFlexFields pdDialogFlexFields;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Each link row copies the wearer number, name and search name, so a link can still be shown
	 * after its employment row is gone.
	 */
	private static final String CREATELINK = "insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ";
	/**
	 * The update matches on weareremployment_id, not on the link id, so every link row for that
	 * employment gets the same values.
	 */
	private static final String STORELINK = "update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ";

	public PDWearerEmployment() {
		super("insert into WEAREREMPLOYMENT (weareremployment_id, wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id \t, deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id \t, timestamp, cardnumber, garmentsbudgetchangedate , embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id, wearerfunctionsubtype_id ) values ("
				+ getParams(20) + ")",
				"update WEAREREMPLOYMENT set wearer_id = ?, sequencenumber = ?, distributionpoint_id = ?, wearerfunction_id = ?,  \tflag_id = ?, deliverypoint_id = ?, locker_id = ?, garmentdispenser_id = ?, dispensecredit = ?, flagstartdate = ?,  \tsystemuser_id = ?, timestamp = ?, cardnumber = ?, garmentsbudgetchangedate = ?,   embroideryletteringline1 = ?, embroideryletteringline2 = ?, embroideryletteringline3 = ? , externallocker_id = ?, wearerfunctionsubtype_id = ?   where weareremployment_id = ? ",
				"delete from WEAREREMPLOYMENT where weareremployment_id = ?");
		// just the information
		LOAD = "select wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id \t"
				+ ", deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id \t"
				+ ", timestamp, cardnumber, garmentsbudgetchangedate  , embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id, wearerfunctionsubtype_id "
				+ "from WEAREREMPLOYMENT where weareremployment_id = ? ";
	}

	/**
	 * Looks up the status with group "GD" and code "10" and keeps it under the session key
	 * "statusNewGD". Any failure is only logged, and the method returns null.
	 */
	private Status getStatusNewGD() {
		Status statusNewGD = null;
		try {
			statusNewGD = getSessionVariable("statusNewGD",
					new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale())));
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return statusNewGD;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = (new StringBuilder("SELECT WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID")).append(
					", WEAREREMPLOYMENT.WEARER_ID, WEAREREMPLOYMENT.SEQUENCENUMBER, WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT.WEARERFUNCTION_ID, WEAREREMPLOYMENT.FLAG_ID, WEAREREMPLOYMENT.DELIVERYPOINT_ID, WEAREREMPLOYMENT.LOCKER_ID, WEAREREMPLOYMENT.GARMENTDISPENSER_ID, WEAREREMPLOYMENT.DISPENSECREDIT, WEAREREMPLOYMENT.FLAGSTARTDATE, WEAREREMPLOYMENT.SYSTEMUSER_ID, WEAREREMPLOYMENT.TIMESTAMP, ").append(
					"DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, DEPARTMENT.ONLYRENTORSALESITEMS, WEAREREMPLOYMENT.CARDNUMBER, WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE1, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE2, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE3 ").append(
					"FROM WEAREREMPLOYMENT, DEPARTMENT, DISTRIBUTIONPOINT ").append(
					" WHERE WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID  = DEPARTMENT.DEPARTMENT_ID ").toString();

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The extra criteria are appended with AND because the base statement already has
				// a WHERE clause for the joins.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			// Bind variables are set only when criteria produced a where clause; the base
			// statement has no placeholders of its own.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is used only as an initial capacity hint; the list still grows to
			// hold every row.
			al = new ArrayList(rs.getFetchSize());

			Date date = null;
			while (rs.next()) {
				long id = rs.getLong(1);
				WearerEmployment weareremployment = new WearerEmployment(id);
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));
				weareremployment.setDbFlag('X');
				DistributionPoint dip = new DistributionPoint(rs.getLong(4));
				// This query does not check wasNull, so a NULL foreign key comes back as 0 and is
				// mapped to a null reference; an id of 0 is therefore never loaded as a real
				// object here.
				if (rs.getLong(5) == 0) {
					weareremployment.setWearerFunction(null);
				} else {
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
				}
				if (rs.getLong(6) == 0) {
					weareremployment.setFlag(null);
				} else {
					weareremployment.setFlag(new Flag(rs.getLong(6)));
				}
				if (rs.getLong(7) == 0) {
					weareremployment.setDeliveryPoint(null);
				} else {
					weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
				}
				if (rs.getLong(8) == 0) {
					weareremployment.setLocker(null);
				} else {
					weareremployment.setLocker(new Locker(rs.getLong(8)));
				}
				if (rs.getLong(9) == 0) {
					weareremployment.setGarmentDispenser(null);
				} else {
					weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					// The previous dispenser is seeded from the same column so a later save can
					// compare old and new dispensers.
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}
				weareremployment.setDispenseCredit(rs.getInt(10));
				date = rs.getDate(11);
				// wasNull must be called right after getDate on column 11; any other read in
				// between would make it report on the wrong column.
				if (rs.wasNull()) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));
				// The distribution point is filled first, and its department is then overwritten
				// with the department columns joined in this row, so the row's values take
				// precedence over whatever genericLoadInfo set.
				genericLoadInfo(dip);
				Department dept = dip.getDepartment();
				if (dept != null) {
					dept.setNumber(rs.getLong(14));
					dept.setDescription(rs.getString(15));
					dept.setOnlyRentOrSalesItems(rs.getInt(16));
					dip.setDepartment(dept);
				}
				weareremployment.setDistributionPoint(dip);
				weareremployment.setCardNumber(rs.getString(17));
				weareremployment.setPrevCardNumber(rs.getString(17));
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(18));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(19));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(20));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(21));
				if (weareremployment.getWearerFunction() != null) {
					genericLoadInfo(weareremployment.getWearerFunction());
				}
				if (weareremployment.getFlag() != null) {
					genericLoadInfo(weareremployment.getFlag());
				}
				if (weareremployment.getDeliveryPoint() != null) {
					genericLoadInfo(weareremployment.getDeliveryPoint());
				}
				if (weareremployment.getLocker() != null) {
					genericLoadInfo(weareremployment.getLocker());
				}
				if (weareremployment.getGarmentDispenser() != null) {
					genericLoadInfo(weareremployment.getGarmentDispenser());
				}
				// Each employment triggers further queries for its actual price and default
				// prices, so the cost grows with the number of rows returned.
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
				weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
				al.add(weareremployment);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the query fails, the exception is passed to the handler and the method returns null
		// instead of a list.
		return al;
	}

	public void loadJustInfo(PersistentObject po) throws ServerArchipelException, SQLException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			WearerEmployment weareremployment = (WearerEmployment) po;
			stmt.setLong(1, weareremployment.getID());
			rs = stmt.executeQuery();

			// No row for the id is raised as an SQLException with error code 1403; load and
			// loadWithoutWearerInventories rewrap it as NoDataFoundException and show that code in
			// the message.
			if (rs.next() == false) {
				throw new SQLException("", "", 1403);
			}
			// Columns are read strictly in the order of the LOAD select list, so adding or moving
			// a column there means shifting every read after it by one.
			int idx = 1;
			weareremployment.setWearer(new Wearer(rs.getLong(idx++)));
			weareremployment.setSequenceNumber(rs.getShort(idx++));
			weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			long id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setWearerFunction(new WearerFunction(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setFlag(new Flag(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setDeliveryPoint(new DeliveryPoint(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setLocker(new Locker(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setGarmentDispenser(new GarmentDispenser(id));
				weareremployment.setPrevGarmentDispenser(new GarmentDispenser(id));
			}
			// Dispense credit is read twice from the same column, without advancing idx, so the
			// previous value starts equal to the loaded one and a later change can be detected
			// against it.
			weareremployment.setDispenseCredit(rs.getInt(idx));
			weareremployment.setPrevDispenseCredit(rs.getInt(idx++));

			Date date = rs.getDate(idx++);
			if (!rs.wasNull()) {
				weareremployment.setFlagStartDate(date);
			}
			weareremployment.setSystemUserID(rs.getLong(idx++));
			weareremployment.setTimestamp(rs.getTimestamp(idx++));
			// Card number follows the same pattern as dispense credit: current and previous values
			// come from one column, and idx advances only on the second read.
			weareremployment.setCardNumber(rs.getString(idx));
			weareremployment.setPrevCardNumber(rs.getString(idx++));
			weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
			weareremployment.setEmbroideryLetteringLine1(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine2(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine3(rs.getString(idx++));
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setExternalLocker(new Locker(id));
			}
			// The last column is read without incrementing idx, because nothing follows it in the
			// select list.
			id = rs.getLong(idx);
			if (!rs.wasNull()) {
				weareremployment.setWearerFunctionSubtype(new WearerFunctionSubtype(id));
			}
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	public void loadInfoLink(RaggedItem rag) throws SQLException, ServerArchipelException {
		// The left outer join keeps the link row even when its employment no longer exists; in
		// that case all WEMP columns are NULL.
		String loadLink = "select WELINK.WEAREREMPLOYMENT_ID,\r\n" + "       WELINK.DISTRIBUTIONPOINT_LINK_ID,\r\n"
				+ "       WELINK.WEARERSEARCHNAME,\r\n" + "       WELINK.WEARERNAME,\r\n"
				+ "       WELINK.WEARERNUMBER,\r\n" + "       WELINK.SYSTEMUSER_ID,\r\n"
				+ "       WELINK.TIMESTAMP,\r\n" + "       WELINK.SEQUENCENUMBER,\r\n" + "       WEMP.WEARER_ID,\r\n"
				+ "       WEMP.SEQUENCENUMBER,\r\n" + "       WEMP.DISTRIBUTIONPOINT_ID,\r\n"
				+ "       WEMP.WEARERFUNCTION_ID,\r\n" + "       WEMP.FLAG_ID,\r\n"
				+ "       WEMP.DELIVERYPOINT_ID,\r\n" + "       WEMP.LOCKER_ID,\r\n"
				+ "       WEMP.GARMENTDISPENSER_ID,\r\n" + "       WEMP.DISPENSECREDIT,\r\n"
				+ "       WEMP.FLAGSTARTDATE,\r\n" + "       WEMP.SYSTEMUSER_ID,\r\n"
				+ "       WEMP.TIMESTAMP,\r\n" + "       WEMP.CARDNUMBER,\r\n"
				+ "       WEMP.GARMENTSBUDGETCHANGEDATE,\r\n" + "       WEMP.EMBROIDERYLETTERINGLINE1,\r\n"
				+ "       WEMP.EMBROIDERYLETTERINGLINE2,\r\n" + "       WEMP.EMBROIDERYLETTERINGLINE3,\r\n"
				+ "       WEMP.EXTERNALLOCKER_ID\r\n" + "  from WEAREREMPLOYMENT_LINK WELINK\r\n"
				+ "  left outer join WEAREREMPLOYMENT WEMP\r\n"
				+ "    on WEMP.WEAREREMPLOYMENT_ID = WELINK.WEAREREMPLOYMENT_ID\r\n"
				+ " where WELINK.WEAREREMPLOYMENT_LINK_ID = ? ";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(loadLink);
			stmt.setLong(1, rag.getWearerEmploymentLink().getID());
			rs = stmt.executeQuery();
			// If the link id is not found, the ragged item is left unchanged and no error is
			// raised.
			if (rs.next() == false) {
				return;
			}
			int index = 1;
			// A NULL employment id tells us there is no employment row behind the link, and this
			// decides which of the two loaders runs below.
			long id = rs.getLong(index++);
			if(!rs.wasNull())
			{
			rag.getWearerEmploymentLink().setWearerEmployment(new WearerEmployment(id));
			}
			else
			{
				rag.getWearerEmploymentLink().setWearerEmployment(null);
			}
			id = rs.getLong(index++);
			if(!rs.wasNull())
			{
			rag.getWearerEmploymentLink().setDistributionPoint(new DistributionPointLink(id));
			}
			else
			{
				rag.getWearerEmploymentLink().setDistributionPoint(null);
			}
			rag.getWearerEmploymentLink().setWearerSearchName(rs.getString(index++));
			rag.getWearerEmploymentLink().setWearerName(rs.getString(index++));
			rag.getWearerEmploymentLink().setWearerNumber(rs.getLong(index++));
			rag.getWearerEmploymentLink().setSystemUserID(rs.getLong(index++));
			rag.getWearerEmploymentLink().setTimestamp(rs.getTimestamp(index++));
			rag.getWearerEmploymentLink().setSequenceNumber(rs.getLong(index++));
			// index now points at the first WEMP column, so loadInfoWearerEmployment reads on from
			// there in select-list order.
			if (rag.getWearerEmploymentLink().getWearerEmployment() != null) {
				loadInfoWearerEmployment(rs, rag, index);
			}
			else
			{
				// Without an employment, a placeholder employment and wearer are built from the
				// name, search name and number stored on the link itself.
				loadInfoWearerEmploymentLink(rag);
			}
		}

		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads the WEMP columns starting at index, in the order of the select list in loadInfoLink.
	 * Unlike loadJustInfo, it sets neither the previous dispenser, dispense credit nor card
	 * number, and it does not read the function subtype.
	 */
	private void loadInfoWearerEmployment(ResultSet rs, RaggedItem rag, int index) throws SQLException {
		rag.getWearerEmploymentLink().getWearerEmployment().setWearer(new Wearer(rs.getLong(index++)));
		rag.getWearerEmploymentLink().getWearerEmployment().setSequenceNumber(rs.getShort(index++));
		rag.getWearerEmploymentLink().getWearerEmployment()
				.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		long id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setWearerFunction(new WearerFunction(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setFlag(new Flag(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setDeliveryPoint(new DeliveryPoint(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setLocker(new Locker(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setGarmentDispenser(new GarmentDispenser(id));
		}
		rag.getWearerEmploymentLink().getWearerEmployment().setDispenseCredit(rs.getInt(index++));
		Date date = rs.getDate(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setFlagStartDate(date);
		}
		rag.getWearerEmploymentLink().getWearerEmployment().setSystemUserID(rs.getLong(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setTimestamp(rs.getTimestamp(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setCardNumber(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setGarmentsBudgetChangeDate(rs.getDate(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine1(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine2(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine3(rs.getString(index++));
		// External locker is the final column, so index is not advanced after it.
		id = rs.getLong(index);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setExternalLocker(new Locker(id));
		}
	}

	/**
	 * Builds a detached employment, using the no-argument constructors, so that callers can still
	 * reach wearer name and number through the usual getters.
	 */
	private void loadInfoWearerEmploymentLink(RaggedItem rag) {
		rag.getWearerEmploymentLink().setWearerEmployment(new WearerEmployment());
		rag.getWearerEmploymentLink().getWearerEmployment().setWearer(new Wearer());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setSearchName(rag.getWearerEmploymentLink().getWearerSearchName());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setWearerNumber(rag.getWearerEmploymentLink().getWearerNumber());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setFullName(rag.getWearerEmploymentLink().getWearerName());
	}

	/**
	 * Same as load, except loadDetails gets false as its second argument; the name indicates
	 * wearer inventories are skipped.
	 */
	public void loadWithoutWearerInventories(PersistentObject po) throws ServerArchipelException {
		
		try {
			loadJustInfo(po);
		} catch (SQLException ndfex) {
			throw new NoDataFoundException(
					'\n' + getResourceBundle().getString("msgDatabaseError") + ' ' + ndfex.getErrorCode() + '.',
					ndfex.getMessage(), ndfex);
		}
		loadDetails(po, false);
	}

	@Override
	public void load(WearerEmployment po) throws ServerArchipelException {
		try {
			loadJustInfo(po);
		} catch (SQLException ndfex) {
			throw new NoDataFoundException(
					'\n' + getResourceBundle().getString("msgDatabaseError") + ' ' + ndfex.getErrorCode() + '.',
					ndfex.getMessage(), ndfex);
		}
		// Details are loaded only after the basic columns, because loadDetails works on the object
		// that loadJustInfo has just filled.
		loadDetails(po, true);
	}

}
