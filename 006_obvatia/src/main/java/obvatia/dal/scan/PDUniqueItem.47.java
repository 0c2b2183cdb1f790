package obvatia.dal.scan;
import obvatia.bl.billing.RouteControlBulkPackStop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	/**
	 * Retrieves from DB for a unique item ID (idCode is set to null) or id code (uniqueItemId is set to -1)
	 * the data for the current bulk pack stop related to unique item - Bulk Pack Contractor ID and Bulk Pack Active Stock Type.
	 * @param idCode primary ID, used when uniqueItemID is negative
	 * @param uniqueItemID (without primary ID)
	 * @param routeControlBulkPackStop the current bulk pack stop
	 * @return UniqueItem input unique item, or null if not found
	 * @throws ServerArchipelException
	 */
	public UniqueItem getUniqueItemForCurrentBulkPackStop(String idCode, long uniqueItemID, RouteControlBulkPackStop routeControlBulkPackStop) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem uniqueItem = null;
		int index = 1;
		
		try {	
			
			String sqlStatement = 
					"select UI.UNIQUEITEM_ID,\r\n" + 
					"       UI.PRIMARYID,\r\n" + 
					"       UI.RELATEDCUSTOMER_ID,\r\n" + 
					"       UI.PRODUCT_ID,\r\n" + 
					"       UI.SIZEDEFINITION_ID,\r\n" + 
					"       UI.STAY_ID,\r\n" + 
					"       UI.PREVSTAY_ID,\r\n" + 
					"       UI.STATUS_ID,\r\n" + 
					"       UI.CUSTOMEROWNED,\r\n" + 
					"       UI.POOLITEM,\r\n" + 
					"       UIFI.FIRSTISSUEDATE,\r\n" + 
					"       UIFI.QUALITYGRADE_ID,\r\n" + 
					"       UI.BUSINESSUNIT_ID,\r\n" + 
					"       UI.FINISHINGMETHOD_ID,\r\n" + 
					"       UI.PREVSTATUS_ID,\r\n" + 
					"       UI.ACTIVESTOCKLOCATION_ID\r\n" + 
					"  from UNIQUEITEM               UI,\r\n" + 
					"       UNIQUEITEMFIXEDINFO      UIFI,\r\n" + 
					"       ROUTECONTROLBULKPACKSTOP RCBPS,\r\n" + 
					"       STOP                     S,\r\n" + 
					"       PRODUCT                  P\r\n" + 
					" where UI.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID\r\n" + 
					"   and UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
					"   and P.BULKPACKINGACTIVESTOCKTYPE = RCBPS.TYPE\r\n" + 
					"   and UI.SIZEDEFINITION_ID = RCBPS.SIZEDEFINITION_LINK_ID\r\n" + 
					(uniqueItemID < 0 ? "   and UI.PRIMARYID = ?\r\n" : "   and UI.UNIQUEITEM_ID = ?\r\n") + 
					"   and RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n" + 
					"   and S.STOP_ID = RCBPS.STOP_ID\r\n";

			// The customer condition goes after the fixed WHERE clause, and the type is read from
			// the passed stop object, not from the row. A type other than 1 or 2 adds no customer
			// condition, so any customer's item on that stop's product and size can match.
			sqlStatement += getUniqueItemForCurrentBulkPackStopTypeCondition(routeControlBulkPackStop.getType());

			stmt = con.prepareStatement(sqlStatement);

			// The parameter is picked with the same test, uniqueItemID < 0, that picked the WHERE
			// clause above. The two tests have to change together, or the value gets bound against
			// the wrong column.
			if (uniqueItemID < 0) {
				stmt.setString(index++, idCode);
			}else {
				stmt.setLong(index++, uniqueItemID);
			}

			// The stop ID is always the last parameter, so index is not advanced after it.
			stmt.setLong(index, routeControlBulkPackStop.getID());
			
			rs = stmt.executeQuery();

			// Only the first row is used. If several rows match, for example when the same primary
			// ID exists under more than one item, which row comes first is not defined.
			if (rs.next()) {
				uniqueItem = retrieveUniqueItemFromResultSet(rs);
				// Columns 1 to 12 are the ones retrieveUniqueItemFromResultSet reads, so the reads
				// below start at 13. Adding or reordering columns in the select list means
				// changing this number too.
				index = 13; // index on sql query
				uniqueItem.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				long id = rs.getLong(index++);
				// FINISHINGMETHOD_ID, PREVSTATUS_ID and ACTIVESTOCKLOCATION_ID may be null. In
				// that case the setter is skipped rather than called with id 0. BUSINESSUNIT_ID
				// has no such check, so a null there becomes a BusinessUnit with id 0.
				if (!rs.wasNull()) {
					uniqueItem.setFinishingMethod(new FinishingMethod(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					uniqueItem.setPrevStatus(new Status(id));
				}
				id = rs.getLong(index);
				if (!rs.wasNull()) {
					uniqueItem.setActiveStockLocation(new ActiveStockLocation(id));
				}
			}

		} catch (Exception e) {
			// After the handler returns, the method returns whatever uniqueItem holds, which is
			// usually null. A caller cannot tell a failed query from an item that was not found.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItem;
	}

	/**
	 * Builds the customer condition for the bulk pack stop query: type 1 requires the stop's customer,
	 * type 2 also accepts the customer related to the stop's customer.
	 */
	private String getUniqueItemForCurrentBulkPackStopTypeCondition(int productType) {
		String sqlStatement = "";
		// Type 1 only matches items whose related customer is the stop's own customer.
		if (productType == 1) {
			sqlStatement += "   and UI.RELATEDCUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n";
		}else if (productType == 2) {
			// Type 2 also accepts a customer chosen by the stop customer's CUSTOMERRELATED value:
			// 0 or 1 gives the customer itself, 2 the bill-to, 3 the master account, 4 the common
			// customer and 5 the other customer. Any other value gives null, so only the direct
			// match remains.
			sqlStatement += "   and (UI.RELATEDCUSTOMER_ID = S.CUSTOMER_LINK_ID or\r\n" + 
							"       UI.RELATEDCUSTOMER_ID =\r\n" + 
							"       (select DECODE(C.CUSTOMERRELATED,\r\n" + 
							"                   1,\r\n" + 
							"                       C.CUSTOMER_ID,\r\n" + 
							"                   2,\r\n" + 
							"                       C.BILLTOCUSTOMER,\r\n" + 
							"                   3,\r\n" + 
							"                       C.MASTERACCOUNT_ID,\r\n" + 
							"                   4,\r\n" + 
							"                       C.COMMONCUSTOMER_ID,\r\n" + 
							"                   5,\r\n" + 
							"                       C.OTHERCUSTOMER_ID,\r\n" + 
							"                   0,\r\n" + 
							"                       C.CUSTOMER_ID,\r\n" + 
							"                       null)\r\n" + 
							"           from CUSTOMER C\r\n" + 
							"          where C.CUSTOMER_ID = S.CUSTOMER_LINK_ID))";
		}
		return sqlStatement;
	}

	/**
	 * Checks if the unique item with the input id is stored in ActiveStockLocation
	 * @param uniqueItemID (without primary ID)
	 * @return true if unique item is stored in ActiveStockLocation
	 * @throws ServerArchipelException 
	 */
	public boolean isUniqueItemStoredInActiveStockLocation(long uniqueItemID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {	
			String sqlStatement =
					"select UI.ACTIVESTOCKLOCATION_ID\r\n" + 
					"  from UNIQUEITEM UI\r\n" + 
					" where UI.UNIQUEITEM_ID = ?";	

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// The value is read only so that wasNull() can be checked. A row with a non-null
				// location returns true; a missing row or a null location returns false.
				rs.getLong(1);
				return !rs.wasNull();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// A query failure is reported as false, the same answer as "not stored".
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

    /**
     * Retrieves from DB the unique item with the input primary or secondary id code within the input plant.
     * @param idCode primary or secondary ID
     * @param plantID plant of the unique item's business unit
     * @return UniqueItem found unique item, or null if not found
     * @throws ServerArchipelException
     */
    public UniqueItem getUniqueItemByCodeForBPA(String idCode, long plantID) throws ServerArchipelException {

            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            UniqueItem uniqueItem = null;
            int index = 1;
            try { 
                    // RELATEDCUSTOMER_ID is selected twice. The sixth column is read with a null
                    // check and overrides the customer set from the second column only when it is
                    // not null.
                    String sqlStatement = 
                                    "select UI.UNIQUEITEM_ID,\r\n" + 
                                    "       UI.RELATEDCUSTOMER_ID,\r\n" + 
                                    "       UI.PRODUCT_ID,\r\n" + 
                                    "       UI.SIZEDEFINITION_ID,\r\n" + 
                                    "       UI.FINISHINGMETHOD_ID,\r\n" + 
                                    "       UI.RELATEDCUSTOMER_ID\r\n" + 
                                    "  from UNIQUEITEM UI\r\n" + 
                                    "  join BUSINESSUNIT BU\r\n" + 
                                    "    on BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID\r\n" + 
                                    "  left outer join SECONDARYUNIQUEITEM SUI\r\n" + 
                                    "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
                                    " where (UI.PRIMARYID = ?\r\n" + 
                                    "    or SUI.SECONDARYID = ?)\r\n" + 
                                    "   and UI.BUSINESSUNIT_ID in\r\n" + 
                                    "       (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)";


                    stmt = con.prepareStatement(sqlStatement);
                    // The same code is bound twice, once for PRIMARYID and once for SECONDARYID.
                    stmt.setString(index++, idCode);
                    stmt.setString(index++, idCode);
                    stmt.setLong(index, plantID);

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                            index = 1;	
                            uniqueItem = new UniqueItemPool(rs.getLong(index++));
                            uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
                            uniqueItem.setProduct(new Product(rs.getLong(index++)));
                            uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                            // FINISHINGMETHOD_ID is read without a null check, so a null finishing
                            // method becomes a FinishingMethod with id 0.
                            uniqueItem.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                            long id = rs.getLong(index);
                            if (!rs.wasNull()) {
                                    uniqueItem.setRelatedCustomer(new Customer(id));
                            }
                    }

            } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
            } finally {
                    DbUtils.close(rs, stmt);
            }
            return uniqueItem;
    }

	/**
	 * Returns every unique item in the given container, or an empty list if there are none or the
	 * query fails. Items are built as UniqueItemPool objects, and the fixed info is always
	 * attached, even when UNIQUEITEMFIXEDINFO has no row.
	 */
	public List<UniqueItem> getAllUniqueItemsFromMatCarryUnit(long containerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItem> uniqueItems = new ArrayList<>();
		long id;

		try {	
			
			String sqlStatement =
							"select UI.UNIQUEITEM_ID,\r\n" + 
							"       UI.PRIMARYID,\r\n" + 
							"       UI.RELATEDCUSTOMER_ID,\r\n" + 
							"       UI.PRODUCT_ID,\r\n" + 
							"       UI.SIZEDEFINITION_ID,\r\n" + 
							"       UI.STAY_ID,\r\n" + 
							"       UI.PREVSTAY_ID,\r\n" + 
							"       UI.STATUS_ID,\r\n" + 
							"       UI.CUSTOMEROWNED,\r\n" + 
							"       UI.POOLITEM,\r\n" + 
							"       UIFI.FIRSTISSUEDATE,\r\n" + 
							"       UIFI.QUALITYGRADE_ID\r\n" + 
							"  from MATCARRYUNITCONTENTS MCUC, UNIQUEITEM UI\r\n" + 
							"  left outer join SECONDARYUNIQUEITEM SUI\r\n" + 
							"    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
							"  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" + 
							"    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
							" where MCUC.CONTAINER_ID = ?\r\n" + 
							"   and MCUC.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				UniqueItem uniqueItem = new UniqueItemPool(rs.getLong(index++));
				uniqueItem.setPrimaryID(rs.getString(index++));
				uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
				uniqueItem.setProduct(new Product(rs.getLong(index++)));
				uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				// STAY_ID is read without a null check, unlike PREVSTAY_ID below, so a null stay
				// becomes a Stay with id 0.
				uniqueItem.setStay(new Stay(rs.getLong(index++)));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					uniqueItem.setPrevStay(new Stay(id));
				}
				uniqueItem.setStatus(new Status(rs.getLong(index++)));
				// Only the exact string "Y" counts as customer-owned. Null and any other value
				// give false.
				uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++)));
				uniqueItem.setPoolItem(rs.getInt(index++));
				uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
				// Without a fixed-info row the left join yields a null date here and no quality
				// grade.
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));
				id = rs.getLong(index);
				if (!rs.wasNull()) {
					uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
				}
				uniqueItems.add(uniqueItem);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItems;
	}

	//---- Update ------------------------------------------------------------

	/**
	 * Updates unique item stay, PREVSTAY_ID = STAY_ID.
	 * @throws ServerArchipelException 
	 */
	public void updateStayStatusAndTimestampForUniqueItems(long uniqueItemID, int stayNumber, Timestamp timestamp) throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {

			con = Transaction.getConnection();
			
			// In the SET list, PREVSTAY_ID = STAY_ID reads the value the row had before this
			// update, so the old stay is kept as the previous stay. Example: if STAY_ID is 5 and
			// the new stay resolves to 7, the row ends with PREVSTAY_ID 5 and STAY_ID 7.
			String sqlStatement = "update UNIQUEITEM" + 
								"    set PREVSTAY_ID    = STAY_ID," + 
								"        STAY_ID        = ?," + 
								"        STAYCHANGEDATE = ?," +
								"        LASTSCANDATE   = ?, " +	
								"\t\t\t\tSYSTEMUSER_ID = ?, " +	
								"\t\t\t\tTIMESTAMP = ?" +
								"  where UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			
 			int index = 1;
			 
			// The stay ID is looked up from stayNumber through the cache with first argument 1 and
			// the default locale. The same timestamp is written as the stay change date, the last
			// scan date and the row timestamp.
			stmt.setLong(index++, appServerCache.getStayID(1, stayNumber, Locale.getDefault()));
			stmt.setTimestamp(index++, timestamp);
		 	stmt.setTimestamp(index++, timestamp);
		 	stmt.setLong(index++, getSysUserID());
		 	stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index, uniqueItemID);
			
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the unique item linked to the input active stock location.
	 * @param activeStockLocationID
	 * @return unique Item or null if no unique item is linked
	 * @throws ServerArchipelException
	 */
	public UniqueItem getUniqueItemLinkedToSelectedActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem uniqueItem = null;

		try {	
			String sqlStatement = "select UI.UNIQUEITEM_ID\r\n" + 
								" from UNIQUEITEM UI, ACTIVESTOCKLOCATION ASL\r\n" + 
								" where UI.ACTIVESTOCKLOCATION_ID = ASL.ACTIVESTOCKLOCATION_ID\r\n" +
								" and ASL.ACTIVESTOCKLOCATION_ID = ?";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, activeStockLocationID);
			   
			rs = stmt.executeQuery();
			// Only the first linked item is returned, even if several items point to this
			// location.
			if (rs.next()) {
				uniqueItem = new UniqueItemPool(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItem;

	}

	/**
	 * 	update UI.ACTIVESTOCKLOCATION_ID = null where UI.ACTIVESTOCKLOCATION_ID = asl.ACTIVESTOCKLOCATION_ID 
	 */
	public void unlinkUniqueItemFromActiveStockLocation(long activeStockLocationId) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Every item linked to the location is cleared, not only one. If no item is linked,
			// nothing changes and no error is raised.
			String sqlStatement = "update UNIQUEITEM UI\r\n" + 
								" set UI.ACTIVESTOCKLOCATION_ID = null,\r\n" + 
								" SYSTEMUSER_ID = ?,\r\n" + 
								" TIMESTAMP = ?\r\n" + 
								" where UI.ACTIVESTOCKLOCATION_ID = ?";	// do update cu asl_ID

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, activeStockLocationId);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}
	
	/**
	 * Gets the basic data of a unique item (primaryID, customer, product, size, stay, status, fixed info).
	 * @param uniqueItemID
	 * @return unique item or null if not found
	 * @throws ServerArchipelException
	 */
	public UniqueItem getUniqueItemShortInfoForScanRecord(long uniqueItemID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = 
							"select UI.UNIQUEITEM_ID,\r\n" + 
							"       UI.PRIMARYID,\r\n" + 
							"       UI.RELATEDCUSTOMER_ID,\r\n" + 
							"       UI.PRODUCT_ID,\r\n" + 
							"       UI.SIZEDEFINITION_ID,\r\n" + 
							"       UI.STAY_ID,\r\n" + 
							"       UI.PREVSTAY_ID,\r\n" + 
							"       UI.STATUS_ID,\r\n" + 
							"       UI.CUSTOMEROWNED,\r\n" + 
							"       UI.POOLITEM,\r\n" + 
							"       UIFI.FIRSTISSUEDATE,\r\n" + 
							"       UIFI.QUALITYGRADE_ID\r\n" + 
							"  from UNIQUEITEM UI\r\n" + 
							"  left outer join SECONDARYUNIQUEITEM SUI\r\n" + 
							"    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
							"  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" + 
							"    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
							" where UI.UNIQUEITEM_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				UniqueItem uniqueItem = new UniqueItemPool(rs.getLong(index++));
				uniqueItem.setPrimaryID(rs.getString(index++));
				uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
				uniqueItem.setProduct(new Product(rs.getLong(index++)));
				uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				uniqueItem.setStay(new Stay(rs.getLong(index++)));
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					uniqueItem.setPrevStay(new Stay(id));
				}
				uniqueItem.setStatus(new Status(rs.getLong(index++)));
				uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++)));
				uniqueItem.setPoolItem(rs.getInt(index++));
				uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));
				id = rs.getLong(index);
				if (!rs.wasNull()) {
					uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
				}
				return uniqueItem;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Sets the item's distribution point and keeps the old one as the last distribution point.
	 */
	public void updateDistributionPointForDeliverMatFromMatCarryUnit(long uniqueItemID, long distributionPointID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			// The SET expressions read the row's values from before the update, so
			// LASTDISTRIBUTIONPOINT_LINK_ID receives the old DISTRIBUTIONPOINT_ID and not the new
			// one.
			String sqlStatement = "update UNIQUEITEM" + 
								"    set UNIQUEITEM.DISTRIBUTIONPOINT_ID = ?, " + 
								" \t\t\tUNIQUEITEM.LASTDISTRIBUTIONPOINT_LINK_ID = UNIQUEITEM.DISTRIBUTIONPOINT_ID," + 
								"        UNIQUEITEM.SYSTEMUSER_ID   = ?," + 
								"        UNIQUEITEM.TIMESTAMP       = ?" + 
								"  where UNIQUEITEM.UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
 			int index = 1;
		 	// Zero or a negative ID clears the distribution point by writing null.
		 	if (distributionPointID > 0) {
		 		stmt.setLong(index++, distributionPointID);
		 	} else {
		 		stmt.setNull(index++, Types.NUMERIC);
		 	}
		 	stmt.setLong(index++, getSession().getSysUserProfile().getID());
		 	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, uniqueItemID);
			
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	


	/**
	 * Updates every secondary ID row of the given unique item, so items with several secondary IDs
	 * all move to the new business unit.
	 */
	public void updateSecondaryIDBU(long id, long newBUID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {

			con = Transaction.getConnection();
			
			String sqlStatement = "update SECONDARYUNIQUEITEM"
									+ " set BUSINESSUNIT_ID = ?, "
									+ "SYSTEMUSER_ID = ?, "
									+ "TIMESTAMP = ? " 
									+ " where UNIQUEITEM_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
	
		 	int index = 1;
		 	stmt.setLong(index++, newBUID);	
		 	stmt.setLong(index++, getSysUserID());
		 	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		 	stmt.setLong(index++, id);

		 	stmt.execute();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		
	}


	/**
	 * Returns the ID of one item with this primary ID in the wearer inventory that has no
	 * replacement work order line yet, or -1 if there is none or the query fails.
	 */
	public long getUniqueItemWithoutReplacementWol(String codeID, long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long resultUI = -1;
		try {
			
			String sqlStatement = "select UI.UNIQUEITEM_ID" +
					              "  from UNIQUEITEM UI" +
					              "  join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
					              " where UINP.WEARERINVENTORY_ID = ?" +
					              "   and UI.PRIMARYID = ?" +
					              "   and UINP.REPLACEMENTWORKORDERLINE_ID is null\n" +
					              "   and rownum <= 1";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;		    
			stmt.setLong(idx++, wearerInventoryID);    
			stmt.setString(idx, codeID);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				resultUI = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultUI;
	}
}
