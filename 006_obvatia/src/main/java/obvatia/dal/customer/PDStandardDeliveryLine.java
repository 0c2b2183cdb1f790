package obvatia.dal.customer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.PDPOChild;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDSeason pdSeason;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private PDTemporaryRentStop pdTemporaryRentStop;
	private PDStockCountScheduleDist pdStockCountScheduleDist;
	private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private PDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProduct pdProduct;
	private PDSizeDefinition pdSizeDefinition;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDWEBUser pdWEBUser;
	
	private final NumberFormat nf0;
	/**
	 * SimpleDateFormat is not thread-safe, and this is a single repository instance shared between
	 * calls.
	 */
	private final SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd-MM-yyyy");
	
	private DatabaseSettingsCache databaseSettingsCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDStandardDeliveryLine() {
		// The insert takes 25 bind values in this column order. The update binds the same fields
		// without the id first and puts the id last, so 25 values in total.
		super( "insert into STANDARDDELIVERYLINE (standarddeliveryline_id, standarddelivery_id  , productlistperdistribpoint_id, location \t, remarkforpackinginstructions, season_id, fixedrentquantity, dateactive, dateinactive, deliveryscheme_id \t, productlistpercustomer_id, systemuser_id, timestamp \t, qtyfreeofcharge, freeqtyfrequency, averagebasedstandard , renewal, renewalstartdate, renewalenddate, renewalstddeliveryline_id, webuser_id  , recalculateminstockqty, recalculatestddeliveryqty, minstockqty, maxstockqty) values ("+getParams(25) +")", 
				"update STANDARDDELIVERYLINE " +
				" set standarddelivery_id = ?, productlistperdistribpoint_id = ?, location = ?,  \t" +
				"remarkforpackinginstructions = ?, season_id = ?, fixedrentquantity = ?, dateactive = ?, dateinactive = ?,  \t" +
				"deliveryscheme_id = ?, productlistpercustomer_id = ?, systemuser_id = ?, timestamp = ?,  \t" +
				"qtyfreeofcharge = ?, freeqtyfrequency = ?, averagebasedstandard = ? ,  " +
				"renewal = ?, renewalstartdate = ? , renewalenddate = ?, renewalstddeliveryline_id = ?, webuser_id = ?,  " + 
				"recalculateminstockqty = ?, recalculatestddeliveryqty = ?, minstockqty = ?, maxstockqty = ?   " +				
				"where standarddeliveryline_id = ? ", 
				"delete from STANDARDDELIVERYLINE where standarddeliveryline_id = ? ");
		
		// The computed Y/N column marks a line that another line names as its renewal source. It
		// sits between renewalstddeliveryline_id and the stock columns, so readers must take
		// columns by position in this order.
		LOAD = "select standarddeliveryline_id, standarddelivery_id, productlistperdistribpoint_id, location \t, remarkforpackinginstructions, season_id, fixedrentquantity, dateactive, dateinactive, deliveryscheme_id \t" +
				", productlistpercustomer_id, systemuser_id, timestamp \t, qtyfreeofcharge, freeqtyfrequency, averagebasedstandard, renewal, renewalstartdate, renewalenddate, renewalstddeliveryline_id  " + 
				", (case when exists (select 1 from standarddeliveryline sdl2 where sdl2.renewalstddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id) then 'Y' else 'N' end)  " + 
				", recalculateminstockqty, recalculatestddeliveryqty, minstockqty, maxstockqty from STANDARDDELIVERYLINE where standarddeliveryline_id = ? ";
		
		// Locks the row and reads the last writer and timestamp, which lets a concurrent change be
		// detected before updating.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STANDARDDELIVERYLINE where standarddeliveryline_id = ? for update ";
		TABLENAME = "STANDARDDELIVERYLINE";
		TABLENAME_ID = "STANDARDDELIVERYLINE_ID";
		// Formats whole numbers only, with no grouping, so 1234.6 prints as "1235" rather than
		// "1,234.6".
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);		
	}
	
	// Free-of-charge quantity and invoice frequency columns, or zero placeholders when not loaded
	private String sqlAditionalInfo(String plpdpID, boolean loadAditional){
		// Returns two SQL select-list columns. When not loaded, it returns literal zeros so the
		// caller's column count and order stay the same either way. plpdpID is pasted into the SQL
		// text, so it must be a column reference or a numeric id, not a bind value.
		return !loadAditional ? " 0, 0 " :
				" (select sum(QUANTITY) " +
				"       from FREEOFCHARGEADJUSTMENT " +
				"      where PRODUCTLISTPERDISTRIBPOINT_ID = " + plpdpID + " " +
				"        and ADJUSTMENTDATE <= ?), " +
				" NVL( " +
				"(select invfreq.INVOICEFREQUENCYNUMBER " +
				"    from INVOICEFREQUENCY invfreq, CUSTOMERACTIVITIES ca, PRODUCT p, PRODUCTGROUP pg, " +
				"         PRODUCTLISTPERDISTRIBPOINT plpdp, DISTRIBUTIONPOINT dp, DEPARTMENT d" + 
				"    where invfreq.INVOICEFREQUENCY_ID = ca.INVOICEFREQUENCY_ID " + 
				"     and ca.CUSTOMER_ID = D.CUSTOMER_ID " + 
				"     and ca.ACTIVITY_ID = pg.ACTIVITY_ID " +
				"     and plpdp.PRODUCT_ID = p.PRODUCT_ID " +
				"     and p.PRODUCTGROUP_ID = pg.PRODUCTGROUP_ID " + 
				"    and plpdp.productlistperdistribpoint_id = " + plpdpID + " " +
				"     and plpdp.distributionpoint_id = dp.distributionpoint_id " + 
				"     and dp.department_id = d.department_id " +
				"     and rownum = 1 " +
				"), 0) ";	
	}
	
	// Invoice frequency column for the product list per customer, or nothing when not loaded
	private String sqlInvoiceFrequencyForPLPC(boolean loadInvoiceFrequencyForPLPC){
		// Returns a leading-comma column, or an empty string so the select list is unchanged. It
		// refers to the alias "sdl", so the enclosing query must name STANDARDDELIVERYLINE that
		// way. Only lines whose customer product is flagged INVOICEFREQRELATEDRENTPRICE='Y' get a
		// frequency, and all others read 0.
		return !loadInvoiceFrequencyForPLPC ? "" : ", coalesce((select invfreq.INVOICEFREQUENCYNUMBER " + 
				"from INVOICEFREQUENCY invfreq, CUSTOMERACTIVITIES ca, PRODUCTLISTPERCUSTOMER plpc1, PRODUCT p, PRODUCTGROUP pg " + 
				"where invfreq.INVOICEFREQUENCY_ID = ca.INVOICEFREQUENCY_ID " + 
				"and ca.CUSTOMER_ID = plpc1.CUSTOMER_ID " + 
				"and  ca.ACTIVITY_ID = pg.ACTIVITY_ID " + 
				"and plpc1.PRODUCT_ID = p.PRODUCT_ID " + 
				"and p.PRODUCTGROUP_ID = pg.PRODUCTGROUP_ID " + 
				"and PLPC1.INVOICEFREQRELATEDRENTPRICE='Y' " + 
				"and plpc1.PRODUCTLISTPERCUSTOMER_ID = sdl.productlistpercustomer_id), 0) " ;				
	}
	
	@Override
	public ArrayList<StandardDeliveryLine> loadAll(long standardDeliveryID) throws ServerArchipelException{
		// Wraps the bare id in the load-parameter object and leaves every other option at its
		// default.
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(standardDeliveryID);		
		return loadAll(sdlLoadDTO);
	}	
}
