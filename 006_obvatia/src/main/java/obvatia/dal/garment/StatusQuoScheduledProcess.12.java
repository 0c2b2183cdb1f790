package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject{
	
	private PDSQMatInCirculation pdSQMatsInCirculation;
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private String absBEGIN = "abs(";
	private String absEND = ")";
	private boolean checkInvoicedBU = true;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private void createSQMatsInCirculation(Plant plant,
			StatusQuoHeader sqHeader) throws ServerArchipelException{
		
		// Stays 0 when the setting cannot be read, which leaves out the extra
		// productlistpercustomer date filter instead of aborting the run.
		int inactivePLPC = 0;
		try {
			inactivePLPC = systemSettingsAndModulesMgr.getIntSettingValue(plant,
		    			"SQINACTIVEPLPC");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
		
		// One SQMatInCirculation and one set of key objects are reused for every row of all three
		// queries; only their IDs and quantities are overwritten per row, so each row must set
		// every field it relies on.
		SQMatInCirculation sq = new SQMatInCirculation();
		Customer customer = new Customer();
		Department dep = new Department();
		DistributionPoint dip = new DistributionPoint();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		
		sq.setStatusQuoHeader(sqHeader);
	    sq.setCustomer(customer);
	    sq.setDepartment(dep);
	    sq.setDistributionPoint(dip);
	    sq.setProduct(product);
	    sq.setSizeDefinition(size);
	    sq.setFinishingMethod(finMeth);
	    

	    Connection conn = Transaction.getConnection();
		PreparedStatement stmtBillMeth1 = null;
		PreparedStatement stmtBillMeth3 = null;
		ResultSet rsBillMeth1 = null;
		ResultSet rsBillMeth3 = null;
		ResultSet rsBillMeth2 = null;
		try{
			
			//Rented
			stmtBillMeth1 = prepareSQMatsInCirculationBillingMethod1(conn,inactivePLPC);
			int param = 1;
			// The helper binds the placeholders of the shared select fragment first and returns
			// the next free index, so the billing method, changes per week and merchandise type
			// values that follow land on the right markers.
			param = getBindSQMatsInCirculationOracle(stmtBillMeth1,param,sqHeader);
			stmtBillMeth1.setInt(param++, 1);
			stmtBillMeth1.setString(param++, "N");
			stmtBillMeth1.setInt(param++, 1);
			stmtBillMeth1.setLong(param++, sqHeader.getProcessBusinessUnit().getID());  
			// The invoice business unit is bound only when checkInvoicedBU is set, since the
			// matching "ca.invoicebusinessunit_id = ?" clause is added to the SQL under the same
			// flag; binding it unconditionally would shift every later parameter.
			if (checkInvoicedBU)
			stmtBillMeth1.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			stmtBillMeth1.setDate(param++, sqHeader.getStatusQuoDate());
	    	Date now = Date.valueOf(LocalDate.now());
	    	// The two extra dates are bound only when SQINACTIVEPLPC is 2, because the plpc
	    	// dateactive/dateinactive filter is appended to the SQL only in that case; the bind
	    	// order must match the placeholder order in the statement builder.
	    	if (inactivePLPC==2) {
	    		stmtBillMeth1.setDate(param++, now);
	    		stmtBillMeth1.setDate(param++, now);
	    	}
			rsBillMeth1 = stmtBillMeth1.executeQuery();
			try{
				while(rsBillMeth1.next()){
									
					customer.setID(rsBillMeth1.getLong(1));
					dep.setID(rsBillMeth1.getLong(2));
					dip.setID(rsBillMeth1.getLong(3));
					product.setID(rsBillMeth1.getLong(4));
					size.setID(rsBillMeth1.getLong(5));
					finMeth.setID(rsBillMeth1.getLong(6));
					
				    sq.setCustomer(customer);
				    sq.setDepartment(dep);
				    sq.setDistributionPoint(dip);
				    sq.setProduct(product);
				    sq.setSizeDefinition(size);
				    sq.setFinishingMethod(finMeth);
				    
					long qty = rsBillMeth1.getLong(7);
					
					double qtyRentStopDouble = rsBillMeth1.getDouble(8);
					long qtyRentStop = ABSNumberUtils.roundUp(qtyRentStopDouble);
					long qtyFreeSeason = rsBillMeth1.getLong(9);
					  
			    	sq.setQtyRentStop(qtyRentStop);
			    	sq.setQtyFreeSeason(qtyFreeSeason);
			    	// Rented is the fixed rent quantity less the rent-stop and free-season parts,
			    	// e.g. 10 fixed, 2.3 rent stop rounded up to 3, 1 free season gives 6 rented.
			    	sq.setQtyRented(qty-qtyRentStop-qtyFreeSeason);
					long qtySample = 0;
					sq.setQtySample(qtySample);
					sq.setQtyNominalStock(0);
					sq.setQtyLoan(0);
					sq.setQtyChargeableStock(0);
					sq.setQtyFreeOfCharge(0);
					
					pdSQMatsInCirculation.createInfo(sq);
									
				}
			}
			catch(ExhaustedResultSetException ersx){}
	        catch (Exception ex2) {
	        	ExceptionHandlerServer.handle(ex2);
	        }
			if (rsBillMeth1 != null) rsBillMeth1.close();
			if (stmtBillMeth1 != null) stmtBillMeth1.close();
			// The first pass is committed before the next queries run, so their rows can find the
			// records created here through column 9 and update them instead of inserting
			// duplicates.
			Transaction.commit();
			
			stmtBillMeth3 = prepareSQMatsInCirculationBillingMethod3(conn,inactivePLPC);
			param = 1;
			stmtBillMeth3.setLong(param++, sqHeader.getID());
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 3);
			stmtBillMeth3.setInt(param++, 1);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setDate(param++, sqHeader.getStatusQuoDate());
			stmtBillMeth3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmtBillMeth3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID()); 
	    	if (inactivePLPC==2) {
	    		stmtBillMeth3.setDate(param++, now);
	    		stmtBillMeth3.setDate(param++, now);
	    	}
			rsBillMeth3 = stmtBillMeth3.executeQuery();
			try{
				while(rsBillMeth3.next()){
					
					// Resets the ID so a row without an existing record is created as new rather
					// than overwriting the previous row's record.
					sq.setID(-1);
					
					customer.setID(rsBillMeth3.getLong(1));
					dep.setID(rsBillMeth3.getLong(2));
					dip.setID(rsBillMeth3.getLong(3));
					product.setID(rsBillMeth3.getLong(4));
					size.setID(rsBillMeth3.getLong(5));
					finMeth.setID(rsBillMeth3.getLong(6));
					
				    sq.setCustomer(customer);
				    sq.setDepartment(dep);
				    sq.setDistributionPoint(dip);
				    sq.setProduct(product);
				    sq.setSizeDefinition(size);
				    sq.setFinishingMethod(finMeth);
				    
				    // With a temporary delivery stop for rent today, the quantity
				    // is counted as rent stop instead of rented
					boolean rentStopDefined = false;
					rentStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(
							customer.getID(), product.getID(), size.getID(), 
							finMeth.getID(), dip.getID(), now);
					
					sq.setQtyFreeSeason(0);
					
					//Check if this record alredy exists (because it was already taken as rented), 
					//and if it does just modify it, otherwise, create one.
					long sqItemID = rsBillMeth3.getLong(9);
					// A NULL in column 9 means no record exists yet for this key; -999 marks that
					// case for the create-or-update branches below.
					if(rsBillMeth3.wasNull()){
						sqItemID = -999;
					}
					
					if(sqItemID!=-999){
						sq.setID(sqItemID);
					    pdSQMatsInCirculation.loadInfo(sq, true);
					    // With a temporary delivery stop the row quantity is added to rent stop
					    // and rented is left unchanged; otherwise it is added to rented and rent
					    // stop is reset to 0.
					    if (rentStopDefined) {
					    	sq.setQtyRented(sq.getQtyRented()+0);
					    	sq.setQtyRentStop(sq.getQtyRentStop()+rsBillMeth3.getLong(7));	
				    	} else {
				    		sq.setQtyRented(sq.getQtyRented()+rsBillMeth3.getLong(7));
				    		sq.setQtyRentStop(0);
				    	}
					    long qtySample = rsBillMeth3.getLong(8);
					    // Negative sample quantities are ignored when adding to an existing
					    // record, but on a new record the value is stored as read.
					    sq.setQtySample(sq.getQtySample()+(qtySample>=0?qtySample:0));   
					}
					else{
				    	sq.setQtyRented(rsBillMeth3.getLong(7));
				    	if (rentStopDefined) {
				    		sq.setQtyRented(0);
				    		sq.setQtyRentStop(rsBillMeth3.getLong(7));
				    	} else {
				    		sq.setQtyRented(rsBillMeth3.getLong(7));
				    		sq.setQtyRentStop(0);
				    	}
				    	sq.setQtySample(rsBillMeth3.getLong(8));
					}
					
					sq.setQtyChargeableStock(rsBillMeth3.getLong(10));	
					sq.setQtyFreeOfCharge(rsBillMeth3.getLong(11));
					sq.setQtyNominalStock(sq.getQtyChargeableStock()+sq.getQtyFreeOfCharge());
					// Loan is what is in circulation beyond nominal stock, e.g. 8 rented plus 2
					// sample against 6 chargeable and 1 free of charge gives a loan of 3.
					sq.setQtyLoan(sq.getQtyRented()+sq.getQtySample()-sq.getQtyNominalStock());
					
					if(sqItemID!=-999){
						pdSQMatsInCirculation.storeInfo(sq);
					}
					else{
						try{
							pdSQMatsInCirculation.createInfo(sq);
						}
						catch(UniqueConstrainedException dx){
							// Another row of this same run can already have inserted this key; the
							// existing record is then loaded and this row's quantities are added
							// to it instead of replacing them.
							sq = pdSQMatsInCirculation.getDuplicateRecord(sq);
							sq.setQtyRented(sq.getQtyRented()+rsBillMeth3.getLong(7));
							long qtySample = rsBillMeth3.getLong(8);
						    sq.setQtySample(sq.getQtySample()+(qtySample>=0?qtySample:0));  
						    sq.setQtyChargeableStock(sq.getQtyChargeableStock()+rsBillMeth3.getLong(10));	
							sq.setQtyFreeOfCharge(sq.getQtyFreeOfCharge()+rsBillMeth3.getLong(11));
							sq.setQtyNominalStock(sq.getQtyChargeableStock()+sq.getQtyFreeOfCharge());
							sq.setQtyLoan(sq.getQtyRented()+sq.getQtySample()-sq.getQtyNominalStock());
							pdSQMatsInCirculation.storeInfo(sq);					
						}
					}
					

				}
			}
			catch(ExhaustedResultSetException ersx){}
	        catch (Exception ex2) {
	        	ExceptionHandlerServer.handle(ex2);
	        }
	        if (rsBillMeth3 != null) rsBillMeth3.close();
			if (stmtBillMeth3 != null) stmtBillMeth3.close();
			// Commits the second pass so that the third query sees its records in column 9.
			Transaction.commit();

			
			// Same statement run again with a different value in the fourth parameter; here no
			// rent-stop check is made, so all of the quantity counts as rented.
			stmtBillMeth3 = prepareSQMatsInCirculationBillingMethod3(conn,inactivePLPC);
			param = 1;
			stmtBillMeth3.setLong(param++, sqHeader.getID());
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setInt(param++, 1);
			stmtBillMeth3.setInt(param++, 2);
			stmtBillMeth3.setDate(param++, sqHeader.getStatusQuoDate());
			stmtBillMeth3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmtBillMeth3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID()); 
	    	if (inactivePLPC==2) {
	    		stmtBillMeth3.setDate(param++, now);
	    		stmtBillMeth3.setDate(param++, now);
	    	}
			rsBillMeth2 = stmtBillMeth3.executeQuery();
			try{
				while(rsBillMeth2.next()){
					
					sq.setID(-1);
					
					customer.setID(rsBillMeth2.getLong(1));
					dep.setID(rsBillMeth2.getLong(2));
					dip.setID(rsBillMeth2.getLong(3));
					product.setID(rsBillMeth2.getLong(4));
					size.setID(rsBillMeth2.getLong(5));
					finMeth.setID(rsBillMeth2.getLong(6));
					
				    sq.setCustomer(customer);
				    sq.setDepartment(dep);
				    sq.setDistributionPoint(dip);
				    sq.setProduct(product);
				    sq.setSizeDefinition(size);
				    sq.setFinishingMethod(finMeth);
				    
					// Rent stop is reset here even for an existing record, so a rent-stop quantity
					// stored earlier for the same key is cleared.
					sq.setQtyRentStop(0);
					sq.setQtyFreeSeason(0);
					
					//Check if this record alredy exists (because it was already taken as rented), 
					//and if it does just modify it, otherwise, create one.
					long sqItemID = rsBillMeth2.getLong(9);
					if(rsBillMeth2.wasNull()){
						sqItemID = -999;
					}
					if(sqItemID!=-999){
						sq.setID(sqItemID);
					    pdSQMatsInCirculation.loadInfo(sq, true);
					    sq.setQtyRented(sq.getQtyRented()+rsBillMeth2.getLong(7));
					    long qtySample = rsBillMeth2.getLong(8);
					    sq.setQtySample(sq.getQtySample()+(qtySample>=0?qtySample:0));    
					}
					else{
				    	sq.setQtyRented(rsBillMeth2.getLong(7));
				    	sq.setQtySample(rsBillMeth2.getLong(8));
					}
					
					sq.setQtyChargeableStock(rsBillMeth2.getLong(10));	
					sq.setQtyFreeOfCharge(rsBillMeth2.getLong(11));
					sq.setQtyNominalStock(sq.getQtyChargeableStock()+sq.getQtyFreeOfCharge());
					sq.setQtyLoan(sq.getQtyRented()+sq.getQtySample()-sq.getQtyNominalStock());
					
					if(sqItemID!=-999){
						pdSQMatsInCirculation.storeInfo(sq);
					}
					else{
						try{
							pdSQMatsInCirculation.createInfo(sq);
						}
						catch(UniqueConstrainedException dx){
							sq = pdSQMatsInCirculation.getDuplicateRecord(sq);
							sq.setQtyRented(sq.getQtyRented()+rsBillMeth2.getLong(7));
							long qtySample = rsBillMeth2.getLong(8);
						    sq.setQtySample(sq.getQtySample()+(qtySample>=0?qtySample:0));  
						    sq.setQtyChargeableStock(sq.getQtyChargeableStock()+rsBillMeth2.getLong(10));	
							sq.setQtyFreeOfCharge(sq.getQtyFreeOfCharge()+rsBillMeth2.getLong(11));
							sq.setQtyNominalStock(sq.getQtyChargeableStock()+sq.getQtyFreeOfCharge());
							sq.setQtyLoan(sq.getQtyRented()+sq.getQtySample()-sq.getQtyNominalStock());
							pdSQMatsInCirculation.storeInfo(sq);					
						}
					}
					

				}
			}
			catch(ExhaustedResultSetException ersx){}
	        catch (Exception ex2) {
	        	ExceptionHandlerServer.handle(ex2);
	        }
		}
		catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        }
		finally {
			// The first two result sets and statements may already have been closed in the try
			// block; this closes them again so that nothing stays open after an exception.
			try{
				if (rsBillMeth1 != null) rsBillMeth1.close();
				if (stmtBillMeth1 != null) stmtBillMeth1.close();
				if (rsBillMeth3 != null) rsBillMeth3.close();
				if (rsBillMeth2 != null) rsBillMeth2.close();
				if (stmtBillMeth3 != null) stmtBillMeth3.close();
			}
			catch(Exception ex3){
				ExceptionHandlerServer.handle(ex3);
			}
		}
	}

	
	
	
	/**
	 * Builds the query for fixed rent quantities from standard delivery lines, summed per
	 * customer, department, distribution point, product, size and finishing method. Parameters in
	 * order: the shared fragment's, billing method, changes per week, merchandise type, process
	 * business unit, the optional invoice business unit, status quo date, and the two optional
	 * dates.
	 */
	private PreparedStatement prepareSQMatsInCirculationBillingMethod1(Connection conn
	        ,int inactivePLPC) throws Exception {
		
		String sqlStatement = 
			  "select c.customer_id, dep.department_id, dip.distributionpoint_id, \n" +
			  "\t\t\t\tplpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id, \n" +
		      "\t\t\t\tsum(sdl.fixedrentquantity), \n" +
			  getSQMatsInCirculationOracle() +
			  "\tfrom standarddeliveryline sdl, productlistperdistribpoint plpdp, distributionpoint dip, department dep, \n" +
			  "\t\t\t\tproductlistpercustomer plpc, product p, productgroup pg, customeractivities ca, customer c \n" +
			  "\twhere sdl.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and \n" +
			  "\t\t\t\tplpdp.distributionpoint_id = dip.distributionpoint_id and \n" +
			  "\t\t\t\tdip.department_id = dep.department_id and \n" +
			  "\t\t\t\tdep.customer_id = c.customer_id and \n" +
			  "\t\t\t\tc.customer_id = ca.customer_id and \n" +
			  "\t\t\t\tsdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n" +
			  "\t\t\t\tplpdp.product_id = p.product_id and \n" +
			  "\t\t\t\tp.productgroup_id = pg.productgroup_id and \n" +
			  "\t\t\t\t" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and \n" +
			  "\t\t\t\tplpc.billingmethod = ? and plpc.changesperweek = ? and \n" +
			  "\t\t\t\tp.typeofmerchandise = ? and \n" +
			  "\t\t\t\tsdl.fixedrentquantity != 0 and \n" +
			  "\t\t\t\tca.processbusinessunit_id = ? and \n" +          
			  ((checkInvoicedBU)?" ca.invoicebusinessunit_id = ? and ":"") +
			  "\n\t\t\t\t? between sdl.dateactive and sdl.dateinactive \n" +
			  ((inactivePLPC==2)?" and plpc.dateactive <= ? and plpc.dateinactive >= ? ":"") +
			  "\n"+
			  "and plpc.dateinactive = (select max(plpc1.dateinactive) from productlistpercustomer plpc1 \n" +
			  "                   where plpc1.customer_id = plpc.customer_id\n" +
			  "                   and plpc1.product_id = plpc.product_id\n" +
			  "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" +
			  "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" +
			  "                   and plpc1.billingmethod = plpc.billingmethod)\n" +
			  "                   and not exists (select 1 from productlistpercustomer plpc1 \n" +
			  "                   where plpc1.customer_id = plpc.customer_id\n" +
			  "                   and plpc1.product_id = plpc.product_id\n" +
			  "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" +
			  "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" +
			  "                   and plpc1.dateinactive > plpc.dateinactive)\n" +
			  "\tgroup by c.customer_id, dep.department_id, dip.distributionpoint_id, \n" +
			  "\t\t\t\tplpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id ";
		
		return conn.prepareStatement(sqlStatement);
	}


}
