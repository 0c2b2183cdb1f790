/*
 * Maps customer-activity rows between the CUSTOMERACTIVITIES table and CustomerActivities objects,
 * and answers many lookups on that table; each row is keyed by customer, activity and processing
 * business unit. The constructor defines the insert, update, delete and load statements, and
 * create, store, removeCustomerActivities and loadInfo bind their placeholders in exactly that
 * column order. The hooks that run around create and store, together with the removal path, move
 * the customer's INCLUDENOTACTIVITYRELCHARGES = 'Y' flag so that one chosen row carries it. The
 * other methods each prepare a statement on the current transaction's connection. They resolve
 * processing, internal or invoicing business units, cut-off dates and invoice frequencies, send
 * any exception to ExceptionHandlerServer and fall back to -1, 0, null, false or an empty list.
 * The collaborator fields supply module flags, stored workstations and internal-unit rules.
 */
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
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Activity;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import java.util.Collections;
import java.util.List;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.time.LocalDate;
import obvatia.dto.DTONumberBoolean;
import java.sql.Types;
import obvatia.util.ABSStringUtils;
import java.util.Iterator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.StatusQuoHeader;

/**
 * Persistence delegate for CustomerActivities. The overrides plug the table's statements, the bind
 * code and the result mapping into the PersistenceDelegate base, and the public helpers add
 * queries and bulk updates on the same table.
 */
