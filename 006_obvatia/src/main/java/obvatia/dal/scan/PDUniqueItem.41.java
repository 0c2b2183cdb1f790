package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.scan.DTOUniqueItemScanForWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	/**
	 * Looks up the primary ID first and only falls back to secondary IDs when no primary row
	 * matches. Any exception is passed to the handler and the method then returns false.
	 */
	public boolean existsOverallPrimaryOrSecondary(String IDCode) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Transaction.getConnection();

			String sqlStatement;

			sqlStatement = "select ui.uniqueitem_id "
						 + "from uniqueitem ui "
						 + "where ui.primaryID = ?"												;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCode);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}

			// The first result set and statement must be closed before the variables are reused,
			// because the finally block only closes the last pair.
			DbUtils.close(rs, stmt);

			sqlStatement = "select s.uniqueitem_id "
						 + "from secondaryuniqueitem s "
						 + "where s.secondaryid = ?"												;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCode);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}

	public void updateUniqueItemsForCleanroomBatch(long cleanroomBatchID, boolean decreaseUniqueItemWashes) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();

			String sqlStatement;

			// Reverts each item in the batch to its previous stay. When requested, it also takes
			// one wash off the total, so the batch's effect on both fields is undone together.
			sqlStatement = "update UNIQUEITEM UI set UI.STAY_ID = UI.PREVSTAY_ID" 
						  + (decreaseUniqueItemWashes ? " , UI.WASHESTOTAL = UI.WASHESTOTAL - 1  " 
						  							  : "") 
						  + " , UI.TIMESTAMP = ?, UI.SYSTEMUSER_ID = ? "
						  + "where UI.UNIQUEITEM_ID in"
						  + "\t (select U.UNIQUEITEM_ID "
						  + "   from UNIQUEITEM U, CLEANROOMBATCHCONTENT CBCONT "
						  + " where CBCONT.CLEANROOMBATCH_ID = ? "
						  + "  and CBCONT.UNIQUEITEM_ID = U.UNIQUEITEM_ID)"							;
			
			stmt = con.prepareStatement(sqlStatement);
			
			// The placeholder order is timestamp, user, batch ID. It must follow the order of the
			// question marks in the SQL above.
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, cleanroomBatchID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateUniqueItemNonPoolForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();

			String sqlStatement;

			// Only items that have a non-pool row are touched. Every such item in the batch loses
			// one wash from its current issue.
			sqlStatement = "update UNIQUEITEMNONPOOL UINP "
						 + " set UINP.WASHESTHISISSUE = UINP.WASHESTHISISSUE - 1, "
						 + " UINP.TIMESTAMP = ?, UINP.SYSTEMUSER_ID = ? "
						 + " where UINP.UNIQUEITEM_ID in "
						 + " (select UINP.UNIQUEITEM_ID"
						 + "   from UNIQUEITEM            U, "
						 + "     CLEANROOMBATCHCONTENT CBCONT, "
						 + "    UNIQUEITEMNONPOOL     UINP "
						 + " where CBCONT.CLEANROOMBATCH_ID = ? "
						 + " and CBCONT.UNIQUEITEM_ID = U.UNIQUEITEM_ID "
						 + " and UINP.UNIQUEITEM_ID = U.UNIQUEITEM_ID) ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, cleanroomBatchID);

			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public List<DTOUniqueItemScanForWeb> getScanHistoryForWeb(long uniqueitemId,
															  WebLanguagesDTO languages,
															  Date minDate,
															  Date maxDate) throws ServerArchipelException {

		List<DTOUniqueItemScanForWeb> scans = new ArrayList<DTOUniqueItemScanForWeb>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		// The outscan transaction type is bound twice. Both the note-number column and the
		// delivery-date column take it, so the SQL needs two separate placeholders.
		long outscanTransactionTypeId = 2L;
		
		try {
			con = Transaction.getConnection();
			
			String sqlStatement;
			
			// The description tries the web user's language first, then the plant's language, and
			// finally the factory description.
			sqlStatement = "SELECT s.scan_id, s.scantimestamp, t.transactiontype_id, "
					     + "        COALESCE( "
					     + "           (select ttd.description from transactiontype_desc ttd "
					     + "            where ttd.transactiontype_id = s.transactiontype_id and ttd.language_id = ?), "
					     + "           (select ttd.description from transactiontype_desc ttd "
					     + "            where ttd.transactiontype_id = s.transactiontype_id and ttd.language_id = ?),  "
					     + "            t.factorydescription),"
					     + "        (CASE WHEN s.transactiontype_id = ? THEN "
					     + "              COALESCE("
					     + "              (SELECT n.notenumber FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id "
					     + "               WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND a.scantimestamp = s.scantimestamp),"
					     + "              (SELECT MAX(n.notenumber) FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id "
					     + "               WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND TRUNC(a.scantimestamp) = TRUNC(s.scantimestamp)))"
					     + "          ELSE 0 END) deliverynotenumber, "
					     + "        (CASE WHEN s.transactiontype_id = ? THEN "
					     + "              COALESCE("
					     + "              (SELECT n.deliverydate FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id "
					     + "               WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND a.scantimestamp = s.scantimestamp),"
					     + "              (SELECT MAX(n.deliverydate) FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id "
					     + "               WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND TRUNC(a.scantimestamp) = TRUNC(s.scantimestamp)))"
					     + "          ELSE NULL END) deliveryDate "
					     + " FROM scan s JOIN Transactiontype t ON s.transactiontype_id = t.transactiontype_id "
					     + " WHERE s.uniqueitem_link_id = ? "
					     + "       and s.scantimestamp >= TRUNC(?) "
					     + "       and s.scantimestamp < TRUNC(?) "
					     ;
			
			stmt = con.prepareStatement(sqlStatement);

			// The bind order is user language, plant language, outscan type twice, item, then the
			// two dates.
			idx = 1;
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			stmt.setLong(idx++, outscanTransactionTypeId);
			stmt.setLong(idx++, outscanTransactionTypeId);
			stmt.setLong(idx++, uniqueitemId);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Columns are read by position, so they must stay in the same order as the select
				// list.
				idx = 1;
				DTOUniqueItemScanForWeb dto = new DTOUniqueItemScanForWeb(rs.getLong(idx++));
				// The scan timestamp is assumed to be non-null here.
				dto.setScanTimestamp(rs.getTimestamp(idx++).toLocalDateTime());
				dto.setTransactionTypeId(rs.getLong(idx++));
				dto.setTransactionTypeDescription(rs.getString(idx++));
				dto.setDeliveryNoteNumber(rs.getLong(idx++));

				// The date is set only when the column was not NULL. Rows that are not outscans,
				// and outscans with no matching delivery, keep no delivery date.
				Date deliveryDate = rs.getDate(idx++);
				if (!rs.wasNull()) {
					dto.setDeliveryDate(deliveryDate.toLocalDate());
				}
				scans.add(dto);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return scans;
	}

	public Map<Long, UniqueItem> getUniqueItemsForProcessingCleanAndSoilAssignments(List<Long> uniqueItemIds) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<Long, UniqueItem> uniqueItemMap = new HashMap<Long, UniqueItem>();

		try {
			con = Transaction.getConnection();
			
			String sqlStatement;
			
			// The outer join to secondary IDs can give one row per secondary ID for the same item.
			// Later rows then replace earlier ones in the map, and ordering by item ID alone does
			// not fix which secondary ID is kept.
			sqlStatement = "select distinct UI.UNIQUEITEM_ID, "
			           	 + "       UI.PRIMARYID, "
					 	 + "       SUI.SECONDARYID, "
					 	 + "       UI.BUSINESSUNIT_ID, "
					 	 + "       UI.PRODUCT_ID, "
					 	 + "       UI.SIZEDEFINITION_ID, "
					 	 + "       UI.STAY_ID, "
					 	 + "       UI.STATUS_ID, "
					 	 + "       UI.PREVSTAY_ID, "
					 	 + "       UI.PREVSTATUS_ID, "
					 	 + "       UI.STAYCHANGEDATE, "
					 	 + "       UI.LASTSCANDATE, "
					 	 + "       UI.CUSTOMEROWNED, "
						 + "\t\t\t\tUI.RELATEDCUSTOMER_ID, "
						 + " \t\t\tUI.WASHESTOTAL, "
					 	 + "       (select UIF.QUALITYGRADE_ID "
					 	 + "          from UNIQUEITEMFIXEDINFO UIF "
					 	 + "         where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID), "
					 	 + "       UI.DISTRIBUTIONPOINT_ID "
					 	 + "  from UNIQUEITEM UI "
					 	 + "  left outer join SECONDARYUNIQUEITEM SUI "
					 	 + "    on UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID "
					 	 + " where " + prepareConditionsForSqlInSplitted("UI.UNIQUEITEM_ID", uniqueItemIds, uniqueItemIds.size())
			         	 + " order by UI.UNIQUEITEM_ID"							   						   ;

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				// Every item is built as a pool item, because the distribution point is set
				// through the pool type below.
				UniqueItem ui = new UniqueItemPool(rs.getLong(idx++));
				ui.setPrimaryID(rs.getString(idx++));
				ui.setSecondaryID(rs.getString(idx++));
				// getLong returns 0 for a NULL column, so missing references become objects with
				// ID 0 rather than null.
				ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				ui.setProduct(new Product(rs.getLong(idx++)));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				ui.setStay(new Stay(rs.getLong(idx++)));
				ui.setStatus(new Status(rs.getLong(idx++)));
				ui.setPrevStay(new Stay(rs.getLong(idx++)));
				ui.setPrevStatus(new Status(rs.getLong(idx++)));
				ui.setStayChangeDate(rs.getTimestamp(idx++));
				ui.setLastScanDate(rs.getTimestamp(idx++));
				ui.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(idx++)));
				ui.setRelatedCustomer(new Customer(rs.getLong(idx++)));
				ui.setWashesTotal(rs.getInt(idx++));

				// Go directly for the item fixed information
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
				// The quality grade comes from the scalar subquery, so it must be read before the
				// distribution point, matching the select order.
				ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
				((UniqueItemPool)ui).setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				
				uniqueItemMap.put(ui.getID(), ui);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uniqueItemMap;
	}

	public void updateUniqueItemForProcessingCleanAndSoilAssignments(UniqueItem uniqueItem, boolean isInScan) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		// The time is taken once, before the statement is built, so every row written by this call
		// carries the same modification time.
		long currentTime = System.currentTimeMillis();

		try {
			con = Transaction.getConnection();

			String sqlStatement;

			// The SET list changes shape with both flags. An in-scan adds previous stay, stay and
			// stay change date at the front, and a pool item adds the distribution point just
			// before the WHERE.
			sqlStatement = "update UNIQUEITEM UI "
					  	 + "   set   " + (isInScan 
					  	 				? "\t\t\t\tUI.PREVSTAY_ID    = ?, "
					  	 				  + "       UI.STAY_ID        = ?, "
					  	 				  + "       UI.STAYCHANGEDATE = ?, " 
					  	 				: "") 
					  	 + "\t\t\t\tUI.WASHESTOTAL\t\t\t\t\t= ?, "
					  	 + "       UI.LASTSCANDATE   \t\t\t= ?, "
					  	 + "       UI.SYSTEMUSER_ID  \t\t\t= ?, "
					  	 + "       UI.TIMESTAMP      \t\t\t= ? "
					  	 + (uniqueItem instanceof UniqueItemPool ? ",       UI.DISTRIBUTIONPOINT_ID\t= ? " : "") 
					  	 + " where UI.UNIQUEITEM_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Parameters are bound in the same conditional order as the SQL text. Adding a column
			// to one means adding it to the other in the same place.
			int idx = 1;

			if (isInScan) {
				stmt.setLong(idx++, uniqueItem.getPrevStay().getID());
				stmt.setLong(idx++, uniqueItem.getStay().getID());
				stmt.setTimestamp(idx++, uniqueItem.getStayChangeDate());
			}
			stmt.setInt(idx++, uniqueItem.getWashesTotal());
			stmt.setTimestamp(idx++, uniqueItem.getLastScanDate());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(currentTime));
			
			if (uniqueItem instanceof UniqueItemPool) {
				stmt.setLong(idx++, ((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
			}
			stmt.setLong(idx++, uniqueItem.getID());

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns true only when the first row found for the ID has a positive internal processing
	 * business unit. A NULL subquery result reads as 0 and gives false. When several rows share
	 * the ID, ordering by buId puts the lowest one first.
	 */
	private boolean isRaggedItemFromInternalProcessingBU(String idCode) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Transaction.getConnection();

			String sqlStatement;

			sqlStatement = "select ri.raggeditem_id, "
					     + "       (select min(ca.internalprocessingbu_id) "
					     + "          from customeractivities ca, "
					     + "               activity           a, "
					     + "               distributionpoint  dp, "
					     + "               department         d, "
					     + "               product            p, "
					     + "               productgroup       pg "
					     + "         where ca.customer_id = d.customer_id "
					     + "           and dp.distributionpoint_id = ri.distributionpoint_link_id "
					     + "           and d.department_id = dp.department_id "
					     + "           and ca.activity_id = a.activity_id "
					     + "           and ca.processbusinessunit_id = ri.businessunit_id "
					     + "           and ri.product_link_id = p.product_id "
					     + "           and p.productgroup_id = pg.productgroup_id "
					     + "           and pg.activity_id = a.activity_id) buId "
						 + "  from raggeditem ri "
						 + " where ri.primaryid = ?"
						 + " order by buId"												;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, idCode);

			rs = stmt.executeQuery();

			// Both cases give false: no ragged item with this ID at all, or one whose customer
			// activities name no internal processing unit.
			if (!rs.next() || rs.getInt(2) <= 0) {
				return false;
			}
			
			return true;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}

	
	/**
	 * Method checks if unique item/secondary unique item id is existing in database and if the one belongs to current bu
	 * 
	 * @param IDCode primary or secondary id code of the unique item
	 * @return true if the id code exists for the current business unit
	 * @throws ServerArchipelException
	 */
	public boolean isCurrentBusinessUnitForUniqueItem(String IDCode) 
		
		throws ServerArchipelException {
		
	
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		// UNION ALL lets one query check both primary and secondary IDs against the session's
		// business unit. A single row from either branch is enough for a true result.
		String query = " select 1 "
				+ "  from UNIQUEITEM UI "
				+ " where UI.PRIMARYID = ? "
				+ "   and UI.BUSINESSUNIT_ID = ? "		
				+ " union all "				
				+ " select 1 "
				+ "  from SECONDARYUNIQUEITEM SUI "
				+ " where SUI.SECONDARYID = ? "
				+ "   and SUI.BUSINESSUNIT_ID = ?";

		try {

			// connection is created
			conn = Transaction.getConnection();

			// prepared statement with the declared query is created
			stmt = conn.prepareStatement(query);
			int index = 1;
			stmt.setString(index++, IDCode); // unique item IDCode
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID()); // current business unit
			
			stmt.setString(index++, IDCode); // unique item IDCode
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID()); // current business unit

			// query is executed
			rs = stmt.executeQuery();

			// evaluate the result and determine the return value
			if (rs.next()) {
				result = true;
			} 

		} catch (SQLException sqlException) {
			// Only SQL exceptions are caught here, and they are only logged, so the method returns
			// false. Other runtime exceptions propagate to the caller.
			ExceptionHandlerServer.handleWithLogOnly(sqlException, sqlException.getMessage());
		} finally {
			// resource are released
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	public void batchUpdate(ArrayList<UniqueItem> uis) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		int count = 0;
		// Statements are sent in chunks so that a long list is never held in one batch. For
		// example, 250 items go out as 100, 100 and then 50 in the final executeBatch.
		int batchSize = 100;

		try {
			stmt = con.prepareStatement(STORE);

			for (UniqueItem ui : uis) {
				// Each item fills the shared STORE statement in turn before it is added to the
				// batch.
				createStatement(stmt, getSession().getSysUserProfile().getID(), false, 1, ui);

				stmt.addBatch();

				count++;
				if (count % batchSize == 0) {
					stmt.executeBatch();
					stmt.clearBatch();
				} 
			}
			// Sends whatever is left after the last full chunk. When the count is an exact
			// multiple of 100, this batch is empty.
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	public List<String> getAllUniqueItemsForOutscanStockroomShipping(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		ResultSet rs = null;
		ArrayList<String> al = new ArrayList<String>();
		
		try {
			String sqlStatement = " select UI.PRIMARYID "
								+ "  from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI "
								+ " where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID "
								+ "   and UIFI.ISSUEDBYWORKORDER_ID = ? "
								+ "   and UI.STAY_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			// The stay ID comes from the cache for the session's locale and is not written as a
			// literal in the SQL.
			stmt.setLong(2, appServerCache.getStayID(1, 10, getSession().getLocale()));
			rs = stmt.executeQuery();

			while (rs.next()) {
				al.add(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	public int getNumberOfUiForOutscanStockroomShippingPerWOL(long workOrderID, long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int expectedUiNr = 0;

		try {
			// The work order ID is bound twice: once to pick the line's work order, and once to
			// limit the count to items issued by that same work order.
			String sqlStatement = " select count(1)\n"
							 	+ "  from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI, WORKORDERLINE WOL\n"
							 	+ " where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\n"
							 	+ "   and UI.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n"
							 	+ "   and UI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n"
							 	+ "   and WOL.WORKORDER_ID = ?\n"
							 	+ "   and UIFI.ISSUEDBYWORKORDER_ID = ?\n"
							 	+ " \tand WOL. WORKORDERLINE_ID = ? "
							 	+ "   and UI.STAY_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			stmt.setLong(i++, workOrderID);
			stmt.setLong(i++, workOrderID);
			stmt.setLong(i++, workOrderLineID);
			stmt.setLong(i, appServerCache.getStayID(1, 10, getSession().getLocale()));

			rs = stmt.executeQuery();
			// A count query always returns exactly one row, so next() is called without checking
			// its result.
			rs.next();
			expectedUiNr = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return expectedUiNr;
	}

	/**
	 * Writes the given total as an absolute value rather than adjusting it. Callers must pass the
	 * final number.
	 */
	public void updateUniqueItemWashesTotal(long uniqueItemID, int washesTotal) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		long currentTime = System.currentTimeMillis();

		try {
			con = Transaction.getConnection();

			String sqlStatement;

			sqlStatement = "update UNIQUEITEM UI \n"
					  	 + "   set UI.WASHESTOTAL = ?, UI.SYSTEMUSER_ID = ?, UI.TIMESTAMP = ? \n"
					  	 + " where UI.UNIQUEITEM_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;

			stmt.setInt(idx++, washesTotal);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(currentTime));
			stmt.setLong(idx++, uniqueItemID);

			stmt.executeUpdate();
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
