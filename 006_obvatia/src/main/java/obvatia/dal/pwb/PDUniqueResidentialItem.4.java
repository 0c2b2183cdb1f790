package obvatia.dal.pwb;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDPlantDepartmentFinMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem> {

	private PDPlantDepartmentFinMethod pdPlantDepartmentFinMethod;
	
    private 
    SystemSettingsAndModulesMgr 
                            systemSettingsAndModulesMgr;

	public String getStringSequenceNextVal(Connection conn, String seqName) throws SQLException {
		return ""+super.getSequenceNextVal(conn, seqName);
	}

	public ClientDeliveryNoteLineScan getProductionInformation(long uid) throws ServerArchipelException {
		return getProductionInformation(uid, -1);
	}

	/**
	 * Looks up one scan record. A positive uid wins and selects that item's newest scan (highest
	 * scan id); otherwise clientDeliveryNoteLineScan_ID selects the scan directly. Returns null
	 * when both are zero or negative, when no row matches, or after a handled exception.
	 */
	public ClientDeliveryNoteLineScan getProductionInformation(long uid, long clientDeliveryNoteLineScan_ID) throws ServerArchipelException {
		if (clientDeliveryNoteLineScan_ID <= 0 && uid <= 0)
			return null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement =
			 	"select s.clientdelnotelinescan_id,\n" +
                "       s.uniqueresidentialitem_link_id,\n" +
                "       s.inscanclientdelnoteline_id,\n" +
                "       s.outscanclientdelnoteline_id,\n" +
                "       s.inscantimestamp,\n" +
                "       s.outscantimestamp,\n" +
                "       s.delayed,\n" +
                "       icl.clientdeliverinote_id,\n" +
                "       ocl.clientdeliverinote_id,\n" +
                "       u.primaryid\n" +
                "  from uniqueresidentialitem u, clientdelnotelinescan s\n" +
                "  left outer join (clientdeliverynoteline icl \n" +
                "                        join (clientdeliverynote cdni join batch bi on cdni.batch_id = bi.batch_id) \n" +
                "                        on icl.clientdeliverinote_id = cdni.clientdeliverynote_id) \n" +
                "                   on icl.clientdeliverynoteline_id = s.inscanclientdelnoteline_id \n" +
                "  left outer join (clientdeliverynoteline ocl \n" +
                "                        join (clientdeliverynote cdno join batch bo on cdno.batch_id = bo.batch_id) \n" +
                "                        on ocl.clientdeliverinote_id = cdno.clientdeliverynote_id) \n" +
                "                   on ocl.clientdeliverynoteline_id = s.outscanclientdelnoteline_id \n" +
                " where s.uniqueresidentialitem_link_id = u.uniqueresidentialitem_id\n" +
                "   and s.clientdelnotelinescan_id = ";
			// The single placeholder is bound in the same way below, so this branch and the one at
			// the binding step must keep testing the same condition.
			if (uid>0)
				sqlStatement += "(select max(c.clientdelnotelinescan_id) from clientdelnotelinescan c where c.uniqueresidentialitem_link_id = "+"?)";
			else
				sqlStatement += " ? ";
			stmt = con.prepareStatement(sqlStatement);
			if (uid>0)
				stmt.setLong(1, uid);
			else
				stmt.setLong(1, clientDeliveryNoteLineScan_ID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				ClientDeliveryNoteLineScan ls = new ClientDeliveryNoteLineScan(id);
				UniqueResidentialItem ui = new UniqueResidentialItem(rs.getLong(2));
				ui.setPrimaryid(rs.getString(10));
				ls.setUniqueResidentialItem(ui);
				// Columns 3 and 4 may be null when the item has not been scanned in or out yet.
				// Columns 8 and 9 come from the outer joins, so they are read only when the
				// matching line id is present.
				id = rs.getLong(3);
				if (rs.wasNull())
					ls.setInscanClientDeliveryNoteLine(null);
				else {
					ls.setInscanClientDeliveryNoteLine(new ClientDeliveryNoteLine(id));
					ls.getInscanClientDeliveryNoteLine().setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(8)));
				}
				id = rs.getLong(4);
				if (rs.wasNull())
					ls.setOutscanClientDeliveryNoteLine(null);
				else {
					ls.setOutscanClientDeliveryNoteLine(new ClientDeliveryNoteLine(id));
					ls.getOutscanClientDeliveryNoteLine().setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(9)));
				}
				Timestamp inTimestamp = rs.getTimestamp(5);
				if (rs.wasNull())
					ls.setInscanTimestamp(null);
				else
					ls.setInscanTimestamp(inTimestamp);
				Timestamp outTimestamp = rs.getTimestamp(6);
				if (rs.wasNull())
					ls.setOutscanTimestamp(null);
				else
					ls.setOutscanTimestamp(outTimestamp);
				// Any value other than exactly "Y", including null, reads as not delayed.
				ls.setDelayed("Y".equals(rs.getString(7)));
				// One statement text serves both lookups: parameter 1 is a delivery note id, and
				// the columns are note number, batch id, year, week, batch number, closing date
				// and batch code, in that order.
				sqlStatement = 
					"select d.clientdeliverynotenumber, b.batch_id, b.year, b.week, b.batchnumber, d.closingdate, b.batchcode "+
					"from clientdeliverynote d, batch b "+
					"where d.clientdeliverynote_id = ? "+
					"      and d.batch_id = b.batch_id ";
				// The previous statement and result set are closed before being replaced. Only the
				// last pair is still referenced when the finally block runs.
				if (ls.getInscanClientDeliveryNoteLine() != null) {
					DbUtils.close(stmt);
					DbUtils.close(rs);
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getID());
					rs = stmt.executeQuery();
					if (rs.next()) {
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setNoteNumber(rs.getLong(1));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setBatch(new Batch(rs.getLong(2)));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setYear(rs.getInt(3));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setWeek(rs.getInt(4));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(5));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setClosingDate(rs.getTimestamp(6));
						ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchCode(rs.getString(7));
					} else {
						// If the note or its batch row is not found, the whole in-scan line is
						// dropped rather than left half filled.
						ls.setInscanClientDeliveryNoteLine(null);
					}
				}
				if (ls.getOutscanClientDeliveryNoteLine() != null) {
					DbUtils.close(stmt);
					DbUtils.close(rs);
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID());
					rs = stmt.executeQuery();
					if (rs.next()) {
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setNoteNumber(rs.getLong(1));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setBatch(new Batch(rs.getLong(2)));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setYear(rs.getInt(3));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setWeek(rs.getInt(4));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(5));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setClosingDate(rs.getTimestamp(6));
						ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchCode(rs.getString(7));
					} else {
						// Same rule as for the in-scan line: no note row means no out-scan line.
						ls.setOutscanClientDeliveryNoteLine(null);
					}
				}
				return ls;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public ClientDeliveryNote getLastInScanDeliveryNote(long uid) throws ServerArchipelException {
		return getLastScanDelNote(uid, true);
	}

	public ClientDeliveryNote getLastOutScanDeliveryNote(long uid) throws ServerArchipelException {
		return getLastScanDelNote(uid, false);
	}

	/**
	 * The in flag picks the inscan or outscan line column of the scan table. Sorting by scan id
	 * descending makes the first row the newest scan, and only that row is read. Returns null when
	 * the item has no such scan or on a handled exception.
	 */
	private ClientDeliveryNote getLastScanDelNote(long uid, boolean in) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = 
				"select cdl.clientdeliverinote_id, cdn.deliverydate, cdn.clientdeliverynotenumber, "+
				"cdn.closingdate, cdn.batch_id, b.year, b.week, b.batchnumber "+
				"from clientdelnotelinescan cdns, clientdeliverynoteline cdl, clientdeliverynote cdn, batch b "+
				"where cdns.uniqueresidentialitem_link_id = ? "+
				"and cdns."+(in ? "in" : "out")+"scanclientdelnoteline_id = cdl.clientdeliverynoteline_id "+
				"and cdl.clientdeliverinote_id = cdn.clientdeliverynote_id "+
				"and cdn.batch_id = b.batch_id "+
				"order by cdns.clientdelnotelinescan_id desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uid);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
				cdn.setDeliveryDate(rs.getDate(index++));
				cdn.setNoteNumber(rs.getLong(index++));
				cdn.setClosingDate(rs.getTimestamp(index++));
				cdn.setBatch(new Batch(rs.getLong(index++)));
				cdn.getBatch().setYear(rs.getInt(index++));
				cdn.getBatch().setWeek(rs.getInt(index++));
				cdn.getBatch().setBatchNumber(rs.getLong(index++));
				return cdn;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the description of the item's business unit, or an empty string when there is no
	 * match or an exception was handled.
	 */
	public String getBusinessUnit(long uriID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement("select b.description from uniqueresidentialitem a , businessunit b where a.uniqueresidentialitem_id = ? and a.businessunit_id = b.businessunit_id");
			stmt.setLong(1, uriID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getString(1);
			return "";
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public int countItemsScannedInForBatch(long batchID) throws ServerArchipelException {
		return countItemsScannedInForBatch(batchID, -1);
	}
	
   	/**
   	 * Counts items in one stay that were scanned in on delivery notes of this batch, for customers
   	 * whose residential settings have OUTREGISTRATION equal to 0. A presortNumber of zero or less,
   	 * such as the -1 from the one-argument overload, applies no presort filter.
   	 */
   	public int countItemsScannedInForBatch(long batchID, int presortNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> plantDepartmentFinishingMethods = new ArrayList<Long>();
		try {
			con = Transaction.getConnection();
			
			int ssUseFMPerBatch = systemSettingsAndModulesMgr.getIntSettingValue("USEFMPERBATCH");
	
	 		// The finishing-method filter and the extra product table are only joined when the
	 		// USEFMPERBATCH setting is positive. The plant department comes from the session's
	 		// workstation.
	 		if(ssUseFMPerBatch >0)
				plantDepartmentFinishingMethods = pdPlantDepartmentFinMethod.getAllFinishingMethodIDsForPlantDepartment(
						this.getSession().getWorkstation().getPlantDepartment().getID());
  
			stmt = con.prepareStatement(
					"select count(UIR.UNIQUERESIDENTIALITEM_ID) " +
					"  from UNIQUERESIDENTIALITEM        UIR,\r\n" +
					"       CLIENTDELNOTELINESCAN        CDNLS,\r\n" +
					"       CLIENTDELIVERYNOTELINE       CDNL,\r\n" +
					"       CLIENTDELIVERYNOTE           CDN,\r\n"+
					"       CUSTOMERRESIDENTIALSETTINGS  CRS " + 
					((ssUseFMPerBatch > 0)? ", UNIQUERESIDENTIALITEMPRODUCT URIP " : "") +
					" where UIR.STAY_ID = ? "+ 
                    "   and UIR.UNIQUERESIDENTIALITEM_ID = CDNLS.UNIQUERESIDENTIALITEM_LINK_ID\r\n"+
					"   and CDNLS.INSCANCLIENTDELNOTELINE_ID = CDNL.CLIENTDELIVERYNOTELINE_ID\r\n"+
					"   and CDNL.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID\r\n"+
					"   and CDN.BATCH_ID = ?"+
					((presortNumber >0)? "  and CDN.PRESORTNUMBER = ?" : "")+
					((ssUseFMPerBatch > 0)? 
						"  and URIP.UNIQUERESIDENTIALITEM_ID = UIR.UNIQUERESIDENTIALITEM_ID\r\n" +
						getSqlStatementForPlantDepartmentFinishingMethod(plantDepartmentFinishingMethods):
					"") + 					
					"  and CDN.CUSTOMER_LINK_ID = CRS.CUSTOMER_ID\r\n"+
					"  and CRS.OUTREGISTRATION = ?"); 

			// Binding order must follow the placeholders in the text: stay, batch, presort (only
			// when positive), then outregistration. The finishing-method condition adds no
			// placeholders.
			int idx = 1;
			stmt.setLong(idx++, this.appServerCache.getStayID(5, 10, this.getSession().getLocale()));
			stmt.setLong(idx++, batchID);
			
			if(presortNumber > 0)
				stmt.setInt(idx++, presortNumber);			
			
			stmt.setInt(idx++, 0);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
   	
/**
 * An empty list yields a blank string, so the query then has the product join but no
 * finishing-method restriction.
 */
private String getSqlStatementForPlantDepartmentFinishingMethod(List<Long> plantDepartmentFinishingMethods) {
		
		return plantDepartmentFinishingMethods.isEmpty()?
				" ":
				"  and " + prepareConditionsForSqlInSplitted("URIP.FINISHINGMETHOD_ID", plantDepartmentFinishingMethods, plantDepartmentFinishingMethods.size());		
	}	

	/**
	 * Loads the visit address and the department room, number and description onto the item. The
	 * query shape depends on the customer's client mode: 0 with a resident client, or 1 with a
	 * private-person client. Both queries bind language id first and item id second. Exceptions
	 * are handled here and not rethrown.
	 */
	public void loadInfoForOUTSCAN(UniqueResidentialItem uri) throws Exception {
		
		Customer customer = uri.getClient().getCustomer();;
		Client client = uri.getClient();
		String strSQL = "";
		if ((customer.getCustomerResidentialSettings().getCustomerClients() == 0) 
			&&	(client instanceof ClientResident) ) {
			
		strSQL =
					"SELECT uri.uniqueresidentialitem_id, cl.client_Id, \n"+
					"       a.street, a.zipcode, a.city,\n"+ 
					"       droom.roomnumber,\n"+
					"       dep.departmentnumber, dep.description,\n"+
					"       uriprod.product_id, pg.productgroup_id, pg.code, pgdesc.description\n"+
					"FROM uniqueresidentialitem uri\n"+
					"LEFT JOIN CLIENT cl ON uri.client_id = cl.client_id\n" +
					"LEFT JOIN client_link clink ON cl.client_id = clink.client_link_id\n"+
					"LEFT JOIN customer_link custlink ON clink.customer_link_id = custlink.customer_link_id\n"+
					"LEFT JOIN customer cust ON custlink.customer_id = cust.customer_id\n"+
					"LEFT JOIN address a ON cust.visitaddress_id = a.address_id\n"+
					"LEFT JOIN departmentroom droom ON clink.departmentroom_id = droom.departmentroom_id\n"+
					"LEFT JOIN department dep ON droom.department_id = dep.department_id\n"+
					"LEFT JOIN uniqueresidentialitemproduct uriprod ON uri.uniqueresidentialitem_id = uriprod.uniqueresidentialitem_id\n"+
					"LEFT JOIN product p ON uriprod.product_id = p.product_id\n"+
					"LEFT JOIN productgroup pg ON p.productgroup_id = pg.productgroup_id\n"+
					"LEFT JOIN productgroup_desc pgdesc ON pg.productgroup_id = pgdesc.productgroup_id AND pgdesc.language_id = ?\n"+
					"WHERE uri.uniqueresidentialitem_id = ?";
		}
		if ((customer.getCustomerResidentialSettings().getCustomerClients() == 1) 
				&&	(client instanceof ClientPrivatePerson) ) {
			
			// For private persons the room number column is a fixed single space, so
			// setDepRoomNumber receives " " rather than null.
			strSQL =			
				"SELECT uri.uniqueresidentialitem_id,\n"+
				"       cl.client_Id,\n"+
				"       a.street,\n"+
				"       a.zipcode,\n"+
				"       a.city,\n"+
				"       ' ' as roomnumber,\n"+
				"       dep.departmentnumber,\n"+
				"       dep.description,\n"+
				"       uriprod.product_id,\n"+
				"       pg.productgroup_id,\n"+
				"       pg.code,\n"+
				"       pgdesc.description\n"+
				"  FROM uniqueresidentialitem uri\n"+
				"  LEFT JOIN CLIENT cl ON uri.client_id = cl.client_id\n"+
				"  LEFT JOIN clientprivateperson cpp ON cl.client_id = cpp.client_id\n"+
				"  LEFT JOIN deliverypoint delp on delp.deliverypoint_id=cpp.deliverypoint_id\n"+
				"  LEFT JOIN  distributionpoint dip on dip.distributionpoint_id=cpp.distributionpoint_id\n"+
				"  LEFT JOIN customer cus ON cus.customer_id=delp.customer_id\n"+
				"  LEFT JOIN  department dep on dep.customer_id=cus.customer_id and dip.department_id=dep.department_id\n"+
				"  LEFT JOIN address a ON cus.visitaddress_id = a.address_id\n"+
				"  LEFT JOIN uniqueresidentialitemproduct uriprod ON uri.uniqueresidentialitem_id = uriprod.uniqueresidentialitem_id\n"+
				"  LEFT JOIN product p ON uriprod.product_id = p.product_id\n"+
				"  LEFT JOIN productgroup pg ON p.productgroup_id = pg.productgroup_id\n"+
				"  LEFT JOIN productgroup_desc pgdesc ON pg.productgroup_id = pgdesc.productgroup_id AND pgdesc.language_id = ?\n"+
				"  WHERE uri.uniqueresidentialitem_id = ?";
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(strSQL);
			stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(2, uri.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// columns 3 to 5 hold street, zipcode and city of the visit address
				byte index = 3;
				if (uri.getClient().getCustomer()!= null) {
					uri.getClient().getCustomer().setVisitAddress(new Address());
					uri.getClient().getCustomer().getVisitAddress().setStreet(rs.getString(index++));
					uri.getClient().getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
					uri.getClient().getCustomer().getVisitAddress().setCity(rs.getString(index++));
				} else {
					// Without a customer the address columns are skipped and reading resumes at
					// column 6, the room number, keeping the three department fields aligned.
					index=6;
				}
				uri.setDepRoomNumber(rs.getString(index++));
				uri.setDepNumber(rs.getInt(index++));
				uri.setDepDescription(rs.getString(index++));	
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counts items whose client belongs to the given customer. Returns 0 when no row is found or
	 * an exception was handled.
	 */
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT count(uri.uniqueresidentialitem_id) FROM uniqueresidentialitem uri, CLIENT client where uri.client_id = client.client_id and client.customer_id = ? ";
		try {
			// mode 1 and 2 restrict the count to items in particular stays; any other mode counts all
			long[] stays = null;
			if(mode == 2) {
				stays =new long[2];
				stays[0]= this.appServerCache.getStayID(5, 70, this.getSession().getLocale());
				stays[1]= this.appServerCache.getStayID(5, 60, this.getSession().getLocale());
			}else if(mode == 1) {
				stays =new long[1];
				stays[0]= this.appServerCache.getStayID(5, 70, this.getSession().getLocale());
			}
			if(null != stays) {
				// Stay ids are numeric longs from the cache, so they are written into the IN list
				// directly. Only the customer id is a bound parameter.
				sql += "and uri.stay_id in (";
				StringBuilder sbStays = new StringBuilder();
				// Every id but the last is followed by a comma, and the last is appended after the
				// loop. For example, stays {70id, 60id} give "in (70id,60id) " and a single stay
				// gives "in (70id) ".
				for(int i =0; i<stays.length-1; i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(sbStays, new String[]{String.valueOf(stays[i]),","});
				}
				sql += sbStays.toString() +stays[stays.length-1]+") ";
			}
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customer_id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// A failure while closing is handled separately, so it cannot replace the count
			// already returned.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return 0;
	}
}
