package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {


	private PDUniqueItemNonPool   pdUniqueItemNonPool;
    private PDCustomer            pdCustomer;
	private DatabaseSettingsCache             databaseSettingsCache;
	private SystemSettingsAndModulesMgr       systemSettingsAndModulesMgr;

           
	public UniqueItem getUniqueItemByIDCodeCheckForORBU( long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess, Plant plantProcessForIndaut, long internalBusinessUnitID, boolean hasCentralStock, boolean checkForCurrentBU, boolean allowUniqueItemsInStock, boolean checkOnlyForItemsInCirculation, boolean checkOnlyORPack, int scanType )
		throws ServerArchipelException
	{
		Connection conn                  = null;
		PreparedStatement stmt2Exec      = null;
		ResultSet rs                     = null;
		UniqueItem uniqueitem            = null;
		boolean primary                  = true;
		boolean hasAUSCUSTOM             = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
		boolean hasAUJCUSTOM             = systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM);
        int settingAssignChipBUfilter    = 0;
		
	    try
	    {
	        // A setting that cannot be read is logged and treated as 0, so the lookup still goes
	        // ahead.
	        settingAssignChipBUfilter   			 = systemSettingsAndModulesMgr.getIntSettingValue("ASSIGNCHIPBUFILTER");
	    }
	    catch ( Exception e )
	    {
	        ExceptionHandlerServer.handleWithLogOnly( e, "Error reading system setting ASSIGNCHIPBUFILTER" );
	        settingAssignChipBUfilter = 0;
	    }
	    
        // The current business unit check is derived from the ID code only when the caller did not
        // ask for it, no AUSCUSTOM module is present, the filter setting is 0 and there is no
        // central stock.
        if ( !checkForCurrentBU && !hasAUSCUSTOM && settingAssignChipBUfilter == 0 && !hasCentralStock )
	        checkForCurrentBU = isCurrentBusinessUnitForUniqueItem(IDCode);              
	    
		try
		{
			conn  = Transaction.getConnection();
			
			// The OR business unit path is only taken when the ORS feature is available.
			checkForORBU = checkForORBU && hasORS();
            
            boolean isValidOrsUniqueItem = false;
            
            long buToCheckForOrs = -1;
			
			if ( checkForORBU )
			{
			    // only OR pack items of an OR business unit delivering to the current business unit qualify
                stmt2Exec = conn.prepareStatement(
                        "SELECT 1\n" +
                        "  FROM uniqueitem ui\n" +
                        " WHERE ui.primaryid = ?\n" +
                        "   AND ui.poolitem = ?\n" +
                        "   AND ui.businessunit_id IN\n" +
                        "       (SELECT orbu.orbusinessunit_id\n" +
                        "          FROM ordeliverbusinessunit orbu\n" +
                        "         WHERE orbu.delivertobusinessunit_id = ?)"
			    );
			    
			    stmt2Exec.setString(1, IDCode);
		        // Pool item value 3 is the OR pack, as in the other OR queries.
		        stmt2Exec.setLong(2, 3L);
		        stmt2Exec.setLong(3, getSession().getCurrentBusinessUnit().getID());
		        rs          = stmt2Exec.executeQuery();
		        if ( rs.next() )
		        {
		            isValidOrsUniqueItem = true;
		        }
		        
		        DbUtils.close(rs, stmt2Exec);
			    
		        if ( isValidOrsUniqueItem )
		        {
		            // This counts the ID code as a primary ID and as a secondary ID, so a code
		            // used twice gives more than 1.
		            int noOfItems = 0;
		            
		            
                    stmt2Exec = conn.prepareStatement(
                        "SELECT SUM(count)\n" +
                        "   FROM (SELECT COUNT(*) count\n" +
                        "           FROM uniqueitem ui\n" +
                        "          WHERE ui.primaryid = ?\n" +
                        "         UNION ALL\n" +
                        "         SELECT COUNT(*) count\n" +
                        "           FROM secondaryuniqueitem sui\n" +
                        "           JOIN uniqueitem ui ON sui.uniqueitem_id = ui.uniqueitem_id\n" +
                        "          WHERE sui.secondaryid = ?)"
                    );
                    stmt2Exec.setString(1, IDCode);
                    stmt2Exec.setString(2, IDCode);
                    rs = stmt2Exec.executeQuery();
                    if ( rs.next() )
                    {
                        noOfItems = rs.getInt(1);
                    }
                    
                    DbUtils.close(rs, stmt2Exec);
                    
                    stmt2Exec = conn.prepareStatement(
                        "SELECT DISTINCT (ui.businessunit_id) \n" +
                        "  FROM uniqueitem ui \n" +
                        "  JOIN product p ON p.product_id = ui.product_id, \n" +
                        "       ordeliverbusinessunit orbu \n" +
                        " WHERE ((ui.poolitem <> ? AND p.orpackcontentsallowed <> 0) OR (ui.poolitem = ?)) \n" +
                        "   AND ((ui.businessunit_id = orbu.orbusinessunit_id AND orbu.delivertobusinessunit_id = ?) OR ui.businessunit_id = ?) \n" +
                        "   AND ui.primaryid = ? \n" +
                        "UNION ALL \n" +
                        "SELECT DISTINCT (ui.businessunit_id) \n" +
                        "  FROM secondaryuniqueitem sui \n" +
                        "  JOIN uniqueitem ui ON ui.uniqueitem_id = sui.uniqueitem_id \n" +
                        "  JOIN product p ON p.product_id = ui.product_id, \n" +
                        "       ordeliverbusinessunit orbu \n" +
                        " WHERE ((ui.poolitem <> ? AND p.orpackcontentsallowed <> 0) OR (ui.poolitem = ?)) \n" +
                        "   AND ((ui.businessunit_id = orbu.orbusinessunit_id AND orbu.delivertobusinessunit_id = ?) OR ui.businessunit_id = ?) \n" +
                        "   AND sui.secondaryid = ?" 
                    );
                    int index = 1;
                    stmt2Exec.setInt(index++, 3);
                    stmt2Exec.setInt(index++, 3);
                    stmt2Exec.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                    stmt2Exec.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                    stmt2Exec.setString(index++, IDCode);
                    stmt2Exec.setInt(index++, 3);
                    stmt2Exec.setInt(index++, 3);
                    stmt2Exec.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                    stmt2Exec.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                    stmt2Exec.setString(index++, IDCode);
                    rs = stmt2Exec.executeQuery();
                    
                    int noOfORItems = 0;
                    long bu = 0;
                    
                    // Each distinct business unit from either branch counts once per branch, so
                    // the same unit found by primary and by secondary ID counts as 2.
                    while ( rs.next() )
                    {
                        noOfORItems++;
                        bu = rs.getLong(1);
                    }
                    
                    DbUtils.close(rs, stmt2Exec);
                    
                    // The business unit is only replaced when the ID matches exactly one item in
                    // total and exactly one qualifying business unit. If the code also exists
                    // elsewhere, or matches several OR business units, the caller's business unit
                    // stays.
                    if ( noOfItems == 1 && noOfORItems == 1 )
                    {
                        businessUnitID = bu;
                        // A value above zero marks that the OR business unit was taken over. It
                        // disables the business unit filter below and fixes the item's business
                        // unit.
                        buToCheckForOrs = bu;
                    }
		        }
			}
			
			long buToCheckForInternal = -1;
			
			boolean checkForInternalProcessingBU = internalBusinessUnitID > 0;
			
			if ( !isValidOrsUniqueItem && checkForInternalProcessingBU )
			{
                // Only products with orpackcontentsallowed = 0 are looked at. Only the first row
                // of the union is used.
                String sqlUniqueItem = 
                    "select ui.uniqueitem_id, ui.product_id, ui.businessunit_id, ui.poolitem\n" +
                    "  from uniqueitem ui, product p\n" +
                    " where ui.primaryid = ?\n" +
                    "   and ui.product_id = p.product_id\n" +
                    "   and p.orpackcontentsallowed = ?\n" +
                    "union\n" +
                    "select sui.uniqueitem_id, ui2.product_id, ui2.businessunit_id, ui2.poolitem\n" +
                    "  from secondaryuniqueitem sui, uniqueitem ui2, product p\n" +
                    " where sui.secondaryid = ?\n" +
                    "   and sui.uniqueitem_id = ui2.uniqueitem_id\n" +
                    "   and ui2.product_id = p.product_id\n" +
                    "   and p.orpackcontentsallowed = ?";
			    
			    stmt2Exec = conn.prepareStatement(sqlUniqueItem);			
                
                stmt2Exec.setString(1, IDCode);
                stmt2Exec.setInt(2, 0);
                stmt2Exec.setString(3, IDCode);
                stmt2Exec.setInt(4, 0);
                rs = stmt2Exec.executeQuery();
                
                if ( rs.next() )
                {
                    int poolItem = rs.getInt(4);
                    long uiID = rs.getLong(1);
                    long uiBuID = rs.getLong(3);
                    String sqlCustomer = null;
                    
                    // The internal processing business unit is only looked up when the item lives
                    // in another business unit than the requested one.
                    if ( uiBuID != businessUnitID )
                    {
                        if ( poolItem == 1 )
                        {
                            sqlCustomer = 
                                "  select d.customer_id\n" +
                                "  from uniqueitem ui, department d, distributionpoint dp\n" +
                                " where d.department_id = dp.department_id\n" +
                                "   and ui.distributionpoint_id = dp.distributionpoint_id\n" +
                                "   and ui.uniqueitem_id = ?\n" +
                                "union\n" +
                                "select ui.relatedcustomer_id\n" +
                                "  from uniqueitem ui\n" +
                                " where ui.uniqueitem_id = ?";			        
                        }
                        else if ( poolItem == 2 )
                        {
                            sqlCustomer = 
                                "select w.customer_id\n" +
                                "    from wearer w, weareremployment we, uniqueitemnonpool ui\n" +
                                "   where w.wearer_id = we.wearer_id\n" +
                                "     and ui.weareremployment_id = we.weareremployment_id\n" +
                                "     and ui.uniqueitem_id = ?";			        
                        }
                        
        				// Closed here so that the statement and result variables can be reused for
        				// the customer query.
        				rs.close();
        				stmt2Exec.close();
        				
        				long customerID = -1;
        				
        				// For pool items, a customer passed in by the caller takes precedence over
        				// the customer stored on the item.
        				if ( poolItem == 1 && pnCustomerID > 0 )
        				{
        				    customerID = pnCustomerID;
        				}
        				else if ( sqlCustomer != null )
        				{
        				    
        				    stmt2Exec = conn.prepareStatement(sqlCustomer);
        				    
        				    stmt2Exec.setLong(1, uiID);
        				    // Only the pool item query has a second placeholder, for its union
        				    // branch.
        				    if ( poolItem == 1 )
        				        stmt2Exec.setLong(2, uiID);
        				    rs = stmt2Exec.executeQuery();
        				    if ( rs.next() )
        				    {
        				        customerID = rs.getLong(1);
        				        // A null customer is treated like none found, so no internal
        				        // business unit is derived.
        				        if ( rs.wasNull() )
        				            customerID = -1;
        				        rs.close();
        				        stmt2Exec.close();
        				    }
        				}
        				
        				if ( customerID > 0 )
        				{
        				    String sqlStatement = 
            					"select ui.businessunit_id\r\n" +
            					"  from uniqueitem ui, product p, productgroup pg, customeractivities ca\r\n" +
            					" where ui.uniqueitem_id = ?\r\n" +
            					"   and ui.product_id = p.product_id\r\n" +
            					"   and p.productgroup_id = pg.productgroup_id\r\n" +
            					"   and pg.activity_id = ca.activity_id\r\n" +
            					"   and ca.processbusinessunit_id = ui.businessunit_id\r\n" +
            					"   and ca.customer_id = ?\r\n" +
            					"   and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
        				    
            				stmt2Exec = conn.prepareStatement(sqlStatement);
            				
            				stmt2Exec.setLong(1, uiID);
            				stmt2Exec.setLong(2, customerID);
            				// The SQL from getInternalCalcFilterForAllowedSql takes two
            				// placeholders, both bound to the internal business unit.
            				stmt2Exec.setLong(3, internalBusinessUnitID);
            				stmt2Exec.setLong(4, internalBusinessUnitID);
            				
            				rs = stmt2Exec.executeQuery();
            				if ( rs.next() )
            				    buToCheckForInternal = rs.getLong(1);
            				
            				rs.close();
            				stmt2Exec.close();
        				}
                    }
                }
                rs.close();
                stmt2Exec.close();
                
                // Without a matching customer activity, businessUnitID is left as passed in.
                if ( buToCheckForInternal > 0 )
                    businessUnitID = buToCheckForInternal;
			} 
			
			// column list shared by the primary ID and the secondary ID queries
			String selectString = "select A.UNIQUEITEM_ID, A.STATUSCHANGEDATE, A.STAYCHANGEDATE, A.LASTINSCANDATE, A.LASTOUTSCANDATE, A.LASTSCANDATE," +
					"    A.ITEMINFOUPDATEDATE, A.POOLITEM, A.WASHESTOTAL, A.REPAIRSTOTAL, A.REWASHTOTAL, A.CUSTOMEROWNED, A.STATUS_ID," +
					"    A.PREVSTATUS_ID, A.PREVSTAY_ID, A.STAY_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID," +
					"    A.RELATEDCUSTOMER_ID, A.DISTRIBUTIONPOINT_ID, A.LASTDISTRIBUTIONPOINT_LINK_ID, A.PLANNEDDELIVERYDATE," +
					"    A.DELIVERYFROMSTOCK, A.STARTRENTFROM, A.UNRELATEDLOAN_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.RESIDUALVALUE," +
					"    A.REPLACEMENTPRICE, A.RESIDUALVALUEAMOUNT, A.ACTIVESTOCKLOCATION_ID, A.LEASEWEEKS, A.LASTWEAREREMPLOYMENT_LINK_ID, A.CURRENTUNIQUEBUNDLE_ID, " +
					"    A.SUBSTITUTEFORPRODUCT_ID, A.SUBSTITUTEFORSIZEDEFINITION_ID, A.SUBSTITUTEWORKORDERLINE_ID, A.BATCHNUMBER, A.EXPIRATIONDATE, A.REPLACEMENTWORKORDER_ID "; 
			
			// check for primaryID first 
			// if nothing is found by primary ID, the secondary ID is tried next
			String sqlForPrimaryID = selectString + ",(select B.SECONDARYID\n from SECONDARYUNIQUEITEM B\n where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID), A.BUSINESSUNIT_ID, A.IDCODESEQUENCENUMBER\n" + (loadAlsoStatusCode ? ", S.CODE " : "") + 
				" from UNIQUEITEM A\n " +
				(loadAlsoStatusCode ? "left outer join STATUS S on A.STATUS_ID = S.STATUS_ID\n" : "" ) + 
				"where A.PRIMARYID = ? " +
				(!allowUniqueItemsInStock && checkOnlyForItemsInCirculation ? " and A.POOLITEM <> ? " : "") +
				(checkOnlyORPack ? " and A.POOLITEM = ? " : "");

			boolean checkBU = false;
			
			// With the AUSCUSTOM or AUJCUSTOM module, or scan type 26 with ASSIGNCHIPBUFILTER 1,
			// filtering needs checkForCurrentBU as well. Otherwise checkForCurrentBU alone is
			// enough to force the filter.
			if ( hasAUSCUSTOM || hasAUJCUSTOM || (scanType == 26 && settingAssignChipBUfilter == 1) )
			    checkBU = (!isOverAllUniqueGarmentID && !(checkForORBU && buToCheckForOrs > 0)) && checkForCurrentBU;
			else
			    checkBU = (!isOverAllUniqueGarmentID && !(checkForORBU && buToCheckForOrs > 0)) || checkForCurrentBU;
			
			if ( checkBU )
            {
			    if ( fromIndautProcess )  
			        sqlForPrimaryID += " and A.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?) ";	
			    else if ( businessUnitID > 0 )
					sqlForPrimaryID += " and A.BUSINESSUNIT_ID = ? ";
            }		
			
			// Only the first row is read. Stock lookups get the highest IDCODESEQUENCENUMBER, all
			// others the lowest.
			if ( allowUniqueItemsInStock && !checkOnlyForItemsInCirculation )
                sqlForPrimaryID += " order by A.IDCODESEQUENCENUMBER desc";
            else
                sqlForPrimaryID += " order by A.IDCODESEQUENCENUMBER asc";
			
			stmt2Exec = conn.prepareStatement(sqlForPrimaryID);
			
			// Parameters are bound in the same order the conditions were appended to the SQL: the
			// ID code, then the circulation filter, the OR pack filter and the business unit
			// filter. Changing one without the other shifts every placeholder.
			int index = 1;
			stmt2Exec.setString(index++, IDCode);
			if ( !allowUniqueItemsInStock && checkOnlyForItemsInCirculation )
			    stmt2Exec.setInt(index++, 0);
			if ( checkOnlyORPack )
			    stmt2Exec.setInt(index++, 3);
			if ( checkBU )
			{
				if ( fromIndautProcess )
			        stmt2Exec.setLong(index++, plantProcessForIndaut.getID());	
				else if ( businessUnitID > 0 )
			    	stmt2Exec.setLong(index++, businessUnitID);	
			}
			
			try				
			{
				rs = stmt2Exec.executeQuery();

				//Check if item is found
				if ( !rs.next() )
				{
					if ( stmt2Exec != null )
						stmt2Exec.close();
					
					// In the secondary lookup the indaut filter applies to the item's plant.
					// Otherwise it applies to B.BUSINESSUNIT_ID. Unlike the primary query, the
					// business unit is bound even when it is zero or less.
					String conditionForBusinessUnit = fromIndautProcess ? " A.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?) and " :
                                                                          " B.BUSINESSUNIT_ID = ? and ";
			
					// Column 42 is the primary ID here and the secondary ID in the primary query.
					// Columns 43 to 45 line up in both, so the reads below serve either query.
					stmt2Exec = conn.prepareStatement(selectString + ", A.PRIMARYID, A.BUSINESSUNIT_ID, A.IDCODESEQUENCENUMBER\n" + 
						(loadAlsoStatusCode ? ", S.CODE " : "") +
						"from UNIQUEITEM A " + 
						(loadAlsoStatusCode ? "left outer join STATUS S on A.STATUS_ID = S.STATUS_ID \n" : "") + 
						", SECONDARYUNIQUEITEM B where B.UNIQUEITEM_ID = A.UNIQUEITEM_ID and B.SECONDARYID = ? and " + (checkBU ? conditionForBusinessUnit : "") +
						"B.UNIQUEITEM_ID = A.UNIQUEITEM_ID" +
						(checkOnlyORPack ? " and A.POOLITEM = ? " : ""));
					
					index = 1;
					stmt2Exec.setString(index++, IDCode);
					if ( checkBU )
					{
    					if ( fromIndautProcess )
                        	stmt2Exec.setLong(index++, plantProcessForIndaut.getID());
					    else
    						stmt2Exec.setLong(index++, businessUnitID);						        
					}
					if ( checkOnlyORPack )
	                    stmt2Exec.setInt(index++, 3);
					
					rs = stmt2Exec.executeQuery();
					// This tells the ID assignment below that IDCode was a secondary ID.
					primary = false;
					if ( !rs.next() )
						throw new SQLException("", "", 1403);
				}

				uniqueitem = null;
				long id = rs.getLong(1);
				// stock items are rejected unless stock items or only items in circulation are asked for
				int type = rs.getInt(8);
				// Pool item 1 and OR pack 3 become pool items. Stock 0 is only accepted when stock
				// items or circulation-only checks were asked for. Any other value, including 2,
				// becomes a non pool item.
				if ((type == 1) || (type == 3))
					uniqueitem = new UniqueItemPool(id);
				
				else if ( type == 0 && ( allowUniqueItemsInStock || checkOnlyForItemsInCirculation ) )
					uniqueitem = new UniqueItemNonPool(id);
				
				else if ( type == 0 )
					throw new ServerArchipelException(getResourceBundle().getString("msgItemStillStock"));
				else
					uniqueitem = new UniqueItemNonPool(id);
				
				// When the OR or internal processing business unit was resolved above, that unit
				// is used instead of the item's stored one, column 43.
				if ( (checkForInternalProcessingBU && buToCheckForInternal > 0) || (checkForORBU && buToCheckForOrs > 0) )
					uniqueitem.setBusinessUnit( new BusinessUnit(businessUnitID) );
				else
					uniqueitem.setBusinessUnit( new BusinessUnit(rs.getLong(43)) );
				
				genericLoadInfo(uniqueitem.getBusinessUnit());

				uniqueitem.setPoolItem(type);

				Timestamp timeStamp = rs.getTimestamp(2);
				if (rs.wasNull())
				{
					uniqueitem.setStatusChangeDate(null);
				}
				else
				{
					uniqueitem.setStatusChangeDate(timeStamp);
				}
				
				timeStamp = rs.getTimestamp(3);
				if (rs.wasNull())
				{
					uniqueitem.setStayChangeDate(null);
				}
				else
				{
					uniqueitem.setStayChangeDate(timeStamp);
				}

				timeStamp = rs.getTimestamp(4);
				if (rs.wasNull())
				{
					uniqueitem.setLastInScanDate(null);
				}
				else
				{
					uniqueitem.setLastInScanDate(timeStamp);
				}

				timeStamp = rs.getTimestamp(5);
				if (rs.wasNull())
				{
					uniqueitem.setLastOutScanDate(null);
				}
				else
				{
					uniqueitem.setLastOutScanDate(timeStamp);
				}

				timeStamp = rs.getTimestamp(6);
				if (rs.wasNull())
				{
					uniqueitem.setLastScanDate(null);
				}
				else
				{
					uniqueitem.setLastScanDate(timeStamp);
				}

				Date date = rs.getDate(7);
				if (rs.wasNull())
				{
					uniqueitem.setItemInfoUpdateDate(null);
				}
				else
				{
					uniqueitem.setItemInfoUpdateDate(date);
				}

				uniqueitem.setWashesTotal(rs.getInt(9));
				uniqueitem.setRepairsTotal(rs.getInt(10));
				uniqueitem.setRewashTotal(rs.getInt(11));
				uniqueitem.setCustomerOwned("Y".equals(rs.getString(12)));

				long statusID = rs.getLong(13);
				if ( rs.wasNull() )
					uniqueitem.setStatus(null);
				else
					uniqueitem.setStatus( new Status(statusID) );

				long prevStatusID = rs.getLong(14);
				if ( rs.wasNull() )
					uniqueitem.setPrevStatus(null);
				else
					uniqueitem.setPrevStatus( new Status(prevStatusID) );

				long prevStayID = rs.getLong(15);
				if ( rs.wasNull() )
					uniqueitem.setPrevStay(null);
				else
					uniqueitem.setPrevStay( new Stay(prevStayID) );

				long stayID = rs.getLong(16);
				if ( rs.wasNull() )
					uniqueitem.setStay(null);
				else
					uniqueitem.setStay( new Stay(stayID) );



				long productID = rs.getLong(17);
				if ( rs.wasNull() )
					uniqueitem.setProduct(null);
				else
					uniqueitem.setProduct( new Product(productID) );
				
				genericLoadInfo(uniqueitem.getProduct());

				long sizeDefinitionID = rs.getLong(18);
				if ( rs.wasNull() )
					uniqueitem.setSizeDefinition(null);
				else
				{
					uniqueitem.setSizeDefinition( new SizeDefinition(sizeDefinitionID) );
					genericLoadInfo(uniqueitem.getSizeDefinition());
				}

				long finishingMethodID = rs.getLong(19);
				if ( rs.wasNull() )
					uniqueitem.setFinishingMethod(null);
				else
					uniqueitem.setFinishingMethod( new FinishingMethod(finishingMethodID) );

				long relatedCustomerID = rs.getLong(20);
				if ( rs.wasNull() )
					uniqueitem.setRelatedCustomer(null);
				else
				{
					Customer cust = pdCustomer.getCustomerDetailsForUniqueItem(relatedCustomerID);		           
					uniqueitem.setRelatedCustomer(cust);
				}

				// Only pool and OR pack items read the distribution point columns. Type 2 loads
				// its details through the non pool delegate. Stock items read neither.
				if ((type == 1) || (type == 3))
				{
					// pool and OR pack items carry a distribution point
					long distributionPointID = rs.getLong(21);
					if ( rs.wasNull() )
						((UniqueItemPool)uniqueitem).setDistributionPoint(null);
					else
						((UniqueItemPool)uniqueitem).setDistributionPoint( new DistributionPoint(distributionPointID) );			    

					long lastDistributionPointLinkID = rs.getLong(22);
					if ( rs.wasNull() )
						((UniqueItemPool)uniqueitem).setLastDistributionPointLink(null);
					else
						((UniqueItemPool)uniqueitem).setLastDistributionPointLink( new DistributionPointLink(lastDistributionPointLinkID) );
				}
				else if ( type == 2)
				{
					// non pool items load their own details
					pdUniqueItemNonPool.loadInfo((UniqueItemNonPool)uniqueitem);
				}


				uniqueitem.setPlannedDeliveryDate(rs.getDate(23));
				uniqueitem.setDeliveryFromStock("Y".equals(rs.getString(24)));
				uniqueitem.setStartRentFrom(rs.getInt(25));

				uniqueitem.setSystemUserID(rs.getLong(27));
				uniqueitem.setTimestamp(rs.getTimestamp(28));
				long unrelatedLoanID = rs.getLong(26);
				if ( rs.wasNull() )
					uniqueitem.setUnrelatedLoan(null);
				else
					uniqueitem.setUnrelatedLoan( new UnrelatedLoan(unrelatedLoanID) );

				uniqueitem.setResidualValue(rs.getDouble(29));

				double replacementPrice = rs.getDouble(30);
				// A null price is stored as -999.0 so it can be told apart from a real zero.
				// Residual value amount below works the same way.
				if ( rs.wasNull() )
					uniqueitem.setReplacementPrice(-999.0);
				else
					uniqueitem.setReplacementPrice(replacementPrice);

				double residualValueAmount = rs.getDouble(31);
				if ( rs.wasNull() )
					uniqueitem.setResidualValueAmount(-999.0);
				else
					uniqueitem.setResidualValueAmount(residualValueAmount);

				long activeStockLocationID = rs.getLong(32);
				if ( rs.wasNull() )
					uniqueitem.setActiveStockLocation(null);
				else
					uniqueitem.setActiveStockLocation( new ActiveStockLocation(activeStockLocationID) );
                           
                int leaseWeeks = rs.getInt(33);
                if ( rs.wasNull() )
                    uniqueitem.setLeaseWeeks(null);
                else
                    uniqueitem.setLeaseWeeks( leaseWeeks );
                
                long lastWearerEmpLinkID = rs.getLong(34);
                if ( rs.wasNull() )
                    uniqueitem.setLastWearerEmpLink(null);
                else
                    uniqueitem.setLastWearerEmpLink( new WearerEmploymentLink(lastWearerEmpLinkID) );

                long uniqueBundleID = rs.getLong(35);
                if ( rs.wasNull() )
                    uniqueitem.setUniqueBundle(null);
                else
                    uniqueitem.setUniqueBundle( new UniqueBundle(uniqueBundleID) );

                long substituteProductID = rs.getLong(36);
                if ( rs.wasNull() )
                    uniqueitem.setSubstituteProduct( null );
                else
                    uniqueitem.setSubstituteProduct( new Product(substituteProductID) );

                long substituteSizeDefinitionID = rs.getLong(37);
                if ( rs.wasNull() )
                    uniqueitem.setSubstituteSizeDefinition( null );
                else
                    uniqueitem.setSubstituteSizeDefinition( new SizeDefinition(substituteSizeDefinitionID) );
                

                long linkedID = rs.getLong(38);
                if ( rs.wasNull() )
                    uniqueitem.setSubstituteWorkOrderLine( null );
                else
                    uniqueitem.setSubstituteWorkOrderLine( new WorkOrderLine(linkedID) );

                uniqueitem.setBatchNumber(rs.getString(39));
                
                uniqueitem.setExpirationDate( rs.getDate(40));
                
                // The replacement work order is only set when present. A null column leaves the
                // item's existing value.
                linkedID = rs.getLong(41);
                if ( !rs.wasNull() )
                    uniqueitem.setReplacementWorkOrder( new WorkOrder(linkedID) );

				if ( primary )
				{
					uniqueitem.setPrimaryID(IDCode);
					uniqueitem.setSecondaryID( rs.getString(42) );
				}
				else
				{
					uniqueitem.setPrimaryID( rs.getString(42) );
					uniqueitem.setSecondaryID( IDCode );
				}
				
				uniqueitem.setIdCodeSequenceNumber( rs.getInt(44) );

				// Column 45 only exists when loadAlsoStatusCode added S.CODE to the select.
				if ( loadAlsoStatusCode )
				{
					String statusCode = rs.getString(45);
					if (!rs.wasNull())
						uniqueitem.getStatus().setCode(statusCode);
				}
			}
			finally 
			{
			    DbUtils.close(rs, stmt2Exec);
			}

		}
		catch (SQLException sqle)
		{
			// 1403 means "not found", raised above or possibly by a called method. Every other SQL
			// error is passed to the handler and the method returns null.
			if (sqle.getErrorCode() == 1403)
			{
				
				if ( "msgNonOrBU".equals(sqle.getMessage()) )
				{
					throw new ServerArchipelException( getResourceBundle().getString("msgNonOrBU"), "", sqle );
				}
				
				if (checkRag)
				{
					long currentBUID = getSession().getCurrentBusinessUnit().getID();
					// With an overall unique garment ID the rag check runs with -1, meaning no
					// business unit restriction.
					if ( isOverAllUniqueGarmentID )
						currentBUID = -1;
					
                    boolean isRagged = isRag(IDCode, currentBUID);
					
                    // Items that are not rags here are also checked against internal processing
                    // business units, but only with the INTERNALCALC module.
                    if ( !isRagged && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) )
                    {
                        isRagged = isRaggedItemFromInternalProcessingBU( IDCode );
                    }
                    
                    if ( isRagged )
                        throw new ServerArchipelException(getResourceBundle().getString("msgItemIsRag"), getResourceBundle().getString("msgItemIsRag"));
				}
				
				boolean isOverAll = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
                // The connected business unit is looked up by primary tag first, then by secondary
                // tag.
                BusinessUnit bu = getConnectedBU( IDCode );
                if ( bu == null )
                    bu = getConnectedBU( IDCode, true ); // we also check on secondary tag

				// With overall unique IDs, any connected business unit rejects the scan with its
				// code and description.
				if ( isOverAll )
				{
				    if ( bu != null )
				    {
                        String msg = getResourceBundle().getString("msgConnectedBU") +" " + bu.getCode() +" | "+ bu.getDescription() +". "+getResourceBundle().getString("msgScanNotAccepted");
                        throw new ServerArchipelException(msg, msg);

				    }
				}
				else
				{
					long result = getUniqueItemBUByIDCode(IDCode);				
					// The code is found in exactly one other business unit, so the message names
					// that unit. A result of 0 means it exists on several units.
					if ( result > 0 && bu != null && bu.getID() != getSession().getCurrentBusinessUnit().getID() )
						throw new ServerArchipelException(getResourceBundle().getString("msgConnectedBU") +" " + bu.getCode() +" | "+ bu.getDescription());
					if ( result == 0 )
						throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("msgUIFoundOnMultipleBU"));
				}

				// Reaching this point means the code is unknown. The handler reports it without
				// throwing and the caller gets null.
				NoDataFoundException sae = new NoDataFoundException(getResourceBundle("ServerMessages_Res").getString("ID_Code") + " [ " + IDCode + " ] " + getResourceBundle("ServerMessages_Res").getString("msghas_not_been_found_") , getResourceBundle("ServerMessages_Res").getString("No_data_found") + "!");
				ExceptionHandlerServer.handle(sae, false);
				return null;
			}
			else
			{
				ExceptionHandlerServer.handle(sqle, true);
				return null;
			}
		}
		catch (Exception ex)
		{
			// Any other failure, including the stock and rag messages thrown above, is passed to
			// the handler and the method returns null.
			ExceptionHandlerServer.handle(ex, false);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt2Exec);
		}
		return uniqueitem;
	}


}
