/*
 * Stores and queries dated quantity changes that each client has for a product, size definition
 * and finishing method, and turns them into screen views, prices, negative-balance checks and
 * per-week quantities for invoicing. The parent class runs create, store and delete with the
 * insert, update and delete SQL passed to its constructor. createOrStore binds values in the
 * column order of those statements, and readDataIntoObject maps the shared select column order
 * back into objects. The code treats a client's quantity on a given day as the sum of all
 * adjustments dated up to that day, and the client screen, verifyNegativeRent and the invoice week
 * map each rebuild that running sum in their own way.
 */
package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for CLIENTRENTADJUSTMENT rows whose parent is a client: getParentID returns
 * the client id, and loadAll filters on CLIENT_ID.
 */
@Repository
public class PDClientRentAdjustment extends PDPOChild<ClientRentAdjustment> {
	/**
	 * Supplies the size-star id bound in the budget subqueries of the invoice query, where an
	 * adjustment with that size matches a product-list row of any size.
	 */
	private PDSizeDefinition pdSizeDefinition;
	/**
	 * Loads the full client for each grouped view in loadAllForClientScreen.
	 */
	private PDClient pdClient;
	/**
	 * Checked once per invoice call to decide whether the budget columns are selected and their
	 * six parameters bound.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The three SQL strings are built once here and kept by PDPOChild; the order of their
	 * placeholders must match the binding order in createOrStore.
	 */
	public PDClientRentAdjustment() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Delegates with loadall false; that flag is not used by the four-argument version.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ClientRentAdjustment po, int idx) throws SQLException {
		return readDataIntoObject(rs, po, idx, false);
	}

	@Override
	public int readDataIntoObject(final ResultSet rs, final ClientRentAdjustment po, final int index, final boolean loadall) throws SQLException {
		int idx = index;
		ClientRentAdjustment clientrentadjustment = po;
		clientrentadjustment.setClient(new Client(rs.getLong(idx++)));
		clientrentadjustment.setProduct(new Product(rs.getLong(idx++)));
		clientrentadjustment.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		clientrentadjustment.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		clientrentadjustment.setAdjustmentDate(rs.getDate(idx++));
		clientrentadjustment.setQuantity(rs.getInt(idx++));
		// getLong returns 0 for SQL NULL, so wasNull is checked right after the read to keep a
		// missing reason code as null instead of an object with id 0.
		long reasonCodeID = rs.getLong(idx++);
		if (rs.wasNull()) {
			clientrentadjustment.setReasonCode(null);
		} else {
			clientrentadjustment.setReasonCode(new ReasonCode(reasonCodeID));
		}
		clientrentadjustment.setRemark(rs.getString(idx++));
		clientrentadjustment.setSystemUserID(rs.getLong(idx++));
		clientrentadjustment.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<ClientRentAdjustment> loadAll(final long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<ClientRentAdjustment> al = null;
		try {
			// The query filters on CLIENT_ID, bound to the parentID passed in.
			String loadAll = getSQLSelectAll();
			// The select puts CLIENTRENTADJUSTMENT_ID first, so each row's id comes from column 1
			// and readDataIntoObject starts at column 2.
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<ClientRentAdjustment>();
			while (rs.next()) {
				ClientRentAdjustment clientrentadjustment = new ClientRentAdjustment(rs.getLong(1));
				this.readDataIntoObject(rs, clientrentadjustment, 2);
				al.add(clientrentadjustment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public void load(final ClientRentAdjustment po) throws ServerArchipelException {
		ClientRentAdjustment clientrentadjustment = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientrentadjustment.getID());
			rs = stmt.executeQuery();
			// When no row matches, the SQLException thrown here goes to the catch below, and po
			// keeps whatever fields it had before the call.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, clientrentadjustment, 2);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * One routine for both insert and update. On create it takes the next table id, writes it back
	 * into the object and binds it as the first parameter. On update the same ten values are bound
	 * and the row id goes last, matching the WHERE clause. The client column always gets parentID,
	 * not the object's own client. The returned id is 0 on update.
	 */
	public long createOrStore(final PreparedStatement stmt, final long parentID, final PersistentObject po, final long sysUserID, final boolean createOperation) throws SQLException {
		long id = 0;
		ClientRentAdjustment clientrentadjustment = (ClientRentAdjustment) po;
		int i = 1;
		if (createOperation) {
			try {
				// Any failure to get an id is wrapped in an SQLException with a localized message,
				// so callers deal with a single exception type.
				id = this.getTableNextID(Transaction.getConnection(), "CLIENTRENTADJUSTMENT");
			} catch (Exception ex) {
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			clientrentadjustment.setID(id);
			stmt.setLong(i++, clientrentadjustment.getID());
		}
		stmt.setLong(i++, parentID);
		stmt.setLong(i++, clientrentadjustment.getProduct().getID());
		stmt.setLong(i++, clientrentadjustment.getSizeDefinition().getID());
		stmt.setLong(i++, clientrentadjustment.getFinishingMethod().getID());
		stmt.setDate(i++, clientrentadjustment.getAdjustmentDate());
		stmt.setInt(i++, clientrentadjustment.getQuantity());
		// The index is advanced once after the if and else below, because both branches fill the
		// same REASONCODE_ID slot.
		if (clientrentadjustment.getReasonCode() == null) {
			stmt.setNull(i, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(i, clientrentadjustment.getReasonCode().getID());
		}
		i++;
		stmt.setString(i++, clientrentadjustment.getRemark());
		stmt.setLong(i++, sysUserID);
		// Timestamp is the application server's current time on every insert and update, not a
		// value carried by the object.
		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(i++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that touches no row means the id no longer exists; this is reported as an
		// SQLException, whereas an insert returns its new id without checking the row count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public long create(final PreparedStatement stmt, final long parentID, final ClientRentAdjustment po, final long sysUserID) throws SQLException {
		return this.createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(final PreparedStatement stmt, final long parentID, final ClientRentAdjustment po, final long sysUserID) throws SQLException {
		this.createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * Returns -1 when the adjustment has no client attached.
	 */
	@Override
	public long getParentID(final PersistentObject po) {
		ClientRentAdjustment clientrentadjustment = (ClientRentAdjustment) po;
		if (clientrentadjustment.getClient() != null) {
			return clientrentadjustment.getClient().getID();
		}
		return -1;
	}

	@Override
	public String getErrorMessage(final PersistentObject po) {
		ClientRentAdjustment clientrentadjustment = (ClientRentAdjustment) po;
		return clientrentadjustment.toString();
	}

	/**
	 * Column order here must stay the same as in readDataIntoObject, which reads from column 2
	 * onward.
	 */
	private static String getSQLSelectAll() {
		return " select CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP  from CLIENTRENTADJUSTMENT "//
				+ " where CLIENT_ID = ? ";
	}

	private static String getSQLSelectOneRecord() {
		return " select CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP  from CLIENTRENTADJUSTMENT "//
				+ " where CLIENTRENTADJUSTMENT_ID = ? ";
	}

	/**
	 * Eleven placeholders, one per listed column, bound by createOrStore in create mode.
	 */
	private static String getSQLInsert() {
		return " insert into CLIENTRENTADJUSTMENT  (CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP )" //
				+ " values ( " + getParams(11) + " )";
	}

	/**
	 * Ten SET placeholders followed by the id in the WHERE clause: the same order createOrStore
	 * uses in store mode.
	 */
	private static String getSQLUpdate() {
		return " update CLIENTRENTADJUSTMENT "//
				+ " set "//
				+ " CLIENT_ID = ?,"//
				+ " PRODUCT_ID = ?,"//
				+ " SIZEDEFINITION_ID = ?,"//
				+ " FINISHINGMETHOD_ID = ?,"//
				+ " ADJUSTMENTDATE = ?,"//
				+ " QUANTITY = ?,"//
				+ " REASONCODE_ID = ?,"//
				+ " REMARK = ?,"//
				+ " SYSTEMUSER_ID = ?,"//
				+ " TIMESTAMP = ? "//
				+ " where CLIENTRENTADJUSTMENT_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CLIENTRENTADJUSTMENT where CLIENTRENTADJUSTMENT_ID = ? ";
	}

	/**
	 * Removes only the client's adjustments dated after the database's sysdate. Past and current
	 * adjustments stay, so the quantity history up to now is kept.
	 */
	public void deleteRentAdjustmentForClient(long clientID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "delete from clientrentadjustment cra \n" + //
					" where cra.client_id = ?\n" + //
					" and cra.adjustmentdate > sysdate";//

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * Same deletion of future-dated rows as deleteRentAdjustmentForClient, limited to one product,
	 * size definition and finishing method of the client.
	 */
	public void deleteRentAdjustmentForClientAndProduct(long clientID,long productID,long sizeID,long finMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "delete from clientrentadjustment cra \n" + //
					" where cra.client_id = ?\n" + //
					" and cra.adjustmentdate > sysdate\n"+
					" and cra.product_id = ?\n"+
					" and cra.sizedefinition_id = ?\n"+
					" and cra.finishingmethod_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethodID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}		

	/**
	 * Produces one view per product, size and finishing method the client has adjustments for,
	 * keyed as productID_sizeID_finishingID. The first row of a key builds the view with codes,
	 * descriptions in the session language, the loaded client and customer, and the current price.
	 * Later rows only add their quantity when dated today or earlier, and move the view's date
	 * forward to the latest date seen, even when that date is in the future. The returned order
	 * follows the HashMap and is not fixed.
	 */
	public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientRentAdjustmentView> resultList = null;
		String sqlStatement = null;
		// One "today" is used for every row, so all quantity filtering and price lookups in this
		// call use the same date.
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			sqlStatement = "select cra.clientrentadjustment_id,\n" + //
					"       cra.product_id,\n" + //
					"       (select pdl.code from product_link pdl where pdl.product_id=cra.product_id),\n" + //
					"       (select pd.description from product_desc pd where pd.product_id=cra.product_id\n" + //
					"          and pd.language_id = ? ),\n" + //
					"       cra.sizedefinition_id,\n" + //
					"       (select sdl.code from sizedefinition_link sdl where sdl.sizedefinition_id=cra.sizedefinition_id),\n" + //
					"       (select sdl.description from sizedefinition_link_desc sdl\n" + //
					"         where sdl.sizedefinition_link_id = cra.sizedefinition_id and sdl.language_id = ?) sdesc,\n" + //
					"       cra.finishingmethod_id,\n" + //
					"       (select fm.code from finishingmethod fm where fm.finishingmethod_id=cra.finishingmethod_id),\n" + //
					"       (select fld.description\n" + //
					"          from finishingmethod_desc fld\n" + //
					"         where fld.finishingmethod_id = cra.finishingmethod_id and fld.language_id = ?) fdesc,\n" + //
					"       cra.adjustmentdate,\n" + //
					"       cra.quantity,\n" + //
					"       (select c.customer_id from client c where c.client_id = cra.client_id)  \n"+//
					"  from clientrentadjustment cra\n" + //
					" where cra.client_id = ?";//
			stmt = con.prepareStatement(sqlStatement);
			// The three language placeholders feed the product, size and finishing-method
			// description subqueries; the fourth is the client.
			stmt.setLong(1,getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, clientID);
			rs = stmt.executeQuery();

			ClientRentAdjustmentView cra;
			// A single ResidentialRent is reused for every price lookup; its product, size,
			// finishing method and customer are overwritten before each findPrice call.
			ResidentialRent rent = new ResidentialRent();
			int index = 1;
			long productID = 0;
			long sizeID = 0;
			long finMethID = 0;
			String key = null;
			// getFetchSize is only a capacity hint for the list; the list is filled from the map
			// at the end.
			resultList = new ArrayList<ClientRentAdjustmentView>(rs.getFetchSize());
			HashMap<String, ClientRentAdjustmentView> map = new HashMap<String, ClientRentAdjustmentView>();
			while (rs.next()) {
				index = 1;
				// Product, size and finishing-method ids are read by fixed column numbers (2, 5,
				// 8) before the index-based reading, so the key can be checked without moving the
				// index.
				productID = rs.getLong(2);
				sizeID = rs.getLong(5);
				finMethID = rs.getLong(8);
				key = productID + "_" + sizeID + "_" + finMethID;
				if (map.get(key) == null) {
					// The view takes the id of the first row found for the key, even though its
					// quantity and date may sum several rows.
					cra = new ClientRentAdjustmentView(rs.getLong(index++));
					cra.setProduct(new Product(rs.getLong(index++)));
					cra.getProduct().setCode(rs.getString(index++));
					String desc = rs.getString(index++);
					// Descriptions are added only when the subquery found one in the session
					// language, so a missing translation leaves the description list unchanged.
					if (!rs.wasNull()) {
						cra.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
						cra.getProduct().setDescription(desc);
					}
					cra.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
					cra.getSizeDefinition().setCode(rs.getString(index++));
					desc = rs.getString(index++);
					if (!rs.wasNull()) {
						cra.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
					}
					cra.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
					cra.getFinishingMethod().setCode(rs.getString(index++));
					desc = rs.getString(index++);
					if (!rs.wasNull()) {
						cra.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
					}
					cra.setAdjustmentDate(rs.getDate(index++));
					// add only the current quantity, not the ones in future
					if (ABSDateUtils.compareSQLDates(currentDate, cra.getAdjustmentDate()) < 0) {
						cra.setQuantity(0);
						// The quantity column is skipped but still counted, so the customer id
						// below is still read from the right column.
						index++;
					} else {
						cra.setQuantity(rs.getInt(index++));
					}
					// The client is loaded again for every new key, even though all rows belong to
					// the same client.
					cra.setClient(pdClient.getClientByID(clientID));
					genericLoadDetails(cra.getClient());
					// The customer comes from the row's client subquery and replaces the one
					// loaded with the client, and genericLoadInfo then fills it in.
					cra.getClient().setCustomer(new Customer((rs.getLong(index++))));
					genericLoadInfo(cra.getClient().getCustomer());
					// find the price
					rent.setProduct(cra.getProduct());
					rent.setSizedefinition(cra.getSizeDefinition());
					rent.setFinishingMethod(cra.getFinishingMethod());
					rent.setCustomer(cra.getClient().getCustomer());
					PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
					// Price is looked up for today with the same arguments used in
					// loadClientRentAdjustmentView and the price helpers further down; when no
					// price is found the view keeps its default.
					GenericPrice price = pdPrices.findPrice(106, rent, currentDate, true);
					if (price != null) {
						cra.setPrice(price.getPrice());
					}
					map.put(key,cra);
				}else{
					ClientRentAdjustmentView rentADj = map.get(key);
					// Columns 11 and 12 are the adjustment date and quantity; this repeats the
					// first-row rule that only adjustments dated today or earlier count toward the
					// quantity.
					if(ABSDateUtils.compareSQLDates(currentDate, rs.getDate(11)) >= 0){
						rentADj.setQuantity(rs.getInt(12) + rentADj.getQuantity());
					}
					// Keeps the latest adjustment date of the group. For example, rows dated in
					// week 3 and week 9 leave week 9 on the view, while only quantities dated up
					// to today are summed.
					if(ABSDateUtils.compareSQLDates(rs.getDate(11), rentADj.getAdjustmentDate()) > 0){
						rentADj.setAdjustmentDate(rs.getDate(11));
					}
				}
			}
			resultList.addAll(map.values());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultList;
	}

	/**
	 * Lists, for every client with adjustments of one product, size and finishing method, the
	 * quantity summed over adjustments dated up to today and the latest such date. Resident
	 * clients come with their room and department, and private persons with their distribution
	 * point and its department. A client whose adjustments are all in the future does not appear,
	 * because the grouped subquery filters on date before grouping.
	 */
	public List<ClientRentAdjustmentView> loadAllForProductSizeFM(final long productID, final long sizeID, final long finMethID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ClientRentAdjustmentView> resultList = new ArrayList<ClientRentAdjustmentView>();
		String sqlStatement = null;
		try {
			// CLIENT is inner-joined with the grouped subquery X through the WHERE clause, while
			// resident, private-person and customer data are outer-joined. Columns 13 to 17
			// describe a resident's room and department, and 18 to 21 a private person's
			// distribution point and department.
			sqlStatement = "select CR.CLIENT_ID,\r\n" + //
					"       CPP.CLIENT_ID,\r\n" + //
					"       C.CLIENTNUMBER,\r\n" + //
					"       C.NAME,\r\n" + //
					"       C.FIRSTNAME,\r\n" + //
					"       C.DATEACTIVE,\r\n" + //
					"       C.DATEINACTIVE,\r\n" + //
					"       CUST.CUSTOMER_ID,\r\n" + //
					"       CUST.CUSTOMERNUMBER,\r\n" + //
					"       CUST.NAME,\r\n" + //
					"       X.QUANTITY,\r\n" + //
					"       X.ADJUSTMENTDATE,\r\n" + //
					"       DR.DEPARTMENTROOM_ID,\r\n" + //
					"       DR.ROOMNUMBER,\r\n" + //
					"       D.DEPARTMENT_ID,\r\n" + //
					"       D.DEPARTMENTNUMBER,\r\n" + //
					"       D.DESCRIPTION,\r\n" + //
					"       DP.DISTRIBUTIONPOINT_ID,\r\n" + //
					"       D2.DEPARTMENT_ID,\r\n" + //
					"       D2.DEPARTMENTNUMBER,\r\n" + //
					"       D2.DESCRIPTION\r\n" + //
					"  from CLIENT C\r\n" + //
					"  left outer join CLIENTRESIDENT CR\r\n" + //
					"    on C.CLIENT_ID = CR.CLIENT_ID\r\n" + //
					"  left outer join DEPARTMENTROOM DR\r\n" + //
					"    on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID\r\n" + //
					"  left outer join DEPARTMENT D\r\n" + //
					"    on DR.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + //
					"  left outer join CLIENTPRIVATEPERSON CPP\r\n" + //
					"    on C.CLIENT_ID = CPP.CLIENT_ID\r\n" + //
					"  left outer join DISTRIBUTIONPOINT DP\r\n" + //
					"    on CPP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + //
					"  left outer join DEPARTMENT D2\r\n" + //
					"    on DP.DEPARTMENT_ID = D2.DEPARTMENT_ID \r\n" + //
					"\tleft outer join CUSTOMER CUST\r\n" + //
					"    on C.CUSTOMER_ID = CUST.CUSTOMER_ID, \r\n" + //
					"       (select max(CRA.ADJUSTMENTDATE) ADJUSTMENTDATE,\r\n" + //
					"               sum(CRA.QUANTITY) QUANTITY,\r\n" + //
					"               CRA.CLIENT_ID CLIENT_ID\r\n" + //
					"          from CLIENTRENTADJUSTMENT CRA\r\n" + //
					"         where CRA.PRODUCT_ID = ?\r\n" + //
					"           and CRA.SIZEDEFINITION_ID = ?\r\n" + //
					"           and CRA.FINISHINGMETHOD_ID = ?\r\n" + //
					"           and CRA.ADJUSTMENTDATE <= ?\r\n" + //
					"         group by CRA.CLIENT_ID) X\r\n" + //
					" where C.CLIENT_ID = X.CLIENT_ID\r\n";//

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			stmt.setLong(3, finMethID);
			// Today's date bounds the adjustments summed in X, so future adjustments are left out
			// of both the sum and the maximum date.
			stmt.setDate(4, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			// Product, size definition and finishing method are loaded once before the loop
			// instead of once per row.
			Product product = new Product(productID);
			this.genericLoadInfo(product);
			SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
			this.genericLoadInfo(sizeDefinition);
			FinishingMethod finishingMethod = new FinishingMethod(finMethID);
			this.genericLoadInfo(finishingMethod);
			int index = 1;
			while (rs.next()) {
				index = 1;
				ClientRentAdjustmentView cra = new ClientRentAdjustmentView();
				long clientID = rs.getLong(index++);
				Client client;
				// A non-null CLIENTRESIDENT id marks a resident, and the private-person id column
				// is then skipped. Otherwise the client is built as a private person from column
				// 2, which is 0 if the client has neither row.
				if (!rs.wasNull()) {
					client = new ClientResident(clientID);
					index++;
				} else {
					client = new ClientPrivatePerson(rs.getLong(index++));
				}
				cra.setClient(client);
				cra.getClient().setClientNumber(rs.getLong(index++));
				cra.getClient().setName(rs.getString(index++));
				cra.getClient().setFirstName(rs.getString(index++));
				cra.getClient().setDateActive(rs.getDate(index++));
				cra.getClient().setDateInactive(rs.getDate(index++));
				cra.getClient().setCustomer(new Customer(rs.getLong(index++)));
				cra.getClient().getCustomer().setNumber(rs.getLong(index++));
				cra.getClient().getCustomer().setName(rs.getString(index++));
				cra.setQuantity(rs.getInt(index++));
				cra.setAdjustmentDate(rs.getDate(index++));
				if (cra.getClient() instanceof ClientResident) {
					((ClientResident) cra.getClient()).setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));
					((ClientResident) cra.getClient()).getDepartmentRoom().setRoomNumber(rs.getString(index++));
					((ClientResident) cra.getClient()).getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
					((ClientResident) cra.getClient()).getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
					((ClientResident) cra.getClient()).getDepartmentRoom().getDepartment().setDescription(rs.getString(index));
				} else {
					// From column 13, skipping five columns lands on column 18, the distribution
					// point, so the private-person branch ignores the resident's room and
					// department columns.
					index += 5;
					((ClientPrivatePerson) cra.getClient()).setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
					((ClientPrivatePerson) cra.getClient()).getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
					((ClientPrivatePerson) cra.getClient()).getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
					((ClientPrivatePerson) cra.getClient()).getDistributionPoint().getDepartment().setDescription(rs.getString(index));
				}

				cra.setProduct(new Product(productID));
				cra.setSizeDefinition(new SizeDefinition(sizeID));
				cra.setFinishingMethod(new FinishingMethod(finMethID));

				// Every view in the result shares these same three loaded instances, so changing
				// one view's product changes it for all of them.
				cra.setProduct(product);
				cra.setSizeDefinition(sizeDefinition);
				cra.setFinishingMethod(finishingMethod);
				resultList.add(cra);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler runs, null is returned, not the rows read so far.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultList;
	}

	/**
	 * Returns the client's individual adjustments of one product, size and finishing method in
	 * ascending date order, with reason code, code and description in the session language, for
	 * showing the adjustment history.
	 */
	public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientRentAdjustment> resultList = null;
		String sqlStatement = null;
		try {

			sqlStatement = "select cra.clientrentadjustment_id,\n" + //
					"       cra.adjustmentdate,\n" + //
					"       cra.quantity,\n" + //
					"       cra.reasoncode_id,\n" + //
					"       cra.remark,\n" + //
					"       cra.systemuser_id,\n" + //
					"       cra.timestamp,\n" + //
					"       (select rc.code from reasoncode rc where rc.reasoncode_id=cra.reasoncode_id),\n" + //
					"       (select rcd.description from reasoncode_desc rcd where rcd.reasoncode_id=cra.reasoncode_id\n" + //
					"               and rcd.language_id=?),"+
					"       (select cl.customer_id from client cl where cl.client_id = cra.client_id)"+//
					" from clientrentadjustment cra\n" + //
					"where cra.client_id=?\n" + //
					"and cra.product_id=?\n" + //
					"and cra.sizedefinition_id=?\n" + //
					"and cra.finishingmethod_id=?\n" + //
					"order by cra.adjustmentdate asc ";

			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, clientID);
			stmt.setLong(3, productID);
			stmt.setLong(4, sizeID);
			stmt.setLong(5, finMethID);
			rs = stmt.executeQuery();
			ClientRentAdjustment cra;
			int index = 1;
			resultList = new ArrayList<ClientRentAdjustment>(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				cra = new ClientRentAdjustment(rs.getLong(index++));
				cra.setAdjustmentDate(rs.getDate(index++));
				cra.setQuantity(rs.getInt(index++));
				// A reason-code object is always created here, so a null REASONCODE_ID column
				// becomes a ReasonCode with id 0 instead of null, unlike readDataIntoObject.
				cra.setReasonCode(new ReasonCode(rs.getLong(index++)));
				cra.setRemark(rs.getString(index++));
				cra.setSystemUserID(rs.getLong(index++));
				cra.setTimestamp(rs.getTimestamp(index++));
				cra.getReasonCode().setCode(rs.getString(index++));
				cra.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				// Only the ids of client and customer are set; the product, size and finishing
				// method are not attached to these rows.
				cra.setClient(new Client(clientID));
				cra.getClient().setCustomer(new Customer(rs.getLong(index++)));
				resultList.add(cra);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultList;
	}

	/**
	 * Reports whether any client linked to the customer through client_link has an adjustment of
	 * the combination, whatever its date. Errors handled by the handler give false.
	 */
	public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// The join to client_link matches on customer_link_id, so the id passed in must be a
			// value of that column.
			sqlStatement = "select 1 from clientrentadjustment cra,client_link c \n" + //
					" where c.customer_link_id = ?\n" + //
					" and cra.product_id = ?\n" + //
					" and cra.sizedefinition_id = ?\n" + //
					" and cra.finishingmethod_id = ?\n" + //
					" and c.client_id = cra.client_id";//
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethodID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads one adjustment with codes, descriptions in the session language and today's price as a
	 * view. readDataIntoObject starts at column 1 because the id is not selected, and it returns
	 * 11, where the customer id column is.
	 */
	public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException {

		ClientRentAdjustmentView clientrentadjustment = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = "select CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP, \n" + //
					" (select cl.customer_id from client cl where cl.client_id = CLIENTRENTADJUSTMENT.CLIENT_ID), " +//
					"  (select pl.code from product_link pl where pl.product_id = CLIENTRENTADJUSTMENT.product_id) pcode,\n" + //
					"      (select pld.description from product_link_desc pld where pld.product_link_id = CLIENTRENTADJUSTMENT.product_id\n" + //
					"                 and pld.language_id = ? ) pdesc,\n" + //
					"       (select sl.code\n" + //
					"          from sizedefinition_link sl\n" + //
					"         where sl.sizedefinition_id = CLIENTRENTADJUSTMENT.sizedefinition_id) scode,\n" + //
					"       (select sld.description\n" + //
					"          from sizedefinition_link_desc sld\n" + //
					"         where sld.sizedefinition_link_id = CLIENTRENTADJUSTMENT.sizedefinition_id\n" + //
					"           and sld.language_id = ?) sdesc,\n" + //
					"       (select fm.code\n" + //
					"          from finishingmethod fm\n" + //
					"         where fm.finishingmethod_id = CLIENTRENTADJUSTMENT.finishingmethod_id) fcode,\n" + //
					"       (select fld.description\n" + //
					"          from finishingmethod_desc fld\n" + //
					"         where fld.finishingmethod_id = CLIENTRENTADJUSTMENT.finishingmethod_id\n" + //
					"           and fld.language_id = ?) fdesc\n" + //
					 " from CLIENTRENTADJUSTMENT \n"+//
					" where CLIENTRENTADJUSTMENT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// With no matching row this SQLException goes to the catch below, and null is
				// returned.
				throw new SQLException("", "", 1403);
			}
			clientrentadjustment = new ClientRentAdjustmentView(id);
			int index = this.readDataIntoObject(rs, clientrentadjustment, 1);
			clientrentadjustment.getClient().setCustomer(new Customer(rs.getLong(index++)));
			clientrentadjustment.getProduct().setCode(rs.getString(index++));
			clientrentadjustment.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

			clientrentadjustment.getSizeDefinition().setCode(rs.getString(index++));
			clientrentadjustment.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

			clientrentadjustment.getFinishingMethod().setCode(rs.getString(index++));
			clientrentadjustment.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
			
			ResidentialRent rent = new ResidentialRent();
			rent.setProduct(clientrentadjustment.getProduct());
			rent.setSizedefinition(clientrentadjustment.getSizeDefinition());
			rent.setFinishingMethod(clientrentadjustment.getFinishingMethod());
			rent.setCustomer(clientrentadjustment.getClient().getCustomer());
			PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
			GenericPrice price = pdPrices.findPrice(106, rent, currentDate, true);
			if (price != null) {
				clientrentadjustment.setPrice(price.getPrice());
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return clientrentadjustment;
	}

	/**
	 * Builds budget key -> client -> year-week -> quantity for invoicing. Each adjustment dated up
	 * to endDate adds its quantity to every week from its own week up to the week of the previous
	 * end of week before endDate, so each week holds the client's running total. Weeks before
	 * startDate's week are removed. The budget key is
	 * budgetCode*product*size*finishing*businessUnit, where the business unit comes from the
	 * newest residential rent of the combination. With customerID above 0 it covers all of that
	 * customer's clients; otherwise it covers only clientID.
	 */
	public HashMap getClientRentAdjustmentsForInvoicePerPSFMYearWeek(long customerID, long clientID, Date startDate, Date endDate, long budgeCustomerID, Date ihEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
		boolean hasBUDGETMGMTINVOICING = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);

		try {
			// Budget invoicing alone also turns on the budget columns, so from here on the flag
			// means either module is present, and the binding below must use this combined value.
			hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
			// When customerID is above 0, clients with a billing info whose invoice category has
			// invoiceto 1 are excluded, and two more columns (client category, invoiceto) are
			// selected. The three budget subqueries return 1 when the client's distribution
			// point's department has no budget, 1 when the client itself has no budget, and the
			// product-list row's budget usage and budget definition id joined by '*'.
			sqlStatement = "select cra.clientrentadjustment_id," + //
					"       cra.adjustmentdate, cra.product_id, cra.sizedefinition_id, cra.finishingmethod_id," + //
					"       cra.quantity, cra.client_id, rr.businessunit_id "+
					(customerID > 0 ? ", cr.clientcategory_id, cic.invoiceto " : " ") + //
					(hasTextileControlling ?  //
					",(select  1 from nobudgetdepartment nb, departmentroom dr, clientprivateperson cv, productlistpercustomer plpc\n" + //
							"                   where nb.department_id = dr.department_id and\n" + //
							"                         nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n" + //
							"                         plpc.product_id = cra.product_id and\n" + //
							"                         plpc.customer_id = ? and\n" + //
							"                         plpc.finishingmethod_id = cra.finishingmethod_id and\n" + //
							"                         (plpc.sizedefinition_id = cra.sizedefinition_id or cra.sizedefinition_id = ? ) and\n" + //
							"                         cv.client_id = cra.client_id and\n" + //
							"                         cv.distributionpoint_id = dr.distributionpoint_id )\n" + //
							"                   ,(select  1 from nobudgetclient nbc, productlistpercustomer plpc\n" + //
							"                   where nbc.client_id = cra.client_id and\n" + //
							"                         nbc.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n" + //
							"                         plpc.customer_id = ? and\n" + //
							"                         plpc.product_id = cra.product_id and\n" + //
							"                         plpc.finishingmethod_id = cra.finishingmethod_id and\n" + //
							"                         (plpc.sizedefinition_id = cra.sizedefinition_id or cra.sizedefinition_id = ?))\n" + //
							"                   ,(select  plpc.budgetusage || '*' || plpc.customerbudgetdefinition_id from  productlistpercustomer plpc\n" + //
							"                   where \n" + //
							"                         plpc.customer_id = ? and\n" + //
							"                         plpc.product_id = cra.product_id and\n" + //
							"                         plpc.finishingmethod_id = cra.finishingmethod_id and\n" + //
							"                         (plpc.sizedefinition_id = cra.sizedefinition_id or cra.sizedefinition_id = ?))"//
							: "") + //
					"from residentialrent rr, clientrentadjustment cra" + //
									(customerID > 0 ? ",client cl left outer join clientresident cr on cl.client_id = cr.client_id, clientbillinginfo cbi, clientinvoicecategory cic " : " ") + //
									"where " + (customerID > 0 ? "cl.client_id = cra.client_id and cl.customer_id = ? " : " cra.client_id = ? ") + //
									"and cra.adjustmentdate <= ? " + (customerID > 0 ? "and cl.client_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and cic.invoiceto <> 1 " : " ") + //
									"and cra.product_id = rr.product_id and cra.sizedefinition_id = rr.sizedefinition_id and cra.finishingmethod_id = rr.finishingmethod_id and " + (customerID > 0 ? "rr.customer_id = ? " : " rr.customer_id = (select c.customer_id from client c where c.client_id = cra.client_id) ") + //
									// only the newest residential rent row of the product, size and finishing method, so each
									// adjustment is read once however many rent periods the customer has for them
									"and rr.residentialrent_id = (select max(r2.residentialrent_id) from residentialrent r2 where r2.customer_id = rr.customer_id and " + //
									"r2.product_id = rr.product_id and r2.sizedefinition_id = rr.sizedefinition_id and r2.finishingmethod_id = rr.finishingmethod_id) " + //
									"order by cra.product_id, cra.sizedefinition_id, cra.finishingmethod_id, cra.client_id, cra.adjustmentdate asc";//
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Placeholders are bound in the order they appear in the text: six budget parameters
			// when the budget columns are present, then the customer or client filter, then
			// endDate, then the residential-rent customer only when customerID is above 0.
			if (hasTextileControlling) {
				long sizeStarID = pdSizeDefinition.getSizeStarID();
				stmt.setLong(idx++, budgeCustomerID);
				stmt.setLong(idx++, sizeStarID);
				stmt.setLong(idx++, budgeCustomerID);
				stmt.setLong(idx++, sizeStarID);
				stmt.setLong(idx++, budgeCustomerID);
				stmt.setLong(idx++, sizeStarID);
			}
			if (customerID > 0) {
				stmt.setLong(idx++, customerID);
			} else {
				stmt.setLong(idx++, clientID);
			}
			stmt.setDate(idx++, endDate);
			if (customerID > 0) {
				stmt.setLong(idx++, customerID);
			} else {
				// In single-client mode the residential-rent customer comes from a subquery and
				// has no placeholder, so nothing is bound here.
				idx++;
			}
			rs = stmt.executeQuery();
			ClientRentAdjustment cra;
			int index = 1;
			HashMap clientsPerPSFM = new HashMap();
			HashMap qtyPerYearWeekForClientsPerBudgetPSFM = new HashMap();
			HashMap qtyPerYearWeek = new HashMap();
			long prevClient_ID = -1;
			int startYear = ABSDateUtils.getYearNumberOfWeek(startDate);
			int startWeek = ABSDateUtils.getWeekNumber(startDate);
			// Year-week values are built as year*100 + week, the same way addQtyToHashmap builds
			// its keys. For example, week 7 of year Y gives Y*100+7, so keys of one year sort
			// below those of the next.
			long startYearWeek = startYear * 100 + startWeek;
			while (rs.next()) {
				index = 1;
				cra = new ClientRentAdjustment(rs.getLong(index++));
				cra.setAdjustmentDate(rs.getDate(index++));
				cra.setProduct(new Product(rs.getLong(index++)));
				cra.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				cra.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cra.setQuantity(rs.getInt(index++));
				Client client = null;
				ClientResident cr = null;
				clientID = rs.getLong(index++);
				client = new Client(clientID);
				long residentialRentBUID = rs.getLong(index++);
				// A null business unit is stored as -1, which then becomes the last part of the
				// map key.
				if (!rs.wasNull()) {
					cra.setResidentialRentBU_ID(residentialRentBUID);
				} else {
					cra.setResidentialRentBU_ID(-1);
				}
				if (customerID > 0) {
					// A non-null client category means the outer join found a resident row, so the
					// client is rebuilt as a ClientResident carrying that category; otherwise it
					// stays a plain Client.
					long clientCategoryID = rs.getLong(index++);
					if (!rs.wasNull()) {
						client = new ClientResident(clientID);
					}
					if (client instanceof ClientResident) {
						cr = (ClientResident) client;
						cr.setClientCategory(new ClientCategory(clientCategoryID));
					}
					client.setBillingInfo(new ClientBillingInfo(client.getID()));
					ClientInvoiceCategory cic = new ClientInvoiceCategory();
					cic.setInvoiceTo(rs.getInt(index++));
					client.getBillingInfo().setInvoiceCategory(cic);
				}
				boolean noDepartmentBudget = false;
				int plpcUseBudget = 0;
				long budgetID = -1;
				CustomerBudgetDefinition budgetDef = null;
				if (hasTextileControlling) {
					// getInt returns 0 for a subquery that found nothing, so each flag is true
					// only when a no-budget row exists.
					boolean b1 = rs.getInt(index++) == 1;
					boolean b2 = rs.getInt(index++) == 1;
					noDepartmentBudget = b1 || b2;
					// budget usage and budget definition id, separated by '*'
					String plpcString = rs.getString(index++);
					if (!rs.wasNull()) {
						// The text before '*' is the budget usage and the text after it is the
						// budget definition id; an empty id leaves budgetID at -1, so no
						// definition is loaded.
						plpcUseBudget = Integer.parseInt(plpcString.substring(0, plpcString.indexOf('*')));
						String budgetDefinitionID = plpcString.substring(plpcString.indexOf('*') + 1, plpcString.length());
						if (budgetDefinitionID != null && !budgetDefinitionID.isEmpty()) {
							budgetID = Long.parseLong(budgetDefinitionID);
						}
					}
				
					if (budgetID > 0) {
						budgetDef = new CustomerBudgetDefinition(budgetID);
						this.genericLoad(budgetDef);
					}
				}
				boolean useBudget = false;
				String budgetCode = " ";
				if (hasTextileControlling) {
					// The budget code is used only when budget usage equals 2, the definition's
					// start and end dates enclose ihEndDate, and the definition is marked for
					// invoicing. Even then, a no-budget department or client forces the blank
					// code, so those quantities go under the " " key.
					if (plpcUseBudget == 2 && budgetDef != null && ABSDateUtils.compareSQLDates(budgetDef.getStartDate(), ihEndDate) <= 0 && ABSDateUtils.compareSQLDates(budgetDef.getEndDate(), ihEndDate) >= 0 && budgetDef.isUsedForInvoicing()) {
						useBudget = true;
					}
					if (useBudget) {
						if (noDepartmentBudget) {
							budgetCode = " ";
						} else {
							budgetCode = budgetDef.getCode();
						}
					} else {
						budgetCode = " ";
					}
				}
				cra.setClient(client);
				String keyBudgetPSFM = budgetCode + "*" + cra.getProduct().getID() + "*" + cra.getSizeDefinition().getID() + "*" + cra.getFinishingMethod().getID()+"*"+cra.getResidentialRentBU_ID();
				// Continuing a client's week map relies on the ORDER BY keeping one client's rows
				// for a combination together. A client seen for the first time under an existing
				// key, or a new key, starts an empty week map.
				if (clientsPerPSFM.containsKey(keyBudgetPSFM)) {
					qtyPerYearWeekForClientsPerBudgetPSFM = (HashMap) clientsPerPSFM.get(keyBudgetPSFM);
					if (prevClient_ID == cra.getClient().getID()) {
						qtyPerYearWeek = (HashMap) qtyPerYearWeekForClientsPerBudgetPSFM.get(cra.getClient());
					} else {
						qtyPerYearWeek = new HashMap();
					}
				} else {
					prevClient_ID = -1;
					qtyPerYearWeekForClientsPerBudgetPSFM = new HashMap();
					qtyPerYearWeek = new HashMap();
				}
				// The end passed is already the end of the week before endDate, so the final week
				// of the range is only filled up to there.
				fillQtyPerWeek(qtyPerYearWeek, startYearWeek, ABSDateUtils.getPrevEndOfWeekBeforeDate(endDate),cra.getAdjustmentDate(), cra.getQuantity());
				// Client objects are the map keys, so lookups at 852 depend on how Client compares
				// for equality.
				qtyPerYearWeekForClientsPerBudgetPSFM.put(cra.getClient(), qtyPerYearWeek);
				clientsPerPSFM.put(keyBudgetPSFM, qtyPerYearWeekForClientsPerBudgetPSFM);
				prevClient_ID = cra.getClient().getID();
			}
			return clientsPerPSFM;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns true if saving quantity qty dated date would make the client's running total for the
	 * combination drop below zero, either on that date or on any later adjustment. clientRentAdjID
	 * above 0 leaves the record being edited out of both queries, so its old quantity is not
	 * counted twice. Example: adjustments up to the date sum to 3 and qty is -2, giving 1; later
	 * rows of +1 and -3 take it to 2 and then -1, so the result is true.
	 */
	public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, Date date, long clientRentAdjID, int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int oldsum = 0;
		try {
			sqlStatement = "select sum(cra.quantity) from clientrentadjustment cra \n" + //
					" where cra.client_id = ?\n" + //
					" and cra.product_id = ?\n" + //
					" and cra.sizedefinition_id = ?\n" + //
					" and cra.finishingmethod_id = ?\n" + //
					" and cra.adjustmentdate <= ? " + //
					(clientRentAdjID > 0 ? "and cra.clientrentadjustment_id <> ? " : "");//
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethodID);
			stmt.setDate(5, date);
			if (clientRentAdjID > 0) {
				stmt.setLong(6, clientRentAdjID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				// sum over no rows is SQL NULL, which getInt reads as 0, so a client with no
				// earlier adjustments starts from qty alone.
				oldsum = rs.getInt(1);
			}
			oldsum += qty;
			if (oldsum < 0) {
				return true;
			}
			DbUtils.close(rs);
			sqlStatement = "select cra.clientrentadjustment_id, cra.quantity\n" + //
					"  from clientrentadjustment cra\n" + //
					" where cra.client_id = ?\n" + //
					"   and cra.product_id = ?\n" + //
					"   and cra.sizedefinition_id = ?\n" + //
					"   and cra.finishingmethod_id = ?\n" + //
					"   and cra.adjustmentdate > ? " + //
					(clientRentAdjID > 0 ? "and cra.clientrentadjustment_id <> ? " : " ");
			// Later adjustments are walked in date order because a negative total anywhere along
			// that order counts, not only at the end.
			sqlStatement += "order by cra.adjustmentdate asc";
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethodID);
			stmt.setDate(5, date);
			if (clientRentAdjID > 0) {
				stmt.setLong(6, clientRentAdjID);
			}
			rs = stmt.executeQuery();
			int tempQty = 0;
			// Each later quantity is checked before it is added, so the first date on which the
			// running total falls below zero ends the check.
			while (rs.next()) {
				tempQty = rs.getInt(2);
				if (oldsum + tempQty < 0) {
					return true;
				}
				oldsum += tempQty;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Adds amount to the value under the Long key year*100+week, creating it when missing. For
	 * example, calling twice for week 5 of year Y with 3 and -1 leaves 2 under Y*100+5.
	 */
	protected void addQtyToHashmap(HashMap qtyPerYearWeek, int year, int week, long amount) {
		Long thisYearWeek = (long) (year * 100 + week);
		if (qtyPerYearWeek.containsKey(thisYearWeek)) {
			qtyPerYearWeek.put(thisYearWeek, ((Long) qtyPerYearWeek.get(thisYearWeek)) + amount);
		} else {
			qtyPerYearWeek.put(thisYearWeek, amount);
		}
	}

	/**
	 * Adds rentalAmount to every week from crtYear/crtWeek through endYear/endWeek inclusive.
	 * Across years it fills the first year up to ABSDateUtils.getWeeksInYear, then whole middle
	 * years, then weeks 1 to endWeek. Example: from week 51 of a 52-week year Y to week 2 of Y+1
	 * touches four keys, Y weeks 51 and 52 and Y+1 weeks 1 and 2. In the same year, a start week
	 * after the end week adds nothing.
	 */
	protected void fillQtysBetweenWeeks(HashMap qtyPerYearWeek, int crtYear, int crtWeek, int endYear, int endWeek, long rentalAmount) {
		int fromYear = crtYear;
		int fromWeek = crtWeek;
		int toYear = endYear;
		int toWeek = endWeek;
		if (fromYear == toYear) {
			for (int w = fromWeek; w <= toWeek; w++) {
				this.addQtyToHashmap(qtyPerYearWeek, fromYear, w, rentalAmount);
			}
		} else {
			// fill first year
			for (int w = fromWeek; w <= ABSDateUtils.getWeeksInYear(fromYear); w++) {
				this.addQtyToHashmap(qtyPerYearWeek, fromYear, w, rentalAmount);
			}
			// fill middle years
			for (int y = fromYear + 1; y < toYear; y++) {
				for (int w = 1; w <= ABSDateUtils.getWeeksInYear(y); w++) {
					this.addQtyToHashmap(qtyPerYearWeek, y, w, rentalAmount);
				}
			}
			// fill last year
			for (int w = 1; w <= toWeek; w++) {
				this.addQtyToHashmap(qtyPerYearWeek, toYear, w, rentalAmount);
			}
		}
	}

	/**
	 * Spreads one adjustment over the weeks from its own week to endDate's week, so a week's value
	 * becomes the running total. For example, +2 in week 10 and -1 in week 12 with end week 13
	 * leave 2 in weeks 10 and 11 and 1 in weeks 12 and 13. The map passed in is filled in place,
	 * and the caller keeps its reference.
	 */
	protected void fillQtyPerWeek(HashMap qtyPerYearWeek, long startYearWeek, Date endDate, Date adjustmentDate, int quantity) {
		if (qtyPerYearWeek == null) {
			qtyPerYearWeek = new HashMap();
		}
		int endYear = ABSDateUtils.getYearNumberOfWeek(endDate);
		int endWeek = ABSDateUtils.getWeekNumber(endDate);
		int crtYear = 0;
		int crtWeek = 0;
		crtYear = ABSDateUtils.getYearNumberOfWeek(adjustmentDate);
		crtWeek = ABSDateUtils.getWeekNumber(adjustmentDate);
		this.fillQtysBetweenWeeks(qtyPerYearWeek, crtYear, crtWeek, endYear, endWeek, quantity);

		// Remove rentAdj before startYearWeek
		for (Iterator it = qtyPerYearWeek.keySet().iterator(); it.hasNext();) {
			Long thisYearWeek = (Long) it.next();
			if(thisYearWeek < startYearWeek) {
				it.remove();
			}
		}

	}

	/**
	 * Same query and column reading as loadClientRentAdjustmentView, but it returns a plain
	 * ClientRentAdjustment without a price lookup. It returns null when no row matches.
	 */
	public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException {

		ClientRentAdjustment clientrentadjustment = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP, \n" + //
					" (select cl.customer_id from client cl where cl.client_id = CLIENTRENTADJUSTMENT.CLIENT_ID), " +//
					"  (select pl.code from product_link pl where pl.product_id = CLIENTRENTADJUSTMENT.product_id) pcode,\n" + //
					"      (select pld.description from product_link_desc pld where pld.product_link_id = CLIENTRENTADJUSTMENT.product_id\n" + //
					"                 and pld.language_id = ? ) pdesc,\n" + //
					"       (select sl.code\n" + //
					"          from sizedefinition_link sl\n" + //
					"         where sl.sizedefinition_id = CLIENTRENTADJUSTMENT.sizedefinition_id) scode,\n" + //
					"       (select sld.description\n" + //
					"          from sizedefinition_link_desc sld\n" + //
					"         where sld.sizedefinition_link_id = CLIENTRENTADJUSTMENT.sizedefinition_id\n" + //
					"           and sld.language_id = ?) sdesc,\n" + //
					"       (select fm.code\n" + //
					"          from finishingmethod fm\n" + //
					"         where fm.finishingmethod_id = CLIENTRENTADJUSTMENT.finishingmethod_id) fcode,\n" + //
					"       (select fld.description\n" + //
					"          from finishingmethod_desc fld\n" + //
					"         where fld.finishingmethod_id = CLIENTRENTADJUSTMENT.finishingmethod_id\n" + //
					"           and fld.language_id = ?) fdesc\n" + //
					 " from CLIENTRENTADJUSTMENT \n"+//
					" where CLIENTRENTADJUSTMENT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			clientrentadjustment = new ClientRentAdjustment(id);
			int index = this.readDataIntoObject(rs, clientrentadjustment, 1);
			clientrentadjustment.getClient().setCustomer(new Customer(rs.getLong(index++)));
			clientrentadjustment.getProduct().setCode(rs.getString(index++));
			clientrentadjustment.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

			clientrentadjustment.getSizeDefinition().setCode(rs.getString(index++));
			clientrentadjustment.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

			clientrentadjustment.getFinishingMethod().setCode(rs.getString(index++));
			clientrentadjustment.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return clientrentadjustment;
	}

	/**
	 * Today's price for the combination and customer, built the same way as the view loaders do
	 * it. Returns 0.0 when no price exists or when the lookup fails and the handler returns.
	 */
	public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException {
		ResidentialRent rent = new ResidentialRent();
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			rent.setProduct(new Product(productID));
			rent.setSizedefinition(new SizeDefinition(sizeID));
			rent.setFinishingMethod(new FinishingMethod(finishMethID));
			rent.setCustomer(new Customer(customerID));
			PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
			GenericPrice price = pdPrices.findPrice(106, rent, currentDate, true);
			if (price != null) {
				return price.getPrice();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return 0.0;
	}

	/**
	 * Lists each distinct product, size and finishing method the client has adjustments for,
	 * limited to combinations for which the customer has a residential rent running at the
	 * database's sysdate (start on or before now, end after now). The returned objects carry only
	 * these ids and codes and no adjustment id.
	 */
	public List<ClientRentAdjustment> getDistinctProductSizeFm(long clientID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ClientRentAdjustment> result = new ArrayList<ClientRentAdjustment>();
		try {
			String sqlStatement = "select distinct CRA.PRODUCT_ID,\n" + //
					"                (select P.CODE\n" + //
					"                   from PRODUCT P\n" + //
					"                  where P.PRODUCT_ID = CRA.PRODUCT_ID),\n" + //
					"                CRA.SIZEDEFINITION_ID,\n" + //
					"                (select SD.CODE\n" + //
					"                   from SIZEDEFINITION SD\n" + //
					"                  where SD.SIZEDEFINITION_ID = CRA.SIZEDEFINITION_ID),\n" + //
					"                CRA.FINISHINGMETHOD_ID,\n" + //
					"                (select FM.CODE\n" + //
					"                   from FINISHINGMETHOD FM\n" + //
					"                  where FM.FINISHINGMETHOD_ID = CRA.FINISHINGMETHOD_ID)\n" + //
					"  from CLIENTRENTADJUSTMENT CRA\n" + //
					" where CRA.CLIENT_ID = ?\n" + //
					"   and exists (select 1\n" + //
					"          from RESIDENTIALRENT RR\n" + //
					"         where RR.CUSTOMER_ID = ?\n" + //
					"           and RR.PRODUCT_ID = CRA.PRODUCT_ID\n" + //
					"           and RR.SIZEDEFINITION_ID = CRA.SIZEDEFINITION_ID\n" + //
					"           and RR.FINISHINGMETHOD_ID = CRA.FINISHINGMETHOD_ID\n" + //
					"           and RR.STARTDATE <= sysdate\n" + //
					"           and RR.ENDDATE > sysdate)\n";//

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ClientRentAdjustment cra = new ClientRentAdjustment();
				cra.setProduct(new Product(rs.getLong(index++)));
				cra.getProduct().setCode(rs.getString(index++));
				cra.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				cra.getSizeDefinition().setCode(rs.getString(index++));
				cra.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cra.getFinishingMethod().setCode(rs.getString(index++));
				result.add(cra);
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Same lookup as findPriceForClientRentAdjustment but with no catch, so any exception from the
	 * price helper goes to the caller instead of giving 0.0.
	 */
	public double getPriceForClientRentAdjustmentView(long productID, long sizeDefinitionID, long finishingMethodID, long customerID) throws ServerArchipelException {
		ResidentialRent rent = new ResidentialRent();
		rent.setProduct(new Product(productID));
		rent.setSizedefinition(new SizeDefinition(sizeDefinitionID));
		rent.setFinishingMethod(new FinishingMethod(finishingMethodID));
		rent.setCustomer(new Customer(customerID));
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		Date currentDate = Date.valueOf(LocalDate.now());
		GenericPrice price = pdPrices.findPrice(106, rent, currentDate, true);
		if (price != null) {
			return price.getPrice();
		}

		return 0.0;
	}

}
