package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.plant.PDInternalBUActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> {

	private PDWorkstation pdWorkstation; 
	private PDInternalBUActivities pdInternalBUActivities;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private PDBusinessUnitActivities pdBusinessUnitActivities;

	public PDCustomerActivities() {
		// Define the persistence statements and their parameters
		CREATE = "insert into CUSTOMERACTIVITIES (customer_id, activity_id, invoicebusinessunit_id, processbusinessunit_id, systemuser_id, timestamp " + "\t, cutoffdate, finalinvoicecreated" +
				" , invoicefrequency_id, separateinvoice, includenotactivityrelcharges, fromdateinadvance, todateinadvance " +
				" , SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, ACTIVITYREFERENCE, internalprocessingbu_id, allowallinternalbu ) "
				+ "values (" + getParams(18) + ")";
		
        // The bind order here differs from CREATE. The three key columns come last, in the order
        // activity, customer, process BU, and store() must set them in that order.
        STORE = "update CUSTOMERACTIVITIES set invoicebusinessunit_id = ?, systemuser_id = ?, " +
        				"\ttimestamp = ?, cutoffdate = ?, finalinvoicecreated = ?, invoicefrequency_id = ? " +
        				", separateinvoice = ? " + 
        				",   includenotactivityrelcharges = ? " + 
        				",  fromdateinadvance = ? " + 
        				",  todateinadvance = ?, SALESEMPLOYEE1_ID = ?, SALESEMPLOYEE2_ID = ?, ACTIVITYREFERENCE = ?  , " +
	    				"internalprocessingbu_id = ? , allowallinternalbu = ?  where activity_id = ? and customer_id = ? and processbusinessunit_id = ? ";
        
        REMOVE = "delete from CUSTOMERACTIVITIES where customer_id = ? and activity_id = ? and processbusinessunit_id = ? "; 

    // The first three selected columns are the key columns, which loadInfo binds as parameters and
    // does not read back. It starts reading at column 4, so the key columns must stay first.
    LOAD = "select customer_id, activity_id, processbusinessunit_id, invoicebusinessunit_id, systemuser_id, timestamp " + "\t, cutoffdate, finalinvoicecreated" +
        	" , invoicefrequency_id, separateinvoice, includenotactivityrelcharges, fromdateinadvance, todateinadvance" +
        	" , SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, ACTIVITYREFERENCE, internalprocessingbu_id, allowallinternalbu" 
    		+ " from CUSTOMERACTIVITIES where customer_id = ? and " +
        					"activity_id = ? and processbusinessunit_id = ? "; 
	}

    @Override
    protected void actionsBeforeCreatePO(CustomerActivities obj)
    		throws ServerArchipelException {
    	boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    	
    	CustomerActivities custAct = (CustomerActivities)obj;
    	
    	if (hasINTERNALCALC) {
    		if (custAct.getInternalProcessingBU() == null) {
    			BusinessUnit internalBU = this.pdInternalBUActivities.getInternalBUForCustomerActivity(custAct.getActivity().getID(), custAct.getProcessBusinessUnit());
    			custAct.setInternalProcessingBU(internalBU);
    		}
    	}
    	
		 
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	String sql = "";
    	    	
    	//if IncludeNotActivityRelCharges is checked in this record, then it is necessary to clear the other records
		sql =  " SELECT count(*) FROM CUSTOMERACTIVITIES  WHERE CUSTOMER_ID = " + custAct.getCustomer().getID() + " AND INCLUDENOTACTIVITYRELCHARGES = 'Y' ";
        // A null or non-numeric count becomes -1. A -1 count matches neither the zero branch nor
        // the positive branch, so the method leaves the flag unchanged.
        int nrRows = ABSNumberUtils.toInt(selectOneColumnGeneric(sql), -1);
		
        // For a customer's first row, the flag is forced to Y whatever the caller set. This early
        // return skips the clearing step below.
        if (nrRows == 0) {
        	//only if there are no records with IncludeNotActivityRelCharges = Y, then mark as Y the new record
        	custAct.setIncludeNotActivityRelCharges(true);
        	return;
	    }
        	
       
		try {	 
			
	        // When other rows already hold Y, a new row that asks for Y takes it over: every
	        // existing row of the customer is reset to N first. A new row that does not ask for Y
	        // keeps N and nothing is changed.
	        if (nrRows > 0) {
	        	if (custAct.isIncludeNotActivityRelCharges()) {
		        	//other records already have IncludeNotActivityRelCharges = Y, so update all of them to IncludeNotActivityRelCharges = N
		        	sql = "UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'N' WHERE CUSTOMER_ID = ? ";
					
	                stmt = con.prepareStatement(sql);
	    	        
	                stmt.setLong(1, custAct.getCustomer().getID());
	                 		                
	                stmt.executeUpdate();
	                stmt.close();
	                
	                //and leave the new one with IncludeNotActivityRelCharges = Y
	                custAct.setIncludeNotActivityRelCharges(true);
	                
	        	}
	        }
	        
		} catch (Exception e) {
			// A failure here is passed to the handler and does not propagate by itself, so create
			// may still run.
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
     	
    }
    
    @Override
	public long create(PreparedStatement stmt, CustomerActivities obj, long sysUserID) throws Exception {
	
    	CustomerActivities custAct = (CustomerActivities)obj;
		
		long id = 0;
		
	    int idx = 1;
	    stmt.setLong(idx++, custAct.getCustomer().getID());
	    stmt.setLong(idx++, custAct.getActivity().getID());
	    stmt.setLong(idx++, custAct.getInvoiceBusinessUnit().getID());
	    stmt.setLong(idx++, custAct.getProcessBusinessUnit().getID());
	    stmt.setLong(idx++, sysUserID);
	    stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	    
	    if (custAct.getCutOffDate() == null) {
	    	stmt.setNull(idx++, java.sql.Types.DATE); 
	    }
	    else {
	    	stmt.setDate(idx++, custAct.getCutOffDate()); 
	    }
	    
	    stmt.setString(idx++, custAct.isFinalInvoiceCreated() ? "Y" : "N");
	    
		// With no frequency on the object, the customer's default frequency is stored. If there is
		// no default either, the column is stored as NULL.
		if (custAct.getInvoiceFrequency() == null) {
		  	InvoiceFrequency invoiceFreq = getDefaultInvoiceFrequency(Transaction.getConnection(), custAct.getCustomer().getID());
		        	
			if (invoiceFreq != null) {
	 			stmt.setLong(idx++, invoiceFreq.getID());
	 		}	     
		    else {
	 			stmt.setNull(idx++, java.sql.Types.NUMERIC);	
	 		}
		 	
		}
		else {
			stmt.setLong(idx++, custAct.getInvoiceFrequency().getID());	  	    		
		}
		
		stmt.setString(idx++, custAct.isSeparateInvoice() ? "Y" : "N");
		stmt.setString(idx++, custAct.isIncludeNotActivityRelCharges() ? "Y" : "N");
		
	    if (custAct.getFromDateInAdvance() == null) {
	    	stmt.setNull(idx++, java.sql.Types.DATE); 
	    }
	    else {
	    	stmt.setDate(idx++, custAct.getFromDateInAdvance()); 
	    }
	    
	    if (custAct.getToDateInAdvance() == null) {
	    	stmt.setNull(idx++, java.sql.Types.DATE); 
	    }
	    else {
	    	stmt.setDate(idx++, custAct.getToDateInAdvance()); 
	    }

	    if (custAct.getSalesEmployee1() == null) {
	    	stmt.setNull(idx++, java.sql.Types.NUMERIC);
	    } 
	    else {
	    	stmt.setLong(idx++, custAct.getSalesEmployee1().getID());
	    }
	    
	    if (custAct.getSalesEmployee2() == null) {
	    	stmt.setNull(idx++, java.sql.Types.NUMERIC);
	    } 
	    else {
	    	stmt.setLong(idx++, custAct.getSalesEmployee2().getID());
	    }
	    
	    stmt.setString(idx++, custAct.getActivityReference()); 
	    
	    if (custAct.getInternalProcessingBU() != null) {
			stmt.setLong(idx++, custAct.getInternalProcessingBU().getID());
		}
		else {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}

	    // This is the 18th and last parameter, so idx is not incremented.
	    stmt.setString(idx, custAct.isAllowAllInternalBU() ? "Y" : "N"); 
		
		
	    stmt.execute();

		return id;
	}

    
    /**
     * Before the row is saved with Y, every row of the customer is reset to N, including this one.
     * The UPDATE that follows sets this row back to Y, so the one-Y-per-customer rule holds. If
     * store is skipped after this step, the customer is left with no Y row.
     */
    @Override
    protected void actionsBeforeStorePO(CustomerActivities obj)
    		throws ServerArchipelException {
    	
    	CustomerActivities custAct = obj;
    	
    	if (custAct.isIncludeNotActivityRelCharges()) {
	        Connection con = Transaction.getConnection();
	    	PreparedStatement stmt = null;

			try {	 
	        	//clear the Y in IncludeNotActivityRelCharges field 
	        
	        	String sqlStatement = "UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'N' WHERE CUSTOMER_ID = ? ";
						
	            stmt = con.prepareStatement(sqlStatement);
		        
	            stmt.setLong(1, custAct.getCustomer().getID());
                	                		                
	            stmt.executeUpdate();
	                
		    } catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return;
		    } finally{
				DbUtils.close(stmt);
			}
    	}
		
    }  
	
	@Override
	public void store(PreparedStatement stmt, CustomerActivities obj, long sysUserID)
			throws Exception {
		// The frequency on the object is kept only when the INVOICEPERACTIVITY module is active
		// and the customer splits invoices per activity. Otherwise the customer's default
		// frequency overwrites it on every save.
		boolean hasInvoicePerActivity = systemSettingsAndModulesMgr
				.hasModule(ABSModules.INVOICEPERACTIVITY);

		CustomerActivities custAct = obj;

		int idx = 1;
		stmt.setLong(idx++, custAct.getInvoiceBusinessUnit().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		if (custAct.getCutOffDate() == null) {
			stmt.setNull(idx++, java.sql.Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getCutOffDate());
		}

		stmt.setString(idx++, custAct.isFinalInvoiceCreated() ? "Y" : "N");

		InvoiceFrequency invoiceFreq = null;
		if (hasInvoicePerActivity
				&& custAct.getCustomer().isSplitInvoicesPerActivity()) {
			invoiceFreq = custAct.getInvoiceFrequency();
		} else {
			invoiceFreq = getDefaultInvoiceFrequency(Transaction.getConnection(),
					custAct.getCustomer().getID());
		}

		if (invoiceFreq != null) {
			stmt.setLong(idx++, invoiceFreq.getID());
		} else {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}

		stmt.setString(idx++, custAct.isSeparateInvoice() ? "Y" : "N");
		stmt.setString(idx++, custAct.isIncludeNotActivityRelCharges() ? "Y" : "N");

		if (custAct.getFromDateInAdvance() == null) {
			stmt.setNull(idx++, java.sql.Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getFromDateInAdvance());
		}

		if (custAct.getToDateInAdvance() == null) {
			stmt.setNull(idx++, java.sql.Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getToDateInAdvance());
		}

		if (custAct.getSalesEmployee1() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(idx++, custAct.getSalesEmployee1().getID());
		}

		if (custAct.getSalesEmployee2() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(idx++, custAct.getSalesEmployee2().getID());
		}

		stmt.setString(idx++, custAct.getActivityReference());

		if (custAct.getInternalProcessingBU() != null) {
			stmt.setLong(idx++, custAct.getInternalProcessingBU().getID());
		} else {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		}

		stmt.setString(idx++, custAct.isAllowAllInternalBU() ? "Y" : "N");

		// The WHERE parameters come last, in STORE's order: activity, customer, process BU.
		stmt.setLong(idx++, custAct.getActivity().getID());
		stmt.setLong(idx++, custAct.getCustomer().getID());
		stmt.setLong(idx++, custAct.getProcessBusinessUnit().getID());
		int rows = stmt.executeUpdate();

		// If no row matched the key, a not-found error is raised with vendor code 1403, the same
		// code loadInfo uses.
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerActivities obj)
			throws Exception {
		ResultSet rs = null;

		try {

			CustomerActivities customerActivity = (CustomerActivities)obj;
	
			// Set the where clause in order to perform the query	    
			int idx = 1;
	    	stmt.setLong(idx++, customerActivity.getCustomer().getID());
	      	stmt.setLong(idx++, customerActivity.getActivity().getID());
	      	stmt.setLong(idx++, customerActivity.getProcessBusinessUnit().getID());
	
			// Execute the query
			rs = stmt.executeQuery();
	
			// idx is 4 at this point, after the three key binds. It is reused as the column index,
			// which skips the three key columns at the start of LOAD.
			if (!rs.next()) {
				//The record was not found
	        	throw new SQLException("", "", 1403);
			}
	
			// Get the values from the database		  
			BusinessUnit invoiceBusinessUnit = new BusinessUnit(rs.getLong(idx++));	
			customerActivity.setInvoiceBusinessUnit(invoiceBusinessUnit);
			customerActivity.setSystemUserID(rs.getLong(idx++));
			customerActivity.setTimestamp(rs.getTimestamp(idx++));  
	        customerActivity.setCutOffDate(rs.getDate(idx++));  
	        customerActivity.setFinalInvoiceCreated("Y".equals(rs.getString(idx++)));
	        
	        // getLong returns 0 for SQL NULL, so wasNull is used to tell a missing frequency from
	        // ID 0. The same applies to the employees and the internal BU below.
	        long idInvoiceFrequency = rs.getLong(idx++);
	        customerActivity.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(idInvoiceFrequency));
	        
	        customerActivity.setSeparateInvoice("Y".equals(rs.getString(idx++)));
	        
	        customerActivity.setIncludeNotActivityRelCharges("Y".equals(rs.getString(idx++)));
	
	        customerActivity.setFromDateInAdvance(rs.getDate(idx++));  
	        customerActivity.setToDateInAdvance(rs.getDate(idx++)); 
	        
	        long emplId = rs.getLong(idx++);	 
	        customerActivity.setSalesEmployee1(rs.wasNull() ? null : new Employee(emplId));
	        
	        emplId = rs.getLong(idx++);	 
	        customerActivity.setSalesEmployee2(rs.wasNull() ? null : new Employee(emplId));
	
	        customerActivity.setActivityReference(rs.getString(idx++));  
	        
	        long internalProcessBU = rs.getLong(idx++);
	        if (rs.wasNull()) {
	            customerActivity.setInternalProcessingBU(null);
	        }
	        else {
	        	customerActivity.setInternalProcessingBU(new BusinessUnit(internalProcessBU));
	        }
	   
			customerActivity.setAllowAllInternalBU("Y".equals(rs.getString(idx++)));
		}
		finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Loads the referenced objects. The four mandatory references are loaded without a null check;
	 * the optional ones are loaded only when present.
	 */
	@Override
	public void loadDetails(CustomerActivities obj)
          throws ServerArchipelException
    {
		CustomerActivities customerActivity = (CustomerActivities)obj;
		
		genericLoadInfo(customerActivity.getActivity());
		genericLoadInfo(customerActivity.getCustomer());
		genericLoadInfo(customerActivity.getProcessBusinessUnit());
		genericLoadInfo(customerActivity.getInvoiceBusinessUnit());
		
		if (customerActivity.getSalesEmployee1() != null) {
			genericLoadInfo(customerActivity.getSalesEmployee1());
		}
		if (customerActivity.getSalesEmployee2() != null) {
			genericLoadInfo(customerActivity.getSalesEmployee2());
		}
		if (customerActivity.getInternalProcessingBU() != null) {
			genericLoadInfo(customerActivity.getInternalProcessingBU());
		}
    }
	
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException {
	    return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, null);
	}
	
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices) throws ServerArchipelException {
	    return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, -1);
	}

	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices, long invoiceHeaderID) throws ServerArchipelException {
	    return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, invoiceHeaderID, -1);
	}

	/**
	 * The parameter name frecuencyId is used as it stands. A value of 0 or less means no frequency
	 * filter.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices, long invoiceHeaderID, long frecuencyId) throws ServerArchipelException {
	    return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, invoiceHeaderID, frecuencyId, false);
	}

	/**
	 * Builds the criteria for getCollection. The IDs for invoice header and frequency are applied
	 * only when greater than 0, and separateInvoices only when not null, so the overloads above
	 * pass -1 or null to disable each filter.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices, long invoiceHeaderID, long frecuencyId, boolean orderByCutOffDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("customer_id", 1, Long.valueOf(customerID), 9);
		sc.addCondition("invoicebusinessunit", 1, Long.valueOf(invoiceBusinessUnitID), 9);
		if (separateInvoices != null) {
			sc.addCondition("separateinvoice", 1, separateInvoices, 9);
		}
		
		if (frecuencyId > 0) {
				sc.addCondition("invoiceperactivity", 1, Long.valueOf(frecuencyId), 9);				
		}
		if (invoiceHeaderID > 0) {
			sc.addCondition("filterPerActivitiesPerInvoice", 1, Long.valueOf(invoiceHeaderID), 9);	
		}
		if (orderByCutOffDate) {
			sc.addCondition("orderByCutOFFDate", 1, Boolean.valueOf(true), 10);	
		}

		return getCollection(sc);
    }
	
}
