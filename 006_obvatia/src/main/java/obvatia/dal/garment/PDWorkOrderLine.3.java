package obvatia.dal.garment;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.SalesWearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of work order lines: loads lines as a list or one at a time
 * and fills each line with its related product, size, employee and stock data.
 */
@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {
	

	private final String loadAllColumns;

	private final String loadAllFrom;

	private final String loadAllWhere;

	private PDWorkOrderLineReservation pdWorkOrderLineReservation;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * load all method with custom where clause
	 * loadProductInfo == true -> call to genericLoadInfo (PreInitialise) for each dynamicloaded object
	 *                    false -> don't call genericLoadInfo (populating from the loadfullinfo call)
	 * @param parentID id of the parent record
	 * @return the loaded work order lines
	 * @throws ServerArchipelException
	 */
	public ArrayList loadAll( long parentID  , boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales, boolean loadEmblems, 
			boolean excludeApprovedLines)
			throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		ArrayList al = null;
		
		con = Transaction.getConnection( );

		String sql = "";
		
		// This stays 0 when the setting cannot be read, so the emblem column is then neither
		// selected nor read.
		int settingEmblemsOnSalesNote = 0;
		
		try
		{
			settingEmblemsOnSalesNote = systemSettingsAndModulesMgr.getIntSettingValue("EMBLEMSONSALESNOTE");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// These two columns are read last in each row, so they must stay at the end of the select
		// list. The first column falls back to the product's own fulfillment group when the plant
		// has no setting, and the second counts the line's emblems.
		String loadAllColumnsFulfill = 
			", nvl( FULFILL.FULFILLMENTGROUP, P.FULFILLMENTGROUP ) " + 
			" , (SELECT COUNT(*) " + 
			" FROM WORKORDERLINEEMBLEM WOLE " + 
			" WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID )" +
			"";
	// The inline view holds the only bind parameter outside the where clause. It is bound before
	// the parent id because it comes earlier in the statement text.
	String loadAllFromFulfill =  
			"   from " +
			"WORKORDERLINE A   left outer join PRODUCT P " + 
			"on A.PRODUCT_LINK_ID = P.PRODUCT_ID " +
			"  left outer join employee e1 on e1.employee_id = a.salesemployee1_id " +
			"  left outer join employee e2 on e2.employee_id = a.salesemployee2_id " +
			"  left outer join " +
			"  ( SELECT BU.BUSINESSUNIT_ID, PPS_1.PRODUCT_ID, PPS_1.FULFILLMENTGROUP " +
			"    FROM BUSINESSUNIT         BU, " +
			"         PLANTPRODUCTSETTINGS PPS_1 " +
			"   WHERE PPS_1.PLANT_ID(+) = BU.PLANT_ID " +
			"   AND BU.BUSINESSUNIT_ID = ? " +
			")    FULFILL on a.PRODUCT_LINK_ID = FULFILL.PRODUCT_ID" + 
			"" +
			",   WORKORDER B " ;			// JOIN COLUMN
		/**
		 * Multi currency total amount calculation
		 */
	String loadAllColumnsForSales =   
			", (ROUND(A.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS) * (A.QUANTITYORDERED - A.QUANTITYCANCELLED))\n";
	// This column is added only when the emblem setting is 1. The reading loop checks the same
	// local value, so the column count and the reads stay aligned.
	String loadAllColumnsForSalesWithEmblems =
			", (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS) * WOLE.QTYREQUESTED)\n" + 
			"          FROM WORKORDERLINEEMBLEM WOLE\n" + 
			"         WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID\n" + 
			"           AND WOLE.PRODUCT_ID IS NOT NULL\n" + 
			"           AND WOLE.SIZEDEFINITION_ID IS NOT NULL)";
	String loadAllFromSales =   
			" LEFT OUTER JOIN(CUSTOMER\n" + 
			"  JOIN CURRENCY CR\n" + 
			"    ON CR.CURRENCY_ID = CUSTOMER.CURRENCY_ID) ON B.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID" ;

		try
		{
				// The fulfillment variant takes precedence over the sales variant, so only one
				// extra column set is appended to loadAllColumns.
				if ( loadFulfillmentGroupInfo )
				{
					sql = loadAllColumns + loadAllColumnsFulfill + loadAllFromFulfill + loadAllWhere;
				}
				else if ( forSales )
				{
					sql = loadAllColumns + loadAllColumnsForSales;
					if (settingEmblemsOnSalesNote == 1)
					{
						sql += loadAllColumnsForSalesWithEmblems;
					}
					sql += loadAllFrom + loadAllFromSales + loadAllWhere;
				}
				else
				{
					sql = loadAllColumns + loadAllFrom + loadAllWhere;
				}

			// This is appended after loadAllWhere, so that clause must already contain a condition
			// that the AND can extend.
			if(excludeApprovedLines) sql += " AND A.APPROVALSTATUS = 0";
			
			stmtLoadAll = con.prepareStatement( sql );
			int index = 1;
			
			// Bind order follows the placeholder order in the built statement: the business unit
			// inside the fulfillment join comes first, then the parent id in the where clause.
			if ( loadFulfillmentGroupInfo )
			{
				stmtLoadAll.setLong( index++ , getSession().getCurrentBusinessUnit().getID() );
			}
			
			stmtLoadAll.setLong( index++ , parentID);

			rs = stmtLoadAll.executeQuery( );
			rs.setFetchSize( 100 );

			al = new ArrayList();

			WorkOrderLine workorderline;

			while (rs.next())
			{
				// Every read below moves idx forward by one column. The order of reads must match
				// the order of columns in loadAllColumns and the appended fragments exactly, or
				// all later values shift.
				int idx = 1;

				long id;

				id = rs.getLong(idx++);

				workorderline = new WorkOrderLine( id );
				
				long id2 = rs.getLong(idx++);
				// wasNull applies to the most recent getLong, so each null check must come
				// directly after its read.
				if (rs.wasNull())
				{
					workorderline.setWorkOrder( null );
				}
				else
				{
					workorderline.setWorkOrder( new WorkOrder(id2) );
				}
				// Product and size are always created, even when the column is null, because
				// getLong then returns 0.
				workorderline.setProduct(new Product(rs.getLong(idx++)));
				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));

				long id5 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					workorderline.setFinishingMethod( null );
				}
				else
				{
					workorderline.setFinishingMethod( new FinishingMethod(id5) );
				}
				workorderline.setRequestedGrade( new QualityGrade(rs.getLong(idx++)) );

				long id7 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					workorderline.setReasonCode( null );
				}
				else
				{
					workorderline.setReasonCode( new ReasonCode(id7) );
				}

				workorderline.setQuantityOrdered(rs.getInt(idx++));

				workorderline.setCompletionDate(rs.getDate(idx++));

				workorderline.setCodeUniquely("Y".equals(rs.getString(idx++)));

				workorderline.setInstructions(rs.getString(idx++));

				workorderline.setQuantityFilled(rs.getInt(idx++));
				 workorderline.setQuantityPendingOrder(rs.getInt(idx++));
				workorderline.setQuantityCancelled(rs.getInt(idx++));

				workorderline.setSystemUserID(rs.getLong(idx++));
				workorderline.setTimestamp(rs.getTimestamp(idx++));

				long id17 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					workorderline.setPurchaseOrderLine(null);
				}
				else
				{
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(id17));
				}
				long id18 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					workorderline.setEmblemTemplate(null);
				}
				else
				{
					workorderline.setEmblemTemplate(new EmblemTemplate(id18));
				}
				
				workorderline.setQuantityPicked( rs.getInt(idx++) );
				workorderline.setQuantitySubstitute( rs.getInt(idx++) );
				
				workorderline.setSalesPrice( rs.getDouble(idx++) );
				
				workorderline.setQuantityToBeCredited( rs.getInt(idx++) );
				workorderline.setQuantityReturned(rs.getInt(idx++));

				// This dereferences the work order set above.
				workorderline.getWorkOrder().setOrigin( rs.getInt( idx++ ) );
				workorderline.getProduct().setTypeOfMerchandise( rs.getInt( idx++ ) );
				workorderline.getProduct().setRecordPassiveStock( "Y".equals( rs.getString( idx++ ) ) );

				workorderline.setSLADeliveryDate( rs.getDate( idx++ ) );
				workorderline.setExpectedDate( rs.getDate( idx++ ) );
				
				/**
				 * Reporting wearer garment budget
				 */
				workorderline.setWearerGarmentBudgetValue( rs.getInt( idx++ ) );
				
				 workorderline.setDiscount( rs.getDouble( idx++ ) );
				 
				 workorderline.setSalesItem("Y".equals(rs.getString(idx++)));
				
				 /**
				  * Rental restructure
				  */
				 workorderline.setStartService( "Y".equals( rs.getString( idx++ ) ) );
				 workorderline.setToBeMounted( "Y".equals( rs.getString( idx++ ) ) );
				 workorderline.setQtyFirstDelivery( rs.getInt( idx++ ) );
				 workorderline.setQtyMounted( rs.getInt( idx++ ) );
				 
				 /**
				  * Rental quantity adjustment
				  */
				 long rentID = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentID));
					}
					
				 /**
				  * Load useDefect and DeliverFromOnPickListRSC with finishing method details.
				  */
				 if (loadProductInfo)
				    genericLoadInfo(workorderline.getProduct());
				 workorderline.getProduct().setUseGradeCategoryDefect( "Y".equals( rs.getString( idx++ ) ) );
				 workorderline.getProduct().setDeliverFromOnPickListRSC( rs.getInt( idx++ ) );
				 workorderline.getProduct().setDeliverFromOnPickListRSCMO( rs.getInt( idx++ ) );
				 workorderline.getProduct().setDeliverFromOnPickListRSCSN( rs.getInt( idx++ ) );
				 workorderline.getProduct().setShowOnPickListRsc( "Y".equalsIgnoreCase( rs.getString( idx++ ) ) );
			
				 /**
				  * Sales employees: id, number and name; columns are skipped when no employee is set
				  */
				 long salesEmplID = 0;
					salesEmplID = rs.getLong(idx++);
					if ( ! rs.wasNull() )
					{
						workorderline.setSalesEmployee1( new Employee( salesEmplID ) );
						workorderline.getSalesEmployee1().setEmployeeNumber( rs.getLong(idx++) );
						workorderline.getSalesEmployee1().setName( rs.getString( idx++ ) );
					}
					else
					{
						idx++;
						idx++;
					}
					salesEmplID = rs.getLong(idx++);
					if ( ! rs.wasNull() )
					{
						workorderline.setSalesEmployee2( new Employee( salesEmplID ) );
						workorderline.getSalesEmployee2().setEmployeeNumber( rs.getLong(idx++) );
						workorderline.getSalesEmployee2().setName( rs.getString( idx++ ) );
					}
					else
					{
						idx++;
						idx++;
					}

					// This runs a separate lookup for every row, as do the link, stock room and
					// emblem loads below.
					workorderline.setAllWorkOrderLineModification(this.loadAllModifications(workorderline.getID()));

				/**
				 * Special load for product and sizedefinition - get the code and AllDescriptions 
				 */
				ProductLink pl = new ProductLink(workorderline.getProduct().getID());
				genericLoadInfo(pl);
				workorderline.getProduct().setCode(pl.getCode());
				workorderline.getProduct().setAllDescriptions(pl.getAllDescriptions());
				
				SizeDefinitionLink sl = new SizeDefinitionLink(workorderline.getSizeDefinition().getID());
				genericLoadInfo(sl);
				workorderline.getSizeDefinition().setCode(sl.getCode());
				workorderline.getSizeDefinition().setAllDescriptions(sl.getAllDescriptions());
				
				genericLoadInfo(workorderline.getFinishingMethod());
				genericLoadInfo(workorderline.getRequestedGrade());
				genericLoadInfo(workorderline.getReasonCode());
				workorderline.setAllStockRooms(this.loadStockrooms(id));
				if (workorderline.getEmblemTemplate() != null) {
					genericLoadInfo(workorderline.getEmblemTemplate());
				}
				
				// These reads continue after the extra lookups above. Those lookups do not use
				// this result set, so the column position is unaffected.
				workorderline.setAvailability( rs.getInt( idx++ ) );
				workorderline.setSalesPriceOrigin( rs.getInt( idx++ ) );
				workorderline.setManualPriceChange( rs.getInt( idx++ ) ); 
				
				workorderline.setQuantityPhaseIn( rs.getInt( idx++ ) );
				long idPhaseInWearerInventory = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorderline.setPhaseInWearerInventory( new WearerInventory( idPhaseInWearerInventory ) );
				}
				workorderline.setExecutedBy( rs.getInt( idx++ ) );
				int supplier_id = rs.getInt( idx++ );
				if ( ! rs.wasNull() )
				{
					Supplier supplier = new Supplier( supplier_id );
					genericLoadInfo( supplier );
					workorderline.setDefaultSupplier( supplier );
				}
				workorderline.setInitialIssued( rs.getInt( idx++ ) );  
				workorderline.setPrewash( rs.getInt( idx++ ) );  
				workorderline.setInternalShippingDate( rs.getDate( idx++ ) );
				workorderline.setReplenishmentSequenceNumber( rs.getInt( idx++ ) );
				workorderline.setPolSequenceNumber(rs.getInt( idx++ ) );
				long oldWIID = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorderline.setOldWearerInventory( new WearerInventory( oldWIID ) );
				}
				
				Date startRentDate = rs.getDate( idx++ );
				if (!rs.wasNull() )
				{
					workorderline.setStartRentDate( startRentDate );
				}
				workorderline.setApprovalStatus( rs.getInt( idx++ ) );
				
				workorderline.setMaxInventoryIncrease( rs.getInt( idx++ ) );
				workorderline.setAvailabilityTimestamp( rs.getTimestamp( idx++ ) );
				
				long salesWearerID = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorderline.setSalesWearer( new SalesWearer( salesWearerID ) );
				}
				
				/**
				 * Multi currency total amount calculation
				 */
				if (forSales)
				{
					double totalAmount = rs.getDouble(idx++);
					double totalEmblemAmount = 0;
					if (settingEmblemsOnSalesNote == 1)
					{
						totalEmblemAmount = rs.getDouble(idx++);
					}
					// When the emblem column is absent, the net amount is just the line total.
					double totalNetAmount = totalAmount + totalEmblemAmount;
					workorderline.setTotalNetAmount(totalNetAmount );
				}
				if ( loadFulfillmentGroupInfo )
				{
					// A null group is stored as null rather than 0, so "no group" stays
					// distinguishable from group 0.
					int fulfill = rs.getInt( idx++ );
					if ( ! rs.wasNull() )
					{
						workorderline.setFulfillmentGroup( fulfill );
					}
					else
					{
						workorderline.setFulfillmentGroup( null );
					}
					// Direct embroidery is true when the line has at least one emblem row.
					workorderline.setDirectEmbroidery(
							rs.getInt( idx++ ) > 0 );
				}
				
				/**
				 * Attach all emblems
				 */
				if(loadEmblems)
					workorderline.setAllEmblems(genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
				
				al.add(workorderline);
			}
		}
		catch (Exception e)
		{
			// On failure, the rows read so far are returned, or null if the list was not yet
			// created.
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally
		{
			// The connection belongs to the transaction and is not closed here; only the result
			// set and statement are.
			DbUtils.close( rs , stmtLoadAll );
		}

		return al;
	}



	/**
	 * load info
	 *
	 */
	@Override
	public void load( WorkOrderLine po )
	throws ServerArchipelException
	{
		// declare the variables
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// get the transaction-connection
			conn = Transaction.getConnection( );

			// prepare the statement
			stmt = conn.prepareStatement( LOAD );

			WorkOrderLine workorderline;

			workorderline = po;

			//Set the primary key
			stmt.setLong(1, workorderline.getID());

			// make the query
			rs = stmt.executeQuery();

			// no record found
			if ( ! rs.next() )
			{
				// Error code 1403 matches Oracle's "no data found" code, so callers can tell that
				// a record is missing from other SQL failures.
				throw new SQLException("", "", 1403);
			}

				// place the data in the object
				int index = 2;
				long id2 = rs.getLong(index++);
				if (rs.wasNull())
				{
					workorderline.setWorkOrder( null );
				}
				else
				{
					workorderline.setWorkOrder( new WorkOrder(id2) );
				}

				workorderline.setProduct(new Product(rs.getLong(index++)));
				// Unlike loadAll, the product info here is always loaded, and the finishing method
				// and grade are always created even for a null id.
				genericLoadInfo(workorderline.getProduct());
				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				SizeDefinitionLink sl = new SizeDefinitionLink(workorderline.getSizeDefinition().getID());
				
				genericLoadInfo(sl);
				workorderline.getSizeDefinition().setCode(sl.getCode());
				workorderline.getSizeDefinition().setAllDescriptions(sl.getAllDescriptions());				
				workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				genericLoadInfo(workorderline.getFinishingMethod());
				workorderline.setRequestedGrade( new QualityGrade(rs.getLong(index++)) );
				genericLoadInfo(workorderline.getRequestedGrade());
				workorderline.setAllEmblems(genericLoadAll( workorderline.getID(),
						WorkOrderLineEmblem.class ));
				long id7 = rs.getLong(index++);
				if (rs.wasNull())
				{
					workorderline.setReasonCode( null );
				}
				else
				{
					workorderline.setReasonCode( new ReasonCode(id7) );
				}
				// This is called even when the reason code is null.
				genericLoadInfo( workorderline.getReasonCode( ) );

				workorderline.setQuantityOrdered(rs.getInt(index++));

				workorderline.setCompletionDate(rs.getDate(index++));

				workorderline.setCodeUniquely("Y".equals(rs.getString(index++)));

				workorderline.setInstructions(rs.getString(index++));

				workorderline.setQuantityFilled(rs.getInt(index++));
				 workorderline.setQuantityPendingOrder(rs.getInt(index++));
				workorderline.setQuantityCancelled(rs.getInt(index++));

				workorderline.setSystemUserID(rs.getLong(index++));
				workorderline.setTimestamp(rs.getTimestamp(index++));

				long id17 = rs.getLong(index++);
				if (rs.wasNull())
				{
					workorderline.setPurchaseOrderLine(null);
				}
				else
				{
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(id17));
				}
				long id18 = rs.getLong(index++);
				if (rs.wasNull())
				{
					workorderline.setEmblemTemplate(null);
				}
				else
				{
					workorderline.setEmblemTemplate(new EmblemTemplate(id18));
				}
				
				workorderline.setQuantityPicked( rs.getInt(index++) );
				workorderline.setQuantitySubstitute( rs.getInt(index++) );

				workorderline.setSalesPrice( rs.getDouble(index++) );
				
				workorderline.setQuantityToBeCredited( rs.getInt(index++) );
				workorderline.setQuantityReturned(rs.getInt(index++));
				
					workorderline.setSLADeliveryDate( rs.getDate( index++ ) );
				workorderline.setExpectedDate( rs.getDate(index++ ) );

				/**
				 * Load all modifications
				 */
				workorderline.setAllWorkOrderLineModification(this.loadAllModifications(workorderline.getID()));
				// The emblems are loaded a second time here, and this list replaces the one set
				// above.
				workorderline.setAllEmblems(genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
				
				workorderline.setFromPLPC(this.isWorkOrderLineFromPLPC(workorderline.getID()));
				//Reporting Wearer Garment Budget
				workorderline.setWearerGarmentBudgetValue( rs.getInt( index++ ) );
				
				workorderline.setDiscount( rs.getDouble( index++ ) );
				
				workorderline.setSalesItem("Y".equals(rs.getString(index++)));
				
				/**
				 * Rental restructure
				 */
				workorderline.setStartService( "Y".equals( rs.getString( index++ ) ) );
				workorderline.setToBeMounted( "Y".equals( rs.getString( index++ ) ) );
				workorderline.setQtyFirstDelivery( rs.getInt( index++ ) );
				workorderline.setQtyMounted( rs.getInt( index++ ) );
				
				/**
				 * Rental quantity adjustment
				 */
				long rentID = rs.getLong(index++);
				if(! rs.wasNull())
				{
					workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentID));
				}
					
				//Sales Employee
				long emplID = rs.getLong(index++);
				if(! rs.wasNull())
				{
					workorderline.setSalesEmployee1(new Employee(emplID));
					genericLoadInfo(workorderline.getSalesEmployee1());
				}
				emplID = rs.getLong(index++);
				if(! rs.wasNull())
				{
					workorderline.setSalesEmployee2(new Employee(emplID));
					genericLoadInfo(workorderline.getSalesEmployee2());
				}
				
				// The replace option is read only by this single-row load, so the column positions
				// here differ from loadAll after the employees.
				workorderline.setReplaceOption(rs.getInt(index++));
				long oldWearerInventoryID = rs.getLong(index++);
				if (!rs.wasNull())
				{
					workorderline.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
				}
				
				workorderline.setAvailability( rs.getInt( index++ ) );
				workorderline.setSalesPriceOrigin( rs.getInt( index++ ) );
				workorderline.setManualPriceChange( rs.getInt( index++ ) );
				workorderline.setQuantityPhaseIn( rs.getInt( index++ ) );
				long idPhaseInWearerInventory = rs.getLong(index++);
				if (!rs.wasNull())
				{
					workorderline.setPhaseInWearerInventory( new WearerInventory( idPhaseInWearerInventory ) );
				}
				workorderline.setExecutedBy( rs.getInt( index++ ) );
				int supplier_id = rs.getInt( index++ );
				if ( ! rs.wasNull() )
				{
					Supplier supplier = new Supplier( supplier_id );
					genericLoadInfo( supplier );
					workorderline.setDefaultSupplier( supplier );
				}
				
				workorderline.setInitialIssued( rs.getInt( index++ ) );
				workorderline.setPrewash( rs.getInt( index++ ) );
				workorderline.setInternalShippingDate( rs.getDate( index++ ) );
				workorderline.setReplenishmentSequenceNumber( rs.getInt( index++ ) );
				workorderline.setPolSequenceNumber( rs.getInt( index++ ) );
				Date startRentDate = rs.getDate( index++ );
				if ( ! rs.wasNull() )
				{
					workorderline.setStartRentDate( startRentDate );
				}
				workorderline.setApprovalStatus( rs.getInt( index++ ) );
				// The reserved quantity comes from the reservation table, not from this row, so it
				// does not advance the index.
				workorderline.setQtyReserved( pdWorkOrderLineReservation.getQuantityReservedPerWOL( workorderline.getID( ) ) );
				workorderline.setMaxInventoryIncrease( rs.getInt( index++ ) );
				workorderline.setAvailabilityTimestamp( rs.getTimestamp( index++ ) );
				
				// This is the last column, so the index is not advanced.
				long salesWearerID = rs.getLong(index);
				if (!rs.wasNull())
				{
					workorderline.setSalesWearer( new SalesWearer( salesWearerID ) );
				}
		}

		catch (SQLException ex)
		{
			// The no-record exception thrown above also ends up here, so the object keeps only the
			// fields set before the failure.
			ExceptionHandlerServer.handle(ex);
		}

		// release the database resources
		finally
		{
			try
			{
				DbUtils.close( rs, stmt );
			} catch ( Exception ex )
			{
				ExceptionHandlerServer.handle( ex );
			}
		}
	}
}
