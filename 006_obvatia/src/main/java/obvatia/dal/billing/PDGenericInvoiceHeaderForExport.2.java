package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate{

	/*
	 * GEGEVENS OPHALEN OP BASIS VAN INPUT FILTER
	 */
	public ArrayList getInvoicesForEDIFaktOIO(boolean exportedFromScheduledProcess, int ediMethod, Date fromDate, Date toDate,
			long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr, long minInvoiceFrequency, 
			long maxInvoiceFrequency, String minCluster, String maxCluster, long invoiceJobSchedulerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtLine = null;
        ResultSet rs = null;
        ResultSet rsLine = null;
        ArrayList data = null;
        String sqlStatement = null;
        try {
			sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.emailaddress, ih.invoicecomments,\n" + 
			"       ih.paythisamount, ih.totalamountexclvat, \n" + 
			"       ih.currency_id, currency.code, \n" + 
			"       ih.invoicebusinessunit_id, businessunit.code, businessunit.description, businessunit.vatnumber, plant.plant_id, plant.phoneno, plant.faxno, plant.email,\n" + 
			"       ih.billtocustomer_link_id, debtor.customernumber, debtor.name,\n" + 
			"       debtor.phoneno, debtor.faxno, ihedi.edimethod, \n" + 
			"       ih.deltocustomer_link_id, cust.customernumber, cust.name, \n" + 
			"       ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltozipcode, cust.country_id, country.code, \n" + 
			"       ihedi.billtoeannumber, ihedi.deltoeannumber, ihedi.accountingstring, ihedi.requisitionnumber,\n" + 
			"       ihedi.edicontactperson_id, contactperson.name, contactperson.phone, contactperson.fax, contactperson.email,\n" + 
			"       ihe.paybycustomer_link_id, payByCustomer.customernumber, payByCustomer.name, ihe.paymenttermsduedate, \n" + 
			"       (select sum(il.amount) from invoiceline il where il.invoiceheader_id = ih.invoiceheader_id and il.invoicelinetype_id = ?), ih.nextperiodstartdate, ih.nextperiodenddate, ih.invoicetype, \n" + 
			"       cedi.accountingstring, billToCust.Name, ih.street, ih.street2, ih.city, ih.zipcode, c2.code,        ih.parentinvoiceheader_id, cust.language_id, ihedi.edidate \n" + 
			"  from invoiceheader ih left outer join customercluster on ih.cluster_id = customercluster.cluster_id, \n" + 
			"        customer cust, customer debtor,\n" + 
			"        invoiceheaderextrainfo ihe left outer join customer payByCustomer on ihe.paybycustomer_link_id = payByCustomer.customer_id, \n" + 
			"        invoiceheaderediinfo ihedi, currency, country, businessunit, plant, contactperson," + 
			"        customerediinfo cedi, customer billToCust, country c2         " + 
			(exportedFromScheduledProcess == true ? "" : " , systemuser, businessunitsperusergroup bug\n") + 
			"        \n" + 
			"  where ih.invoiceheader_id = ihe.invoiceheader_id and\n" + 
			"        ih.billtocustomer_link_id = cedi.customer_id and" + 
			"         ih.billtocustomer_link_id = billToCust.Customer_Id and" + 
			"         billToCust.Country_Id = c2.country_id and" + 
			"         ih.invoiceheader_id = ihedi.invoiceheader_id and\n" + 
			"        ih.currency_id = currency.currency_id and\n" + 
			"        ih.deltocustomer_link_id = cust.customer_id and\n" + 
			"        cust.country_id = country.country_id and\n" + 
			"        ih.billtocustomer_link_id = debtor.customer_id and\n" + 
			"        ih.invoicebusinessunit_id = businessunit.businessunit_id and\n" + 
			"        businessunit.plant_id = plant.plant_id and\n" + 
			"        ihedi.edicontactperson_id = contactperson.contactperson_id and\n" +
			(exportedFromScheduledProcess == true ? 
					"        nvl(ihedi.edidate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')\n" :	
			"        systemuser.systemuser_id = ? and\n" + 
			"        systemuser.usergroup_id = bug.usergroup_id and\n" + 
			"        bug.businessunit_id = ih.invoicebusinessunit_id and\n" + 
			"        ih.invoicedate between ? AND ? \n") +
			(exportedFromScheduledProcess == true || ediMethod == 0 ? "" : (ediMethod == 99 ?  " and (ihedi.edimethod = ? OR ihedi.edimethod = ?) " : " and ihedi.edimethod = ? ") ) + 
			(exportedFromScheduledProcess == true || minDebtorNr <= -1L || maxDebtorNr <= -1L ? "" : " and debtor.customernumber between ? and ? ") + 
			(exportedFromScheduledProcess == true || minPayByNr <= -1L || maxPayByNr <= -1L || minPayByNr == 0L ? "" : " and payByCustomer.customernumber between ? and ? ") + 
			(exportedFromScheduledProcess == true || minInvoiceFrequency <= -1L || maxInvoiceFrequency <= -1L ? "" : " and ih.invoicefrequency_id between ? and ? ") + 
			(exportedFromScheduledProcess == true || minCluster == null || maxCluster == null || "ZZZZZZ".equals(maxCluster) ? "" : " and customercluster.code between ? and ? ") +
			(invoiceJobSchedulerID > 0L ? " AND ih.invoicejobschedule_id = " + invoiceJobSchedulerID + " " : " ") +
			 " order by ih.parentinvoiceheader_id asc, ih.invoiceheader_id desc";
			// Placeholders are bound in the order they appear in the SQL text. The bind sequence
			// below must follow the same conditions that built the optional clauses, or every
			// later parameter shifts by one or two positions.
			stmt = con.prepareStatement(sqlStatement); 
			stmtLine = con.prepareStatement(getSqlForLinesOfEDIFaktOIO());
			int i = 1;
			// The first placeholder is the line-type id in the paid-amount sub-select of the
			// column list. It is bound in both modes because it comes before any WHERE
			// placeholder.
			stmt.setLong(i++, 16L);
			if (exportedFromScheduledProcess == false) {
				// In the interactive mode the headers are limited to business units reachable
				// through the current user's user group, and to invoice dates from fromDate to
				// toDate inclusive.
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setDate(i++, fromDate);
				stmt.setDate(i++, toDate);
						
				if (ediMethod != 0) {
					// An ediMethod of 99 selects two methods at once, 3 or 4. An ediMethod of 0
					// adds no method filter at all.
					if (ediMethod == 99) {
						stmt.setInt(i++, 3);
						stmt.setInt(i++, 4);							
					} else {
						stmt.setInt(i++, ediMethod);
					}
				}
				// A bound of -1 or lower on either side switches a range filter off. These checks
				// must stay identical to the ones in the SQL builder.
				if (minDebtorNr > -1L && maxDebtorNr > -1L) {
					stmt.setLong(i++, minDebtorNr);
					stmt.setLong(i++, maxDebtorNr);							
				}
				// A minPayByNr of 0 also disables the pay-by filter. Without the filter, headers
				// with no pay-by customer are kept, because that join is outer.
				if (minPayByNr > -1L && maxPayByNr > -1L && minPayByNr != 0L) {
					stmt.setLong(i++, minPayByNr);
					stmt.setLong(i++, maxPayByNr);							
				}
				if (minInvoiceFrequency > -1L && maxInvoiceFrequency > -1L) {
					stmt.setLong(i++, minInvoiceFrequency);
					stmt.setLong(i++, maxInvoiceFrequency);							
				}
				// A maxCluster of "ZZZZZZ" counts as an open range, so no cluster filter is added.
				if (minCluster != null && maxCluster != null && !"ZZZZZZ".equals(maxCluster)) {
					stmt.setString(i++, minCluster);
					stmt.setString(i++, maxCluster);							
				}
			}
			
			rs = stmt.executeQuery();
			// Results are ordered by parent id ascending, then header id descending. The intent is
			// for each consolidated parent (parent id equal to its own id) to be read before its
			// children, so their lines can be merged into it.
			InvoiceHeader lastConsolidatedInvoiceHeader = null;
			data = new ArrayList();
			while (rs.next()) {
				int idx = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setContactPerson(new ContactPerson());
				ih.getContactPerson().setEMail(rs.getString(idx++));
				ih.setInvoiceComments(rs.getString(idx++));
				ih.setPayThisAmount(rs.getDouble(idx++));
				ih.setTotalAmountExclVAT(rs.getDouble(idx++));
				ih.setCurrency(new Currency(rs.getLong(idx++)));
				ih.getCurrency().setCode(rs.getString(idx++));
				ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().setDescription(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().setVatNumber(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
				ih.getInvoiceBusinessUnit().getPlant().setPhoneNo(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().getPlant().setFaxNo(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().getPlant().setEMail(rs.getString(idx++));
				ih.setDebtor(new Debtor(rs.getLong(idx++)));
				ih.getDebtor().setNumber(rs.getLong(idx++));
				ih.getDebtor().setName(rs.getString(idx++));
				ih.getDebtor().setPhoneNo(rs.getString(idx++));
				ih.getDebtor().setFaxNo(rs.getString(idx++));
				ih.getDebtor().setEdiMethod(rs.getInt(idx++));
				/**
				 * De Debtor emailadres wordt gevuld uit het invoiceheader emailadres.
				 */
				ih.getDebtor().setEMail(ih.getContactPerson().getEMail());
				ih.setCustomer(new Customer(rs.getLong(idx++)));
				ih.getCustomer().setNumber(rs.getLong(idx++));
				ih.getCustomer().setName(rs.getString(idx++));
				ih.setDeliveryAddress(new Address());
				ih.getDeliveryAddress().setStreet(rs.getString(idx++));
				ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
				ih.getDeliveryAddress().setCity(rs.getString(idx++));
				// A null delivery zip code is stored as an empty string. The bill-to zip code
				// further down is passed through unchanged.
				String zipCode = rs.getString(idx++);
				if (rs.wasNull()) {
					ih.getDeliveryAddress().setZipCode("");
				} else {
					ih.getDeliveryAddress().setZipCode(zipCode);
				}
				ih.getCustomer().setCountry(new Country(rs.getLong(idx++)));
				ih.getCustomer().getCountry().setCode(rs.getString(idx++));
				ih.setBillToEANNumber(rs.getString(idx++));
				ih.setDelToEANNumber(rs.getString(idx++));
				ih.setAccountingString(rs.getString(idx++));
				ih.setRequisitionNumber(rs.getString(idx++));
				ih.setEDIContactPerson(new ContactPerson(rs.getLong(idx++)));
				ih.getEDIContactPerson().setName(rs.getString(idx++));
				ih.getEDIContactPerson().setPhone(rs.getString(idx++));
				ih.getEDIContactPerson().setFax(rs.getString(idx++));
				ih.getEDIContactPerson().setEMail(rs.getString(idx++));
				long id = rs.getLong(idx++);
				// A null pay-by customer id means the outer join found nothing. Its number and
				// name columns are skipped so the column index stays aligned.
				if (rs.wasNull()) {
					// geen paybycustomer
					idx += 2;
				} else {
					ih.setPayByCustomer(new Customer(id));
					ih.getPayByCustomer().setNumber(rs.getLong(idx++));
					ih.getPayByCustomer().setName(rs.getString(idx++));
				}
				ih.setPaymentTermsDueDate(rs.getDate(idx++));
				// This column is the sum from the sub-select over lines of type 16. It becomes the
				// paid amount and is 0 when no such lines exist.
				ih.setPaidAmount(rs.getDouble(idx++));
				ih.setNextPeriodStartDate(rs.getDate(idx++));
				ih.setNextPeriodEndDate(rs.getDate(idx++));
				ih.setInvoiceType(rs.getInt(idx++));
				ih.setBillToCustomer(new Customer());
				ih.getBillToCustomer().setCountry(new Country());
				ih.setAccountingStringFromBillTo(rs.getString(idx++));
				ih.getBillToCustomer().setName(rs.getString(idx++));
				ih.setStreet1(rs.getString(idx++));
				ih.setStreet2(rs.getString(idx++));
				ih.setCity(rs.getString(idx++));
				ih.setZipCode(rs.getString(idx++));
				ih.getBillToCustomer().getCountry().setCode(rs.getString(idx++));
				long parent = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setParentInvoiceHeaderID(parent);
				}
				ih.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
				Date ediDate = rs.getDate(idx++);
				if (!rs.wasNull()) {
					ih.setEDIDate(ediDate);
				}
				
				// Only a header that is its own parent becomes the merge target for the child
				// headers that follow it.
				if (ih.getID() == ih.getParentInvoiceHeaderID()) {
					lastConsolidatedInvoiceHeader =  ih;
				}
				 
				 ArrayList invoiceLines = null;
				 InvoiceLine il = null;
				 InvoiceLineProduct ilP = null;
				 InvoiceLineVarious ilV = null;

				 // parameters for the line query: header id, line type ids and language id per sub-select
				 i = 1;
				 stmtLine.setLong(i++, ih.getID());
				 stmtLine.setLong(i++, 1L);
				 stmtLine.setLong(i++, 5L);
			     stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
				 stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
				 
			     stmtLine.setLong(i++, ih.getID());
		  		 stmtLine.setLong(i++, 2L);
		 		 stmtLine.setLong(i++, 2L);
		 		 stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
				 stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
				 
			     stmtLine.setLong(i++, ih.getID());
		  		 stmtLine.setLong(i++, 2L);
		 		 stmtLine.setLong(i++, 2L);
		 		 
		 		 stmtLine.setLong(i++, ih.getID());
				 stmtLine.setLong(i++, 1L);
				 stmtLine.setLong(i++, 5L);
				 stmtLine.setLong(i++, 2L);
				 stmtLine.setLong(i++, 18L);
		     	 stmtLine.setLong(i++, ih.getID());
		 		 stmtLine.setLong(i++, 18L);
				 
				 rsLine = stmtLine.executeQuery();
				 if (invoiceLines == null) {
						invoiceLines = new ArrayList();
				 }
 				 while (rsLine.next()) {				 
					 idx = 1;
		    		 id = rsLine.getLong(idx++);
		    		 long invoiceLineTypeID = rsLine.getLong(idx++);
		    		 idx++; //type
		    		 // Type 18 lines become InvoiceLineVarious objects. Every other type becomes
		    		 // InvoiceLineProduct, and only type 18 reads the over-amount and percentage
		    		 // columns.
		    		 if (invoiceLineTypeID == 18L) {
			    		 ilV = new InvoiceLineVarious(id);
			    		 il = ilV;
		    		 } else {
		    			 ilP = new InvoiceLineProduct(id);
			    		 il = ilP;		    			 
		    		 }
		    		
		    		 il.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
		    		 il.getInvoiceLineType().setType((int) invoiceLineTypeID);

		    		 il.setLineNumber(rsLine.getInt(idx++));
			    	 il.setCode(rsLine.getString(idx++));
			    	 il.setDescription(rsLine.getString(idx++));
		    		 il.setAmount(rsLine.getDouble(idx++));
		    		 il.setBilledQty(rsLine.getDouble(idx++));
		    		 il.setPrice(rsLine.getDouble(idx++));
		    		 if (invoiceLineTypeID == 18L) {
		    			 ilV.setOverAmount(rsLine.getDouble(idx++));
		    			 ilV.setPercentage(rsLine.getDouble(idx++));
		    		 } else {
		    			 // These skip the over-amount and percentage columns so the following
		    			 // columns line up.
		    			 idx++;
		    			 idx++;
		    		 }
		    		 
		    		 // A line's own delivery date is read only for type 2 lines on invoices of
		    		 // type 2. All other lines take the invoice date.
		    		 if (invoiceLineTypeID == 2L && ih.getInvoiceType() == 2) {
		    			 il.setDeliveryDate(rsLine.getDate(idx++));
		    		 } else {
		    			 il.setDeliveryDate(ih.getInvoiceDate());
		    			 idx++;
		    		 }

		    		 // The service flag is read only for line types 1, 2 and 5, and is 0 for the
		    		 // rest.
		    		 if (invoiceLineTypeID == 2L || 
		    				 invoiceLineTypeID == 1L || 
		    				 invoiceLineTypeID == 5L) {
		    			 il.setService(rsLine.getInt(idx++));
		    		 } else {
		    			 il.setService(0);
		    			 idx++;
		    		 }
		    		 
		    		 il.setCostCenter(new CostCenter());
		    		 il.getCostCenter().setExportEdi(rsLine.getInt(idx++));
		    		 il.getCostCenter().setRequisitionNumber(rsLine.getString(idx++));
		    		 il.getCostCenter().setCode(rsLine.getString(idx++));		    		 
		    		 il.getCostCenter().setAccountingString(rsLine.getString(idx++));
		    		 il.getCostCenter().setEanNumber(rsLine.getString(idx++));
		    		 
		    		 il.setAdjustmentBilledQty(rsLine.getDouble(idx++));
		    		 
		    		 // The size and fit descriptions are capped at 30 characters before being
		    		 // appended. A size of "*" is left out. For example, "Shirt" with size "L" and
		    		 // fit "Slim" becomes "Shirt,L,Slim".
		    		 String sizeDesc = trimToSize(rsLine.getString(idx++), 30);
		    		 String fmDesc = trimToSize(rsLine.getString(idx++), 30);
		    		 if (invoiceLineTypeID == 2L) {
		    			 if ("*".equals(sizeDesc)) {
		    				 il.setDescription(il.getDescription() + "," + fmDesc);
		    			 } else {
		    				 il.setDescription(il.getDescription() + "," + sizeDesc + "," + fmDesc);
		    			 }
		    		 }
		    		 il.setInvoiceHeader(ih);
		    		 invoiceLines.add(il);
 				 }
 				 try {
	   				  if (rsLine != null) rsLine.close();
   				 } catch (Exception ex) {
   					 ExceptionHandlerServer.handle(ex);
   				 }
   				 // A child header gives its lines to the most recent consolidated parent and keeps
   				 // none itself. If no parent has been seen yet, the child keeps its own lines but
   				 // is still left out of the result.
   				 if (ih.getParentInvoiceHeaderID() > 0 && lastConsolidatedInvoiceHeader != null) {
   					if (lastConsolidatedInvoiceHeader.getInvoiceLines() != null) {
   						lastConsolidatedInvoiceHeader.getInvoiceLines().addAll(invoiceLines);
   					} else {
   						lastConsolidatedInvoiceHeader.setInvoiceLines(invoiceLines);
   					}
  				 } else {
     				 ih.setInvoiceLines(invoiceLines);
   				 }

				// Only stand-alone headers (parent id 0 or lower) and consolidated parents are
				// returned. Child headers appear only through their parent's lines.
				if (!(ih.getParentInvoiceHeaderID() > 0L) || ih.getParentInvoiceHeaderID() == ih.getID()) {
     				 data.add(ih);
 				 }
			}
			
       } catch (SQLException ex) {
    	   // The SQL error is logged first and then passed to the general handler. Whether
    	   // execution reaches the return depends on that handler, and data may still be null or
    	   // only partly filled.
    	   ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
           ExceptionHandlerServer.handle(ex);
       } finally {
           try {
			   DbUtils.close(rs, stmt);    	            	
			   // rsLine has already been closed inside the loop after each header. Here it is
			   // closed again in case the loop was cut short by an exception.
			   if (rsLine != null) rsLine.close();
 			   if (stmtLine != null) stmtLine.close();
       	   } catch (Exception ex) {
    		   ExceptionHandlerServer.handle(ex);
       	   }
       }
       return data;	
	}


}
