package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class generates the Status Quo
 */
@Service
@Scope(value="prototype")
public class StatusQuoScheduledProcess implements MethodObject{

    ABSResourceBundle res;
    private Session session;
    private PDSQSetInCirculation pdSQSetsInCirculation;
    private PDCustomer pdCustomer;
    private long sizeStarID = -1;
    private boolean checkInvoicedBU = true;
    
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
 
    /**
     * Write the Log for the Status Quo Circulation Set 
     */    
    private void writeLogSQSetsInCirculation(long plantID,int sqType, Date sqDate,ScheduledProcessLogFile logOk)
    throws ServerArchipelException {
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(
					"select " +
						"sum(numberemploymentscharge), sum(variationemploymentscharge), " +
						"sum(numberemploymentsfree) , sum(variationemploymentsfree), "+
						"  sum(maxinv), sum(variationmaxinv), "+
						" sum(totalcircinv) , sum(variationtotalcircinv), "+
						" sum(freemaxinv),  sum(variationfreemaxinv),"+        
						"   sum(freecircinv),  sum(variationfreecircinv), "+
						"sum(numberemploymentsrentstop), sum(variationemploymentsrentstop), "+
						"sum(numberemplcustrentstop), sum(variationemplcustrentstop) "+
						"from statusquoheader a, SQSETINCIRCULATION b, businessunit c "+
						" where a.statusquoheader_id = b.statusquoheader_id and " +
						" a.processbusinessunit_id = c.businessunit_id and " +
						" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? "
			);	
			stmt.setLong(1,plantID);
			stmt.setInt(2,sqType);			
			stmt.setDate(3,sqDate);			
		
			rs = stmt.executeQuery();
			// An aggregate query without GROUP BY always returns exactly one row, so next() never
			// finds an empty result. When no rows match, the sums are SQL NULL, and getLong
			// reports them as 0.
			rs.next();
			logOk.addLineSQ("",res.getString("msgColCurrent"),res.getString("msgColVariation"));
			// Result columns come in current/variation pairs in the select order, so pair N is
			// read from columns 2N-1 and 2N. A change to the select list must be mirrored in these
			// reads.
			logOk.addLineSQ(res.getString("msgSQ_11"),String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(res.getString("msgSQ_12"),String.valueOf(rs.getLong(3)),String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(res.getString("msgSQ_13"),String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(6)));
			logOk.addLineSQ(res.getString("msgSQ_14"),String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(8)));
			logOk.addLineSQ(res.getString("msgSQ_15"),String.valueOf(rs.getLong(9)),String.valueOf(rs.getLong(10)));
			logOk.addLineSQ(res.getString("msgSQ_16"),String.valueOf(rs.getLong(11)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(res.getString("msgSQ_161"),String.valueOf(rs.getLong(13)),String.valueOf(rs.getLong(14)));
			logOk.addLineSQ(res.getString("msgSQ_162"),String.valueOf(rs.getLong(15)),String.valueOf(rs.getLong(16)));
	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {}
		}			
    }

    /**
     * Write the Log for the Status Quo Stock Quantity 
     */    
    private void writeLogSQQuantity(long plantID, int sqType, Date sqDate,ScheduledProcessLogFile logOk)
    throws ServerArchipelException {


		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(
					"select sum(qtynew), sum(qtyused), sum(qtynewreserved), sum(qtyusedreserved), "+
					"  sum(qtyordered),sum(qtyassignednew),sum(qtyassignedused),sum(qtysalenew),sum(qtysaleused),"+
					"sum(qtyreceivednew),sum(qtyreceivedused),sum(qtyreturnedfromcircnew),sum(qtyreturnedfromcircused),sum(qtyragfromstocknew),sum(qtyragfromstockused),sum(qtyreturntosuppliernew),sum(qtyreturntosupplierused)"+
					"from statusquoheader a, sqstockquantity b, businessunit c "+
					" where a.statusquoheader_id = b.statusquoheader_id and " +
					" a.processbusinessunit_id = c.businessunit_id and " +
					" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? "
			);	
			stmt.setLong(1,plantID);
			stmt.setInt(2,sqType);			
			stmt.setDate(3,sqDate);			

			rs = stmt.executeQuery();
			// The single aggregate row exists even with no matching stock rows, and its sums read
			// as 0.
			rs.next();

			logOk.addMessageLinePlusNewLine(res.getString("msgSQ_25"));
			// The rule is 77 characters wide because it matches the column widths below: 43 + 13 +
			// 21.
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 77, '-'));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_26"), 43, ' ') +
								ABSStringUtils.rightPad(res.getString("msgSQ_27"), 13, ' ') +
								ABSStringUtils.rightPad(res.getString("msgSQ_28"), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 77, '-'));
			// Each row shows the new value in column 2N-1 and the used value in column 2N. The
			// ordered quantity on the next row breaks this pattern and takes only column 5.
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_29"), 43, ' ') + ":"+
							ABSStringUtils.rightPad(String.valueOf(rs.getLong(1)), 13, ' ') +
							ABSStringUtils.rightPad(String.valueOf(rs.getLong(2)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_30"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(3)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(4)), 21, ' '));
			// There is a single value here, so the rows after it are shifted by one column: column
			// 6 and 7, then 8 and 9, and so on up to 17.
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_31"), 43, ' ') + ":"+
               					ABSStringUtils.rightPad(String.valueOf(rs.getLong(5)), 13, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_32"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(6)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(7)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_33"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(8)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(9)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_34"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(10)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(11)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_35"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(12)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(13)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_36"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(14)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(15)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgSQ_37"), 43, ' ') + ":"+
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(16)), 13, ' ') +
								ABSStringUtils.rightPad(String.valueOf(rs.getLong(17)), 21, ' '));
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 77, '-'));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {}
		}	
    }


    /**
     * Write the Log for the Status Quo Wearer 
     */    
    private void writeLogSQWearer(long plantID, int sqType, Date sqDate,ScheduledProcessLogFile logOk) 
    	throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(
					"select sum(activewearers), sum(variationactivewearers), "+
					"sum(activewearerswithgarm), sum(variationactivewearerswithgarm), "+ 
					"  sum(inactivewearers), sum(variationinactivewearers), "+ 
					" sum(activeemployments), sum(variationactiveemployments), "+   
					"sum(activeemploymentswithgarm), sum(variationactiveemploywithgarm), "+
					"sum(inactiveemployments), sum(variationinactiveemployments), "+ 
					"sum(lockersinuse),  sum(variationlockersinuse), "+  
					"sum(activewearerswithfunction), sum(variationactivewearerswithfunc) "+
					"from statusquoheader a, sqwearer b, businessunit c "+ 
					" where a.statusquoheader_id = b.statusquoheader_id and " +
					" a.processbusinessunit_id = c.businessunit_id and " +
					" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? "
			);	
			stmt.setLong(1,plantID);
			stmt.setInt(2,sqType);			
			stmt.setDate(3,sqDate);			

			rs = stmt.executeQuery();
			// The single aggregate row is always present, and NULL sums read as 0.
			rs.next();

			logOk.addLineSQ(ABSStringUtils.rightPad("", 45, ' '),res.getString("msgColCurrent"),res.getString("msgColVariation"));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_17"), 45, ' '),String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_18"), 45, ' '),String.valueOf(rs.getLong(3)),String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_19"), 45, ' '),String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(6)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_20"), 45, ' '),String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(8)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_21"), 45, ' '),String.valueOf(rs.getLong(9)),String.valueOf(rs.getLong(10)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_22"), 45, ' '),String.valueOf(rs.getLong(11)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_23"), 45, ' '),String.valueOf(rs.getLong(13)),String.valueOf(rs.getLong(14)));
			logOk.addLineSQ(ABSStringUtils.rightPad(res.getString("msgSQ_38"), 45, ' '),String.valueOf(rs.getLong(15)),String.valueOf(rs.getLong(16)));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {}
		}	
    } 
    
    /**
     * Update the changes per week of the WearerInventories
     * @param sqHeader
     * @throws ServerArchipelException
     */
    private void updateWearerInventories(StatusQuoHeader sqHeader) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
                	// Sets changesperweek to maxinventory minus the number of customer-owned items
                	// in the given status on that inventory. For example, a maximum of 5 with 2
                	// such items gives 3. Rows without any such item are left untouched by the
                	// final EXISTS.
                	String sqlStatement =
				"update wearerinventory set changesperweek = maxinventory - " +
				"(select count(*) from uniqueitemnonpool uinp, uniqueitem ui where " +
                                "uinp.wearerinventory_id = wearerinventory.wearerinventory_id and " +
                                "uinp.uniqueitem_id = ui.uniqueitem_id and " +
                                "ui.customerowned = 'Y' and ui.status_id = ?) " +
				"where exists (select we.weareremployment_id from weareremployment we, wearer w, productlistpercustomer plpc " +
				"where we.weareremployment_id = wearerinventory.weareremployment_id and we.wearer_id = w.wearer_id and " +
				"plpc.productlistpercustomer_id = " +
				PDProductListPerCustomer.getSelectPLPCStatement("w.customer_id","wearerinventory.product_id","wearerinventory.sizedefinition_id", "?", "wearerinventory.finishingmethod_id", "?") + 
				" and plpc.billingmethod = 1 and " + 
				"plpc.changesperweek = 'Y' and " +
				"plpc.chargewashesonlyforcog = ? and " + 
				getSQLExistsActivitiesProcessOrInvoiced("wearerinventory.product_id", "w.customer_id", "?", "?") + " ) " +
				"and exists (select uinp.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  " +
                                "where uinp.wearerinventory_id = wearerinventory.wearerinventory_id and " +
                                "uinp.uniqueitem_id = ui.uniqueitem_id and " +
                                "ui.customerowned = 'Y' and ui.status_id = ?)"; 
				// Status code "20" for "UI" is looked up through the cache. The same ID fills both
				// the first and the last placeholder.
				long statusInCircID = appServerCache.getStatusID("UI", "20", session.getLocale());
				stmt = conn.prepareStatement(sqlStatement);
                             
				// Binds must follow the placeholder order of sqlStatement exactly. Moving any call
				// shifts every later parameter.
				int row=1;
			
				stmt.setLong(row++,statusInCircID);
				stmt.setDate(row++,sqHeader.getStatusQuoDate());
				stmt.setDate(row++,sqHeader.getStatusQuoDate());
				stmt.setLong(row++,sizeStarID);
				stmt.setDate(row++,sqHeader.getStatusQuoDate());
				stmt.setDate(row++,sqHeader.getStatusQuoDate());
				// Bound as a fixed integer in this position of the statement.
				stmt.setInt(row++,3);
				stmt.setLong(row++,sqHeader.getProcessBusinessUnit().getID());
				// The number of placeholders depends on checkInvoicedBU, so this bind is skipped
				// when the flag is off. Skipping it keeps the final status binding on the last
				// placeholder.
				if (checkInvoicedBU) {
					stmt.setLong(row++,sqHeader.getInvoiceBusinessUnit().getID());
				}
				stmt.setLong(row++,statusInCircID);
			
				stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e1) {}
		}	
    }
    
    /**
     * Create the SQ data
     */        
    private void createSQSetsInCirculation(StatusQuoHeader sqHeader, boolean sqSetOnWearerLevel, boolean sqCompressedOnSize, boolean updateWICW,Plant plant)
    throws ServerArchipelException {

    // This must run before the circulation query because the query reads changesperweek from the
    // inventories that this step rewrites.
    if (updateWICW) {	
            updateWearerInventories(sqHeader);
    }

	SQSetInCirculation sq = new SQSetInCirculation();
	Connection conn = Transaction.getConnection();
	PreparedStatement stmtA = null;
	ResultSet rsA = null;
	long countWearerInv = 0;
	long countCharge = 0;
	long customerRentalStop = 0; 
	long emplRentStop = 0;
    int inactivePLPC = 0;

    ArrayList customers = null;
    Customer currentCustomer = null;
    
    try {
        // If the setting cannot be read, the error is only logged and inactivePLPC stays 0. That
        // value selects which optional date bind is used below.
        inactivePLPC = systemSettingsAndModulesMgr.getIntSettingValue(plant, "SQINACTIVEPLPC");
    } catch(Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
    }
    
    try {
        // Passes -1 for the invoicing business unit when checkInvoicedBU is off. A failed lookup
        // is only logged.
        customers = pdCustomer.getAllCustomersProcessedAndInvoicedByBU(sqHeader.getProcessBusinessUnit().getID(),(this.checkInvoicedBU?sqHeader.getInvoiceBusinessUnit().getID():-1));
    } catch(Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
    }
    
    // With no customers the loop does not run, so no circulation sets are created.
    if(customers==null) customers = new ArrayList();
    
    try {

        // The statement is prepared once with the flags that decide its shape, then rebound and
        // executed once per customer.
        stmtA = prepareSQSetsInCirculation(conn,sqSetOnWearerLevel,sqCompressedOnSize,inactivePLPC);

        for(Iterator it = customers.iterator();it.hasNext();){
                
                // Every parameter is rebound on each pass in statement order, starting at 1. Each
                // optional bind below must match the condition that was used to build the
                // statement in prepareSQSetsInCirculation.
                int param=1;

                param = getBindSQSetsInCirculationOracle(stmtA,param,sqHeader);
                
                stmtA.setInt(param++,sqHeader.getYear());
                stmtA.setInt(param++,sqHeader.getWeek());
                stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                stmtA.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmtA.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
                }
                
                if (sqCompressedOnSize){
                    stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                    stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                }
                stmtA.setLong(param++,sizeStarID);
                stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                // This reduces to sqCompressedOnSize || inactivePLPC == 2. It must match the
                // placeholders produced for the same flags.
                if ((!sqCompressedOnSize && inactivePLPC == 2) || sqCompressedOnSize){
                    stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                }
                stmtA.setLong(param++,appServerCache.getStatusID("UI", "20", session.getLocale()));
                stmtA.setDate(param++,sqHeader.getStatusQuoDate());
                // The customer is taken from the iterator only after the other parameters are set.
                // It is always the last bind.
                currentCustomer = (Customer) it.next();
                stmtA.setLong(param++,currentCustomer.getID());
		rsA = stmtA.executeQuery();

                try {
                while (rsA.next()) {

	               	// One SQSetInCirculation object is reused for every row. Resetting it to
	               	// defaults here stops values from the previous row carrying over.
	               	sq.fillDefaultValues(); // to pick up defaults

					sq.setStatusQuoHeader(sqHeader);
					sq.setCustomer(new Customer(rsA.getLong(1)));
					sq.setDepartment(new Department(rsA.getLong(2)));
					sq.setDistributionPoint(new DistributionPoint(rsA.getLong(3)));
					sq.setProduct(new Product(rsA.getLong(4)));
					sq.setSizeDefinition(new SizeDefinition(rsA.getLong(5)));
					sq.setFinishingMethod(new FinishingMethod(rsA.getLong(6)));
					sq.setChangesPerWeek(rsA.getInt(7));
					sq.setMaxInv(rsA.getLong(8));
					sq.setTotalCircInv(rsA.getLong(9));
					// An entry with no circulating inventory has its changes per week forced to 0.
					if (sq.getTotalCircInv() == 0) {
						sq.setChangesPerWeek(0);
					}
					sq.setFreeMaxInv(rsA.getLong(10));
					sq.setFreeCircInv(rsA.getLong(11));
		
					// distribution of employments counter
					countWearerInv = rsA.getLong(12);
					countCharge = rsA.getLong(13);
					emplRentStop = rsA.getLong(14); 
					customerRentalStop = rsA.getLong(15);
		
					sq.setNumberEmplCustRentStop(customerRentalStop);
					sq.setNumberEmploymentsCharge(countCharge);
					sq.setNumberEmploymentsRentStop(emplRentStop);
        	    
					// Free employments are the remainder after charged and rental-stop
					// employments. For example, 10 inventories minus 6 charged, 1 customer rental
					// stop and 1 employment rental stop gives 2.
					sq.setNumberEmploymentsFree(countWearerInv - countCharge - customerRentalStop - emplRentStop);

					// Column 16 is read only at wearer level, because only that form of the query
					// links a set to an employment.
					if (sqSetOnWearerLevel) {
     					sq.setWearerEmployment(new WearerEmployment(rsA.getLong(16)));
        	   		} else {
		        		sq.setWearerEmployment(null);
        		   	}
					pdSQSetsInCirculation.create(sq);
                }
                } catch(ExhaustedResultSetException e3) {
                                
                } catch(Exception ex1){
                    // Other row errors are passed to the handler inside the customer loop rather
                    // than the outer one.
                    ExceptionHandlerServer.handle(ex1);
                }
        }
    } catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
    } finally {
	    // Closing is attempted quietly so that a close failure does not hide an earlier error.
	    try {
		    if (rsA != null) rsA.close();
		    if (stmtA != null) stmtA.close();
        } catch (Exception ex1) {}
    }
    }
}
