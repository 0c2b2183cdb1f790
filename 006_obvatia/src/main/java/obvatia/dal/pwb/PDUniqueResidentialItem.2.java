package obvatia.dal.pwb;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique residential items.
 */
@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem>{
	
	private PDClient						pdClient;
	private PDUniqueResidentialItemFlag		pdUniqueResidentialItemFlag;
	private PDResidentialItemScan			pdResidentialItemScan;
	
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItem po) throws Exception {
		int index = 1;
		UniqueResidentialItem uniqueItem = po;
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, uniqueItem.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is the item ID already bound as the
				// parameter. The order below must match getSQLSelectOneRecord column by column.
				index = 2;
				long businessUnitID = rs.getLong(index++);
				// Each foreign key is read with getLong, which returns 0 for SQL NULL, so wasNull
				// is checked right after to keep a missing reference as null instead of an object
				// with ID 0.
				if(rs.wasNull()) uniqueItem.setBusinessunit(null);
				else uniqueItem.setBusinessunit( new BusinessUnit(businessUnitID) );
				uniqueItem.setPrimaryid(rs.getString(index++));
				uniqueItem.setSequenceNumber(rs.getInt(index++));
				long clientID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setClient(null);
				else uniqueItem.setClient( new Client(clientID) );
				uniqueItem.setPrintDate(rs.getDate(index++));
				long statusID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setStatus(null);
				else uniqueItem.setStatus( new Status(statusID) );
				uniqueItem.setStatusChangeDate(rs.getTimestamp(index++));
				long lastStatusID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setLastStatus(null);
				else uniqueItem.setLastStatus( new Status(lastStatusID) );
				long stayID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setStay(null);
				else uniqueItem.setStay( new Stay(stayID) );
				uniqueItem.setLastStayDate(rs.getTimestamp(index++));
				long lastStayID = rs.getLong(index++);
				if(rs.wasNull()) uniqueItem.setLastStay(null);
				else uniqueItem.setLastStay( new Stay(lastStayID) );
				uniqueItem.setLastInScanDate(rs.getTimestamp(index++));
				uniqueItem.setLastOutScanDate(rs.getTimestamp(index++));
				uniqueItem.setLastRewashDate(rs.getDate(index++));
				uniqueItem.setLastRepairDate(rs.getDate(index++));
				uniqueItem.setNumberOfWashes(rs.getInt(index++));
				uniqueItem.setNumberOfRepairs(rs.getInt(index++));
				uniqueItem.setNumberOfRewashes(rs.getInt(index++));
				uniqueItem.setLastChangeDate(rs.getDate(index++));
				uniqueItem.setRemark(rs.getString(index++));
				uniqueItem.setPrice(rs.getDouble(index++));
				uniqueItem.setSystemUserID(rs.getLong(index++));
				uniqueItem.setTimestamp(rs.getTimestamp(index++));
				loadSecondaryIDInfo(uniqueItem);
			} else {
				// No row matched the ID, so this raises an SQLException with error code 1403 and
				// empty message and SQL state; the update path in createOrStore reuses the same
				// code for zero rows updated.
				throw new SQLException("", "", 1403);
			} 
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadDetails(UniqueResidentialItem po) throws ServerArchipelException {
		UniqueResidentialItem uniqueItem = po;
		genericLoadInfo(uniqueItem.getStatus());
		genericLoadInfo(uniqueItem.getStay());
		if (uniqueItem.getLastStatus() != null)
			genericLoadInfo(uniqueItem.getLastStatus());
		if (uniqueItem.getLastStay() != null)
			genericLoadInfo(uniqueItem.getLastStay());
		// Precondition: the client must not be null, because getClient().getID() is called with no
		// null check, unlike the last status, last stay and business unit.
		uniqueItem.setClient(pdClient.getClientByID(uniqueItem.getClient().getID()));
		//Load unique residential flags
		uniqueItem.setAllUniqueResidentialItemFlags(pdUniqueResidentialItemFlag.loadAll(uniqueItem.getID(), true));
		//Load lastChangeTimestamp
		uniqueItem.setLastChangeTimestamp(pdResidentialItemScan.getLastResidentialItemScanDate(uniqueItem.getID()));
		// The secondary ID info is loaded again here after being loaded in loadInfo, so a caller
		// that only runs loadDetails still gets it.
		loadSecondaryIDInfo(uniqueItem);
		if(uniqueItem.getBusinessunit() != null){
			genericLoadInfo(uniqueItem.getBusinessunit());
		}
	}
	
	/**
	 * Binds the shared column list for both insert and update. On create the new ID goes in
	 * parameter 1 and every later column shifts by one. On update the item ID is bound last for
	 * the WHERE clause. Returns the new ID on create and 0 on update.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		UniqueResidentialItem uniqueItem = (UniqueResidentialItem)po;
		if( createOperation ){
			try {
				// The next ID is taken before binding and set on the object, so the caller and
				// actionsAfterCreatePO see the same ID that is inserted.
				id = getTableNextID("UNIQUERESIDENTIALITEM");
			} catch (Exception ex) {
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			uniqueItem.setID(id);
			stmt.setLong(1, uniqueItem.getID());
			index++;
		}
		if( uniqueItem.getBusinessunit() == null ){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getBusinessunit().getID());
		}
		index++;
		stmt.setString(index++, uniqueItem.getPrimaryid());
		stmt.setInt(index++, uniqueItem.getSequenceNumber());
		if(uniqueItem.getClient() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getClient().getID());
		}
		index++;
		stmt.setDate(index++, uniqueItem.getPrintDate());
		if(uniqueItem.getStatus() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getStatus().getID());
		}
		index++;
		stmt.setTimestamp(index++, uniqueItem.getStatusChangeDate());
		if(uniqueItem.getLastStatus() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getLastStatus().getID());
		}
		index++;
		if(uniqueItem.getStay() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getStay().getID());
		}
		index++;
		stmt.setTimestamp(index++, uniqueItem.getLastStayDate());
		if(uniqueItem.getLastStay() == null){
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueItem.getLastStay().getID());
		}
		index++;
		stmt.setTimestamp(index++, uniqueItem.getLastInScanDate());
		stmt.setTimestamp(index++, uniqueItem.getLastOutScanDate());
		stmt.setDate(index++, uniqueItem.getLastRewashDate());
		stmt.setDate(index++, uniqueItem.getLastRepairDate());
		stmt.setInt(index++, uniqueItem.getNumberOfWashes());
		stmt.setInt(index++, uniqueItem.getNumberOfRepairs());
		stmt.setInt(index++, uniqueItem.getNumberOfRewashes());
		stmt.setDate(index++, uniqueItem.getLastChangeDate());
		stmt.setString(index++, uniqueItem.getRemark());
		stmt.setDouble(index++, uniqueItem.getPrice());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current time and ignores the timestamp held on the
		// object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if( ! createOperation ) stmt.setLong(index++, po.getID()); 
    	
    	int rows = stmt.executeUpdate();
    	// Only an update treats zero affected rows as not found, using code 1403. An insert's row
    	// count is not checked.
    	if( ! createOperation)
	    	if (rows == 0) {
	    		throw new SQLException("","", 1403);
	    	}
    	
    	return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItem po,long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsAfterCreatePO(UniqueResidentialItem obj) throws ServerArchipelException {
		UniqueResidentialItem uniqueItem = (UniqueResidentialItem)obj;
		createLink(uniqueItem);
    	// Only a UniqueResidentialItemProduct passes this cast; any other item subclass throws
    	// here, after the link row has already been written by createLink.
    	UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct)obj;
    	if(urip.getProduct() == null)
    		return;
		genericCreate(urip);
	}

	@Override
	protected void actionsAfterStorePO(UniqueResidentialItem obj) throws ServerArchipelException {
		UniqueResidentialItem uniqueItem = (UniqueResidentialItem)obj;
		storeLink(uniqueItem);
	}

	public void createLink(UniqueResidentialItem uniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "insert into UNIQUERESIDENTIALITEM_LINK( "
							+ "        UNIQUERESIDENTIALITEM_LINK_ID, "
							+ "        UNIQUERESIDENTIALITEM_ID, "
							+ "        RAGGEDRESIDENTIALITEM_ID, "
							+ "        SYSTEMUSER_ID, "
							+ "        TIMESTAMP ) "
							+ "    values ( ?, ?, null, ?, ? ) ";
			stmt = con.prepareStatement(sqlStatement);
			// The link row uses the item ID as its own key, and storeLink and
			// actionsBeforeRemovePO find it again by that same ID.
			stmt.setLong(1, uniqueItem.getID());
			// The ragged item column is written as a literal null, so this link only ever points
			// at the unique item.
			stmt.setLong(2, uniqueItem.getID());
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			DbUtils.close(stmt);
		}
    }

	public void storeLink(UniqueResidentialItem uniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE uniqueresidentialitem_link "
							+ "SET uniqueresidentialitem_id = ?, "
							+ "systemuser_id = ?, "
							+ "timestamp = ? "
							+ "WHERE uniqueresidentialitem_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItem.getID());
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, uniqueItem.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			DbUtils.close(stmt);
		}
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The link row is detached by nulling the item reference rather than deleted, and the
			// user and time of that change are recorded.
			String sqlStatement = "update uniqueresidentialitem_link "
								+ "set uniqueresidentialitem_id = null, "
								+ "SYSTEMUSER_ID = ? , "
								+ "TIMESTAMP = ? "
								+ "where UNIQUERESIDENTIALITEM_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id );
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public void moveToClient(long clientID, long businessUnitID, UniqueResidentialItem uri, boolean isFromWeb) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = null;
			// From the web, only the client and timestamp change, and the parameter order shrinks
			// to match. businessUnitID is then ignored.
			if(!isFromWeb) {
				sqlStatement = "update UNIQUERESIDENTIALITEM "
									+ "set CLIENT_ID = ?, "
									+ "BUSINESSUNIT_ID = ?, "
									+ "SYSTEMUSER_ID = ?, "
									+ "TIMESTAMP = ? "
									+ "where UNIQUERESIDENTIALITEM_ID = ?";
			} else {
				// We shouldn't change the businessunit and systemuserId from the web application
				sqlStatement = "update UNIQUERESIDENTIALITEM  "
									+ "set CLIENT_ID = ? , "
									+ "TIMESTAMP = ? "
									+ "where UNIQUERESIDENTIALITEM_ID = ?";
			}
			stmt =	con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, clientID);
			if(!isFromWeb) {
				stmt.setLong(idx++, businessUnitID);
				stmt.setLong(idx++, getSysUserID());
			}
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, uri.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally	{
			DbUtils.close(stmt);
		}
	}
	
	public List<UniqueResidentialItem> getAllForClient(long clientID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueResidentialItem> al = new ArrayList<UniqueResidentialItem>();
		try {
			String sqlStatement = " SELECT URIP.UNIQUERESIDENTIALITEM_ID, URI.UNIQUERESIDENTIALITEM_ID, \n"
								+ "       URI.PRIMARYID, BU.BUSINESSUNIT_ID, BU.CODE, \n"
								+ "       URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID \n"
								+ "FROM UNIQUERESIDENTIALITEM URI LEFT OUTER JOIN UNIQUERESIDENTIALITEMPRODUCT URIP ON URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID \n"
								+ "     , BUSINESSUNIT BU \n"
								+ "WHERE URI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n"
								+ "      AND URI.CLIENT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			rs = stmt.executeQuery();
			UniqueResidentialItem uri = null;
			while (rs.next()) {
				int index = 1;
				// A null product-table ID becomes -1, so the item is built as a plain
				// UniqueResidentialItem. Example: a left-join miss gives -1 and a plain item,
				// while 57 gives a UniqueResidentialItemProduct.
				long uripid = rs.getLong(index++);
				if (rs.wasNull())
					uripid = -1;
				long id = rs.getLong(index++);
				// The row ID is read from the item table's own column, so items with no product
				// row still get their ID.
				uri = (uripid > 0) ? new UniqueResidentialItemProduct(id) : new UniqueResidentialItem(id);
				uri.setPrimaryid(rs.getString(index++));
				// The business unit comes from an inner join in the query, so it is set
				// unconditionally and never null here.
				uri.setBusinessunit(new BusinessUnit(rs.getLong(index++)));
				uri.getBusinessunit().setCode(rs.getString(index++));
				if (uri instanceof UniqueResidentialItemProduct){
					((UniqueResidentialItemProduct)uri).setProduct(new Product(rs.getLong(index++)));
					if (rs.wasNull())
						((UniqueResidentialItemProduct)uri).setProduct(null);
					((UniqueResidentialItemProduct)uri).setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
					if (rs.wasNull())
						((UniqueResidentialItemProduct)uri).setSizeDefinition(null);
					((UniqueResidentialItemProduct)uri).setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
					if (rs.wasNull())
						((UniqueResidentialItemProduct)uri).setFinishingMethod(null);
				} else {
					// Plain items still advance past the three product, size and finishing columns
					// so the row read keeps one layout; nothing after them is read in this loop.
					index++;index++;index++;
				}
				al.add(uri);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any failure the caller gets null rather than a partial list, so callers have to
			// check for null as well as empty.
			al = null;
		} finally	{
			DbUtils.close(rs, stmt);
		}
		return al;
	
	}
	
	private String getSQLSelectAll(){
		StringBuffer sqlStatement = new StringBuffer( "select distinct A.UNIQUERESIDENTIALITEM_ID,A.BUSINESSUNIT_ID,A.PRIMARYID,A.SEQUENCENUMBER,A.CLIENT_ID,"
												+ "CR.CLIENT_ID,A.PRINTDATE,A.STATUS_ID,A.STATUSCHANGEDATE,A.LASTSTATUS_ID,A.STAY_ID,A.LASTSTAYDATE,A.LASTSTAY_ID," 
												+ "A.LASTINSCANDATE,A.LASTOUTSCANDATE,A.LASTREWASHDATE,A.LASTREPAIRDATE,A.NUMBEROFWASHES,A.NUMBEROFREPAIRS,"
												+ "A.NUMBEROFREWASHES,A.LASTCHANGEDATE,A.REMARK,A.PRICE,A.SYSTEMUSER_ID,A.TIMESTAMP, STATUS.CODE, C.CUSTOMER_ID ,"
												+ "C.CUSTOMERNUMBER, B.CLIENTNUMBER," 
												+ getCFsDescriptionSubSelect("A.STAY_ID", "STAY", getSession().getCurrentLanguage().getID() + "")
												+ ",E.UNIQUERESIDENTIALITEM_ID, P.CODE, S.CODE, G.CODE")
												.append(", CR.DEPARTMENTROOM_ID");
		sqlStatement.append(" from UNIQUERESIDENTIALITEM A ")	
					.append(" left outer join CLIENTRESIDENT CR on A.CLIENT_ID = CR.CLIENT_ID ")
					.append(" left outer join (UNIQUERESIDENTIALITEMPRODUCT E left outer join PRODUCT P on E.PRODUCT_ID = P.PRODUCT_ID ")
					.append(" left outer join SIZEDEFINITION S on E.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID ")
					.append(" left outer join FINISHINGMETHOD G on E.FINISHINGMETHOD_ID = G.FINISHINGMETHOD_ID) " )
					.append(" on A.UNIQUERESIDENTIALITEM_ID = E.UNIQUERESIDENTIALITEM_ID ")
					.append(" left outer join STATUS on A.STATUS_ID = STATUS.STATUS_ID ")
					.append(" left outer join UNIQUERESIDENTIALITEMFLAG F on A.UNIQUERESIDENTIALITEM_ID = F.UNIQUERESIDENTIALITEM_ID, ")
					.append(" CLIENT B, CUSTOMER C, DEPARTMENT D")
					.append(" where A.CLIENT_ID = B.CLIENT_ID AND B.CUSTOMER_ID = C.CUSTOMER_ID AND C.CUSTOMER_ID = D.CUSTOMER_ID ")
					.append("AND (D.DEPARTMENT_ID in (SELECT DR.DEPARTMENT_ID FROM CLIENTRESIDENT CR , DEPARTMENTROOM DR WHERE CR.CLIENT_ID = A.CLIENT_ID AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) ")
					.append("OR D.DEPARTMENT_ID in (SELECT DP.DEPARTMENT_ID FROM CLIENTPRIVATEPERSON CPP, DISTRIBUTIONPOINT DP WHERE CPP.CLIENT_ID = A.CLIENT_ID AND CPP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID)) ");
		return sqlStatement.toString();
	}

	private static String getSQLSelectOneRecord(){			
		return "select UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID, " 
					+ " SEQUENCENUMBER, CLIENT_ID, PRINTDATE, STATUS_ID, STATUSCHANGEDATE, "
					+ " LASTSTATUS_ID, STAY_ID, LASTSTAYDATE, LASTSTAY_ID, LASTINSCANDATE, "
					+ " LASTOUTSCANDATE, LASTREWASHDATE, LASTREPAIRDATE, NUMBEROFWASHES, " 
					+ " NUMBEROFREPAIRS, NUMBEROFREWASHES, LASTCHANGEDATE, REMARK, PRICE, " 
					+ " SYSTEMUSER_ID, TIMESTAMP"
					+ " from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
	}
	
	private static String getSQLInsert(){
		return "insert into UNIQUERESIDENTIALITEM ( UNIQUERESIDENTIALITEM_ID, " 
                    	+ " BUSINESSUNIT_ID, PRIMARYID, SEQUENCENUMBER, CLIENT_ID, PRINTDATE, " 
                    	+ " STATUS_ID, STATUSCHANGEDATE, LASTSTATUS_ID, STAY_ID, LASTSTAYDATE, " 
                    	+ " LASTSTAY_ID, LASTINSCANDATE, LASTOUTSCANDATE, LASTREWASHDATE, LASTREPAIRDATE, " 
                    	+ " NUMBEROFWASHES, NUMBEROFREPAIRS, NUMBEROFREWASHES, LASTCHANGEDATE, " 
                    	+ " REMARK, PRICE, SYSTEMUSER_ID, TIMESTAMP ) " 
                    	+ "values ( " + getParams( 24 ) + " )";
	}
}
