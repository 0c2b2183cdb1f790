package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDProductListPerCustomer pdProductListPerCustomer;
	
	public ArrayList dynamicGetCollectionUniquePool(SelectionCriteria sc) throws ServerArchipelException {

		PreparedStatement stmtRCCollection = null;
		ResultSet rs = null;
		ArrayList al = null;
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		String sqlWhere = null;
		boolean columns[] = getVisibleColumns(sc, 36);

		List<Class<?>> cache = Arrays.asList(new Class[] { Product.class, UniqueItemFlag.class });
		Transaction.startCaching(cache);

		setDuplicateColumnsByRowNumOverride(new int[][] {});

		{
			// Extra columns are added to the select when the visible column ranges 10..11 or
			// 31..32 are requested; the loop reads them right after the fixed columns, so their
			// order here must match extraColumns[0] and [1].
			this.persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(
					new Object[][] { { 10, 11, "A.BUSINESSUNIT_ID" },
							{ 31, 32, "UIFI.QUALITYGRADE_ID" } },
					this.getClass());
		}

		setItemType(4);
		// Optional joins are added only when one of the columns that need them is visible, so the
		// column reads further down must skip the same slots. The from list ends with "and " so
		// every branch below must append a condition or the fixed WTA join.
		sqlStatement = " from UNIQUEITEM A " + "  left outer join UNIQUEITEMNONPOOL C on A.UNIQUEITEM_ID = C.UNIQUEITEM_ID "
				+ (((!columns[22] && !columns[23]) ? " "
						: "       left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID "))
				+ (((!columns[27] && !columns[28]) ? " "
						: "        left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID "))
				+ (((!columns[29] && !columns[30]) ? " "
						: "        left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID "))
				+ ((columns[33]) ? "        left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID "
						: " ")
				+ "     , UNIQUEITEMFIXEDINFO UIFI "
				+ ((!columns[31] && !columns[32]) ? " "
						: "        left outer join QUALITYGRADE on UIFI.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID ")
				// the temp assignment is always joined and selected, so it is always in the from list
				+ " , WEARERTEMPASSIGNMENT WTA "
				+ " , PRODUCT, SIZEDEFINITION,    WEAREREMPLOYMENT E, STATUS , STAY, BUSINESSUNIT, WEARER W "
				+ "where A.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID AND WTA.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and E.WEARER_ID = W.WEARER_ID and ";

		SelectionCriteria.ConditionObject co = null;
		co = sc.getConditionForField("wearerID");
		// A wearer id of 0 or less adds no filter, but the condition is still removed so
		// getSQLWhere does not render it a second time.
		if (co != null) {
			long wiID = ((Long) co.getValue()).longValue();
			if (wiID > 0) {
				// The trailing AND is needed because the fixed join conditions follow directly.
				sqlStatement += " E.WEARER_ID = " + wiID;
				sqlStatement += (" AND ");
			}
			sc.removeCondition(co);
		}

		// Only items whose status code is '20' or '30' are listed; a wearer-temp-assignment row is
		// required for each item, so items never temporarily assigned are not returned.
		sqlStatement += "WTA.UNIQUEITEM_LINK_ID = A.UNIQUEITEM_ID "
				+ "AND A.STATUS_ID = STATUS.STATUS_ID AND (STATUS.CODE = '20' OR STATUS.CODE = '30') "
				+ "AND A.STAY_ID = STAY.STAY_ID " + "AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND "
				+ "A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND "
				+ "A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";

		// Unlike the id filters, the employment number is applied for any value, including 0.
		co = sc.getConditionForField("employmentNr");
		if (co != null) {
			short valueCO = (Short) co.getValue();
			sqlStatement += " AND E.SEQUENCENUMBER =  " + valueCO;
			sc.removeCondition(co);
		}
		co = sc.getConditionForField("wearerInventoryID");
		if (co != null) {
			long wiID = ((Long) co.getValue()).longValue();
			if (wiID > 0) {
				sqlStatement += " AND C.WEARERINVENTORY_ID = " + wiID;
			}
			sc.removeCondition(co);
		}
		co = sc.getConditionForField("productID");
		if (co != null) {
			long prodID = ((Long) co.getValue()).longValue();
			if (prodID > 0) {
				sqlStatement += (" AND PRODUCT.PRODUCT_ID = " + prodID);
			}
			sc.removeCondition(co);
		}
		co = sc.getConditionForField("sizeID");
		if (co != null) {
			long sizeID = ((Long) co.getValue()).longValue();
			if (sizeID > 0) {
				sqlStatement += (" AND SIZEDEFINITION.SIZEDEFINITION_ID = " + sizeID);
			}
			sc.removeCondition(co);
		}
		co = sc.getConditionForField("showOnlyAssigned");
		if (co != null) {
			if (((Boolean) co.getValue()).booleanValue()) {
				sqlStatement += " AND WTA.RETURNFROMWEARERDATE is null ";
			}
			sc.removeCondition(co);
		}
		// Conditions already turned into SQL above have been removed from sc, so only the
		// remaining ones are added here.
		sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null)
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

		// Primary columns
		String sqlStatement1 = "A.UNIQUEITEM_ID,A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.POOLITEM,A.FINISHINGMETHOD_ID, A.leaseweeks, E.WEAREREMPLOYMENT_ID, C.REPLACEMENTWORKORDERLINE_ID, A.PREVSTATUS_ID, A.PREVSTAY_ID,A.STATUS_ID, A.STAY_ID,  W.CUSTOMER_ID,A.RELATEDCUSTOMER_ID, C.WEARERINVENTORY_ID, BUSINESSUNIT.BUSINESSUNIT_ID, BUSINESSUNIT.CODE, WTA.WEARERTEMPASSIGNMENT_ID,WTA.ISSUETOWEARERDATE, WTA.RETURNFROMWEARERDATE ";


		boolean extraColumns[] = getVisibleAdditionalColumns(sc);

		try {

			stmtRCCollection = con.prepareStatement(this.persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement,
					sqlStatement1, "A.UNIQUEITEM_ID", this));
			doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();

			al = new ArrayList();
			// A count select returns a single row whose first column is the count; the list then
			// holds one Long instead of items.
			if (isCountSelect(sc)) {
				if (rs.next())
					al.add(Long.valueOf(rs.getLong(1)));
			} else {
				
				// Every column read below depends on i: the 20 fixed columns come first in the
				// order of sqlStatement1, then the two extra columns, then the visible columns
				// 0..35 in index order. Adding or moving a column in the SQL without the matching
				// read here shifts every later value.
				int i = 0;
				while (rs.next()) {
					i = 1;
					long id = rs.getLong(i++);
					UniqueItemNonPool obj = new UniqueItemNonPool(id);
					obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));
					obj.setProduct(new Product(rs.getLong(i++)));
					genericLoadInfo(obj.getProduct());
					obj.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
					obj.setPoolItem(rs.getInt(i++));
					id = rs.getLong(i++);
					// getLong returns 0 for SQL NULL, so wasNull is needed to tell a missing
					// reference from id 0.
					if (rs.wasNull())
						obj.setFinishingMethod(null);
					else
						obj.setFinishingMethod(new FinishingMethod(id));
					int leaseWeeks = rs.getInt(i++);
					if (!rs.wasNull())
						obj.setLeaseWeeks(leaseWeeks);
					else
						obj.setLeaseWeeks(null);
					obj.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
					id = rs.getLong(i++);
					if (rs.wasNull())
						obj.setReplacementWorkOrderLine(null);
					else
						obj.setReplacementWorkOrderLine(new WorkOrderLine(id));
					id = rs.getLong(i++);
					if (rs.wasNull())
						obj.setPrevStatus(null);
					else
						obj.setPrevStatus(new Status(id));
					id = rs.getLong(i++);
					if (rs.wasNull())
						obj.setPrevStay(null);
					else
						obj.setPrevStay(new Stay(id));
					obj.setStatus(new Status(rs.getLong(i++)));
					obj.setStay(new Stay(rs.getLong(i++)));
					// B&NL: set the replace in active plant customer price list flag
					long custID = rs.getLong(i++);
					if (isBNL()) {
						// Price list lookup uses today's date; -1 stands for "no finishing
						// method". If no list is found the flag is left as is.
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), custID, 
								obj.getProduct().getID(), 
								obj.getSizeDefinition().getID(), 
								obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1L);
						if (plpc != null) {
							obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
						}
					}
					
					long id23 = rs.getLong(i++);
					if ( rs.wasNull() ) {
				 		obj.setRelatedCustomer(null);
				 	} else {
				 		obj.setRelatedCustomer(new Customer(id23));
				 	}
				 	
					obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));

					obj.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
					obj.getBusinessUnit().setCode(rs.getString(i++));

					//set wearer temp assignment : ID, date issue to wearer and date return from wearer
					obj.setWearerTempAssignment(new WearerTempAssignment(rs.getLong(i++)));
					obj.getWearerTempAssignment().setIssueToWearerDate(rs.getTimestamp(i++));
					obj.getWearerTempAssignment().setReturnFromWearerDate(rs.getTimestamp(i++));

					// The business unit id was already read among the fixed columns; this value is
					// read only to advance past the extra column.
					if (extraColumns[0])
						rs.getLong(i++);
					if (extraColumns[1]) {
						id = rs.getLong(i++);
						if (!rs.wasNull())
							obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
					}

					if (columns[0])
						obj.setPrimaryID(rs.getString(i++));
					if (columns[1])
						obj.getProduct().setCode(rs.getString(i++));
					if (columns[2])
						obj.getSizeDefinition().setCode(rs.getString(i++));
					// Product Description
					if (columns[3]) {
						DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs
								.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getProduct().setAllDescriptions(descr);
					}
					
					// When visible, these override the issue and return dates already taken from
					// the fixed columns.
					if(columns[4])
						obj.getWearerTempAssignment().setIssueToWearerDate(rs.getTimestamp(i++));
					if(columns[5])
						obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));
					if(columns[6])
						obj.getWearerTempAssignment().setReturnFromWearerDate(rs.getTimestamp(i++));
					
					// Flags are loaded
					if (columns[7]) {
						// Column 8 loads the flags only if column 7 has not already done so, so
						// both may be visible without loading twice.
						obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
						obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));
					}
					if (columns[8]) {
						if (obj.getAllUniqueItemActiveFlags() == null && obj.getAllUniqueItemFlags() == null) {
							obj.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(obj.getID(), true));
							obj.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(obj.getID(), false));
						}
					}
					// Size Description
					if (columns[9]) {
						DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs
								.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getSizeDefinition().setAllDescriptions(descr);
					}
					if (columns[10])
						obj.getBusinessUnit().setCode(rs.getString(i++));
					if (columns[11])
						obj.getBusinessUnit().setDescription(rs.getString(i++));
					if (columns[12])
						obj.setWashesTotal(rs.getInt(i++));
					if (columns[13])
						obj.setRepairsTotal(rs.getInt(i++));
					if (columns[14])
						obj.setRewashTotal(rs.getInt(i++));
					if (columns[15])
						obj.setLastInScanDate(rs.getTimestamp(i++));
					if (columns[16])
						obj.setLastOutScanDate(rs.getTimestamp(i++));
					if (columns[17])
						obj.setLastScanDate(rs.getTimestamp(i++));
					if (columns[18])
						obj.setItemInfoUpdateDate(rs.getDate(i++));
					if (columns[19])
						obj.getStatus().setCode(rs.getString(i++));
					// Status Description
					if (columns[20]) {
						DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs
								.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getStatus().setAllDescriptions(descr);
					}
					if (columns[21])
						obj.setStatusChangeDate(rs.getTimestamp(i++));
					// When the previous status is null the column is still in the select list (the
					// outer join is present), so i is advanced to keep later reads aligned.
					if (columns[22])
						if (obj.getPrevStatus() != null)
							obj.getPrevStatus().setCode(rs.getString(i++));
						else ++i;
					// Prev Status Description
					if (columns[23]) {
						if (obj.getPrevStatus() != null) {
							DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs
									.getString(i++));
							ArrayList descr = new ArrayList();
							descr.add(dob);
							obj.getPrevStatus().setAllDescriptions(descr);
						} else ++i;
					}
					if (columns[24])
						obj.getStay().setStayNr(rs.getInt(i++));
					// Stay Description
					if (columns[25]) {
						DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs
								.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getStay().setAllDescriptions(descr);
					}
					if (columns[26])
						obj.setStayChangeDate(rs.getTimestamp(i++));
					// Same alignment rule as the previous status: the column exists whenever
					// columns 27 or 28 is visible, so a null previous stay must still consume its
					// slot.
					if (columns[27])
						if (obj.getPrevStay() != null)
							obj.getPrevStay().setStayNr(rs.getInt(i++));
						else ++i;
					// Prev Stay Description
					if (columns[28]) {
						if (obj.getPrevStay() != null) {
							DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs
									.getString(i++));
							ArrayList descr = new ArrayList();
							descr.add(dob);
							obj.getPrevStay().setAllDescriptions(descr);
						} else ++i;
					}
					/* Finishing Method Code */
					if (columns[29])
						if (obj.getFinishingMethod() != null)
							obj.getFinishingMethod().setCode(rs.getString(i++));
						else ++i;
					/* Finishing Method Description */
					if (columns[30])
						if (obj.getFinishingMethod() != null) {
							DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs
									.getString(i++));
							ArrayList descr = new ArrayList();
							descr.add(dob);
							obj.getFinishingMethod().setAllDescriptions(descr);
						} else ++i;
					/* QualityGrade Code */
					if (columns[31])
						if (obj.getUniqueItemFixedInfo().getQualityGrade() != null)
							obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
						else ++i;
					/* QualityGrade Description */
					if (columns[32])
						if (obj.getUniqueItemFixedInfo().getQualityGrade() != null) {
							DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs
									.getString(i++));
							ArrayList descr = new ArrayList();
							descr.add(dob);
							obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
						} else ++i;
					/* Secondary ID */
					if (columns[33])
						obj.setSecondaryID(rs.getString(i++));
					if (columns[34])
						obj.setSystemUserID(rs.getLong(i++));
					if (columns[35])
						obj.setTimestamp(rs.getTimestamp(i++));
					al.add(obj);
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Caching started at the top of the method is stopped here, on both success and
			// failure.
			Transaction.stopCaching();
			DbUtils.close(rs, stmtRCCollection);
		}
		// Returns null if the query fails and the handler does not throw; otherwise a list, empty
		// when nothing matches.
		return al;
	}

	private boolean isBNL() {
		return isCustomer(CustomerCode.BNL);
	}


	/**
	 * Sets the status with code "80", keeping the current one as previous status, and stamps user
	 * and time.
	 */
	public void updateStatusForRouteReturnedToStock(long uiID) throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			long statusRRID = this.appServerCache.getStatusID("UI", "80", this.getSession().getLocale());
			con = Transaction.getConnection();
			String sqlStatement = "update UNIQUEITEM UI    set UI.STATUSCHANGEDATE = sysdate,        UI.PREVSTATUS_ID    = UI.STATUS_ID,        UI.STATUS_ID        = ?,        UI.SYSTEMUSER_ID    = ?,        UI.TIMESTAMP        = ?  where UI.UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, statusRRID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, uiID);

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			DbUtils.close(stmt);
		}

	}
	  public void updateStatusToPreviousStatus(long uniqueItemID) throws ServerArchipelException {

		  
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			
			con = Transaction.getConnection();
			// If there is no previous status, or the item is in status "70" with previous status
			// "70", it goes to status "20"; otherwise it returns to its previous status. The old
			// status always becomes the new previous status, so repeated calls swap the two.
			String sqlStatement = "update UNIQUEITEM UI    set UI.STATUSCHANGEDATE = sysdate, \t\t\t\tUI.PREVSTATUS_ID    = UI.STATUS_ID,        UI.STATUS_ID = case                         when UI.PREVSTATUS_ID is null or (UI.STATUS_ID = ? and UI.PREVSTATUS_ID = ?) then                          ?                         else                          UI.PREVSTATUS_ID                       end,       UI.SYSTEMUSER_ID    = ?,        UI.TIMESTAMP        = ?  where UI.UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first two placeholders are both status "70": current and previous status are
			// checked against the same id.
			stmt.setLong(index++, this.appServerCache.getStatusID("UI", "70", this.getSession().getLocale()));
			stmt.setLong(index++, this.appServerCache.getStatusID("UI", "70", this.getSession().getLocale()));
			stmt.setLong(index++, this.appServerCache.getStatusID("UI", "20", this.getSession().getLocale()));
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, uniqueItemID);

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			DbUtils.close(stmt);
		}
	}

	  // Customer of the wearer to whom the garment is temporarily assigned
	  public Customer getCustomerForTemporaryAssignPoolGarment(long uniqueItemID) throws ServerArchipelException {
		    Customer customer = null;
			Connection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
		    try
		    {
		      con = Transaction.getConnection();
		      // Only the first row is used; if several temp assignments link this item, which
		      // customer is returned depends on row order. Returns null when no assignment exists.
		      String sqlStatement = "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME\r\n"
		      		+ "  from WEARERTEMPASSIGNMENT WTA, WEAREREMPLOYMENT WE, WEARER W, CUSTOMER C\r\n"
		      		+ " where WTA.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n"
		      		+ "   and WE.WEARER_ID = W.WEARER_ID\r\n"
		      		+ "   and W.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
		      		+ "   and WTA.UNIQUEITEM_LINK_ID = ?\r\n";
		      
		      stmt = con.prepareStatement(sqlStatement);
		      stmt.setLong(1, uniqueItemID);
		      rs =  stmt.executeQuery();
		      if (rs.next()) {
		    	  int index =1;
		    	  customer = new Customer(rs.getLong(index++));
		    	  customer.setNumber(rs.getLong(index++));
		    	  customer.setName(rs.getString(index++));
		      }
		    }
		    catch (Exception ex)
		    {
		      ExceptionHandlerServer.handle(ex);
		      return customer;
		    }
		    finally
		    {
		      DbUtils.close(rs, stmt);
		    }
		    return customer;

	  }

}