@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> {

	/**
	 * Used only by getProcessBUForProduct, to reload the session's workstation by its code so that
	 * the workstation's business unit can be read.
	 */
	private PDWorkstation pdWorkstation; 
	/**
	 * Supplies the default internal processing unit when a new row is created with the
	 * INTERNALCALC module active and no internal unit set.
	 */
	private PDInternalBUActivities pdInternalBUActivities;
	/**
	 * Source of the module flags (INTERNALCALC, INVOICEPERACTIVITY, BATCHJOB) and of the
	 * CHECKINVOICEBUSINESSUNIT setting that change how rows are created, stored and queried.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Fills each row's plant-department list in getCollection, but only when both INTERNALCALC and
	 * BATCHJOB are active.
	 */
	private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	/**
	 * Asked by addNotDefinedCustActiv whether a processing unit supports the new activity before a
	 * row is copied to it.
	 */
	private PDBusinessUnitActivities pdBusinessUnitActivities;

	/**
	 * The column order in each statement fixes the bind and read order used elsewhere. CREATE
	 * lists 18 columns and asks getParams for 18 placeholders. STORE sets 15 columns and then
	 * takes the key in the order activity, customer, processing unit. REMOVE and LOAD take the key
	 * in the order customer, activity, processing unit.
	 */
	public PDCustomerActivities() {
		// Define the persistence statements and their parameters
		CREATE = "insert into CUSTOMERACTIVITIES (customer_id, activity_id, invoicebusinessunit_id, processbusinessunit_id, systemuser_id, timestamp " + "\t, cutoffdate, finalinvoicecreated" +
				" , invoicefrequency_id, separateinvoice, includenotactivityrelcharges, fromdateinadvance, todateinadvance " +
				" , SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, ACTIVITYREFERENCE, internalprocessingbu_id, allowallinternalbu ) "
				+ "values (" + getParams(18) + ")";
		
        // Fifteen SET columns come before the three key columns, so store must bind the data
        // fields first and the key last. The key order here (activity, customer, unit) differs
        // from REMOVE and LOAD.
        STORE = "update CUSTOMERACTIVITIES set invoicebusinessunit_id = ?, systemuser_id = ?, " +
        				"\ttimestamp = ?, cutoffdate = ?, finalinvoicecreated = ?, invoicefrequency_id = ? " +
        				", separateinvoice = ? " + 
        				",   includenotactivityrelcharges = ? " + 
        				",  fromdateinadvance = ? " + 
        				",  todateinadvance = ?, SALESEMPLOYEE1_ID = ?, SALESEMPLOYEE2_ID = ?, ACTIVITYREFERENCE = ?  , " +
	    				"internalprocessingbu_id = ? , allowallinternalbu = ?  where activity_id = ? and customer_id = ? and processbusinessunit_id = ? ";
        
        // Deletes one row by its full composite key. removeCustomerActivities binds customer,
        // activity and processing unit as parameters 1 to 3.
        REMOVE = "delete from CUSTOMERACTIVITIES where customer_id = ? and activity_id = ? and processbusinessunit_id = ? "; 

    // The three key columns come first in the select list. loadInfo reads from column 4 onward,
    // because its index already stands at 4 after it has bound the three key parameters.
    LOAD = "select customer_id, activity_id, processbusinessunit_id, invoicebusinessunit_id, systemuser_id, timestamp " + "\t, cutoffdate, finalinvoicecreated" +
        	" , invoicefrequency_id, separateinvoice, includenotactivityrelcharges, fromdateinadvance, todateinadvance" +
        	" , SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, ACTIVITYREFERENCE, internalprocessingbu_id, allowallinternalbu" 
    		+ " from CUSTOMERACTIVITIES where customer_id = ? and " +
        					"activity_id = ? and processbusinessunit_id = ? "; 
	}

    /**
     * Runs before a new row is inserted. It fills in a default internal processing unit if one is
     * needed, then settles the INCLUDENOTACTIVITYRELCHARGES flag against the customer's existing
     * rows, so that the create bind step writes the final flag value.
     */
    @Override
    protected void actionsBeforeCreatePO(CustomerActivities obj)
    		throws ServerArchipelException {
    	// The internal-unit default applies only when the INTERNALCALC module is licensed. Without
    	// it, a null internal unit stays null and create binds SQL NULL.
    	boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    	
    	CustomerActivities custAct = obj;
    	
    	if (hasINTERNALCALC) {
    		// An internal unit the caller has already chosen is kept. Only a missing one is looked
    		// up, from the activity id and the processing unit.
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
        // Counts the customer's rows that are already flagged. -1 is given as the default value,
        // so a count that cannot be read falls to -1, matches neither branch below, and leaves
        // both the other rows and the new row's flag as they were.
        int nrRows = ABSNumberUtils.toInt(selectOneColumnGeneric(sql), -1);
		
        if (nrRows == 0) {
        	//only if there are no records with IncludeNotActivityRelCharges = Y, then mark as Y the new record
        	custAct.setIncludeNotActivityRelCharges(true);
        	// Returning here skips the clearing block. With no flagged row there is nothing to
        	// clear, and the new row becomes the customer's only flagged row.
        	return;
	    }
        	
       
		try {	 
			
	        // There are already flagged rows. They are cleared only when the new row asks for the
	        // flag itself; otherwise the existing flag stays where it is and the new row is
	        // inserted with 'N'.
	        if (nrRows > 0) {
	        	if (custAct.isIncludeNotActivityRelCharges()) {
		        	//other records already have IncludeNotActivityRelCharges = Y, so update all of them to IncludeNotActivityRelCharges = N
		        	sql = "UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'N' WHERE CUSTOMER_ID = ? ";
					
	                stmt = con.prepareStatement(sql);
	    	        
	                // Clears the flag on every row of the customer, whatever its activity or
	                // processing unit, so that after the insert the new row is the only flagged
	                // one.
	                stmt.setLong(1, custAct.getCustomer().getID());
	                 		                
	                stmt.executeUpdate();
	                stmt.close();
	                
	                //and leave the new one with IncludeNotActivityRelCharges = Y
	                custAct.setIncludeNotActivityRelCharges(true);
	                
	        	}
	        }
	        
		} catch (Exception e) {
			// A failed clear is passed to the central handler. The flag on the object has not been
			// set yet in that case, because setIncludeNotActivityRelCharges comes after
			// executeUpdate.
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
     	
    }
    
    /**
     * Binds all 18 CREATE columns in declaration order and executes the insert. The returned id
     * stays 0 because the row is identified by its customer, activity and processing unit, not by
     * a generated number.
     */
    @Override
	public long create(PreparedStatement stmt, CustomerActivities obj, long sysUserID) throws Exception {
	
    	CustomerActivities custAct = obj;
		
		long id = 0;
		
	    int idx = 1;
	    // The four business keys come first: customer, activity, invoicing unit and processing
	    // unit. All four objects must be non-null, because getID is called on each without a
	    // check.
	    stmt.setLong(idx++, custAct.getCustomer().getID());
	    stmt.setLong(idx++, custAct.getActivity().getID());
	    stmt.setLong(idx++, custAct.getInvoiceBusinessUnit().getID());
	    stmt.setLong(idx++, custAct.getProcessBusinessUnit().getID());
	    stmt.setLong(idx++, sysUserID);
	    // The audit timestamp is taken from the application server's clock at bind time, not from
	    // the database.
	    stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	    
	    // A missing cut-off date is stored as SQL NULL of type DATE rather than skipped, so the
	    // placeholder count still matches the 18 columns.
	    if (custAct.getCutOffDate() == null) {
	    	stmt.setNull(idx++, java.sql.Types.DATE); 
	    }
	    else {
	    	stmt.setDate(idx++, custAct.getCutOffDate()); 
	    }
	    
	    // Booleans are stored as the characters 'Y' and 'N'. loadInfo and getCollection turn them
	    // back with "Y".equals, so any other stored value reads as false.
	    stmt.setString(idx++, custAct.isFinalInvoiceCreated() ? "Y" : "N");
	    
		// If the caller gave no invoice frequency, the customer's default is used;
		// getDefaultInvoiceFrequency may replace it with a plant default. If even that gives
		// nothing, the column is NULL.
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

	    // Either sales employee may be absent. Absent ones become NUMERIC NULL so that the next
	    // placeholder index stays aligned.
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

	    // The 18th and last placeholder. idx is not incremented here because no parameter follows.
	    stmt.setString(idx, custAct.isAllowAllInternalBU() ? "Y" : "N"); 
		
		
	    stmt.execute();

		return id;
	}

    
    /**
     * Runs before an update. If the row being stored carries the flag, the flag is cleared on all
     * of the customer's rows. store binds the object's own flag, so when it runs after this
     * clearing, only the stored row ends up with 'Y'.
     */
    @Override
    protected void actionsBeforeStorePO(CustomerActivities obj)
    		throws ServerArchipelException {
    	
    	CustomerActivities custAct = obj;
    	
    	// A row stored without the flag leaves the other rows untouched, so the customer's
    	// existing flagged row, if any, keeps its flag.
    	if (custAct.isIncludeNotActivityRelCharges()) {
	        Connection con = Transaction.getConnection();
	    	PreparedStatement stmt = null;

			try {	 
	        	//clear the Y in IncludeNotActivityRelCharges field 
	        
	        	String sqlStatement = "UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'N' WHERE CUSTOMER_ID = ? ";
						
	            stmt = con.prepareStatement(sqlStatement);
		        
	            // Filters by customer only, so the stored row's own database copy is cleared too;
	            // store then writes 'Y' back for it.
	            stmt.setLong(1, custAct.getCustomer().getID());
                	                		                
	            stmt.executeUpdate();
	                
		    } catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				// After a failed clear the hook stops; the finally block still closes the
				// statement.
				return;
		    } finally{
				DbUtils.close(stmt);
			}
    	}
		
    }  
	
	/**
	 * Binds the 15 SET values and the 3 key values of STORE and runs the update. A zero row count
	 * means that no row has this key.
	 */
	@Override
	public void store(PreparedStatement stmt, CustomerActivities obj, long sysUserID)
			throws Exception {
		// With the INVOICEPERACTIVITY module and a customer that splits invoices per activity, the
		// row keeps its own frequency. Otherwise the frequency is reset to the customer or plant
		// default on every store.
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
		// Example: with the module present and splitting on, a row with frequency 4 keeps 4, or
		// NULL if the object has none. With splitting off, the same row gets whatever
		// getDefaultInvoiceFrequency returns, whatever the object holds.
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

		// The key is bound in STORE's WHERE order, which is activity, then customer, then
		// processing unit; that is not the order used by REMOVE and LOAD.
		stmt.setLong(idx++, custAct.getActivity().getID());
		stmt.setLong(idx++, custAct.getCustomer().getID());
		stmt.setLong(idx++, custAct.getProcessBusinessUnit().getID());
		int rows = stmt.executeUpdate();

		// A missing row raises the same not-found SQLException that loadInfo throws, rather than
		// updating nothing without notice.
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Runs the LOAD statement for the key already set on the object and copies columns 4 to 18
	 * into it. Customer, activity and processing unit must be set beforehand.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerActivities obj)
			throws Exception {
		ResultSet rs = null;

		try {

			CustomerActivities customerActivity = obj;
	
			// Set the where clause in order to perform the query	    
			int idx = 1;
	    	// After these three binds idx is 4. The same variable then serves as the column index,
	    	// so reading starts at column 4, invoicebusinessunit_id, and skips the three key
	    	// columns that the caller already knows.
	    	stmt.setLong(idx++, customerActivity.getCustomer().getID());
	      	stmt.setLong(idx++, customerActivity.getActivity().getID());
	      	stmt.setLong(idx++, customerActivity.getProcessBusinessUnit().getID());
	
			// Execute the query
			rs = stmt.executeQuery();
	
			// A missing key is reported as an SQLException rather than as an empty object, so
			// callers cannot mistake an empty object for a loaded one.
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
	        
	        // getLong returns 0 for SQL NULL, so wasNull is checked straight after it; this tells
	        // a real frequency apart from no frequency, which becomes null.
	        long idInvoiceFrequency = rs.getLong(idx++);
	        customerActivity.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(idInvoiceFrequency));
	        
	        customerActivity.setSeparateInvoice("Y".equals(rs.getString(idx++)));
	        
	        customerActivity.setIncludeNotActivityRelCharges("Y".equals(rs.getString(idx++)));
	
	        customerActivity.setFromDateInAdvance(rs.getDate(idx++));  
	        customerActivity.setToDateInAdvance(rs.getDate(idx++)); 
	        
	        // The same variable is reused for both employees. wasNull refers to the most recent
	        // getLong, so each check must come right after its own read.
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
	   
			// Column 18; the index has gone through every LOAD column once, in the constructor's
			// order.
			customerActivity.setAllowAllInternalBU("Y".equals(rs.getString(idx++)));
		}
		finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Fills the referenced objects, which until now hold only ids. Activity, customer, processing
	 * unit and invoicing unit are loaded unconditionally, so they must be non-null; the sales
	 * employees and the internal unit are loaded only when present.
	 */
	@Override
	public void loadDetails(CustomerActivities obj)
          throws ServerArchipelException
    {
		CustomerActivities customerActivity = obj;
		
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
	
	/**
	 * Convenience entry point: no separate-invoice filter, no invoice-header filter, no frequency
	 * filter and the default ordering.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException {
	    return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, null);
	}
	
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices) throws ServerArchipelException {
	    return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, -1);
	}

	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices, long invoiceHeaderID) throws ServerArchipelException {
	    return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, invoiceHeaderID, -1);
	}

	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices, long invoiceHeaderID, long frecuencyId) throws ServerArchipelException {
	    return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, invoiceHeaderID, frecuencyId, false);
	}

	/**
	 * Turns the arguments into SelectionCriteria conditions that getCollection understands.
	 * Customer, invoicing unit and the optional separate-invoice value map to real columns through
	 * getDBColumnByProperty. The frequency, invoice-header and ordering options are passed under
	 * special names that getCollection removes and applies itself.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices, long invoiceHeaderID, long frecuencyId, boolean orderByCutOffDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("customer_id", 1, Long.valueOf(customerID), 9);
		sc.addCondition("invoicebusinessunit", 1, Long.valueOf(invoiceBusinessUnitID), 9);
		// A null Boolean means both separate and combined rows are returned; only a non-null value
		// adds the condition.
		if (separateInvoices != null) {
			sc.addCondition("separateinvoice", 1, separateInvoices, 9);
		}
		
		// Only a positive frequency id filters. The -1 passed by the shorter overloads, or 0,
		// leaves frequency unconstrained.
		if (frecuencyId > 0) {
				sc.addCondition("invoiceperactivity", 1, Long.valueOf(frecuencyId), 9);				
		}
		// Only a positive invoice-header id adds the filter by activities per invoice.
		if (invoiceHeaderID > 0) {
			sc.addCondition("filterPerActivitiesPerInvoice", 1, Long.valueOf(invoiceHeaderID), 9);	
		}
		if (orderByCutOffDate) {
			sc.addCondition("orderByCutOFFDate", 1, Boolean.valueOf(true), 10);	
		}

		return getCollection(sc);
    }
    
    
    
    /**
     * Pulls the special conditions out of the criteria, builds a joined query over the customer
     * activities, their units and their sales employees, adds the remaining criteria as bound
     * WHERE conditions and maps each row into a fully populated CustomerActivities.
     */
    @Override
    public ArrayList<CustomerActivities> getCollection(SelectionCriteria sc)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerActivities> al = null;

        try
        {
            long filterFrecuencyId = -1;
            long filterPerActivitiesPerInvoiceID = -1;
            
            boolean orderByCutOffDate = false;
            SelectionCriteria.ConditionObject co = null;
            if (sc != null)
            {
                // Get the value for filter by invoice
                co = sc.getConditionForField("filterPerActivitiesPerInvoice");

                if (co != null)
                {
                    filterPerActivitiesPerInvoiceID = (co.getValue() != null ? ((Long)co.getValue()).longValue() : -1);
                    // Removed so that only mapped properties reach getSQLWhere.
                    // getDBColumnByProperty has no entry for this name and throws
                    // IllegalArgumentException for any name it does not list.
                    sc.removeCondition(co);
                }

                // Get the value for filter by frecuency
                co = sc.getConditionForField("invoiceperactivity");

                if (co != null)
                {
                    filterFrecuencyId = (co.getValue() != null ? ((Long)co.getValue()).longValue() : -1);
                    sc.removeCondition(co);
                }
                
                // Get the value for orderByCutOFFDate
                co = sc.getConditionForField("orderByCutOFFDate");

                if (co != null)
                {
                    // Any non-null true value switches to ordering by cut-off date only; a null or
                    // false value keeps the default ordering.
                    orderByCutOffDate = (co.getValue() != null && ((Boolean)co.getValue()).booleanValue() ? true : false);
                    sc.removeCondition(co);
                }                
            }
            
            
            // B is the processing unit and C the invoicing unit, both inner-joined, so a row whose
            // unit is missing from BUSINESSUNIT drops out. The employees and the internal unit are
            // outer-joined, so their absence only gives NULL columns.
            String sqlStatement = 
                        "select A.CUSTOMER_ID, " + 
                        "       A.ACTIVITY_ID, " +
                        "       A.PROCESSBUSINESSUNIT_ID, " +
                        "       B.CODE, " +
                        "       B.DESCRIPTION, " +
                        "       A.INVOICEBUSINESSUNIT_ID, " +
                        "       C.CODE, " +
                        "       C.DESCRIPTION, " +
                        "       A.SYSTEMUSER_ID, " +
                        "       A.TIMESTAMP, " +
                        "       A.CUTOFFDATE, " +
                        "       A.FINALINVOICECREATED, " + 
                        "       A.INVOICEFREQUENCY_ID, " +  
                        "       A.SEPARATEINVOICE, " +
                        "       A.INCLUDENOTACTIVITYRELCHARGES, " +
                        "       A.FROMDATEINADVANCE, " +
                        "       A.TODATEINADVANCE, " +
                        // One sales employee
                        "       A.SALESEMPLOYEE1_ID, " + 
                        "       E1.EMPLOYEENUMBER, " +  
                        "       E1.NAME, " +  
                        // Other sales employee                        
                        "       A.SALESEMPLOYEE2_ID, " + 
                        "       E2.EMPLOYEENUMBER, " +
                        "       E2.NAME, " +
                        "       A.ACTIVITYREFERENCE, " +  
                        "       A.INTERNALPROCESSINGBU_ID, " + 
                        "       D.CODE, " + 
                        "       D.DESCRIPTION, " + 
                        "       A.ALLOWALLINTERNALBU" +
                        " from CUSTOMERACTIVITIES A " +
                        "     left outer join employee e1 on a.salesemployee1_id = e1.employee_id " +
                        "     left outer join employee e2 on a.salesemployee2_id = e2.employee_id " + 
                        "     left outer join BUSINESSUNIT D on A.INTERNALPROCESSINGBU_ID = D.BUSINESSUNIT_ID " + 
                        "     , BUSINESSUNIT B, BUSINESSUNIT C" +                        
                        " where A.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID" +
                        " and A.INVOICEBUSINESSUNIT_ID = C.BUSINESSUNIT_ID ";

            
            // In case we need to filter by activity per invoice.
            if (filterPerActivitiesPerInvoiceID > 0)
            {
            	// If the customer does not split invoices per activity, all its activities are kept.
                sqlStatement += " AND (" + 
                                "   (select cu.splitinvoicesperactivity from customer cu where cu.customer_id = a.customer_id)" +
                	            " = 'N' " +
                	            "    OR " +
                	            "  ( EXISTS (SELECT 1 FROM ACTIVITYPERINVOICE API \n " +
							    "                  WHERE API.INVOICEHEADER_ID = " + filterPerActivitiesPerInvoiceID + " AND \n " +
							    "                        API.ACTIVITY_ID = A.ACTIVITY_ID)" +
								"   )  " +
	                            ")";

            }
                
            // Filter by invoice frequency only when it is greater than 0
            if (filterFrecuencyId > 0)
            {
                // The frequency id is added to the SQL text directly rather than as a bind
                // variable, so doBindVariables only has to handle the placeholders that come from
                // getSQLWhere.
                sqlStatement += " AND (A.INVOICEFREQUENCY_ID = " + filterFrecuencyId + ")";
            }
                
            
            // Get the where clause based on the selection criteria
            String sqlWhere = getSQLWhere(sc);
            // The base query ends with a space, so the criteria are joined with a leading "and ".
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat("and " + sqlWhere);

            // By default the flagged row comes first, because 'Y' sorts after 'N' in descending
            // order, then the earliest cut-off and the processing-unit code. getDefaultCutOffDate
            // relies on the first row of this ordering.
            sqlStatement = ( orderByCutOffDate == false ? sqlStatement.concat("order by A.INCLUDENOTACTIVITYRELCHARGES desc, A.CUTOFFDATE asc, B.CODE asc") :
                                                           sqlStatement.concat("order by A.CUTOFFDATE asc") );
            
            // We prepare the statement
            stmt = con.prepareStatement(sqlStatement);

            // We apply the bind variables when defined in the criteria
            if (sqlWhere != null)
                doBindVariables(stmt, sc);

            rs = stmt.executeQuery();
            // The driver's fetch size is used only as an initial capacity hint for the list.
            al = new ArrayList<CustomerActivities>(rs.getFetchSize());
                
            while (rs.next())
            {
                // The index restarts for each row and walks the 28 selected columns in order.
                // Every branch below has to advance it by exactly the number of columns it would
                // have read.
                int idx = 1;

                long id = rs.getLong(idx++);
                
                CustomerActivities custAct = new CustomerActivities();

                Customer cust = new Customer(id);
                // The customer and the activity are loaded separately for each row, which costs
                // extra queries per row; the units instead take their code and description from
                // the joined columns.
                genericLoadInfo(cust);
                custAct.setCustomer(cust);

                Activity activity = new Activity();
                activity.setID(rs.getLong(idx++));
                genericLoad(activity);
                custAct.setActivity(activity);

                BusinessUnit processedBU = new BusinessUnit();
                processedBU.setID(rs.getLong(idx++));
                processedBU.setCode(rs.getString(idx++));
                processedBU.setDescription(rs.getString(idx++));
                custAct.setProcessBusinessUnit(processedBU);

                BusinessUnit invoicedBU = new BusinessUnit();
                invoicedBU.setID(rs.getLong(idx++));
                invoicedBU.setCode(rs.getString(idx++));
                invoicedBU.setDescription(rs.getString(idx++));
                custAct.setInvoiceBusinessUnit(invoicedBU);

                custAct.setSystemUserID(rs.getLong(idx++));

                custAct.setTimestamp(rs.getTimestamp(idx++));

                custAct.setCutOffDate(rs.getDate(idx++));
                custAct.setFinalInvoiceCreated("Y".equals(rs.getString(idx++)));

                long idInvoiceFrequency = rs.getLong(idx++);
                custAct.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(idInvoiceFrequency));

                //////// END INVOICE FREQUENCY //////////////////

                custAct.setSeparateInvoice("Y".equals(rs.getString(idx++)));
                custAct.setIncludeNotActivityRelCharges("Y".equals(rs.getString(idx++)));
                custAct.setFromDateInAdvance(rs.getDate(idx++));
                custAct.setToDateInAdvance(rs.getDate(idx++));

                ////// Load the Sales Employee 1 //////////////////////
                long emplId = rs.getLong(idx++);
                // Column 18. If the employee id is NULL, the two joined employee columns are
                // skipped without reading, so idx moves from 19 to 21 and lands on
                // SALESEMPLOYEE2_ID.
                custAct.setSalesEmployee1(rs.wasNull()?null:new Employee(emplId));

                if(custAct.getSalesEmployee1() != null)
                {
                    custAct.getSalesEmployee1().setEmployeeNumber(rs.getLong(idx++));
                    custAct.getSalesEmployee1().setName(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                }
                
                
                ////// Load the Sales Employee 2 //////////////////////
                emplId = rs.getLong(idx++);
                // Column 21, handled the same way. With no second employee, idx jumps from 22 to
                // 24, ACTIVITYREFERENCE.
                custAct.setSalesEmployee2(rs.wasNull()?null:new Employee(emplId));

                if(custAct.getSalesEmployee2() != null)
                {
                    custAct.getSalesEmployee2().setEmployeeNumber(rs.getLong(idx++));
                    custAct.getSalesEmployee2().setName(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                }
                
                custAct.setActivityReference(rs.getString(idx++));
                
                
                // Column 25. A NULL internal unit skips D.CODE and D.DESCRIPTION, so idx reaches
                // 28 for ALLOWALLINTERNALBU in either branch.
                long internalProcessingBUID = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    BusinessUnit internalProcessingBU = new BusinessUnit(internalProcessingBUID);
                 
                    internalProcessingBU.setCode(rs.getString(idx++));
                    internalProcessingBU.setDescription(rs.getString(idx++));
                   
                    custAct.setInternalProcessingBU(internalProcessingBU);
                }
                else
                {
                    idx++;
                    idx++;
                }

                custAct.setAllowAllInternalBU("Y".equals(rs.getString(idx++)));
                
                // Plant departments are attached only when both modules are active. The check runs
                // again for every row, and each attached list costs one more lookup.
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && 
                		systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB))
                {
                	custAct.setPlantDeptList(pdPlantDeptPerCustAct.getPlantDepartmentsPerCustAct(custAct));
                }				

                al.add(custAct);
                
            }
        }
        catch (Exception e)
        {
            // After an error the list returned may be null, if the failure came before the query
            // ran, or partly filled with the rows read so far.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }






	/**
	 * Remove the selected object(s).
	 * 
     * @param id
     * @param activity_id
     * @param processbusinessunit_id
	 * @throws ServerArchipelException
	 */
	public void removeCustomerActivities(long id, long activity_id, long processbusinessunit_id) throws ServerArchipelException
	{
        // The flag is read before the delete, because once the row is gone there is nothing left
        // to tell whether it carried the charges that are not related to an activity.
        boolean doActionsAfterRemove = isPreviousIncludeNotactivityRelCharges(id, activity_id, processbusinessunit_id);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try
		{
			stmt = con.prepareStatement(REMOVE);

            stmt.setLong(1, id);
            stmt.setLong(2, activity_id);
            stmt.setLong(3, processbusinessunit_id);
			
			int rows = stmt.executeUpdate();
			// Deleting nothing is treated as not found, and the flag is not handed on.
			if (rows == 0)
				throw new SQLException("", "", 1403);
            
			// The removed row held the flag, so another row of the same customer and processing
			// unit takes it over.
			if (doActionsAfterRemove)
			    actionsAfterRemovePO(id, processbusinessunit_id);
			
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}






    /**
     * @param id
     * @param activity_id
     * @param processbusinessunit_id
     * @return
     * @throws ServerArchipelException
     */
    public boolean isPreviousIncludeNotactivityRelCharges(long id, long activity_id, long processbusinessunit_id) throws ServerArchipelException
    {
        // The three ids are written into the SQL text. Any result other than exactly "Y",
        // including no row, counts as not flagged.
        String sql = 
		            " SELECT INCLUDENOTACTIVITYRELCHARGES " + 
		            " FROM CUSTOMERACTIVITIES " + 
		            " WHERE CUSTOMER_ID = " + id + 
		            " AND ACTIVITY_ID = " + activity_id + 
		            " AND PROCESSBUSINESSUNIT_ID = " + processbusinessunit_id;	
        
        return ("Y".equals( selectOneColumnGeneric(sql) ));
    }



    
    
    
    /**
     * @param id
     * @param processbusinessunit_id
     * @throws ServerArchipelException
     */
    public void actionsAfterRemovePO(long id, long processbusinessunit_id) throws ServerArchipelException
    {
        // Gives the flag to the customer's remaining row with the highest activity id within the
        // given processing unit. Example: if activities 12 and 30 remain there, the row for 30
        // becomes 'Y'. If no row remains in that unit, MAX is NULL, nothing matches, and the
        // customer is left with no flagged row.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try
        {
            String sqlStatement = 
                        " UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'Y'" +
                        "  WHERE CUSTOMER_ID = ? " +
                        "  AND PROCESSBUSINESSUNIT_ID = ? " +
                        "  AND ACTIVITY_ID = ( SELECT MAX(CA.ACTIVITY_ID) " +
                        "  FROM CUSTOMERACTIVITIES CA " +
                        "  WHERE CA.CUSTOMER_ID = ? " + 
                        "  AND CA.PROCESSBUSINESSUNIT_ID =? )";

            stmt = con.prepareStatement(sqlStatement);

            // The customer and unit ids are bound twice: once for the outer update and once for
            // the MAX subquery.
            stmt.setLong(1, id);
            stmt.setLong(2, processbusinessunit_id);
            stmt.setLong(3, id);
            stmt.setLong(4, processbusinessunit_id);

            int rows = stmt.executeUpdate();

            logger.debug("UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'Y' for " + rows + " rows");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }



    
    
    
    @Override
    public String getDBColumnByProperty(String property) 
    {
        // Maps the property names used in SelectionCriteria to the aliased columns of the
        // getCollection query, so it is only valid for SQL that defines the A, E1 and E2 aliases.
        // Most names are lowercase, but the sales-employee names must be given in uppercase.
        if ("customer_id".equals(property))
            return "A.CUSTOMER_ID";
        else if ("activity_id".equals(property))
            return "A.ACTIVITY_ID";        
        else if ("processbusinessunit".equals(property))
            return "A.PROCESSBUSINESSUNIT_ID";
        else if ("invoicebusinessunit".equals(property))
            return "A.INVOICEBUSINESSUNIT_ID";
        else if (property.equals("cutoffdate"))
            return "A.CUTOFFDATE";
        else if (property.equals("finalinvoicecreated"))
            return "A.FINALINVOICECREATED";
        else if (property.equals("invoicefrequency_id"))
            return "A.INVOICEFREQUENCY_ID";  
        else if (property.equals("separateinvoice"))
            return "A.SEPARATEINVOICE"; 
        else if (property.equals("includenotactivityrelcharges"))
            return "A.INCLUDENOTACTIVITYRELCHARGES"; 
        else if (property.equals("includenotactivityrelcharges"))
            return "A.INCLUDENOTACTIVITYRELCHARGES"; 
        else if (property.equals("fromdateinadvance"))
            return "A.FROMDATEINADVANCE"; 
        else if (property.equals("todateinadvance"))
            return "A.TODATEINADVANCE"; 
        else if (property.equals("SALESEMPLOYEE1_ID"))
            return "A.SALESEMPLOYEE1_ID"; 
        else if (property.equals("SALESEMPLOYEE1_NUMBER"))
            return "E1.EMPLOYEENUMBER"; 
        else if (property.equals("SALESEMPLOYEE1_NAME"))
            return "E1.NAME"; 
        else if (property.equals("SALESEMPLOYEE2_ID"))
            return "A.SALESEMPLOYEE2_ID"; 
        else if (property.equals("SALESEMPLOYEE2_NUMBER"))
            return "E2.EMPLOYEENUMBER"; 
        else if (property.equals("SALESEMPLOYEE2_NAME"))
            return "E2.NAME"; 
        else         
            throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    
    
    
    
    
    
    /**
     * Loads the first CustomerActivity of a Customer, ordered by activity code.
     *
     * @param customerID
     *            The id of the {@link Customer} object.
     * @return The first {@link CustomerActivities} found, or null if none.
     * @throws ServerArchipelException
     */
    public CustomerActivities getFirstCustomerActivities(long customerID) throws ServerArchipelException
    {
        // Picks the customer's activity whose code sorts first, takes its processing unit from the
        // same row, and fills the rest through the one-argument loadInfo. Returns null when the
        // customer has no rows or when an error occurs.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            // The join with ACTIVITY is needed only to sort by activity code. If the same activity
            // is processed by several units, the first of those rows wins.
            String sqlStatement = "select A.ACTIVITY_ID, A.PROCESSBUSINESSUNIT_ID" + (" from CUSTOMERACTIVITIES A, ACTIVITY B where A.ACTIVITY_ID = B.ACTIVITY_ID AND A.CUSTOMER_ID = ? ORDER BY B.CODE ");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (!rs.next())
                return null;
            
            CustomerActivities customerActivities = new CustomerActivities();

            customerActivities.setCustomer(new Customer(customerID));
            customerActivities.setActivity(new Activity(rs.getLong(1)));
            customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
            
            loadInfo(customerActivities);

            return customerActivities;

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }


    
    
    
    /**
     * Loads the active activities of a customer. 
     *
     * @param customerID The id of the {@link Customer}.
     * @param languages 
     * @return The collection of {@link Activity} found.
     */
    public ArrayList<Activity> getAllActiveActivitiesPerCustomer(long customerID, WebLanguagesDTO languages) throws ServerArchipelException
    {
        // Lists the customer's activities that are active in the ACTIVITY table, each with its
        // code and one description in the web user's language. The language ids are bound before
        // the customer id because the description subselect comes before the WHERE clause in the
        // SQL text.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ArrayList<Activity> al = new ArrayList<Activity>();

        try
        {
        	
            String sqlStatement = 
            			"select A.ACTIVITY_ID, B.CODE, " + 
            				    getCFsDescriptionSubSelectForWeb("A.ACTIVITY_ID", "ACTIVITY") + 
            				    " from CUSTOMERACTIVITIES A, ACTIVITY B" +
            				    " where A.ACTIVITY_ID = B.ACTIVITY_ID " + 
            				    "AND A.CUSTOMER_ID = ? " +
            				    "AND B.ACTIVE='Y' ORDER BY B.CODE ";
            
            stmt = con.prepareStatement(sqlStatement);
            
			// Parameters 1 and 2 belong to the description subselect and parameter 3 to the
			// customer; the order follows where the placeholders appear in the statement.
			stmt.setLong(1, languages.getWebUserLanguageID());
			stmt.setLong(2, languages.getWebUserPlantLanguageID());
            stmt.setLong(3, customerID);
            
            rs = stmt.executeQuery();
            while (rs.next())
            {
                rs.getLong(1);
                Activity activity = new Activity(rs.getLong(1));

                activity.setCode(rs.getString(2));
                
                String description = rs.getString(3);
                // The description is attached with language null, since it was picked by the web
                // languages rather than by a session language.
                activity.addDescription(new DescriptionObject('X', null, description));
                al.add(activity);
            }

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    
    
    
    
    /**
     * Loads the active activities of a list of customers. 
     *
     * @param customerIDs The list of {@link Customer} IDs.
     * @param webLanguagesDTO 
     * @return The collection of {@link Activity} found.
     */
    public List<Activity> getAllActiveActivitiesPerCustomers(List<Long> customerIDs, WebLanguagesDTO webLanguagesDTO) 
    																	throws ServerArchipelException
    {
    	// An empty id list returns at once. Besides saving a query, this avoids building an IN
    	// clause with no placeholders.
    	if (customerIDs == null || customerIDs.isEmpty())
    		return Collections.emptyList();
    	
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        

        try
        {
        	
            // DISTINCT folds an activity shared by several of the customers, or processed by
            // several units, into one entry, provided its description subselect gives the same
            // text.
            String sqlStatement = 
            			"select distinct A.ACTIVITY_ID, B.CODE, " + 
            				    getCFsDescriptionSubSelectForWeb("A.ACTIVITY_ID", "ACTIVITY") + 
            				    "  from CUSTOMERACTIVITIES A, ACTIVITY B" +
            				    " where A.ACTIVITY_ID = B.ACTIVITY_ID " + 
            				    "AND A.CUSTOMER_ID in (" + getParams(customerIDs.size()) + ") " +
            				    "AND B.ACTIVE='Y' ORDER BY B.CODE ";
            
            
    		int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            
			// The two language ids take placeholders 1 and 2, and the customer ids follow from 3
			// in list order.
			stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

			for (Long l:customerIDs)
				stmt.setLong(idx++, l.longValue());
            
            rs = stmt.executeQuery();
            List<Activity> al = new ArrayList<Activity>(rs.getFetchSize());
            while (rs.next())
            {
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                activity.addDescription(new DescriptionObject('X', null, rs.getString(3)));
                al.add(activity);
            }
            
            return al;
		} 
		catch (SQLException e) 
		{
			ExceptionHandlerServer.handle(e);
			// Only SQLException is caught and turned into an empty list; any other exception
			// propagates to the caller.
			return Collections.emptyList();
		} 
		finally 
		{
            DbUtils.close(rs, stmt);
        }
    }

    
    
    
    
    
    
    /**
     * Loads all the activities of a customer. 
     *
     * @param customerID 
     * @return The collection of {@link Activity} found.
     */
    public List<Activity> getAllCustomerActivities(long customerID) throws ServerArchipelException
    {
        // Lists all activities of the customer, active or not, with a description in the session's
        // current language. It returns null, not an empty list, if the query fails.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Activity> al = null;

        try
        {
            String sqlStatement = "select A.ACTIVITY_ID, B.CODE, " + 
                                        getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY") + 
                                        " from CUSTOMERACTIVITIES A, ACTIVITY B" +
                                        " where A.ACTIVITY_ID = B.ACTIVITY_ID " + 
                                        "and A.CUSTOMER_ID = ? " +
                                        "ORDER BY B.CODE ";
            
            stmt = con.prepareStatement(sqlStatement);
            // The non-web description subselect takes one parameter, the session language; the
            // customer id is therefore the second parameter.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, customerID);
            
            rs = stmt.executeQuery();
            al = new ArrayList<Activity>(rs.getFetchSize());
            
            while (rs.next())
            {
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                al.add(activity);
            }
            
            return al;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }


    /**
     * Web variant for several customers without the active filter. customerIDs must not be null,
     * because its size is read while the SQL is built; unlike the active variant, there is no
     * early return for an empty list.
     */
    public List<Activity> getAllCustomerActivitiesForWeb(List<Long> customerIDs, WebLanguagesDTO languages) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         List<Activity> al = new ArrayList<Activity>();

         try {
            String sqlStatement = "select DISTINCT A.ACTIVITY_ID, B.CODE, \n" +
                    getCFsDescriptionSubSelectForWeb("A.ACTIVITY_ID", "ACTIVITY") +
                    " \n" +
                    "from CUSTOMERACTIVITIES A, ACTIVITY B \n" +
                    "where A.ACTIVITY_ID = B.ACTIVITY_ID \n" +
                    "      AND A.CUSTOMER_ID in (" + getParams(customerIDs.size()) + ") \n" +
                    "ORDER BY B.CODE ";
            stmt = con.prepareStatement(sqlStatement);

             int idx = 1;
             stmt.setLong(idx++, languages.getWebUserLanguageID());
             stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
             // Each Long is unboxed as it is bound, from placeholder 3 onward.
             for (long id : customerIDs) {
                 stmt.setLong(idx++, id);
             }
            rs = stmt.executeQuery();

            while (rs.next()) {
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                String description = rs.getString(3);
                activity.addDescription(new DescriptionObject('X',null,description));

                al.add(activity);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Returns one skeleton object per distinct activity and processing unit of the customer whose
     * unit belongs to the plant. Only ids are set: the customer, the activity and the processing
     * unit.
     */
    public List<CustomerActivities> getAllCustomerActivitiesProcessedByPlantId(long customerId, long plantId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CustomerActivities> al = new ArrayList<>();
		try {
			String sqlStatement = "select distinct CA.ACTIVITY_ID, CA.PROCESSBUSINESSUNIT_ID \n " +
					" from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU \n" +
					" where CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n " +
					"  and CA.CUSTOMER_ID = ? \n " +
					"  and BU.PLANT_ID = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			stmt.setLong(2, plantId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				CustomerActivities custAct = new CustomerActivities();
				Customer cust = new Customer(customerId);
				custAct.setCustomer(cust);

				custAct.setActivity(new Activity(rs.getLong(idx++)));
				BusinessUnit processedBU = new BusinessUnit();
				// The index is not incremented here, because column 2 is the last one read.
				processedBU.setID(rs.getLong(idx));
				custAct.setProcessBusinessUnit(processedBU);
				al.add(custAct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After an error the partly filled list is replaced by an empty one, so callers never
			// see a partial result.
			al = new ArrayList<>();
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
    }

    /**
     * Returns the customer's rows where the given unit is either the processing unit or the
     * internal unit, ordered by processing-unit code. Each row carries its units with code,
     * description and plant. The customer is loaded again for every row.
     */
    public List<CustomerActivities> getAllCustomerActivities(long customerID, long currentBUID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         List<CustomerActivities> al = null;

         try {
            // Columns 1 to 5 describe the processing unit and columns 6 to 9 the outer-joined
            // internal unit. The same id is bound twice so that it can match either role.
            String sqlStatement = "select A.ACTIVITY_ID, A.PROCESSBUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, " +
                     "     A.INTERNALPROCESSINGBU_ID, D.CODE, D.DESCRIPTION, D.PLANT_ID " +
                     " from CUSTOMERACTIVITIES A  " +
                     " left outer join BUSINESSUNIT D on A.INTERNALPROCESSINGBU_ID = D.BUSINESSUNIT_ID  " +
                     " , BUSINESSUNIT B where A.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID AND A.CUSTOMER_ID = ? AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INTERNALPROCESSINGBU_ID = ?) ORDER BY B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.setLong(2,currentBUID);
			stmt.setLong(3, currentBUID);
            rs = stmt.executeQuery();

            al = new ArrayList<CustomerActivities>(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                CustomerActivities custAct = new CustomerActivities();
				Customer cust = new Customer(customerID);
                genericLoadInfo(cust);
                custAct.setCustomer(cust);

                Activity activity = new Activity();
                activity.setID(rs.getLong(idx++));
                genericLoad(activity);
                custAct.setActivity(activity);

                BusinessUnit processedBU = new BusinessUnit();
                processedBU.setID(rs.getLong(idx++));
                processedBU.setCode(rs.getString(idx++));
                processedBU.setDescription(rs.getString(idx++));
                custAct.setProcessBusinessUnit(processedBU);
                custAct.getProcessBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));

                // Column 6. When it is NULL, the three remaining internal-unit columns are skipped
                // without reading; no column follows, but the index stays consistent.
                long internalProcessingBUID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    BusinessUnit internalProcessingBU = new BusinessUnit(internalProcessingBUID);
                    internalProcessingBU.setCode(rs.getString(idx++));
                    internalProcessingBU.setDescription(rs.getString(idx++));
                    custAct.setInternalProcessingBU(internalProcessingBU);
                    custAct.getInternalProcessingBU().setPlant(new Plant(rs.getLong(idx++)));
                }
                else {
                    // skip the internal processing BU's code, description and plant columns
                    idx++;
                    idx++;
                    idx++;
                }

                al.add(custAct);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Errors return null rather than the rows read so far.
            al = null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Shorthand for all activities of the customer, with no activity filter and no check against
     * the current unit.
     */
    public ArrayList getAllCustomerActivitiesExtraInfo(long customerID) throws ServerArchipelException {
        return getAllCustomerActivitiesExtraInfo(customerID, -1, false);
    }

    /**
     * Lists the customer's activities with their processing, invoicing and optional internal
     * units. The current unit is read from the session before the query, even when checkDefaultBU
     * is false. Example: activityID 7 with checkDefaultBU true binds six parameters: language,
     * customer, 7 and the current unit three times.
     */
    public ArrayList getAllCustomerActivitiesExtraInfo(long customerID, long activityID, boolean checkDefaultBU) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList al = null;
         long currentBUID = getSession().getCurrentBusinessUnit().getID();

         try {
            // Columns: 1 activity id, 2 code, 3 description, 4 to 6 processing, invoicing and
            // internal unit ids, 7 and 8 processing-unit code and description, 9 and 10
            // internal-unit code and description, 11 invoicing-unit code. The inner alias B in the
            // scalar subqueries refers to BUSINESSUNIT, not to the outer ACTIVITY B.
            String sqlStatement = "select A.ACTIVITY_ID, B.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect( "A.ACTIVITY_ID","ACTIVITY") + ", A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, BU.CODE as BUCODE, BU.DESCRIPTION, " +
                                  "(SELECT B.CODE FROM BUSINESSUNIT B WHERE A.INTERNALPROCESSINGBU_ID = B.BUSINESSUNIT_ID) INTERNALBUCODE " +
                                  ",(SELECT B.DESCRIPTION FROM BUSINESSUNIT B WHERE A.INTERNALPROCESSINGBU_ID = B.BUSINESSUNIT_ID) INTERNALBUDESC, " +
                                  "(SELECT B.CODE FROM BUSINESSUNIT B WHERE A.INVOICEBUSINESSUNIT_ID = B.BUSINESSUNIT_ID) INVOICEBUCODE " +
                                  "from CUSTOMERACTIVITIES A, ACTIVITY B, BUSINESSUNIT BU where A.ACTIVITY_ID = B.ACTIVITY_ID and A.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and A.CUSTOMER_ID = ? " +
                                  (activityID > 0 ? " and A.ACTIVITY_ID = ? " : "") +
                                  (checkDefaultBU ?
                                      " and (a.processbusinessunit_id = ? or a.internalprocessingbu_id = ? or a.invoicebusinessunit_id = ?) "
                                      : "") +
                                  "ORDER BY B.CODE ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++,customerID);
             if (activityID > 0) {
                 stmt.setLong(idx++,activityID);
             }
             if (checkDefaultBU) {
                 stmt.setLong(idx++,currentBUID);
                 stmt.setLong(idx++,currentBUID);
                 stmt.setLong(idx++,currentBUID);
             }
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                CustomerActivities custActivity = new CustomerActivities();
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                 custActivity.setActivity(activity);
                 custActivity.setProcessBusinessUnit(new BusinessUnit(rs.getLong(4)));
                 custActivity.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(5)));
                 // The value is read only so that wasNull can report whether the internal unit is
                 // NULL; it is then read again to build the object.
                 rs.getLong(6);
                 if (!rs.wasNull()) custActivity.setInternalProcessingBU(new BusinessUnit(rs.getLong(6)));
                 else custActivity.setInternalProcessingBU(null);
                 custActivity.getProcessBusinessUnit().setCode(rs.getString(7));
                 custActivity.getProcessBusinessUnit().setDescription(rs.getString(8));
                 // Code and description of the internal unit are applied only when the unit
                 // exists; when it is NULL, columns 9 and 10 are NULL too.
                 if (custActivity.getInternalProcessingBU() != null) {
                     custActivity.getInternalProcessingBU().setCode(rs.getString(9));
                     custActivity.getInternalProcessingBU().setDescription(rs.getString(10));
                 }
                 custActivity.getInvoiceBusinessUnit().setCode(rs.getString(11));


                al.add(custActivity);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Finds the processing unit of the customer's activity that covers the product, preferring the
     * unit of the workstation or the session. Answers are stored in transaction cache 5 under a
     * key made of the class, customer and product. Returns -1 when no activity matches or on
     * error.
     */
    public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException {

        long processingBUId = -1;

        // The key holds only the customer and product, so within one caching transaction later
        // calls reuse the first answer even if the preferred unit differs.
        Object cacheKey = "#" + PDCustomerActivities.class + "#" + customerID + "#" + productID + "#";
        try {
            // Failures while reading the cache are only logged, and the method then falls through
            // to the database query.
            if (Transaction.isCaching())
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey)) {
                    processingBUId = (Long)ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
                    return processingBUId;
                }
        }  catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Workstation workstation = getSession().getWorkstation();
            // A session workstation with a non-empty code is replaced by the stored workstation of
            // that code, so its business unit is read from the database rather than from the
            // session copy.
            if (workstation != null && !"".equals(getSession().getWorkstation().getCode())) {
                workstation = (Workstation) pdWorkstation.getWorkstation(getSession().getWorkstation().getCode());
            }
            // rows processed by the workstation's (or session's) business unit are ordered first
            String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID, (case when CA.PROCESSBUSINESSUNIT_ID = ? then 1 else 2 end) T from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = CA.ACTIVITY_ID and CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ? order by T";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The workstation's unit is preferred; without a workstation or a unit on it, the
            // session's current unit is used.
            stmt.setLong(index++, workstation != null && workstation.getBusinessUnit() != null ? workstation.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index, productID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Only the first row matters, so when several units process the activity the
                // preferred unit wins, and otherwise the order among the others is up to the
                // database.
                processingBUId = rs.getLong(1);
            }
            try {
                if (Transaction.isCaching())
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, processingBUId);
            }  catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex,"");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            processingBUId = -1;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return processingBUId;
    }

    /**
     * Picks the customer's lowest product id whose typeofmerchandise is 5 from the customer's
     * product list, then resolves that product's processing unit through getProcessBUForProduct.
     * Returns -1 if there is no such product.
     */
    public long getProcessBUForPWBProduct(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long productID = -1;

        try {
            String sqlStatement = "select MIN(p.product_id) \n" +
                                  "from productlistpercustomer plpc, product p \n" +
                                  "where plpc.product_id = p.product_id \n" +
                                  "      and p.typeofmerchandise = ? \n" +
                                  "      and plpc.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 5);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                productID = rs.getLong(1);
                // MIN on no rows yields a single NULL row, and getLong reads it as 0, so wasNull
                // is what turns no product into -1.
                if (rs.wasNull())
                    productID = -1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            productID = -1;
        } finally {
            DbUtils.close(rs, stmt);
        }

        if (productID < 0) return -1;
        return getProcessBUForProduct(customerID,productID);
    }

    /**
     * Lists the activities the customer has at fromBUID that toBUID does not offer according to
     * BUSINESSUNITACTIVITIES. These are the activities that cannot follow the customer to the new
     * unit.
     */
    public ArrayList getActivitiesNotProcessedByNewBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList al = null;

         try {
            String sqlStatement = "select fromCA.ACTIVITY_ID, B.CODE, " + getCFsDescriptionSubSelect( "fromCA.ACTIVITY_ID","ACTIVITY") +
                                  " from CUSTOMERACTIVITIES fromCA, ACTIVITY B where fromCA.ACTIVITY_ID = B.ACTIVITY_ID AND fromCA.CUSTOMER_ID = ? and  fromCA.PROCESSBUSINESSUNIT_ID = ? " +
                                  "AND fromCA.ACTIVITY_ID not in (select toBUA.ACTIVITY_ID from BUSINESSUNITACTIVITIES toBUA  where  toBUA.BUSINESSUNIT_ID = ?)  order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bind order: session language for the description subselect, then customer, fromBUID
            // and toBUID in the order of the SQL text.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);
            stmt.setLong(index++, toBUID);
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                al.add(activity);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Lists the customer's activities invoiced by fromBUID whose cut-off date is seven or more
     * days before today, each with its code, description and cut-off date.
     */
    public ArrayList getActivitiesNotInvoicedYet(long customerID,long fromBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        // The reference date is today minus seven days. A row whose cut-off falls exactly on that
        // day is still included, because the comparison is <=.
        Date oneWeekAgo = ABSDateUtils.getDatePlusDays(java.sql.Date.valueOf(LocalDate.now()), -7);

        try {
            String sqlStatement = "select CA.ACTIVITY_ID, B.CODE, " + getCFsDescriptionSubSelect( "CA.ACTIVITY_ID","ACTIVITY") +
                                  ", CA.CUTOFFDATE from CUSTOMERACTIVITIES CA, ACTIVITY B where CA.ACTIVITY_ID = B.ACTIVITY_ID AND CA.CUSTOMER_ID = ? and  CA.INVOICEBUSINESSUNIT_ID = ? " +
                                  "AND CA.CUTOFFDATE <= ? order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);
            stmt.setDate(index++, oneWeekAgo);
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                CustomerActivities ca = new CustomerActivities();
                ca.setActivity(new Activity(rs.getLong(1)));
                ca.getActivity().setCode(rs.getString(2));
                ca.getActivity().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                ca.setCutOffDate(rs.getDate(4));
                al.add(ca);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Moves every row of the customer from one invoicing unit to another in a single update and
     * stamps the current user and time. Errors go to the handler and nothing is returned.
     */
    public void updateInvoiceBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         try {
            String sqlStatement = "update CUSTOMERACTIVITIES set INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?,  TIMESTAMP = ? where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, toBUID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);
            stmt.executeUpdate();
         } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
         } finally {
             DbUtils.close(stmt);
         }
    }

    /**
     * Moves the customer from processing unit fromBUID to toBUID in three steps. Example: fromBUID
     * holds activities 1 and 2 and toBUID already holds 2; the row for 1 moves, the row for 2 at
     * fromBUID is deleted, and the list holds the customer's activities that were already at
     * toBUID, here 2.
     */
    public ArrayList updateProcessBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select CA.ACTIVITY_ID, B.CODE, "
                + getCFsDescriptionSubSelect("CA.ACTIVITY_ID", "ACTIVITY") + ", CA.CUTOFFDATE from CUSTOMERACTIVITIES CA, ACTIVITY B " +
                "where CA.ACTIVITY_ID = B.ACTIVITY_ID " +
                "AND CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?  ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            // The first query reads rows already at toBUID, not at fromBUID. It runs before any
            // change, so the list holds only activities present at the target beforehand.
            stmt.setLong(index++, toBUID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                CustomerActivities ca = new CustomerActivities();
                ca.setActivity(new Activity(rs.getLong(1)));
                ca.getActivity().setCode(rs.getString(2));
                ca.getActivity().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                ca.setCutOffDate(rs.getDate(4));
                al.add(ca);
            }
            stmt.close();

            // Activities the target already has are excluded because the moved row would take the
            // same customer, activity and unit key as an existing row.
            sqlStatement = "update CUSTOMERACTIVITIES set PROCESSBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, " +
                " TIMESTAMP = ?" +
                " where CUSTOMER_ID = ?" +
                " and PROCESSBUSINESSUNIT_ID = ?" + " AND  ACTIVITY_ID NOT IN (SELECT CA2.ACTIVITY_ID FROM CUSTOMERACTIVITIES CA2  WHERE CA2.CUSTOMER_ID = ? AND CA2.PROCESSBUSINESSUNIT_ID = ?)";

            index = 1;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(index++, toBUID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, toBUID);

            stmt.executeUpdate();
            stmt.close();

            // What is left at fromBUID are exactly the activities the target already had, so they
            // are deleted instead of moved.
            sqlStatement = "delete from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error null is returned, and any of the three steps that ran before the failure
            // keep their effect within the transaction.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * True if any activity of the customer has no INTERNALBUACTIVITIES entry for toBUID, meaning
     * at least one activity has no internal-unit rule at the target. Errors answer false.
     */
    public boolean existsInvalidActivityForTransfer(long customerID, long toBUID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        try {
            String sqlStatement = "select 1\n" +
                "  from ACTIVITY A\n" +
                "  join CUSTOMERACTIVITIES CA\n" +
                "    on CA.ACTIVITY_ID = A.ACTIVITY_ID\n" +
                " where CA.CUSTOMER_ID = ?\n" +
                "   and not exists (select 1\n" +
                "          from INTERNALBUACTIVITIES IBA\n" +
                "         where IBA.BUSINESSUNIT_ID = ?\n" +
                "           and IBA.ACTIVITY_ID = A.ACTIVITY_ID)";


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, toBUID);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * For each activity of the customer, picks toBUID's preferred internal unit and writes it to
     * all of the customer's rows for that activity. The result holds the last unit written, and
     * its boolean is set to true only when the loop finishes.
     */
    public DTONumberBoolean updateInternalProcessBU(long customerID, long toBUID, boolean hasInternalCalc) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> customerActivityIDs = new ArrayList<>();
        long newBUForInternal = -1;
        DTONumberBoolean resultDto = new DTONumberBoolean();
        try {
            String sqlStatement = "select CA.ACTIVITY_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                customerActivityIDs.add(rs.getLong(1));
            }
            // The activity ids are collected and the cursor closed before the loop, because the
            // loop reuses the same statement and result-set variables for its own queries.
            DbUtils.close(rs, stmt);

            for (Long customerActivityID : customerActivityIDs) {
                int index = 1;
                // The rule marked as default comes first, then a rule whose internal unit is
                // toBUID itself, then the oldest rule. ROWNUM = 1 is applied outside the ordered
                // subquery, so it takes the top row after sorting rather than an arbitrary one.
                sqlStatement = "select X.INTERNALPROCESSINGBU_ID\r\n" +
                    "  from (select T.INTERNALPROCESSINGBU_ID,\r\n" +
                    "               DECODE(T.INTERNALPROCESSINGBU_ID, T.BUSINESSUNIT_ID, 1, 2) CURRENTPROCESSING\r\n" +
                    "          from INTERNALBUACTIVITIES T\r\n" +
                    "         where T.BUSINESSUNIT_ID = ?\r\n" +
                    "           and T.ACTIVITY_ID = ?\r\n" +
                    "         order by T.DEFAULTVALUE            desc,\r\n" +
                    "                  CURRENTPROCESSING         asc,\r\n" +
                    "                  T.INTERNALBUACTIVITIES_ID asc) X\r\n" +
                    " where ROWNUM = 1";
                stmt = con.prepareStatement(sqlStatement);


                stmt.setLong(index++, toBUID);
                stmt.setLong(index++, customerActivityID);

                rs = stmt.executeQuery();
                if (rs.next()) {
                    newBUForInternal = rs.getLong(1);
                } else {
                    newBUForInternal = -1;
                    // With internal calculation on, an activity without a rule stops the method
                    // and returns before setBooleanValue(true) is reached. Activities handled
                    // earlier in the loop keep their update.
                    if (hasInternalCalc) {
                        return resultDto;
                    }
                }
                DbUtils.close(rs, stmt);

                index = 1;
                sqlStatement = "update CUSTOMERACTIVITIES CA\r\n" +
                    "   set CA.INTERNALPROCESSINGBU_ID = ?, CA.SYSTEMUSER_ID = ?, CA.TIMESTAMP = ?\r\n" +
                    " where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = ?";
                stmt = con.prepareStatement(sqlStatement);
                // Without internal calculation, a missing rule clears the column to NULL instead
                // of stopping.
                if (newBUForInternal > 0) {
                    stmt.setLong(index++, newBUForInternal);
                } else {
                    stmt.setNull(index++, Types.NUMERIC);
                }
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, customerActivityID);

                stmt.executeUpdate();
                // Each pass overwrites the number, so after the loop it holds the unit chosen for
                // the last activity, or -1 if that activity had no rule.
                resultDto.setNumberValue(newBUForInternal);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Also reached after an exception, since the catch does not return, so true does not by
        // itself mean every activity was updated.
        resultDto.setBooleanValue(true);
        return resultDto;
    }

    /**
     * Resolves the invoicing unit for a product in priority order, and the first row wins: 1 is
     * the customer's activity at the session's current unit, 2 is the customer's default invoicing
     * unit, 3 is the invoicing unit the current unit defines for the activity. Returns 0 if
     * nothing matches or on error.
     */
    public long getInvoiceBUForProduct(long customerID, long productID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        try {
            String sqlStatement = "select 1,a.invoicebusinessunit_id from customeractivities a , productgroup b, product c where a.customer_id = ? and a.processbusinessunit_id = ? and a.activity_id = b.activity_id and b.productgroup_id = c.productgroup_id and c.product_id = ? " +
                "union " +
                "select 2,cust.defaultinvoicebusinessunit_id from customer cust where cust.customer_id = ? " +
                "union " +
                "select 3,d.invoicedbybusinessunit_id from businessunitactivities d, productgroup e, product f where d.businessunit_id = ? and d.activity_id = e.activity_id and e.productgroup_id = f.productgroup_id and f.product_id = ? " +
                "order by 1";

            stmt = con.prepareStatement(sqlStatement);

            // The current unit is bound twice: it filters the customer activity in the first
            // branch and the unit activity in the third.
            stmt.setLong(1, customerID);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, productID);
            stmt.setLong(4, customerID);
            stmt.setLong(5, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(6, productID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }

            // Column 2 carries the unit. A NULL there, for example a customer with no default
            // invoicing unit, is read as 0.
            return rs.getLong(2);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the distinct invoicing-unit ids of the customer as Longs. The list is created on the
     * first row, so a customer with no rows gets null, just as an error does.
     */
    public ArrayList getAllInvoiceBUForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select distinct a.invoicebusinessunit_id from customeractivities a  where a.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (al == null) {
                    al = new ArrayList();
                }
                al.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * Finds the invoicing unit of the customer's activity that owns the weighing category. When
     * the activity is processed by several units, the first row returned decides. Returns -1 when
     * nothing matches.
     */
    public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;

        try {
            String sqlStatement = "select ca.invoicebusinessunit_id \n" +
                "from weighingcategory w, customeractivities ca \n" +
                "where w.activity_id = ca.activity_id and \n" +
                "\t\t\tca.customer_id = ? and \n" +
                "\t\t\tw.weighingcategory_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, weighingCategoryID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Like the invoicing lookup, but narrowed to one processing unit and returning the internal
     * unit; NULL and no match both become -1.
     */
    public long getInternalBUForWeighingCategory(long processingBusinessUnitId, long customerID, long weighingCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;

        try {
            String sqlStatement = "select CA.INTERNALPROCESSINGBU_ID " +
                "from CUSTOMERACTIVITIES CA, WEIGHINGCATEGORY W " +
                "where CA.CUSTOMER_ID = ? " +
                "      and CA.ACTIVITY_ID = W.ACTIVITY_ID " +
                "      and W.WEIGHINGCATEGORY_ID = ? " +
                " and CA.PROCESSBUSINESSUNIT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, weighingCategoryID);
            stmt.setLong(idx++, processingBusinessUnitId);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getLong(1);
                if (rs.wasNull()) {
                    result = -1;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Takes the invoicing unit from the first row for the customer and activity, whatever its
     * processing unit. Returns -1 when nothing matches.
     */
    public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;

        try {
            String sqlStatement = "select ca.invoicebusinessunit_id \n" +
                "from customeractivities ca \n" +
                "where ca.customer_id = ? and \n" +
                "     ca.activity_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, activityID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Priority 1 returns the session's current unit if any of the customer's rows is invoiced by
     * it, priority 2 any invoicing unit of the customer, priority 3 the customer's default.
     * Example: with the current unit 10 and rows invoiced by 10 and 20 the result is 10; with only
     * 20 it is 20; with no rows it is the default, where NULL reads as 0.
     */
    public long getInvoiceBUForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;

        try {
            String sqlStatement = "select 1, ca.invoicebusinessunit_id \n" +
                "from customeractivities ca where ca.customer_id = ? and ca.invoicebusinessunit_id = ?\n" +
                "union all \n" +
                "select 2, ca.invoicebusinessunit_id \n" +
                "from customeractivities ca where ca.customer_id = ? \n" +
                "union all \n" +
                "select 3, c.defaultinvoicebusinessunit_id \n" +
                "from customer c where c.customer_id = ? \n" +
                "order by 1";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, customerID);
            stmt.setLong(4, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getLong(2);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Follows the product-list entry to its product, product group and activity, and returns the
     * processing unit of the matching customer activity from the first row. Returns -1 when
     * nothing matches.
     */
    public long getProcessBUForPLPC(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select ca.processbusinessunit_id \n" +
                " from productlistpercustomer plpc, product p, productgroup pg, customeractivities ca \n" +
                " where plpc.productlistpercustomer_id = ? \n" +
                "       and plpc.product_id = p.product_id \n" +
                "       and p.productgroup_id = pg.productgroup_id \n" +
                "       and plpc.customer_id = ca.customer_id \n" +
                "       and pg.activity_id = ca.activity_id ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return -1;
    }

    /**
     * Latest cut-off date among the customer's rows whose final invoice has been created,
     * optionally limited to the session's invoicing unit. MAX yields one row even without matches,
     * so no match returns a null date.
     */
    public java.sql.Date getLastCutOffDate(long customerID, boolean checkOnBU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = " select max(CUSTOMERACTIVITIES.CUTOFFDATE) " +
                " from CUSTOMERACTIVITIES " +
                " where CUSTOMER_ID = ? and FINALINVOICECREATED = ? " + (checkOnBU ? " and INVOICEBUSINESSUNIT_ID = ? " : "");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setString(2, "Y");
            if (checkOnBU) {
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            }

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            return rs.getDate(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Latest cut-off date over all the customer's rows; null when none has a date or on error.
     */
    public java.sql.Date getMaxCutOffDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.sql.Date maxDate = null;

        try {

            String sqlStatement = " select max(CUSTOMERACTIVITIES.CUTOFFDATE) " +
                " from CUSTOMERACTIVITIES " +
                " where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                maxDate = rs.getDate(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return maxDate;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return maxDate;
    }

    /**
     * True when every row of the customer has the same cut-off date and invoicing unit as the
     * first row read. A customer with no rows, or a single row, gives true, and so does an error.
     */
    public boolean sameCutOffDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.sql.Date maxDate = null;
        long invoiceBU_ID = -1;

        try {

            String sqlStatement = " select CUSTOMERACTIVITIES.CUTOFFDATE, CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID " +
                " from CUSTOMERACTIVITIES " +
                " where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                maxDate = rs.getDate(1);
                invoiceBU_ID = rs.getLong(2);
            }

            while (rs.next()) {
                // The first row is the reference; any later row that differs in either value ends
                // the check with false.
                if (ABSDateUtils.compareSQLDates(maxDate, rs.getDate(1)) != 0 || invoiceBU_ID != rs.getLong(2)) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Invoicing unit for the customer's activity covering the product. Only -1 skips the
     * processing-unit filter; any other buID, including 0, is used as a filter. Returns -1 when
     * nothing matches.
     */
    public long getInvoiceBUForCustProduct(long customerID, long productID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (buID != -1) {
                String sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID " +
                    "from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
                    "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                    "and PG.ACTIVITY_ID = CA.ACTIVITY_ID " +
                    "and CA.CUSTOMER_ID = ? " +
                    "and P.PRODUCT_ID = ? and CA.PROCESSBUSINESSUNIT_ID = ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, buID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    return -1;
                }
            } else {
                String sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID " +
                    "from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
                    "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                    "and PG.ACTIVITY_ID = CA.ACTIVITY_ID " +
                    "and CA.CUSTOMER_ID = ? " +
                    "and P.PRODUCT_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return -1;
                }
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

	
	/**
	 * For each customer linked to the product group that lacks activID, copies each of its
	 * prevActivID rows, one per processing unit, to activID. Returns 2 as soon as a processing
	 * unit does not support activID, 1 once any copy was attempted, 0 if none was needed, and 3 on
	 * an unexpected error.
	 */
	public int addNotDefinedCustActiv(long productGroupID, long activID, long prevActivID) throws ServerArchipelException
	{
		int processStatus = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCustActiv = null;
		ResultSet rs = null;
		ResultSet rsCustActiv = null;
		try
		{
			// The outer join plus the NVL test keeps only customers that have no row for activID.
			String sqlStatement = "select PGC.CUSTOMER_ID, CA.ACTIVITY_ID \n" +
	                "   from  PRODUCTGROUPPERCUSTOMER PGC\n" +
	                "   LEFT OUTER JOIN \n" +
	                "        CUSTOMERACTIVITIES CA ON PGC.CUSTOMER_ID = CA.CUSTOMER_ID AND CA.ACTIVITY_ID = ? \n" +
	                "   where PGC.PRODUCTGROUP_ID = ? and nvl(ca.activity_id, 0) = 0  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, activID);
			stmt.setLong(2, productGroupID);
			rs = stmt.executeQuery();
			
			String sqlStatementCUSTACTIV = "select processbusinessunit_id from customeractivities ca where ca.activity_id = ? and ca.customer_id = ?   ";
			// The second statement is prepared once with prevActivID fixed in parameter 1; only
			// the customer id in parameter 2 changes per customer.
			stmtCustActiv = con.prepareStatement(sqlStatementCUSTACTIV);
			stmtCustActiv.setLong(1, prevActivID);
						
			while (rs.next())
			{
				long custID = rs.getLong(1);
				rs.getLong(2);
				if (rs.wasNull())
				{
					stmtCustActiv.setLong(2, custID);
					// The previous customer's result set is closed before the statement is
					// executed again.
					if (rsCustActiv != null)
						rsCustActiv.close();
					
					rsCustActiv = stmtCustActiv.executeQuery();
					while (rsCustActiv.next())
					{
						/** Check if activity is defined for BU !
						 * Otherwise ask for new definition in old activity */
						if (!pdBusinessUnitActivities.existsBUActivityForBUandActivity(rsCustActiv.getLong(1), activID))
						{
							/** Report that activity is in old BU, that is not defined for new Act */
							return 2;
						}
						
						CustomerActivities caOldActiv = new CustomerActivities();
						caOldActiv.setActivity(new Activity(prevActivID));
						caOldActiv.setCustomer(new Customer(custID));
						caOldActiv.setProcessBusinessUnit(new BusinessUnit(rsCustActiv.getLong(1)));
						// load fills the copy from the stored prevActivID row. Only the activity
						// is then swapped, so the new row inherits every other field, including
						// the units, dates and flags.
						load(caOldActiv);
						caOldActiv.setActivity(new Activity(activID));
						
						try
						{
							// The status is set before create, so a failed create that is only
							// logged still reports 1.
							processStatus = 1; // update is correct!
							create(caOldActiv);
						}
						catch (Exception e)
						{
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
					}
				}
			}
			return processStatus;
		}
		catch (Exception e)
		{
			processStatus = 3; // Oooops! Exception !!!
			ExceptionHandlerServer.handle(e);
			return processStatus;
		}
		finally
		{
			DbUtils.close(rs, stmt);
			DbUtils.close(rsCustActiv, stmtCustActiv);
		}
	}

	/**
	 * Gives all of the customer's rows the new invoice frequency and stamps the user and time.
	 * Rows with a NULL frequency are not changed, since NULL <> ? is never true in SQL.
	 */
	public void updateInvoiceFrequencyForCustomer(long customerID, long invoiceFrequencyID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = " UPDATE CUSTOMERACTIVITIES "
					+ "    SET INVOICEFREQUENCY_ID = ?, "
					+"SYSTEMUSER_ID = ?,  TIMESTAMP = ? "
					+ "  WHERE CUSTOMER_ID = ? "
					+ "    AND INVOICEFREQUENCY_ID <> ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceFrequencyID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, invoiceFrequencyID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when no other row of the customer with the same invoicing unit and frequency, not
	 * invoiced separately, has a different cut-off date. Example: another row with the same unit
	 * and frequency but an earlier cut-off makes the count 1 and the answer false. Errors also
	 * answer false.
	 */
	public boolean isActivitiyPerCustomerCombinable(long customerID,
			long processBusinessUnitID, long activityID, long invoiceBUId,
			long invoiceFrequencyID, Date cutOffDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = " SELECT COUNT(A.ACTIVITY_ID) "
					+ "FROM CUSTOMERACTIVITIES A "
					+ " WHERE A.CUSTOMER_ID = ? "
					// Other combinations in activity should be from the same invoice businessunit
					+ " AND A.INVOICEBUSINESSUNIT_ID = ? "
					// Other combinations in activity should have the same invoice frequency
					+ "AND A.INVOICEFREQUENCY_ID = ? "
					+ "AND A.CUTOFFDATE <> ? "
					// And this one should not exist in the combinations registered
				    + " AND (A.CUSTOMER_ID, A.PROCESSBUSINESSUNIT_ID, A.ACTIVITY_ID) NOT IN "
				    + "   ( SELECT CA.CUSTOMER_ID, CA.PROCESSBUSINESSUNIT_ID, CA.ACTIVITY_ID FROM CUSTOMERACTIVITIES CA "
				    + "     WHERE CA.CUSTOMER_ID = ? "
				    + "     AND CA.PROCESSBUSINESSUNIT_ID = ? "
				    + "     AND  CA.ACTIVITY_ID = ? ) "
				    // And only activities not registered for separate invoices
				    + "     AND A.SEPARATEINVOICE='N' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceBUId);
			stmt.setLong(3, invoiceFrequencyID);
			stmt.setDate(4, cutOffDate);
			stmt.setLong(5, customerID);
			stmt.setLong(6, processBusinessUnitID);
			stmt.setLong(7, activityID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return (rs.getInt(1) == 0);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	
	/**
	 * Reads the customer's invoice frequency. The values 0 and 200 are replaced by the lowest
	 * plant frequency for document type 1 that is itself neither 0 nor 200, taken from the plant
	 * of the session's current unit. Example: a customer at 200 whose plant lists 3 and 7 gets 3.
	 */
	public InvoiceFrequency getDefaultInvoiceFrequency(Connection conn, long customerID) throws ServerArchipelException
	{
		String sql = " SELECT C.INVOICEFREQUENCY_ID "
				+ "FROM CUSTOMER C "
				+ "WHERE C.CUSTOMER_ID = " + customerID;
		// -1 is the default value when nothing can be read, and it leads to a null result below.
		long invoiceFrequencyID = ABSNumberUtils.toInt(selectOneColumnGeneric(conn, sql), -1);
		if (invoiceFrequencyID == 0 || invoiceFrequencyID == 200)
		{
			sql = "SELECT MIN(PIF.INVOICEFREQUENCY_ID) "
					+ "FROM PLANTINVOICEFREQUENCY PIF "
					+ " WHERE PLANT_ID= " + getSession().getCurrentBusinessUnit().getPlant().getID()
					+ " AND PIF.DOCUMENTTYPE =  1 AND PIF.INVOICEFREQUENCY_ID <> 0 AND PIF.INVOICEFREQUENCY_ID <> 200";
			long plantInvoiceFrequencyID = ABSNumberUtils.toInt(selectOneColumnGeneric(conn, sql), -1);
			// If the plant has no usable frequency, its MIN is NULL, falls back to -1, and the
			// customer's original 0 or 200 is kept.
			invoiceFrequencyID = (plantInvoiceFrequencyID > -1 ? plantInvoiceFrequencyID: invoiceFrequencyID);
		}
		if (invoiceFrequencyID > -1)
			return new InvoiceFrequency(invoiceFrequencyID);
		else
			return null;
	}
	
	/**
	 * With the INVOICEPERACTIVITY module, returns the cut-off date of the first non-separate
	 * activity invoiced by the unit, in getCollection's default order (flagged row first, then
	 * earliest cut-off). Without the module, with no such activity, or after an error, it returns
	 * yesterday.
	 */
	public Date getDefaultCutOffDate(long customerID, long businessUnitID) throws ServerArchipelException
	{
		boolean hasInvoicePerActivity = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY);
		try
		{
			if (hasInvoicePerActivity)
			{
				ArrayList al = getAllActivitiesInvoicedByBU(customerID, businessUnitID, false);
				if (al!=null && !al.isEmpty())
				{
					for (Iterator it = al.iterator(); it.hasNext();)
					{
						// The loop body returns on the first element, so only the first row's date
						// is used, and it is returned even when it is null.
						CustomerActivities ca = (CustomerActivities) it.next();
						return ca.getCutOffDate();
					}	
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return ABSDateUtils.getDatePlusDays(java.sql.Date.valueOf(LocalDate.now()),-1);
	}
	
	/**
	 * True if the customer has a row processed in the plant, optionally for one activity (when
	 * activityId > 0) and optionally at a processing unit other than prBUID (when prBUID > 0).
	 */
	public boolean isDefinedCustomerActivityPerPlant(long custId, long activityId, long prBUID, long plantID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// Placeholders are added only for the optional filters, and the binds below follow the
			// same conditions so that the indexes stay aligned.
			String sqlStatement = 
				"select 1\n" +
				"  from CUSTOMERACTIVITIES CA\n" +
				"  join BUSINESSUNIT BU\n" +
				"    on CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
				" where CA.CUSTOMER_ID = ?\n" +
				((activityId > 0)? "   and CA.ACTIVITY_ID = ?\n" : "" ) +
				"   and BU.PLANT_ID = ?\n " +
				((prBUID > 0)? "   and CA.PROCESSBUSINESSUNIT_ID <> ? " : "" );
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0)
				stmt.setLong(idx++, activityId);
			stmt.setLong(idx++, plantID);
			if (prBUID > 0)
				stmt.setLong(idx++, prBUID);

			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * True if a row exists for the customer at processing unit prBUId, optionally narrowed by
	 * activity and internal unit. With checkDefaultBU, the session's current unit must also appear
	 * in one of the row's three unit roles.
	 */
	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, boolean checkDefaultBU) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The current unit is read before the try, even when checkDefaultBU is false.
		long currentBUID = getSession().getCurrentBusinessUnit().getID();

		try
		{
			String sqlStatement = 
				"select 1 from CUSTOMERACTIVITIES \n" +
				" where customer_id = ? \n" +
				((activityId > 0)? "   and activity_id = ? \n" : "" ) +
				"   and processbusinessunit_id = ? \n" +
				((intBUId > 0)? "   and internalprocessingbu_id = ? \n" : "" ) +
				((checkDefaultBU)? " and (processbusinessunit_id = ? or internalprocessingbu_id = ? or invoicebusinessunit_id = ?) " : "" );
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0)
				stmt.setLong(idx++, activityId);

			stmt.setLong(idx++, prBUId);
			if (intBUId > 0)
				stmt.setLong(idx++, intBUId);
			
			if (checkDefaultBU)
			{
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}

			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Variant that narrows by invoicing unit instead of checking the session's unit; each of
	 * activity, internal unit and invoicing unit is filtered only when it is positive.
	 */
	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, long invBUId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = 
				"select 1 from CUSTOMERACTIVITIES " +
				" where customer_id = ? " + 
				((activityId > 0)? "   and activity_id = ? " : "" ) +
				"   and processbusinessunit_id = ? " +
				((intBUId > 0)? "   and internalprocessingbu_id = ? " : "" ) +
				((invBUId > 0)? "   and invoicebusinessunit_id = ? " : "" );
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0)
				stmt.setLong(idx++, activityId);

			stmt.setLong(idx++, prBUId);
			if (intBUId > 0)
				stmt.setLong(idx++, intBUId);
			if (invBUId > 0)
				stmt.setLong(idx++, invBUId);

			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * True if the customer has a row for the activity invoiced by a unit other than invBUID,
	 * optionally only among rows whose processing unit differs from prBUID. Only -1 disables that
	 * second filter.
	 */
	public boolean isInvoicedIntoOneInvBU(long custId, long activityId, long invBUID, long prBUID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = 
				"  select CA.customer_id from CUSTOMERACTIVITIES CA" +
				"    where CA.customer_id = ?" +
				"    and CA.activity_id = ?" +
				"    and CA.invoicebusinessunit_id <> ? ";
				if(prBUID != -1)
					sqlStatement += " and CA.PROCESSBUSINESSUNIT_ID <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custId);
			stmt.setLong(2, activityId);
			stmt.setLong(3, invBUID);
			if(prBUID != -1)
				stmt.setLong(4, prBUID);
			
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	// Updates the customers in batches of up to 900 ids per IN list
	public void updateCustomerActivities(ArrayList customersIDs, java.sql.Date invoiceDate, long currentBU_ID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			if(customersIDs!= null && !customersIDs.isEmpty())
			{	
				String sqlStatement1 = "update customeractivities cua set cua.cutoffdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
				"where cua.invoicebusinessunit_id = ? and cua.cutoffdate <= ? and " +
				"      cua.customer_id in (? ";
		
				String sqlStatement = null;	
				// Two iterators walk the same list: itVar sizes each IN list and itValue binds the
				// ids. They stay in step because both advance up to 900 times per pass.
				Iterator itVar = customersIDs.iterator();
				Iterator itValue = customersIDs.iterator();
			
				// The loop runs size/900 + 1 times. With 1,800 ids the third pass finds itVar
				// empty and returns, so an exact multiple of 900 adds no empty statement.
				for (int k = 0; k <= (customersIDs.size()/900); k++)
				{
					sqlStatement = sqlStatement1;
					if (!itVar.hasNext())
						return;
					itVar.next();
					int j=1;
					StringBuilder sb = new StringBuilder(sqlStatement);
					while (itVar.hasNext() && j<900)
					{
						itVar.next();
						ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[]{",?"});
						j++;
					}
		
					ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[]{")"});
					sqlStatement = sb.toString();
					logger.debug("sqlStatement = " + sqlStatement);
		
					stmt = con.prepareStatement(sqlStatement);
					stmt.setDate(1, invoiceDate);
					stmt.setLong(2, getSysUserID());
					stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
					stmt.setLong(4, currentBU_ID);
					stmt.setDate(5, invoiceDate);
					// The five fixed parameters come first, so customer ids start at placeholder
					// 6.
					int i = 6;
					for (j = 0; (itValue.hasNext()) && (j<900); j++)
					{
						long customerID = ((Long) itValue.next()).longValue();
						stmt.setLong(i, customerID);
						i++;
					}
					stmt.executeUpdate();
					stmt.close();
				}
			}
		}
		catch (Exception e)
		{
			// Unlike most methods here, failures are wrapped and thrown to the caller rather than
			// passed to the handler.
			throw new ServerArchipelException(e.getMessage(), e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * This method is used by Print queue
	 * It is needed to know with which Invoice BU the customer is invoiced (for residential waste invoices),
	 * in the case when we have several enlistments, invoiced from different invoice BU-s. In that case we should
	 * print the residential labels only for enlistments, that belong to the BU, invoiced with minimum invoice BU code !
	 */
  	public long getInvoicedBUForPrintQueueResidentialLabels(long customerID, long processBusinessUnitID)
  	throws ServerArchipelException
  	{
		// Takes the smallest invoicing-unit id, not code, among the customer's rows at the
		// processing unit. The conditions use real column names because this SQL is handed to
		// selectOneColumnGeneric with the criteria, not to getCollection.
		long invoicedBusinessUnitID = -1;

		String sqlString = " select min(A.INVOICEBUSINESSUNIT_ID) " +
				" from CUSTOMERACTIVITIES A " +
				" WHERE 1 = 1 ";
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("A.CUSTOMER_ID ", 1, Long.valueOf(customerID), 9);
		sc.addCondition("A.PROCESSBUSINESSUNIT_ID ", 1, Long.valueOf(processBusinessUnitID), 9);

		// The result goes through toInt, so it is narrowed to an int, and -1 is the default value.
		invoicedBusinessUnitID = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
    	return invoicedBusinessUnitID;
  	}
  	
  	/**
  	 * Processing unit of the customer's activity owning the weighing category, from the first row
  	 * returned; -1 if none.
  	 */
  	public long getProcessBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException
  	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
  		long result = -1;
  		try
  		{
  			stmt = con.prepareStatement("select ca.processbusinessunit_id from weighingcategory w, customeractivities ca " +
  									    "where w.activity_id = ca.activity_id and " +
  										"     ca.customer_id = ? and " +
  										"     w.weighingcategory_id = ?");
  			stmt.setLong(1, customerID);
  			stmt.setLong(2, weighingCategoryID);
  			rs = stmt.executeQuery();
  			if (rs.next())
  				result = rs.getLong(1);
  		}
  		catch (Exception e)
  		{
  			ExceptionHandlerServer.handle(e);
  			return result;
  		}
  		finally
  		{
  			DbUtils.close(rs, stmt);
  		}
  		return result;
  	}

  	/**
  	 * True if any row of the customer is invoiced by a unit other than invBUID; errors answer
  	 * false.
  	 */
  	public boolean isInvoicedByDifferentBU(long custId, long invBUID) throws ServerArchipelException
  	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
  		try
  		{
  			String sqlStatement = "select 1 from customeractivities ca where ca.customer_id = ? and ca.invoicebusinessunit_id <> ? ";
  			stmt = con.prepareStatement(sqlStatement);
  			stmt.setLong(1, custId);
  			stmt.setLong(2, invBUID);
  			rs = stmt.executeQuery();
  			if (!rs.next())
  				return false;
  			return true;
  		}
  		catch (Exception e)
  		{
  			ExceptionHandlerServer.handle(e);
  		}
  		finally
  		{
  			DbUtils.close(rs, stmt);
  		}
  		return false;
  	}
  	
  	/**
  	 * Finds the customer's flagged row and loads it in full through loadInfo; null if no row is
  	 * flagged or on error.
  	 */
  	public CustomerActivities getCustomerActivityIncludeNotRelated(long customerID) throws ServerArchipelException
  	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
  		try
  		{
  			String sqlStatement = "select activity_id, processbusinessunit_id  from CUSTOMERACTIVITIES  where customer_id = ? and INCLUDENOTACTIVITYRELCHARGES = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
  			stmt.setLong(1, customerID);
  			rs = stmt.executeQuery();
  		    if (!rs.next())
  		        return null;
  		    
		    CustomerActivities customerActivities = new CustomerActivities();
		    customerActivities.setCustomer(new Customer(customerID));
		    customerActivities.setActivity(new Activity(rs.getLong(1)));
		    customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
		    
		    loadInfo(customerActivities);
		    
		    return customerActivities;
  		}
  		catch (Exception e)
  		{
  			ExceptionHandlerServer.handle(e);
  		}
  		finally
  		{
  			DbUtils.close(rs, stmt);
  		}
  	    return null;
  	}  	
	
	
	/**
	 * Same lookup without a processing-unit filter; -1 disables it.
	 */
	public BusinessUnit getInternalBUForProduct(long customerID, long productID) throws ServerArchipelException
	{
		return getInternalBUForProduct(customerID, productID, -1);
	}

  /**
   * Get the internal processing BU for the product. If no internal bu defined return null
   *
   * @param customerID  Customer ID
   * @param productID   Product ID
   * @param processBUID Processing BU ID, only used as a filter when greater than 0
   * @return internal processing BU for the product.
   * @throws ServerArchipelException
   */
  public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // we will get here the first internal BU defined for the activity of the product code
      // and the customer
      // If there are two active activities for the same custoemr and product, this algorithm will not work
      String sqlStatement = "select CA.INTERNALPROCESSINGBU_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUCODE," +
              "(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUDESC " +
              " from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
              " where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
              " PG.ACTIVITY_ID = CA.ACTIVITY_ID and " +
              " CA.CUSTOMER_ID = ? and " +
              " P.PRODUCT_ID = ? ";
      if (processBUID > 0) {
        sqlStatement += " and CA.PROCESSBUSINESSUNIT_ID = ?  ";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, productID);
      if (processBUID > 0) {
        stmt.setLong(3, processBUID);
      }
      rs = stmt.executeQuery();
      if (rs.next()) {
        // Only the first matching row is examined. If its internal unit is NULL the answer is
        // null, even when another row has one.
        long id = rs.getLong(1);
        if (rs.wasNull()) {
          return null;
        }
        BusinessUnit bu = new BusinessUnit(id);
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        return bu;
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Get the internal processing BU and the invoicing BU for the product. If nothing is found return null
   *
   * @param customerID  Customer ID
   * @param productID   Product ID
   * @param processBUID Processing BU ID
   * @return internal processing BU followed by invoicing BU.
   * @throws ServerArchipelException
   */
  public ArrayList<BusinessUnit> getInternalAndInvBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException {
    // Returns a two-element list: the internal unit and then the invoicing unit, each with code
    // and description, for the activity covering the product at that processing unit. Null when
    // nothing matches.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = null;
    try {
      // we will get here the first internal BU defined for the activity of the product code
      // and the customer
      // If there are two active activities for the same custoemr and product, this algorithm will not work
      String sqlStatement = "select CA.INTERNALPROCESSINGBU_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUCODE," +
              "(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUDESC, " +
              "CA.INVOICEBUSINESSUNIT_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUICODE, " +
              " (select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUIDESC " +
              " from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
              " where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
              " PG.ACTIVITY_ID = CA.ACTIVITY_ID and " +
              " CA.CUSTOMER_ID = ? and " +
              " CA.PROCESSBUSINESSUNIT_ID = ? and " +
              " P.PRODUCT_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, processBUID);
      stmt.setLong(3, productID);
      rs = stmt.executeQuery();
      int i = 1;
      if (rs.next()) {
        al = new ArrayList<BusinessUnit>(2);
        // No wasNull check is made, so a NULL internal unit arrives as a BusinessUnit with id 0
        // and null code and description.
        BusinessUnit bu = new BusinessUnit(rs.getLong(i++));
        bu.setCode(rs.getString(i++));
        bu.setDescription(rs.getString(i++));
        al.add(bu);
        BusinessUnit buInv = new BusinessUnit(rs.getLong(i++));
        buInv.setCode(rs.getString(i++));
        buInv.setDescription(rs.getString(i++));
        al.add(buInv);
      } else {
        return al;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Returns a list, where first is cuttoffdate and 2nd is invoicing BU ID of the first customer activity found.
   * If the customer has no activities, return null.
   * @param customerID Customer ID
   * @return cut off date and invoicing BU ID.
   * @throws ServerArchipelException
   */
  public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList cutOffDateAndInvoicingBU = null;
    try {
      String sqlStatement = " select CUSTOMERACTIVITIES.CUTOFFDATE, CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID " +
          " from CUSTOMERACTIVITIES " +
          " where CUSTOMER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        cutOffDateAndInvoicingBU = new ArrayList();
        cutOffDateAndInvoicingBU.add(rs.getDate(1));
        cutOffDateAndInvoicingBU.add(rs.getLong(2));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return cutOffDateAndInvoicingBU;
  }


  /**
   * Returns the processing, internal and invoicing BU's, in this order, each with id, code and description.
   *
   * @param customerID    Customer_ID
   * @param productID     Product_ID
   * @param buID          BU_ID, matched as processing or internal BU
   * @return processing, internal and invoicing BU's.
   * @throws ServerArchipelException
   */
  public List<BusinessUnit> getAllBUForGeneralPoolItem(long customerID, long productID, long buID) throws ServerArchipelException {
    // Returns processing, internal and invoicing units in that order for the first row where buID
    // is the processing or the internal unit. A NULL internal unit again appears as id 0.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = null;
    try {
      // we will get here the first internal BU defined for the activity of the product code
      // and the customer
      // If there are two active activities for the same custoemr and product, this algorithm will not work
      String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) BUPCODE," +
              "(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) BUPDESC, " +
              "CA.INTERNALPROCESSINGBU_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUINTCODE," +
              "(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUINTDESC, " +
              "CA.INVOICEBUSINESSUNIT_ID, " +
              "(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUINVCODE, " +
              " (select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUINVDESC " +
              " from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
              " where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
              " PG.ACTIVITY_ID = CA.ACTIVITY_ID and " +
              " CA.CUSTOMER_ID = ? and " +
              " (CA.PROCESSBUSINESSUNIT_ID = ? " +
              " OR CA.INTERNALPROCESSINGBU_ID = ?) and " +
              " P.PRODUCT_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, buID);
      stmt.setLong(3, buID);
      stmt.setLong(4, productID);
      rs = stmt.executeQuery();
      int i = 1;
      if (rs.next()) {
        al = new ArrayList<BusinessUnit>(3);
        BusinessUnit buP = new BusinessUnit(rs.getLong(i++));
        buP.setCode(rs.getString(i++));
        buP.setDescription(rs.getString(i++));
        al.add(buP);
        BusinessUnit buInt = new BusinessUnit(rs.getLong(i++));
        buInt.setCode(rs.getString(i++));
        buInt.setDescription(rs.getString(i++));
        al.add(buInt);
        BusinessUnit buInv = new BusinessUnit(rs.getLong(i++));
        buInv.setCode(rs.getString(i++));
        buInv.setDescription(rs.getString(i++));
        al.add(buInv);
      } else {
        return al;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Returns Min cut off date of the products of the packing note. If no product have cut off date, it returns null.
   * @param packingNoteLines
   * @param custID   Customer ID
   * @return min cut off date of the customer activities of the products.
   * @throws ServerArchipelException
   */
  public Date getMinCutOffDateForPackingNote(List packingNoteLines, long custID) throws ServerArchipelException {
    // Two steps: first the activities of the packing-note products, then the earliest cut-off
    // among the customer's rows for those activities. The list must hold PackingNoteLine objects,
    // because each element is cast.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList activities = new ArrayList();
    try {
      String sqlStatement = "select a.activity_id\n" +
          "from product p, productgroup pg, activity a\n" +
          "where p.productgroup_id = pg.productgroup_id\n" +
          "and pg.activity_id = a.activity_id\n" +
          "and p.product_id in (" + getParams(packingNoteLines.size()) + ")";
      stmt = con.prepareStatement(sqlStatement);
      Iterator it = packingNoteLines.iterator();
      PackingNoteLine pnl;
      int idx = 1;
      while (it.hasNext()) {
        pnl = (PackingNoteLine) it.next();
        stmt.setLong(idx++, pnl.getProduct().getID());
      }
      rs = stmt.executeQuery();
      int i = 1;
      long id;
      // Activity ids can repeat when several lines share an activity; repeats only add duplicate
      // values to the IN list.
      while (rs.next()) {
        i = 1;
        id = rs.getLong(i++);
        activities.add(id);
      }
      rs.close();
      stmt.close();

      // Without any activity the second query is skipped and null returned.
      if (activities.isEmpty()) {
        return null;
      }

      sqlStatement = "select min(ca.cutoffdate)\n" +
          "from customeractivities ca\n" +
          "where ca.customer_id = ? \n" +
          "and ca.activity_id in (" + getParams(activities.size()) + ")";
      stmt = con.prepareStatement(sqlStatement);
      Iterator it2 = activities.iterator();
      idx = 1;
      stmt.setLong(idx++, custID);
      while (it2.hasNext()) {
        stmt.setLong(idx++, (Long) it2.next());
      }
      rs = stmt.executeQuery();
      i = 1;
      // MIN yields one row even when the customer has none of those activities, so the date can
      // come back null.
      if (rs.next()) {
        return rs.getDate(i);
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Get all processing BUs of the customer activities where the BU is the processing or the internal BU
   * @param buID        business unit
   * @param customerID  customer
   * @return            related processing BUs
   * @throws ServerArchipelException
   */
  public ArrayList getAllInternalRelatedBU(long buID, long customerID) throws ServerArchipelException {
    // Distinct processing units of the customer's rows where buID takes part as the processing or
    // the internal unit. Only ids are set, and errors leave the list empty or partly filled.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();
    try {
      String sqlStatement = "SELECT DISTINCT CA.PROCESSBUSINESSUNIT_ID " +
              " FROM CUSTOMERACTIVITIES CA " +
              " WHERE CA.CUSTOMER_ID = ? AND " +
              " (CA.PROCESSBUSINESSUNIT_ID = ? " +
              " OR CA.INTERNALPROCESSINGBU_ID = ? )";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, buID);
      stmt.setLong(3, buID);
      rs = stmt.executeQuery();
      BusinessUnit buP;
      while (rs.next()) {
        buP = new BusinessUnit(rs.getLong(1));
        al.add(buP);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Get all processing BUs associated with customer that has products with soil count method 1 or 3
   * @param cutOff   Date on which the products must be active
   * @param custID   Customer ID
   * @return processing BUs for customer that has products with soil count method 1 or 3 (based on productlistpercustomer records)
   * @throws ServerArchipelException
   */
  public ArrayList getAllProcessingBUForCustomerSoiledPLPC(Date cutOff, long custID) throws ServerArchipelException {
    // Distinct processing units of the customer's activities that cover a product-list entry
    // active on the cut-off date, with soil count method 1 or 3 and no straight even exchange. An
    // entry counts when dateactive <= cutOff < dateinactive, so it is excluded on its inactive
    // date itself.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();
    try {
      String sqlStatement = "   select distinct ca.processbusinessunit_id\n" +
          "    from productlistpercustomer plpc,\n" +
          "         product                p,\n" +
          "         productgroup           pg,\n" +
          "         customeractivities     ca,\n" +
          "         customer               c\n" +
          "   where plpc.product_id = p.product_id\n" +
          "     and p.productgroup_id = pg.productgroup_id\n" +
          "     and plpc.customer_id = ca.customer_id\n" +
          "     and pg.activity_id = ca.activity_id\n" +
          "     and c.customer_id = ca.customer_id\n" +
          "     and plpc.dateactive <= ?\n" +
          "     and plpc.dateinactive > ?\n" +
          "     and plpc.soilcountmethod in (1, 3)\n" +
          "     and plpc.straightevenexchange = 'N'\n" +
          "     and c.customer_id = ?\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, cutOff);
      stmt.setDate(2, cutOff);
      stmt.setLong(3, custID);
      rs = stmt.executeQuery();
      BusinessUnit buP;
      while (rs.next()) {
        buP = new BusinessUnit(rs.getLong(1));
        al.add(buP);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Closing the result set is guarded separately, so that a failure there does not stop the
      // statement from being closed.
      try{
        DbUtils.close(rs);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
      DbUtils.close(stmt);
    }
    return al;
  }

  /**
   * Returns the first processing BU (ordered by code) of the customer in the given plant. If none is found, it returns null.
   * @param plantID  Plant ID
   * @param   custID   Customer ID
   * @return loaded processing BU.
   * @throws ServerArchipelException
   */
  public BusinessUnit getProcessingBUFOrWebLabelPrinter(long plantID, long custID) throws ServerArchipelException {
    // Processing unit with the lowest code among the customer's rows in the plant, loaded in full
    // with genericLoad; null if none.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select ca.processbusinessunit_id,\n" +
        "       bu.code\n" +
        "  from customeractivities ca, businessunit bu\n" +
        " where ca.processbusinessunit_id = bu.businessunit_id\n" +
        " and bu.plant_id = ?\n" +
        " and ca.customer_id = ?\n" +
        " order by bu.code asc";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      stmt.setLong(2, custID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        BusinessUnit bu = new BusinessUnit(rs.getLong(1));
        genericLoad(bu);
        return bu;
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Get the default plant department of the plant that internally processes the product for the customer.
   * If none is found return null
   *
   * @param productID  Product ID
   * @param customerID Customer ID
   * @return default plant department.
   * @throws ServerArchipelException
   */
  public PlantDepartment getCustProductPlantDepartForInternal(long productID, long customerID) throws ServerArchipelException {
    // Only the id of the plant department is set on the returned object.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // default plant department of the lowest plant ID among the internal processing BUs for the product
      String sqlStatement = "select pd.plantdepartment_id\n" +
          "  from plantdepartment pd\n" +
          " where pd.defaultplantdepartment = 'Y'\n" +
          "   and pd.plant_id = ( select min(bu.plant_id)\n" +
          "                        from product            p,\n" +
          "                             productgroup       pg,\n" +
          "                             customeractivities ca,\n" +
          "                             customer           c,\n" +
          "                             businessunit       bu\n" +
          "                       where p.productgroup_id = pg.productgroup_id\n" +
          "                         and pg.activity_id = ca.activity_id\n" +
          "                         and c.customer_id = ca.customer_id\n" +
          "                         and ca.internalprocessingbu_id = bu.businessunit_id\n" +
          "                         and p.product_id = ?\n" +
          "                         and c.customer_id = ? )";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return new PlantDepartment(rs.getLong(1));
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }


  /**
   * Check if customer activities exist linked to the customer received, processed by and internal by.
   * @param customerID
   * @param processbusinessunitID
   * @param internalprocessingbuID
   * @return true if customer activities found
   * @throws ServerArchipelException
   */
  public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processbusinessunitID, long internalprocessingbuID) throws ServerArchipelException {
    // Counts the customer's rows with the given processing and internal units. The criteria carry
    // qualified column names, so they must match the aliases c and ca of this query.
    long count = 0;
    String sqlString = " select count(1) from customeractivities ca \n" +
                ", customer c\n" +
                "where c.customer_id=ca.customer_id\n";
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("c.customer_id", 1, customerID, 9);
    sc.addCondition("ca.processbusinessunit_id", 1, processbusinessunitID, 9);
    sc.addCondition("ca.internalprocessingbu_id", 1, internalprocessingbuID, 9);
    count = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);
    return count > 0;
  }

  /**
   * Returns only 1 plant
   * @param plpcID
   * @return plant ID, the current plant if it is among the found ones, or -1 if none is found
   * @throws ServerArchipelException
   */
  public long getPlantIDForProcessingBUForPLPC(long plpcID) throws ServerArchipelException{
    // Plants of the processing units that cover the product-list entry. The session's plant is
    // preferred if it is among them; otherwise the first plant returned, in no defined order, is
    // used. -1 when nothing matches.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select p.plant_id \n"+
              "  from plant p, businessunit bu \n"+
              " where bu.plant_id = p.plant_id \n"+
              "   and bu.businessunit_id in \n"+
              "       (select ca.processbusinessunit_id \n"+
              "          from productlistpercustomer plpc, \n"+
              "               product                p, \n"+
              "               productgroup           pg, \n"+
              "               customeractivities     ca \n"+
              "         where plpc.productlistpercustomer_id = ? \n"+
              "           and plpc.product_id = p.product_id \n"+
              "           and p.productgroup_id = pg.productgroup_id \n"+
              "           and plpc.customer_id = ca.customer_id \n"+
              "           and pg.activity_id = ca.activity_id) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpcID);
      rs = stmt.executeQuery();
      ArrayList al = new ArrayList();
      while(rs.next()){
        al.add(rs.getLong(1));
      }
      if(al.isEmpty()){
        return -1;
      }else{
        // Each id is stored as a boxed Long, and contains compares by value, so the session plant
        // id matches.
        if(al.contains(getSession().getCurrentBusinessUnit().getPlant().getID()))
        {
          return getSession().getCurrentBusinessUnit().getPlant().getID();
        }
        else {
          return (Long) al.get(0);
        }
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally{
      DbUtils.close(rs, stmt);
    }
    return -1;
  }

  /**
   * Returns only 1 plant
   * @param   custID
   * @return plant ID, the current plant if it is among the found ones, or -1 if none is found
   * @throws ServerArchipelException
   */
  public long getPlantIDForProcessingBUForCustomer(long custID) throws ServerArchipelException {
    // Same plant choice as the product-list variant, over every processing unit of the customer.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select p.plant_id \n"+
          "  from plant p, businessunit bu \n"+
          " where bu.plant_id = p.plant_id \n"+
          "   and bu.businessunit_id in \n"+
          "       (select ca.processbusinessunit_id \n"+
          "          from customeractivities ca \n"+
          "         where ca.customer_id = ?) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, custID);
      rs = stmt.executeQuery();
      ArrayList al = new ArrayList();
      while(rs.next()){
        al.add(rs.getLong(1));
      }
      if(al.isEmpty()){
        return -1;
      }else{
        if(al.contains(getSession().getCurrentBusinessUnit().getPlant().getID())) {
          return getSession().getCurrentBusinessUnit().getPlant().getID();
        } else {
          return (Long) al.get(0);
        }
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally{
      DbUtils.close(rs, stmt);
    }
    return -1;
  }
  /**
   * @return { @code true} if each BU existing into the changed activity will be found into efficient activity for all
   *         customers associated with product group and { @code false} if isn't.
   */
  public boolean doesAllBUinUsedHaveNewActivity(long productGroupID, long newActivityID, long oldActivityID) throws ServerArchipelException {

    // Looks at the customers of the product group that lack the new activity, and compares two
    // counts over the processing units where those customers use the old activity: how many of
    // those units offer the new activity, and how many there are. Example: 3 units of which 2
    // offer it gives false. 0 of 0 gives true.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The differing starting values mean that a query returning no row leaves the counts unequal,
    // so the answer is false.
    long bu_That_Have_Activty = -1;
    long existing_BU = -2;
    try {
      String sqlStatement = "SELECT COUNT(DISTINCT A.BUSINESSUNIT_ID) BU_That_Have_Activty"
          + "\n  FROM (SELECT BUA.BUSINESSUNIT_ID" + "\n          FROM BUSINESSUNITACTIVITIES BUA" +
          "\n         WHERE BUA.ACTIVITY_ID = ?" + "\n           AND BUA.BUSINESSUNIT_ID IN" +
          "\n               (SELECT DISTINCT CA_OLD.PROCESSBUSINESSUNIT_ID PROCESSBU_ID" +
          "\n                  FROM CUSTOMERACTIVITIES CA_OLD" + "\n                 WHERE CA_OLD.CUSTOMER_ID IN" +
          "\n                       (SELECT PGPC.CUSTOMER_ID" + "\n                          FROM PRODUCTGROUPPERCUSTOMER PGPC" +
          "\n                         WHERE PGPC.PRODUCTGROUP_ID = ?" + "\n                           AND PGPC.CUSTOMER_ID NOT IN" +
          "\n                               (SELECT CA_NEW.CUSTOMER_ID" + "\n                                  FROM CUSTOMERACTIVITIES CA_NEW" +
          "\n                                 WHERE CA_NEW.ACTIVITY_ID = ?))" + "\n                   AND CA_OLD.ACTIVITY_ID = ?)) A";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newActivityID);
      stmt.setLong(2, productGroupID);
      stmt.setLong(3, newActivityID);
      stmt.setLong(4, oldActivityID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        bu_That_Have_Activty = rs.getLong(1);
      }
      sqlStatement = "SELECT count(DISTINCT CA_OLD.PROCESSBUSINESSUNIT_ID) PROCESSBU_ID"
          + "\n          FROM CUSTOMERACTIVITIES CA_OLD" + "\n         WHERE CA_OLD.CUSTOMER_ID IN" +
          "\n               (SELECT PGPC.CUSTOMER_ID" + "\n                  FROM PRODUCTGROUPPERCUSTOMER PGPC" +
          "\n                 WHERE PGPC.PRODUCTGROUP_ID = ?" + "\n                   AND PGPC.CUSTOMER_ID NOT IN" +
          "\n                       (SELECT CA_NEW.CUSTOMER_ID" + "\n                          FROM CUSTOMERACTIVITIES CA_NEW" +
          "\n                         WHERE CA_NEW.ACTIVITY_ID = ?))" + "\n           AND CA_OLD.ACTIVITY_ID = ?";


      // The first statement is closed before the second is prepared, because both share the same
      // variables.
      DbUtils.close(rs, stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productGroupID);
      stmt.setLong(2, newActivityID);
      stmt.setLong(3, oldActivityID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        existing_BU = rs.getLong(1);
      }
      if (bu_That_Have_Activty != existing_BU) {
        return false;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return true;
  }

  /**
   * Moves rent records of the customer's products for the activity from the old processing unit to
   * the new one: first the product-list entries, then the residential rents. An error after the
   * first update leaves that update in place within the transaction.
   */
  public void updateRentBusinessUnit(final long newProcessingBU, final long customerID, final long activityID, final long oldProcessingBU)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;


    try {

      String sqlStatement =
          "update productlistpercustomer plpc" + "\n   set plpc.rentbusinessunit_id = ? " + "\n where plpc.productlistpercustomer_id in"
              + "\n       (select plpc.productlistpercustomer_id" + "\n          from product pro, productgroup pg"
              + "\n         where pro.productgroup_id = pg.productgroup_id" + "\n           and pro.product_id = plpc.product_id"
              + "\n           and plpc.customer_id= ?" + "\n           and pg.activity_id = ?"
              + "\n           and plpc.rentbusinessunit_id = ? " + "\n        )";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newProcessingBU);
      stmt.setLong(2, customerID);
      stmt.setLong(3, activityID);
      stmt.setLong(4, oldProcessingBU);
      stmt.executeUpdate();
      stmt.close();


      sqlStatement =
          "update residentialrent rr" + "\n   set rr.businessunit_id = ?" + "\n where rr.residentialrent_id in"
              + "\n       (select rr.residentialrent_id" + "\n          from product pro, productgroup pg"
              + "\n         where pro.productgroup_id = pg.productgroup_id" + "\n           and pro.product_id = rr.product_id"
              + "\n           and rr.customer_id = ?" + "\n           and pg.activity_id = ?"
              + "\n           and rr.businessunit_id = ?)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newProcessingBU);
      stmt.setLong(2, customerID);
      stmt.setLong(3, activityID);
      stmt.setLong(4, oldProcessingBU);
      stmt.executeUpdate();
      stmt.close();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return;
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Processing unit for the customer's activity covering the product, but only when exactly one
   * row matches; none or several return -1.
   */
  public long getCustActivityBURentForCustomerAndProduct(final long customerID, final long productID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      String sqlStatement = "select ca.processbusinessunit_id " + "\n  from customeractivities ca, productgroup pg, product p "
          + "\n where ca.activity_id = pg.activity_id" + "\n   and pg.productgroup_id = p.productgroup_id "
          + "\n   and ca.customer_id = ? " + "\n   and p.product_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, productID);
      rs = stmt.executeQuery();
      ArrayList al = new ArrayList();
      while (rs.next()) {
        al.add(rs.getLong(1));
      }
      if (al.size() != 1) {
        return -1;
      }
      return (Long) al.get(0);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Method - 'getInternalProcessBUForPWBProduct'
   * 
   * @return BusinessUnit internal processing for PWB product
   * @throws ServerArchipelException
   */
  public BusinessUnit getInternalProcessBUForPWBProduct(final long customerID) throws ServerArchipelException {

    // Uses the same choice of product as getProcessBUForPWBProduct, the lowest product id of
    // merchandise type 5 in the customer's list, then returns that product's internal unit with no
    // processing-unit filter; null when there is no product.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long productID = -1;

    try {

      String sqlStatement = "select MIN(p.product_id) " + "\n" + "from productlistpercustomer plpc, product p " + "\n"
          + "where plpc.product_id = p.product_id " + "\n" + "      and p.typeofmerchandise = ? " + "\n" + "      and plpc.customer_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, 5);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        productID = rs.getLong(1);
        if (rs.wasNull()) {
          productID = -1;
        }
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      productID = -1;
    } finally {
      DbUtils.close(rs, stmt);
    }

    if (productID < 0) { // No PWB product exist for customer
      return null;
    }

    return this.getInternalBUForProduct(customerID, productID);

  }

  /**
   * Earliest cut-off among the customer's rows for the product's activity. COALESCE turns a
   * missing date into the database's SYSDATE, so a date comes back even with no matching row.
   */
  public Date getCutOffDateForProduct(final long customerID, final long productID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList cutOffDateAndInvoicingBU = null;

    try {

      String sqlStatement =
          " select coalesce(min(ca.cutoffdate), sysdate) " + " from customer c, customeractivities ca, product p, productgroup pg "
              + " where p.productgroup_id = pg.productgroup_id " + " and pg.activity_id = ca.activity_id " + " and ca.customer_id = c.customer_id "
              + " and p.product_id = ? " + " and c.customer_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, customerID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getDate(1);
      }
      return null;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Distinct processing units of the customer whose activity covers any product of merchandise
   * type 5, ordered by unit code, each with its plant. The code is selected for the ordering and
   * is not stored.
   */
  public ArrayList<BusinessUnit> getCustomerActivitiesBUsForResidential(final long customerID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();
    try {
      String sqlStatement =
          "SELECT DISTINCT CA.PROCESSBUSINESSUNIT_ID, BU.PLANT_ID, BU.CODE                           FROM CUSTOMERACTIVITIES CA, BUSINESSUNIT BU                        WHERE CA.CUSTOMER_ID = ?                             AND CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID                             AND CA.ACTIVITY_ID IN (SELECT DISTINCT PG.ACTIVITY_ID                                                       FROM PRODUCTGROUP PG, PRODUCT P                                                     WHERE PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID                                                         AND P.TYPEOFMERCHANDISE = ?)                             ORDER BY BU.CODE";


      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setInt(2, 5);
      rs = stmt.executeQuery();
      while (rs.next()) {
        BusinessUnit bu = new BusinessUnit(rs.getLong(1));
        bu.setPlant(new Plant(rs.getLong(2)));
        al.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return al;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Inserts a row from the customer's defaults (processing unit, invoicing unit, frequency) for
   * the destination product's activity, but only when the customer has no row for that activity at
   * any unit. SQLException propagates to the caller.
   */
  public void createCustomerActivitiesForDestinationPLPC(final ProductListPerCustomer destPlpc, final long systemUserID) throws SQLException {

    Connection conn = Transaction.getConnection();
    PreparedStatement stmtInsertCA = null;

    try {

      stmtInsertCA =
          conn.prepareStatement("insert into customeractivities (customer_id, activity_id, processbusinessunit_id, invoicebusinessunit_id,                                 finalinvoicecreated, INVOICEFREQUENCY_ID, systemuser_id, timestamp) select distinct c.customer_id, pgd.activity_id, c.DEFAULTBUSINESSUNIT_ID, c.DEFAULTINVOICEBUSINESSUNIT_ID,  'N', c.INVOICEFREQUENCY_ID, ?, ?   from product p, productgroup pgd, customer c   where p.product_id = ? and         p.productgroup_id = pgd.productgroup_id and         c.customer_id = ? and         not exists (select cad.customer_id from customeractivities cad                     where cad.activity_id = pgd.activity_id and                            cad.customer_id = c.customer_id)");

      stmtInsertCA.setLong(1, systemUserID);
      stmtInsertCA.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
      stmtInsertCA.setLong(3, destPlpc.getProduct().getID());
      stmtInsertCA.setLong(4, destPlpc.getCustomerID());
      stmtInsertCA.executeUpdate();

    } finally {
      if (stmtInsertCA != null) {
        stmtInsertCA.close();
      }
    }
  }

  /**
   * Rows invoiced by buId whose cut-off is on or before the close date, with customer number, name
   * and activity code. No match returns null rather than an empty list, which is why the first row
   * is checked before the do-while.
   */
  public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(final long buId, final Date invoicePeriodCloseDate)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<CustomerActivities> custActiv = new ArrayList<>();
    try {
      String sqlStatement =
          "select CA.CUSTOMER_ID, " + "\n" + "       C.CUSTOMERNUMBER, " + "\n" + "       C.NAME, " + "\n" + "       CA.ACTIVITY_ID, " + "\n"
              + "       A.CODE, " + "\n" + "       CA.CUTOFFDATE, " + "\n" + "       CA.PROCESSBUSINESSUNIT_ID " + "\n"
              + "  from CUSTOMERACTIVITIES CA, CUSTOMER C, ACTIVITY A " + "\n" + " where CA.INVOICEBUSINESSUNIT_ID = ?" + "\n"
              + "   and CA.CUTOFFDATE <= ? " + "\n" + "   and CA.CUSTOMER_ID = C.CUSTOMER_ID " + "\n" + "   and CA.ACTIVITY_ID = A.ACTIVITY_ID";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, buId);
      stmt.setDate(index++, invoicePeriodCloseDate);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return null;
      }
      do {
        CustomerActivities ca = new CustomerActivities();
        Customer c = new Customer(rs.getLong(1));
        c.setNumber(rs.getLong(2));
        c.setName(rs.getString(3));
        ca.setCustomer(c);
        Activity a = new Activity(rs.getLong(4));
        a.setCode(rs.getString(5));
        ca.setActivity(a);
        ca.setCutOffDate(rs.getDate(6));
        ca.setProcessBusinessUnit(new BusinessUnit(rs.getLong(7)));
        ca.setInvoiceBusinessUnit(new BusinessUnit(buId));
        custActiv.add(ca);
      } while (rs.next());
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return custActiv;
  }

  /**
   * Count-only form of the same condition. COUNT always yields a row, so the answer is false only
   * when the count is 0 or an error occurs.
   */
  public boolean areThereCustomerActivitiesNotInvoced(final long buId, final Date invoicePeriodCloseDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement =
          "SELECT COUNT(1) FROM CUSTOMERACTIVITIES CA WHERE CA.INVOICEBUSINESSUNIT_ID = ? AND CA.CUTOFFDATE <= ? ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, buId);
      stmt.setDate(index++, invoicePeriodCloseDate);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      return rs.getLong(1) > 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

	/**
	 * Moves every non-null cut-off earlier than the given date up to that date for the invoicing
	 * unit. The audit user comes from the session's user profile, and the timestamp is written as
	 * a date, so it carries no time of day.
	 */
	public void updateCutOffDateForCustomerActivities(final Date date, final long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sql = "UPDATE CUSTOMERACTIVITIES CA\r\n" + "   SET CA.CUTOFFDATE    = ?,\r\n"
				+ "       CA.SYSTEMUSER_ID = ?,\r\n" + "       CA.TIMESTAMP     = ?\r\n"
				+ " WHERE CA.INVOICEBUSINESSUNIT_ID = ?\r\n" + "   AND CA.CUTOFFDATE IS NOT NULL\r\n"
				+ "   AND CA.CUTOFFDATE < ?";

		try (PreparedStatement stmt = con.prepareStatement(sql);) {
			int index = 1;
			stmt.setDate(index++, date);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, buID);
			stmt.setDate(index++, date);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Earliest cut-off of the session's invoicing unit converted to a long by ABSDateUtils; -999
	 * is returned if the query fails.
	 */
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT MIN(CA.CUTOFFDATE)\r\n" + "  FROM CUSTOMERACTIVITIES CA\r\n"
				+ " WHERE CA.INVOICEBUSINESSUNIT_ID = ?\r\n" + "   AND CA.CUTOFFDATE IS NOT NULL";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -999L;
			}
			return ABSDateUtils.fromDateToLong(rs.getDate(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -999L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public CustomerActivities getCustomerActivityForWeighingCategory(final long customerID, final long weighingCategoryID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The plant comes from a scalar subquery on the processing unit. Only ids are set, and
			// the internal unit is built even when NULL, giving id 0.
			String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID, \t\t\t\t(select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID), \t\t\t\tCA.INTERNALPROCESSINGBU_ID, \t\t\t\tCA.INVOICEBUSINESSUNIT_ID   from WEIGHINGCATEGORY W, CUSTOMERACTIVITIES CA  where W.ACTIVITY_ID = CA.ACTIVITY_ID    and CA.CUSTOMER_ID = ?    and W.WEIGHINGCATEGORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, weighingCategoryID);
			int idx = 1;
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			idx = 1;
			CustomerActivities customerActivities = new CustomerActivities();
			customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
			customerActivities.getProcessBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
			customerActivities.setInternalProcessingBU(new BusinessUnit(rs.getLong(idx++)));
			customerActivities.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
			return customerActivities;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

  /**
   * True if any row of the customer is flagged; errors answer false.
   */
  public boolean existsCAIncludeNotActivityRelCharges(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean cAIncludeNotActivityRelCharges;

    String sql = " select * from customeractivities ca " + "\n" + "where ca.customer_id = ? and ca.includenotactivityrelcharges = 'Y' " + "\n";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      if ((rs.next())) {
        cAIncludeNotActivityRelCharges = true;
      } else {
        cAIncludeNotActivityRelCharges = false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return cAIncludeNotActivityRelCharges;
  }

	/**
	 * Sets 'includenotactivityrelcharges' to 'Y' for the given activity of the customer, unless one of the customer's
	 * activities already has it set.
	 * 
	 * @throws ServerArchipelException
	 */
	public void setIncludeNotActivityRelCharges(final long customerID, final long activityID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;


		try {
			// The NOT EXISTS check runs inside the same update, so the flag is set only when the
			// customer has no flagged row yet. If the activity is processed by several units, all
			// of its rows are flagged together.
			String sqlStatement = "update CUSTOMERACTIVITIES set includenotactivityrelcharges = 'Y', SYSTEMUSER_ID = ?, "
					+ " TIMESTAMP = ? where CUSTOMER_ID = ? and ACTIVITY_ID = ? " + " and not exists (select 1 from CUSTOMERACTIVITIES ca\r\n"
					+ " where ca.customer_id = ? and ca.includenotactivityrelcharges = 'Y')";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, activityID);
			stmt.setLong(index++, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * Distinct processing units of the customer as id-only objects; null when there are none or on
     * error.
     */
    public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BusinessUnit> al = null;
        try
        {
            String sqlStatement = "select distinct CA.PROCESSBUSINESSUNIT_ID\n" + "  from CUSTOMERACTIVITIES CA\n"
                    + " where CA.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                if (al == null)
                {
                    al = new ArrayList<BusinessUnit>();
                }
                al.add(new BusinessUnit(Long.valueOf(rs.getLong(1))));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);

        }
        return al;
    }

    /**
     * Follows the curtain to its weighing category and distribution point. The department must
     * belong to the same customer as the activity row, which ties each returned row to that
     * customer. Missing internal or invoicing units are left unset.
     */
    public List<CustomerActivities> getCustomerActivitiesForUniqueCurtain(String curtainPrimaryID)
            throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerActivities> customerActivities = new ArrayList<CustomerActivities>();
        try
        {
            String sqlStatement = "select CA.CUSTOMER_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID\r\n"
                    + "  from CUSTOMERACTIVITIES CA,\r\n" + "       WEIGHINGCATEGORY   WC,\r\n"
                    + "       UNIQUECURTAIN      UC,\r\n" + "       DISTRIBUTIONPOINT  DP,\r\n"
                    + "       DEPARTMENT         DEP\r\n" + " where CA.ACTIVITY_ID = WC.ACTIVITY_ID\r\n"
                    + "   and UC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\r\n"
                    + "   and DP.DISTRIBUTIONPOINT_ID = UC.DISTRIBUTIONPOINT_LINK_ID\r\n"
                    + "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n"
                    + "   and DEP.CUSTOMER_ID = CA.CUSTOMER_ID\r\n" + "   and UC.PRIMARYID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, curtainPrimaryID);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                int index = 1;
                CustomerActivities ca = new CustomerActivities();
                ca.setCustomer(new Customer(rs.getLong(index++)));
                long internalProcessingBU = rs.getLong(index++);
                if (!rs.wasNull())
                {
                    ca.setInternalProcessingBU(new BusinessUnit(internalProcessingBU));
                }
                long invoiceBusinessUnitId = rs.getLong(index++);
                if (!rs.wasNull())
                {
                    ca.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitId));
                }

                customerActivities.add(ca);

            }

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);

        }
        return customerActivities;

    }

    /**
     * Rejects a combination when another row of the customer's activity already uses the same
     * internal unit with a different processing unit. Example: an existing row with internal unit
     * 5 at processing unit 8, and a request for internal unit 5 at processing unit 9, gives false.
     * Errors answer true.
     */
    public boolean isCombinationAllowedForSameActivity(long customerID, long activityID, long processingBuID,
            long internalBuID, long prevProcessingBuID, long prevInternalBuID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select INTERNALPROCESSINGBU_ID, \r\n" + "       PROCESSBUSINESSUNIT_ID \r\n"
                    + "  from CUSTOMERACTIVITIES \r\n" + " where CUSTOMER_ID = ? \r\n" + "   and ACTIVITY_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, activityID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                long dbInternalBuID = rs.getLong(1);
                long dbProcessingBuID = rs.getLong(2);
                // The first group is false only for the row being edited, whose stored processing
                // and internal units equal the previous values with neither being -1; that row is
                // thereby never compared with itself. A NULL internal unit reads as 0.
                if ((prevProcessingBuID == -1L || (prevProcessingBuID != dbProcessingBuID || prevInternalBuID == -1L
                        || prevInternalBuID != dbInternalBuID)) && (internalBuID == dbInternalBuID))
                {

                    if (processingBuID != dbProcessingBuID)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    @SuppressWarnings("resource")
    public List<BusinessUnit> getProcessingBUForInternalCalcAndPlant(long internalBuID, long plantID)
            throws ServerArchipelException
    {
        // Distinct processing units in the plant whose rows use the given internal unit, each with
        // code, description and the plant set from the argument.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BusinessUnit> processingBUs = new ArrayList<BusinessUnit>();
        try
        {
            String sqlStatement = "select distinct CA.PROCESSBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION"
                    + " from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU"
                    + " where CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID"
                    + " and CA.INTERNALPROCESSINGBU_ID = ? and BU.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, internalBuID);
            stmt.setLong(idx, plantID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                idx = 1;
                BusinessUnit processingBU = new BusinessUnit(rs.getLong(idx++)); // PROCESSBUSINESSUNIT_ID
                processingBU.setCode(rs.getString(idx++));
                processingBU.setDescription(rs.getString(idx));
                processingBU.setPlant(new Plant(plantID));
                processingBUs.add(processingBU);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return processingBUs;
    }

    public boolean isMultipleInternalBUAllowed(long customerID, long productID, long businessUnitID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // Nested scalar subqueries resolve the product's activity. A product or group that
            // does not exist matches no row, which answers false.
            String sqlStatement = 
                  "select ALLOWALLINTERNALBU\r\n" +
                  "  from CUSTOMERACTIVITIES \r\n" +
                  " where CUSTOMER_ID = ?\r\n" +
                  "   and ACTIVITY_ID =\r\n" +
                  "       (select ACTIVITY_ID\r\n" +
                  "          from PRODUCTGROUP \r\n" +
                  "         where PRODUCTGROUP_ID =\r\n" +
                  "               (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = ?))\r\n" +
                  "   and PROCESSBUSINESSUNIT_ID = ?\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx, businessUnitID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return false;
            return "Y".equals(rs.getString(1));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * First processing unit of the customer, with code and description. With filterAllowedBUs,
     * only rows whose internal-unit rules allow the session's current unit are kept, through the
     * shared filter with its two placeholders.
     */
    public BusinessUnit getProcessingBUForCustomer(long customerID, boolean filterAllowedBUs)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement =
                    "select CA.PROCESSBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION   from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU  where CA.CUSTOMER_ID = ?"
                            + "    and CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " + (filterAllowedBUs ? " and " + getInternalCalcFilterForAllowedSql() : "");
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, customerID);
            if (filterAllowedBUs)
            {
                // Both placeholders of the internal-calculation filter get the current unit: one
                // for the direct internal-unit match, one for the INTERNALBUACTIVITIES lookup.
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
            }
            rs = stmt.executeQuery();

            if (!rs.next())
                return null;
            idx = 1;
            BusinessUnit procBU = new BusinessUnit(rs.getLong(idx++)); // PROCESSBUSINESSUNIT_ID
            procBU.setCode(rs.getString(idx++));
            procBU.setDescription(rs.getString(idx));
            return procBU;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public BusinessUnit getProcessingBUForDistributionPoint(long distributionPointID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // Distribution point, then department, then customer, then the customer's activities;
            // the first processing unit returned wins when the customer has several.
            String sqlStatement =
                    "select CA.PROCESSBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION   from DISTRIBUTIONPOINT DP    join DEPARTMENT D"
                            + " on D.DEPARTMENT_ID = DP.DEPARTMENT_ID   join CUSTOMERACTIVITIES CA on CA.CUSTOMER_ID = D.CUSTOMER_ID   join BUSINESSUNIT BU on CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID"
                            + "  where DP.DISTRIBUTIONPOINT_ID = ? ";
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, distributionPointID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            idx = 1;
            BusinessUnit procBU = new BusinessUnit(rs.getLong(idx++)); // PROCESSBUSINESSUNIT_ID
            procBU.setCode(rs.getString(idx++));
            procBU.setDescription(rs.getString(idx));
            return procBU;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);

        }
        return null;
    }

    /**
     * SQL fragment with two placeholders that require the CA alias in the calling query. A row
     * with ALLOWALLINTERNALBU 'N' passes only if its internal unit equals the first value. A row
     * with 'Y' passes if the second value is among the internal units allowed for its processing
     * unit and activity.
     */
    public static String getInternalCalcFilterForAllowedSql()
    {
        return " ((CA.ALLOWALLINTERNALBU = 'N' and CA.INTERNALPROCESSINGBU_ID = ?) or\r\n" +
                "       (CA.ALLOWALLINTERNALBU = 'Y' and\r\n" +
                "       ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n" +
                "                 from INTERNALBUACTIVITIES IBUA\r\n" +
                "                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" +
                "                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))) ";
    }

    public List<Long> loadCustomerIdsForBM1RentCPWMax(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk,
            ScheduledProcessLogFile logFailed) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> idsList = new ArrayList<Long>();
        try
        {
            // Customers with a nonzero DEFAULTBM1RENTCPWMAX in their garment charges that are
            // processed by the header's unit. When the CHECKINVOICEBUSINESSUNIT setting is on,
            // they must also be invoiced by the header's invoicing unit.
            String sql = "select distinct CA.CUSTOMER_ID\r\n" +
                    "  from CUSTOMERACTIVITIES CA, CUSTOMERGARMENTCHARGES CGC\r\n" +
                    " where CA.CUSTOMER_ID = CGC.CUSTOMER_ID\r\n" +
                    "   and CGC.DEFAULTBM1RENTCPWMAX <> 0\r\n" +
                    "   and CA.PROCESSBUSINESSUNIT_ID = ?" +
                    (shouldCheckInvoiceBusinessUnit() ? " and CA.INVOICEBUSINESSUNIT_ID = ?" : "");

            stmt = con.prepareStatement(sql);
            int idx = 1;
            stmt.setLong(idx, sqHeader.getProcessBusinessUnit().getID());
            // The setting is read again for the bind, so the placeholder count matches the SQL
            // built above as long as the setting does not change between the two reads.
            if (shouldCheckInvoiceBusinessUnit())
            {
                idx++;
                stmt.setLong(idx, sqHeader.getInvoiceBusinessUnit().getID());
            }
            rs = stmt.executeQuery();
            while (rs.next())
            {
                idsList.add(Long.valueOf(rs.getLong(1)));
            }
        }
        catch (Exception ex)
        {
            // The error message goes to both process logs before the central handler, and the
            // caller gets an empty list.
            logOk.addMessageLinePlusNewLine(ex.getMessage(), 3);
            logFailed.addMessageLinePlusNewLine(ex.getMessage(), 3);
            ExceptionHandlerServer.handle(ex);
            return Collections.emptyList();
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return idsList;
    }

    /**
     * Processing unit with code and description for the customer's activity covering the product,
     * from the first joined row; null when nothing matches.
     */
    public BusinessUnit getProcessBUInfoForCustomerAndProduct(long customerID, long productID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sql = "select PBU.BUSINESSUNIT_ID, PBU.CODE, PBU.DESCRIPTION\r\n" + 
                    "  from PRODUCT P join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" + 
                    "  join CUSTOMERACTIVITIES CA on PG.ACTIVITY_ID = CA.ACTIVITY_ID\r\n" + 
                    "  join BUSINESSUNIT PBU on PBU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" + 
                    " where CA.CUSTOMER_ID = ?\r\n" + 
                    "   and P.PRODUCT_ID = ?";
            stmt = con.prepareStatement(sql);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index, productID);

            rs = stmt.executeQuery();
            if (rs.next())
            {
                index = 1;
                BusinessUnit processingBU = new BusinessUnit(rs.getLong(index++));
                processingBU.setCode(rs.getString(index++));
                processingBU.setDescription(rs.getString(index));
                return processingBU;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Processing and internal unit ids for the customer's activity covering the product. Rows
     * whose units equal the customer's default processing unit and internal unit sort first. The
     * list is empty when nothing matches, and a NULL internal unit appears as 0.
     */
    public List<Long> getProcessBUAndInternalBUForCustomerAndProduct(long customerID, long productID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> businessUnitIdsList = new ArrayList<Long>();
        try
        {
            String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID,\n" +
                    "       CA.INTERNALPROCESSINGBU_ID,\n" +
                    "       case\n" +
                    "         when CA.PROCESSBUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID then\n" +
                    "          1\n" +
                    "         else\n" +
                    "          0\n" +
                    "       end PRIO_PROCBU,\n" +
                    "       case\n" +
                    "         when CA.INTERNALPROCESSINGBU_ID = C.INTERNALBUSINESSUNIT_ID then\n" +
                    "          1\n" +
                    "         else\n" +
                    "          0\n" +
                    "       end PRIO_INTBU\n" +
                    "\n" +
                    "  from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA\n" +
                    "  join CUSTOMER C\n" +
                    "    on C.CUSTOMER_ID = CA.CUSTOMER_ID\n" +
                    "\n" +
                    " where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n" +
                    "       and PG.ACTIVITY_ID = CA.ACTIVITY_ID\n" +
                    "       and CA.CUSTOMER_ID = ?\n" +
                    "       and P.PRODUCT_ID = ?\n" +
                    " order by PRIO_PROCBU desc, PRIO_INTBU desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index, productID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                index = 1;
                businessUnitIdsList.add(Long.valueOf(rs.getLong(index++))); // PROCESSBUSINESSUNIT_ID
                businessUnitIdsList.add(Long.valueOf(rs.getLong(index))); // INTERNALPROCESSINGBU_ID
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return businessUnitIdsList;
    }

    private boolean shouldCheckInvoiceBusinessUnit()
    {
        // Reads the CHECKINVOICEBUSINESSUNIT setting; if it cannot be read, the failure is only
        // logged and the check stays off.
        boolean shouldCheckInvoiceBusinessUnit = false;
        try
        {
            shouldCheckInvoiceBusinessUnit = systemSettingsAndModulesMgr
                    .getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");
        }

        catch (Exception e)
        {
            shouldCheckInvoiceBusinessUnit = false;
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return shouldCheckInvoiceBusinessUnit;
    }

    /**
     * One entry per activity of the customer, with the description in the web user's language,
     * otherwise the plant's language, otherwise any language, ordered by long description. RANK
     * gives equal ranks to ties, so several descriptions in other languages, or one activity
     * processed by several units, can all return as rank 1.
     */
    public List<CustomerActivities> getCustomerActivitiesForWebContact(WEBUser webUser, long customerID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerActivities> customerActivitiesList = new ArrayList<CustomerActivities>();
        try
        {
            String sqlStatement = "select ACTIVITY_ID, Description, LONGDESCRIPTION, PROCESSBUSINESSUNIT_ID, CODE\r\n" + 
                    " from (select CA.ACTIVITY_ID, AD.Description, AD.LONGDESCRIPTION, CA.PROCESSBUSINESSUNIT_ID, BU.CODE,\r\n" + 
                    "              RANK() OVER(partition by CA.ACTIVITY_ID   \r\n" + 
                    "                              order by case AD.LANGUAGE_ID when ? then 1\r\n" + 
                    "                                                           when ? then 2\r\n" + 
                    "                                                           else 3 end) ROWNUMBER \r\n" + 
                    "  from CUSTOMERACTIVITIES CA, ACTIVITY_DESC AD, BUSINESSUNIT BU\r\n" + 
                    " where CA.ACTIVITY_ID = AD.ACTIVITY_ID\r\n" + 
                    "   and CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
                    "   and CA.CUSTOMER_ID = ?)\r\n" + 
                    "   where ROWNUMBER = 1\r\norder by LONGDESCRIPTION ASC";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The user's language gets rank 1 and the plant's language rank 2; the customer id is
            // the third parameter.
            stmt.setLong(index++, webUser.getLanguage().getID());
            stmt.setLong(index++, webUser.getPlant().getLanguage().getID());
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                index = 1;
                CustomerActivities ca = new CustomerActivities();
                ca.setCustomer(new Customer(customerID));
                ca.setActivity(new Activity(rs.getLong(index++)));
                ca.getActivity().setDescription(rs.getString(index++));
                ArrayList<DescriptionObject> longDesc = new ArrayList<DescriptionObject>();
                DescriptionObject descriptionObject = new DescriptionObject();
                descriptionObject.setDescription(rs.getString(index++));
                longDesc.add(descriptionObject);
                ca.getActivity().setLongDescriptions(longDesc);
                ca.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                ca.getProcessBusinessUnit().setCode(rs.getString(index));
                customerActivitiesList.add(ca);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);

        }
        return customerActivitiesList;
    }

    /**
     * Processing unit in the plant for the customer and activity, from the first row returned; -1
     * when there is none or on error.
     */
    public long getProcessBUForCustomerActivityPlant(long custId, long activityId, long plantID)
            throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID\n" +
                    "  from CUSTOMERACTIVITIES CA\n" +
                    "  join BUSINESSUNIT BU\n" +
                    "    on CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
                    " where CA.CUSTOMER_ID = ?\n" +
                    "   and CA.ACTIVITY_ID = ?\n" +
                    "   and BU.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, custId);
            stmt.setLong(idx++, activityId);
            stmt.setLong(idx, plantID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return -1L;
            return rs.getLong(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return -1L;

    }
	
}
