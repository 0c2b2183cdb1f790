/*
 * Reads and writes rows of the OUTOFCIRCULATIONHISTORY table, which records items taken out of
 * circulation together with their reason codes, charge percentages, amounts and invoicing state.
 * The inherited persistence machinery drives single-row create, store, load and remove through the
 * SQL texts set in the constructor. createOrStore binds values, and loadInfo reads them, in
 * exactly the column order of those texts. Listing methods join a shared from/where text with
 * criteria taken from SelectionCriteria, then map each row either to full objects or to flat DTOs.
 * Invoicing methods select uninvoiced lines under row locks, and setLinesToInvoiced later stamps
 * them with an invoice header; two export methods collect invoiced lines for residual-value
 * output.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistribPointBgProtection;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCircHistExtraInfo;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.OutOfCirculationHistoryDTO;
import obvatia.bl.scan.OutOfCirculationRestockingHistoryDTO;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.VOutOfCirculationHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Across this class, a NULL residual value, packing note id or loss-charge invoice line id is held
 * in the object as -999, and a NULL invoice header id is held as 0. createOrStore and
 * setLinesToInvoiced turn those markers back into NULL, so a row that is loaded and then stored
 * keeps those columns empty instead of writing the marker values.
 */
@Repository

public class PDOutOfCirculationHistory extends PersistenceDelegate<OutOfCirculationHistory>
{	
    /**
     * Used only by actionsBeforeCreatePO, to look up the invoicing business unit for a customer
     * and product pair.
     */
    private PDProduct pdProduct;
    /**
     * Turns a distribution point link id and a customer link id into cost center data for the
     * listing DTOs. When the returned list is not empty, the code reads position 0 as the code and
     * position 1 as the description.
     */
    private PDCostCenter pdCostCenter;
	/**
	 * Used by the residual-value export to fetch invoice header details, at most once per run of
	 * rows that share a header id.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	/**
	 * Answers module checks: budget protection decides the extra join in invoicing, and AUSCUSTOM
	 * decides the subtype join and its ordering.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Fills the four SQL texts that the inherited single-row operations execute. The CREATE column
	 * list must match the order in which createOrStore binds, with the new id first. STORE takes
	 * the same values without the id, which becomes its last parameter. LOAD must list columns in
	 * the order loadInfo reads them from index 2 on.
	 */
	public PDOutOfCirculationHistory()
    {
        // 44 columns and 44 placeholders. Adding a column means adding a placeholder here, a
        // matching assignment in STORE, a column in LOAD, a bind in createOrStore and a read in
        // loadInfo, all at the same relative position.
        CREATE = "insert into OUTOFCIRCULATIONHISTORY (outofcirculationhistory_id, processbusinessunit_id, " +
					"forbusinessunit_id, uniqueitem_link_id, outofcircdate, incircdate " +
					", reasoncode_id, quantity, outofcircyear, outofcircweek, outofcircday, weeksinuseprevissue " +
					", weeksinusethisissue, normlifetime, enddatefullrent, theoreticalpercentage, enteredpercentage, tobechargedpercentage " +
					", ragreason_id, customer_link_id, status, weareremployment_link_id, distributionpoint_link_id, invoiceheader_id " +
					", product_link_id, workstationcode, customerowned, customerrelated, qualitygrade_id, residualvalue " +
					", currency_id, invoicebusinessunit_id, systemuser_id, timestamp, primaryid, sizedefinition_link_id " +
					", amount, stockroom_id, chargetype, rowcode, locationcode, packingnote_id, areacode, losschargeinvoiceline_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
					", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
					", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
					", ?, ?, ?, ?, ?, ?, ?, ?)";

        // Same column order as CREATE minus the id; the 44th parameter is the id in the where
        // clause, which createOrStore binds after all the values.
        STORE = "update OUTOFCIRCULATIONHISTORY set processbusinessunit_id = ?, forbusinessunit_id = ?, uniqueitem_link_id = ?, outofcircdate = ?, " +
                "incircdate = ?, reasoncode_id = ?, quantity = ?, outofcircyear = ?, outofcircweek = ?, outofcircday = ?, " +
                "weeksinuseprevissue = ?, weeksinusethisissue = ?, normlifetime = ?, enddatefullrent = ?, theoreticalpercentage = ?, enteredpercentage = ?, " +
                "tobechargedpercentage = ?, ragreason_id = ?, customer_link_id = ?, status = ?, weareremployment_link_id = ?, distributionpoint_link_id = ?, " +
                "invoiceheader_id = ?, product_link_id = ?, workstationcode = ?, customerowned = ?, customerrelated = ?, qualitygrade_id = ?, " +
                "residualvalue = ?, currency_id = ?, invoicebusinessunit_id = ?, systemuser_id = ?, timestamp = ?, primaryid = ?, " +
                "sizedefinition_link_id = ?, amount = ?, stockroom_id = ?, chargetype = ?, rowcode = ?, locationcode = ?, packingnote_id = ?, "+
                "areacode = ?, losschargeinvoiceline_id = ? " +
                " where outofcirculationhistory_id = ?";

        // Column 1 repeats the id the object already carries, so loadInfo starts reading at column
        // 2.
        LOAD = "select outofcirculationhistory_id, processbusinessunit_id, forbusinessunit_id, uniqueitem_link_id, outofcircdate, incircdate " +
				", reasoncode_id, quantity, outofcircyear, outofcircweek, outofcircday, weeksinuseprevissue " +
				", weeksinusethisissue, normlifetime, enddatefullrent, theoreticalpercentage, enteredpercentage, tobechargedpercentage " +
				", ragreason_id, customer_link_id, status, weareremployment_link_id, distributionpoint_link_id, invoiceheader_id " +
				", product_link_id, workstationcode, customerowned, customerrelated, qualitygrade_id, residualvalue " +
				", currency_id, invoicebusinessunit_id, systemuser_id, timestamp, primaryid, sizedefinition_link_id " +
				", amount, stockroom_id, chargetype, rowcode, locationcode, packingnote_id, areacode, losschargeinvoiceline_id from OUTOFCIRCULATIONHISTORY where outofcirculationhistory_id = ? ";

        REMOVE = "delete from OUTOFCIRCULATIONHISTORY where outofcirculationhistory_id = ?";
    }

	 @Override
	    protected void actionsBeforeCreatePO(OutOfCirculationHistory obj) throws ServerArchipelException {
	        OutOfCirculationHistory history = obj;
	        // The product-based lookup runs only when both customer and product are known and no
	        // invoice BU was given. If that lookup also returns null, or the condition did not
	        // hold, the session's current business unit is used, so the row reaches createOrStore
	        // with a non-null invoice BU as long as the session has one.
	        if (history.getCustomer() != null && history.getProduct() != null &&
	                history.getInvoicedBusinessUnit() == null) {
	            history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(history.getCustomer().getID(),
	                    history.getProduct().getID()));
	        }
	        if (history.getInvoicedBusinessUnit() == null)
	            history.setInvoicedBusinessUnit(getSession().getCurrentBusinessUnit());
	    }

	 @Override
	    protected void actionsBeforeStorePO(OutOfCirculationHistory obj) throws ServerArchipelException {
	        actionsBeforeCreatePO(obj);
	    }

	    @Override
	    public ArrayList<OutOfCirculationHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        ArrayList<OutOfCirculationHistory> al = null;
	        try {

	            // product_link, customer_link and reasoncode are joined through the where clause,
	            // so rows lacking any of them are not returned. Every other relation is an outer
	            // join and may come back NULL. The mapping below addresses columns by position
	            // (1-33 history columns, 34-38 unique and ragged item, 39-44 customer and wearer,
	            // 45-74 joined codes and descriptions), so this select list must keep its order.
	            String sqlStatement = "select oh.outofcirculationhistory_id, oh.processbusinessunit_id, oh.forbusinessunit_id, oh.uniqueitem_link_id, oh.outofcircdate, oh.incircdate, oh.reasoncode_id, " +
	                    " oh.quantity, oh.outofcircyear, oh.outofcircweek, oh.outofcircday, " +
	                    " oh.weeksinuseprevissue, oh.weeksinusethisissue, oh.normlifetime, " +
	                    " oh.enddatefullrent, oh.theoreticalpercentage, oh.enteredpercentage, " +
	                    " oh.tobechargedpercentage, oh.ragreason_id, oh.customer_link_id, oh.status, " +
	                    " oh.weareremployment_link_id, oh.distributionpoint_link_id, " +
	                    " oh.invoiceheader_id, oh.product_link_id, oh.workstationcode, " +
	                    " oh.customerowned, oh.customerrelated, oh.qualitygrade_id, oh.residualvalue, " +
	                    " oh.currency_id, oh.systemuser_id, oh.timestamp, ui.poolitem,ui.uniqueitem_id, ui.primaryid, ri.raggeditem_id, ri.primaryid , cust.customer_id, cust.customernumber,cust.name ," +
	                    " wearer.weareremployment_id, " +
	                    " wearer.wearernumber, wearer.wearername, prod.code, prod.product_link_id, " +
	                    getCFsDescriptionSubSelect("OH.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) + ", oh.invoicebusinessunit_id, " +
	                    getCFsDescriptionSubSelect("PROD.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID())) +
	                    ", bu.code,bu.description,oh.primaryid,oh.sizedefinition_link_id , oh.amount, reasoncode.code," +
	                    "oh.chargetype, size2.sizedefinition_link_id,size2.code, " + getCFsDescriptionSubSelect("SIZE2.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", String.valueOf(getSession().getCurrentLanguage().getID())) +
	                    ", oh.qualitygrade_id,q.code,oh.stockroom_id,s.code,oh.currency_id,currency.code,invoiceheader.invoicenumber, oh.rowcode, oh.locationcode, " +
	                    getCFsDescriptionSubSelect("oh.ragreason_id", "RAGREASON", String.valueOf(getSession().getCurrentLanguage().getID())) +
	                    ", ragreason.code , ragreason.bypasscustomerinsurance, distrpnt.distributionpointnumber , packingnote_id, areacode " +
	                    "from outofcirculationhistory oh " +
	                    "     left outer join " +
	                    "               (uniqueitem_link uil " +
	                    "                   left outer join uniqueitem ui on uil.uniqueitem_id = ui.uniqueitem_id " +
	                    "                   left outer join raggeditem ri on uil.raggeditem_id = ri.raggeditem_id )" +
	                    "             on oh.uniqueitem_link_id = uil.uniqueitem_link_id " +
	                    "      left outer join invoiceheader on oh.invoiceheader_id = invoiceheader.invoiceheader_id " +
	                    "       left outer join weareremployment_link wearer on oh.weareremployment_link_id = wearer.weareremployment_link_id " +
	                    "       left outer join businessunit bu on oh.invoicebusinessunit_id = bu.businessunit_id " +
	                    "      left outer join sizedefinition_link size2 on oh.sizedefinition_link_id = size2.sizedefinition_link_id " +
	                    "      left outer join qualitygrade q on oh.qualitygrade_id = q.qualitygrade_id " +
	                    "       left outer join stockroom s on oh.stockroom_id = s.stockroom_id " +
	                    "       left outer join currency on oh.currency_id = currency.currency_id " +
	                    "      left outer join ragreason on oh.ragreason_id = ragreason.ragreason_id " +
	                    "      left outer join distributionpoint_link distrpnt on oh.distributionpoint_link_id = distrpnt.distributionpoint_link_id " +
	                    "  ," +
	                    " product_link prod, " +
	                    " customer_link cust, " +
	                    " reasoncode " +
	                    "where oh.product_link_id = prod.product_link_id and " +
	                    "      oh.customer_link_id = cust.customer_link_id and " +
	                    "      oh.reasoncode_id = reasoncode.reasoncode_id ";

	            // The base text already ends in join conditions, so criteria are attached with
	            // AND. Placeholders are bound only when a where clause was produced, because
	            // otherwise the statement has none.
	            String sqlWhere = getSQLWhere(sc);
	            if (sqlWhere != null)
	                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	            stmt = con.prepareStatement(sqlStatement);
	            if (sqlWhere != null)
	                doBindVariables(stmt, sc);
	            rs = stmt.executeQuery();
	            // The driver's fetch size only sets the list's starting capacity; the list still
	            // grows with each row added.
	            al = new ArrayList<OutOfCirculationHistory>(rs.getFetchSize());
	            while (rs.next()) {
	                long id = rs.getLong(1);
					OutOfCirculationHistory outofcirculationhistory = new OutOfCirculationHistory(id);
					long processBuId = rs.getLong(2);
					// Each wasNull check refers to the getLong just before it, so a NULL foreign
					// key gives a null reference instead of an object with id 0.
					if (rs.wasNull()) {
						outofcirculationhistory.setProcessBusinessUnit(null);
					} else {
						outofcirculationhistory.setProcessBusinessUnit(new BusinessUnit(processBuId));
					}
					long forBuId = rs.getLong(3);
					if (rs.wasNull()) {
						outofcirculationhistory.setForBusinessUnit(null);
					} else {
						outofcirculationhistory.setForBusinessUnit(new BusinessUnit(forBuId));
					}
					outofcirculationhistory.setOutOfCircDate(rs.getTimestamp(5));
					outofcirculationhistory.setInCircDate(rs.getDate(6));
					long reasonCodeId = rs.getLong(7);
					if (rs.wasNull()) {
						outofcirculationhistory.setReasonCode(null);
					} else {
						outofcirculationhistory.setReasonCode(new ReasonCode(reasonCodeId));
					}
					// The reason code gets its description (column 47, from the language
					// subselect) and its code (column 55, from the joined reasoncode row), both
					// tagged with the session language.
					if (outofcirculationhistory.getReasonCode()!=null){
					    outofcirculationhistory.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(47)));
						outofcirculationhistory.getReasonCode().setCode(rs.getString(55));
					}
					outofcirculationhistory.setQuantity(rs.getInt(8));
					outofcirculationhistory.setOutOfCircYear(rs.getInt(9));
					outofcirculationhistory.setOutOfCircWeek(rs.getInt(10));
					outofcirculationhistory.setOutOfCircDay(rs.getInt(11));
					outofcirculationhistory.setWeeksInUsePrevIssue(rs.getInt(12));
					outofcirculationhistory.setWeeksInUseThisIssue(rs.getInt(13));
					outofcirculationhistory.setNormLifeTime(rs.getInt(14));
					outofcirculationhistory.setEndDateFullRent(rs.getDate(15));
					outofcirculationhistory.setTheoreticalPercentage(rs.getDouble(16));
					outofcirculationhistory.setEnteredPercentage(rs.getDouble(17));
					outofcirculationhistory.setToBeChargePercentage(rs.getDouble(18));
					long ragReasonId = rs.getLong(19);
					if (rs.wasNull()) {
						outofcirculationhistory.setRagReason(null);
					} else {
						outofcirculationhistory.setRagReason(new RagReason(ragReasonId));
					}
					// Rag reason details come from columns 69-71. The bypass-insurance flag is
					// true only when column 71 holds exactly 1; NULL reads as 0 and gives false.
					if (outofcirculationhistory.getRagReason()!=null){
                       outofcirculationhistory.getRagReason().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(69)));
                       outofcirculationhistory.getRagReason().setCode(rs.getString(70));
                       outofcirculationhistory.getRagReason().setBypassCustomerInsurance(rs.getInt(71)==1);
                       }
					
					outofcirculationhistory.setStatus(rs.getInt(21));
					long distPointId = rs.getLong(23);
					if (rs.wasNull()) {
						outofcirculationhistory.setDistributionPoint(null);
					} else {
						outofcirculationhistory.setDistributionPoint(new DistributionPoint(distPointId));
					}
					// A NULL invoice header id is stored as 0, which createOrStore writes back as
					// NULL.
					long invoiceHeaderId = rs.getLong(24);
					if (rs.wasNull()) {
						invoiceHeaderId = 0;
					}
					outofcirculationhistory.setInvoiceHeaderID(invoiceHeaderId);
					outofcirculationhistory.setWorkstationCode(rs.getString(26));
					// Only the exact string "Y" sets these flags; "N", lower-case "y" and NULL all
					// give false.
					outofcirculationhistory.setCustomerOwned("Y".equals(rs.getString(27)));
					outofcirculationhistory.setCustomerRelated("Y".equals(rs.getString(28)));
					long qualityGradeId = rs.getLong(29);
					if (rs.wasNull()) {
						outofcirculationhistory.setQualityGrade(null);
					} else {
						outofcirculationhistory.setQualityGrade(new QualityGrade(qualityGradeId));
					}
					// getDouble returns 0 for NULL, so wasNull is the only way to tell an empty
					// residual value from a real 0. The -999 marker keeps that difference.
					outofcirculationhistory.setResidualValue(rs.getDouble(30));
					if (rs.wasNull()) {
					    outofcirculationhistory.setResidualValue(-999);  // Residual value is null
					}
					long currencyId = rs.getLong(31);
					if (rs.wasNull()) {
						outofcirculationhistory.setCurrency(null);
					} else {
						outofcirculationhistory.setCurrency(new Currency(currencyId));
					}
					outofcirculationhistory.setSystemUserID(rs.getLong(32));
					outofcirculationhistory.setTimestamp(rs.getTimestamp(33));
					// The customer is built from the joined customer_link columns 39-41 rather
					// than from the history's own link column 20.
					long custId = rs.getLong(39);  
					if(!rs.wasNull()){
						Customer cust=new Customer(custId);
						cust.setNumber(rs.getLong(40));
					    cust.setName(rs.getString(41));
					    outofcirculationhistory.setCustomer(cust);
					}else{
						outofcirculationhistory.setCustomer(null);
					}
					long wearerEmpl = rs.getLong(42); 
					 if (!rs.wasNull()){
							 WearerEmployment wel=new WearerEmployment(wearerEmpl);         
					           wel.setWearer(new Wearer());
					           wel.getWearer().setFullName(rs.getString(44));
					           wel.getWearer().setWearerNumber(rs.getLong(43));
					           outofcirculationhistory.setWearerEmployment(wel);
					    } else 
					    outofcirculationhistory.setWearerEmployment(null); 
					  
					// When a unique item exists, column 34 picks the subclass: 1 gives
					// UniqueItemPool and any other value gives UniqueItemNonPool. The primary id
					// comes from the unique item row (column 36).
					long uiID=rs.getLong(35);
					 if (!rs.wasNull()) { 
					 int poolItem=rs.getInt(34); 
					 if (poolItem==1) {
					  outofcirculationhistory.setUniqueItem(new UniqueItemPool(uiID));
					  }else{   outofcirculationhistory.setUniqueItem(new UniqueItemNonPool(uiID));
					  }
					  outofcirculationhistory.getUniqueItem().setPrimaryID(rs.getString(36));
					  }
					 // A ragged item, when present, replaces whatever unique item was set above.
					 // If both joins matched, the object ends up holding a UniqueItemNonPool with
					 // the ragged item's id and primary id.
					 long riID=rs.getLong(37);
					 if(!rs.wasNull()) {
						 outofcirculationhistory.setUniqueItem(new UniqueItemNonPool(riID));
						 outofcirculationhistory.getUniqueItem().setPrimaryID(rs.getString(38));

						 
					 }
					 // The product is taken from the joined product_link (code in 45, id in 46,
					 // description in 49), not from the history's own column 25.
					 long prodId=rs.getLong(46);
					 if (!rs.wasNull()){
						 Product prod=new Product(prodId);
				           prod.setCode(rs.getString(45));
				           String prodDesc=rs.getString(49);
				           prod.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(),prodDesc));     
				           outofcirculationhistory.setProduct(prod);
					 } else 
						 outofcirculationhistory.setProduct(null);
					 
					 // The invoiced business unit carries its code and description from the outer
					 // join on column 48.
					 long invoiceBuId = rs.getLong(48);
					 if (rs.wasNull()) {
						 outofcirculationhistory.setInvoicedBusinessUnit(null);
					 } else {  outofcirculationhistory.setInvoicedBusinessUnit(new BusinessUnit(invoiceBuId));
					 					 outofcirculationhistory.getInvoicedBusinessUnit().setCode(rs.getString(50));
					 ;outofcirculationhistory.getInvoicedBusinessUnit().setDescription(
					 rs.getString(51));
					 }
					 outofcirculationhistory.setPrimaryID(rs.getString(52));
					 // The size definition is first set from the history's own column 53, then
					 // replaced by the joined size row at 57. It ends up null when that join found
					 // nothing.
					 outofcirculationhistory.setSizeDefinition(new SizeDefinition(rs.getLong(53)));
					 outofcirculationhistory.setAmount(rs.getDouble(54));
					 outofcirculationhistory.setChargeType(rs.getInt(56));
					 long sizeDefId = rs.getLong(57);
					 if (rs.wasNull()) {
						 outofcirculationhistory.setSizeDefinition(null);
					 } else {
						 outofcirculationhistory.setSizeDefinition(new SizeDefinition(sizeDefId));
						 
						 outofcirculationhistory.getSizeDefinition().setCode(rs.getString(58));
						 String sizeDesc=rs.getString(59);
						 outofcirculationhistory.getSizeDefinition().addDescription(new DescriptionObject(' ',getSession().getCurrentLanguage(),sizeDesc));
						 
							
					 }
					 // Quality grade and currency were already set from columns 29 and 31. They
					 // are set again here from the joined columns 60 and 64, now with codes, and
					 // these later values are what the caller sees.
					 long qualityGradeId2 = rs.getLong(60);
					 if (rs.wasNull()) {
							outofcirculationhistory.setQualityGrade(null);
						} else {
							outofcirculationhistory.setQualityGrade(new QualityGrade(qualityGradeId2));
							outofcirculationhistory.getQualityGrade().setCode(rs.getString(61));
						}
					 long stockRoomId = rs.getLong(62);
					 if (rs.wasNull()) {
						 outofcirculationhistory.setStockRoom(null);
					 } else {
						 outofcirculationhistory.setStockRoom(new StockRoom(stockRoomId));
						 outofcirculationhistory.getStockRoom().setCode(rs.getString(63));
					 }
					 long currencyId2 = rs.getLong(64);
					 if(rs.wasNull()){
						 outofcirculationhistory.setCurrency(null);
					 } else {
						 outofcirculationhistory.setCurrency(new Currency(currencyId2));
						 outofcirculationhistory.getCurrency().setCode(rs.getString(65));
					 }
					 outofcirculationhistory.setInvoiceNumber(rs.getLong(66));
					 outofcirculationhistory.setRowCode(rs.getString(67));
					 outofcirculationhistory.setLocationCode(rs.getString(68));

					 // The distribution point number is filled only when column 23 produced an
					 // object. Otherwise the number in column 72 is ignored.
					 if (outofcirculationhistory.getDistributionPoint() != null) {
						 outofcirculationhistory.getDistributionPoint().setDistributionPointNumber(rs.getLong(72));
					 }
					 // A NULL packing note id becomes -999, which createOrStore writes back as
					 // NULL.
					 long packingNoteId = rs.getLong(73);
					 if (rs.wasNull()) {
						 outofcirculationhistory.setPackingNoteID(-999);
					 } else {
						 outofcirculationhistory.setPackingNoteID(packingNoteId);
					 }
					 outofcirculationhistory.setAreaCode(rs.getString(74));
	                al.add(outofcirculationhistory);
	            }

	        } catch (SQLException e) {
	            // If the handler returns instead of throwing, the method returns the list built so
	            // far. It returns null if the failure came before the query executed.
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            DbUtils.close(rs, stmt);
	        }
	        return al;
	    }

	    /**
	     * Returns flat OutOfCirculationRestockingHistoryDTO rows for a restocking listing, or a
	     * single count when the criteria ask for one. The from/where text and the select column
	     * list are passed separately to prepareDynamicSql, which builds the executed statement
	     * around the key oh.outofcirculationhistory_id.
	     */
	    public ArrayList getRestockingCollectionPerf(SelectionCriteria sc) throws ServerArchipelException
	    { 
	        Connection con=Transaction.getConnection();
	        PreparedStatement stmt=null;
	        ResultSet rs=null;
	        ArrayList al=null;
	        try
	        {
	            // Build the from and join part of the select
	            String sqlStatement = "  from outofcirculationhistory oh " +
	                "left outer join" +
	                "(uniqueitem_link uil " +
	                "left outer join uniqueitem ui on uil.uniqueitem_id = ui.uniqueitem_id " +
	                "left outer join raggeditem ri on uil.raggeditem_id = ri.raggeditem_id) " +
	                "on oh.uniqueitem_link_id = uil.uniqueitem_link_id " +
	                "left outer join invoiceheader on oh.invoiceheader_id = " +
	                "                                   invoiceheader.invoiceheader_id " +
	                "left outer join weareremployment_link wearer on oh.weareremployment_link_id = " +
	                "                                                  wearer.weareremployment_link_id " +
	                "left outer join businessunit bu on oh.invoicebusinessunit_id = " +
	                "                                     bu.businessunit_id " +
	                "left outer join sizedefinition_link size2 on oh.sizedefinition_link_id = " +
	                "                                               size2.sizedefinition_link_id " +
	                "left outer join ragreason on oh.ragreason_id = ragreason.ragreason_id " +
	                "left outer join distributionpoint_link distrpnt on oh.distributionpoint_link_id = " +
	                "                                                     distrpnt.distributionpoint_link_id " +
	                "left outer join qualitygrade q on oh.qualitygrade_id = q.qualitygrade_id " +
	                "left outer join stockroom s on oh.stockroom_id = s.stockroom_id " +
	                "left outer join currency on oh.currency_id = currency.currency_id," +
	                "    product_link prod, " +
	                "    customer_link cust, " +
	                "    reasoncode " +
	                " where oh.product_link_id = prod.product_link_id  " +
	                "   and oh.customer_link_id = cust.customer_link_id  " +
	                "   and oh.reasoncode_id = reasoncode.reasoncode_id ";

	            // Build the Where exactly the same as getCollection
	            String sqlWhere = getSQLWhere(sc);
	            // This uses the same criteria text and AND joining as getCollection, so both see
	            // the same rows for equal criteria.
	            if (sqlWhere != null) 
	                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

	            // Columns of the select
	            String fixedColumns= " oh.outofcirculationhistory_id, " +
	                "       oh.systemuser_id, " +
	                "       oh.timestamp, " +
	                "       oh.outofcircdate, " +
	                "       cust.customernumber, " +
	                "       cust.name, " +
	                "       wearer.wearernumber, " +
	                "       wearer.wearername, " +
	                "       nvl(oh.primaryid, nvl(ui.primaryid, ri.primaryid)), " +
	                "       prod.code prodcode, " +
	                getCFsDescriptionSubSelect("PROD.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID())) +" proddesc, " +
	                "       reasoncode.code rccode, " + getCFsDescriptionSubSelect("OH.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) + " rcdesc, " +
	                "       oh.quantity, " +
	                "       oh.incircdate, " +
	                "       oh.outofcircyear, " +
	                "       oh.outofcircweek, " +
	                "       oh.outofcircday, " +
	                "       oh.status, " +
	                "       oh.residualvalue, " +
	                "       bu.code bucode, " +
	                "       bu.description budesc, " +
	                "       oh.amount, " +
	                "       currency.code cucode, " +
	                "       oh.customerowned, " +
	                "       oh.customerrelated, " +
	                "       size2.code, " + getCFsDescriptionSubSelect("SIZE2.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", String.valueOf(getSession().getCurrentLanguage().getID())) + " sdesc, " +
	                "       q.code qcode, " +
	                "       oh.workstationcode, " +
	                "       s.code scode, " +
	                "       invoiceheader.invoicenumber, " +
	                "       oh.chargetype, " +
	                "					oh.invoiceheader_id, " +
	                "       wearer.distributionpoint_link_id we_dp_id, " +
	                "       oh.distributionpoint_link_id oh_dp_id, " +
	                "       oh.customer_link_id ";

	            // Create whole statemnent
	            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "oh.outofcirculationhistory_id", this);

	            // Prepare
	            stmt=con.prepareStatement(sqlToExecute);
	            // Placeholders from the where text are bound first, then the row-load variables
	            // from the same criteria. That order follows the statement prepareDynamicSql
	            // produced.
	            if (sqlWhere != null)
	                doBindVariables(stmt, sc);

	            // Binding the variables  
	            doBindRowLoadVariables(stmt, sc);

	            // Execute
	            rs=stmt.executeQuery();
	            // The list is left untyped because it holds either one Long count or DTOs.
	            al=new ArrayList();

	            // Read and return the result
	            if (isCountSelect(sc)) {
	                // In count mode the single row's first column is returned as a Long. If no row
	                // comes back, control falls through to the DTO loop, which finds no rows and
	                // returns an empty list.
	                if (rs.next()) {
	                    al.add(rs.getLong(1));
	                    return al;
	                }
	            }

	            OutOfCirculationRestockingHistoryDTO outofcirculationhistory = null; 
	            while (rs.next()) {
	                // Positions follow the fixed column list. Column 9 is nvl over three primary
	                // ids: the history's own, else the unique item's, else the ragged item's.
	                // Column 25 and column 26 accept "Y" in any letter case, unlike the strict
	                // checks in getCollection.
	                outofcirculationhistory = new OutOfCirculationRestockingHistoryDTO( 
	                    rs.getLong(1), //  outofcirculationhistory_id, 
	                    rs.getLong(2), //  systemuser_id, 
	                    rs.getTimestamp(3), //  timestamp, 
	                    rs.getTimestamp(4), //  outofcircdate, 
	                    rs.getLong(5), //  customernumber, 
	                    rs.getString(6), //  name, 
	                    rs.getLong(7), //  wearernumber, 
	                    rs.getString(8), //  wearername, 
	                    rs.getString(9), //  primaryid, 
	                    rs.getString(10), //  prodcode, 
	                    rs.getString(11), //  proddesc, 
	                    rs.getString(12), //  rccode, 
	                    rs.getString(13), //  rcdesc, 
	                    rs.getInt(14), //  quantity, 
	                    rs.getDate(15), //  incircdate, 
	                    rs.getInt(16), //  outofcircyear, 
	                    rs.getInt(17), //  outofcircweek, 
	                    rs.getInt(18), //  outofcircday, 
	                    rs.getInt(19), //  status, 
	                    rs.getDouble(20), //  residualvalue, 
	                    rs.getString(21), //  bucode, 
	                    rs.getString(22), //  budesc, 
	                    rs.getDouble(23), //  amount, 
	                    rs.getString(24), //  cucode, 
	                    "Y".equalsIgnoreCase(rs.getString(25)), //  customerowned, 
	                    "Y".equalsIgnoreCase(rs.getString(26)), //  customerrelated, 
	                    rs.getString(27), //  size - code, 
	                    rs.getString(28), //  sizedefinition description 
	                    rs.getString(29), //  qcode, 
	                    rs.getString(30), //  workstationcode, 
	                    rs.getString(31), //  scode, 
	                    rs.getLong(32), //  invoicenumber, 
	                    rs.getInt(33), //  chargetype, 
	                    rs.getLong(34)); //  invoiceheader_id, 
	                // The wearer's distribution point (column 35) is preferred, with the history's
	                // own (column 36) as fallback, and -1 is passed when both are NULL. For
	                // example, column 35 NULL and column 36 holding 12 gives 12 for the cost
	                // center lookup.
	                long distPointLinkID = rs.getLong(35); //  distributionpoint_link_id, 
	                if (rs.wasNull()) {
	                    distPointLinkID = rs.getLong(36); //  distributionpoint_link_id, 
	                    if (rs.wasNull()) {
	                        distPointLinkID = -1;
	                    }
	                }
	                // One cost center query runs per row. An empty result leaves the DTO's cost
	                // center code and description unset.
	                ArrayList cc = new ArrayList(2);
	                cc = pdCostCenter.getHistoryCostCenter(distPointLinkID, rs.getLong(37)); //  customer_link_id
	                if (!cc.isEmpty()) {
	                    outofcirculationhistory.setCostCenterCode((String)cc.get(0));
	                    outofcirculationhistory.setCostCenterDesc((String)cc.get(1));
	                }
	                if (!al.add(outofcirculationhistory))
	                {
	                    break;
	                }
	            }
	        } 
	        catch (Exception e) {ExceptionHandlerServer.handle(e);}
	        finally {DbUtils.close(rs,stmt);}
	            return al;

	    } // getRestockingCollectionPerf

	    /**
	     * Uses the same query shape as dynamicGetCollection but fills
	     * OutOfCirculationHistoryPerCustomer objects through a running column index, and also
	     * loads extra info for each row. It has no count mode; counts for this listing come from
	     * countOutOfCirculationHistoryPerCustomer.
	     */
	    public List<OutOfCirculationHistoryPerCustomer> dynamicGetCollectionForCustomer(SelectionCriteria sc) throws ServerArchipelException
	    {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        List<OutOfCirculationHistoryPerCustomer> al = new ArrayList<>();
	        try {
	            // The shared from/where text keeps this listing, dynamicGetCollection and the
	            // count method filtering the same joined rows.
	            String sqlStatement = getSqlSelectForGetCollection();

	            String fixedColumns = getFixedColumnsForGetCollection();

	            // Build the Where exactly the same as getCollection
	            String sqlWhere = getSQLWhere(sc);
	            if (sqlWhere != null)
	                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

	            // Create whole statemnent
	            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns,
	                "oh.outofcirculationhistory_id", this);

	            // Prepare
	            stmt = con.prepareStatement(sqlToExecute);
	            if (sqlWhere != null)
	                doBindVariables(stmt, sc);

	            // Binding the variables
	            doBindRowLoadVariables(stmt, sc);

	            // Execute
	            rs = stmt.executeQuery();

	            // Read and return the result


	            while (rs.next()) {
	                // idx walks the fixed column list in order. After the 32 direct reads below it
	                // stands at 33, the first distribution point column.
	                int idx = 1;
	                OutOfCirculationHistoryPerCustomer outofcirculationhistory = new OutOfCirculationHistoryPerCustomer(
	                    rs.getLong(idx++)); // outofcirculationhistory_id,
	                outofcirculationhistory.setOutOfCircDate(rs.getTimestamp(idx++)); // outofcircdate,
	                outofcirculationhistory.setCustNo(rs.getLong(idx++)); // customernumber,
	                outofcirculationhistory.setCustName(rs.getString(idx++)); // name,
	                outofcirculationhistory.setWearerNo(rs.getLong(idx++)); // wearernumber,
	                outofcirculationhistory.setWearerName(rs.getString(idx++)); // wearername,
	                outofcirculationhistory.setPrimaryID(rs.getString(idx++)); // primaryid,
	                outofcirculationhistory.setProdCode(rs.getString(idx++)); // prodcode,
	                outofcirculationhistory.setProdDesc(rs.getString(idx++)); // proddesc,
	                outofcirculationhistory.setReasonCode(rs.getString(idx++)); // rccode,
	                outofcirculationhistory.setReasonCodeDesc(rs.getString(idx++)); // rcdesc,
	                outofcirculationhistory.setQuantity(rs.getInt(idx++)); // quantity,
	                outofcirculationhistory.setTheoreticalPercentage(rs.getDouble(idx++)); // theoreticalpercentage,
	                outofcirculationhistory.setToBeChargePercentage(rs.getDouble(idx++)); // tobechargedpercentage,
	                outofcirculationhistory.setEnteredPercentage(rs.getDouble(idx++)); // enteredpercentage,
	                outofcirculationhistory.setStatus(rs.getInt(idx++)); // status,
	                outofcirculationhistory.setSystemUserID(rs.getLong(idx++)); // systemuser_id,
	                outofcirculationhistory.setTimestamp(rs.getTimestamp(idx++)); // timestamp,
	                outofcirculationhistory.setEndDateFullRent(rs.getDate(idx++)); // enddatefullrent,
	                outofcirculationhistory.setResidualValue(rs.getDouble(idx++)); // residualvalue,
	                outofcirculationhistory.setInvoiceBUCode(rs.getString(idx++)); // invoicebucode,
	                outofcirculationhistory.setInvoiceBUDesc(rs.getString(idx++)); // invoiceBUDesc
	                outofcirculationhistory.setAmount(rs.getDouble(idx++)); // amount,
	                outofcirculationhistory.setRowcode(rs.getString(idx++)); // rowcode
	                outofcirculationhistory.setLocationCode(rs.getString(idx++)); // locationCode
	                outofcirculationhistory.setChargeType(rs.getInt(idx++)); // chargeType
	                outofcirculationhistory.setRagReasonCode(rs.getString(idx++)); // ragReasonCode
	                outofcirculationhistory.setRagReasonDesc(rs.getString(idx++)); // ragReasonDesc
	                outofcirculationhistory.setSizeCode(rs.getString(idx++));// sizeCode
	                outofcirculationhistory.setSizeDesc(rs.getString(idx++));// sizeDesc
	                outofcirculationhistory.setDistributionPointNumber(rs.getLong(idx++)); // distribution point number
	                outofcirculationhistory.setInvoiceHeaderID(rs.getLong(idx++));
	                // bindDistribPointFromRs consumes columns 33 and 34 and returns 35, the
	                // customer_link_id column, which is read next with idx++. That leaves idx at
	                // 36 for minimumamountcharged.
	                idx = bindDistribPointFromRs(rs, outofcirculationhistory, idx);
	                outofcirculationhistory.setCustomerLinkID(rs.getLong(idx++));
	                // Only an exact "Y" marks the minimum amount as charged.
	                outofcirculationhistory.setMinimumAmountCharged("Y".equals(rs.getString(idx)));
	                // This adds one database load per listed row, on top of the cost center query
	                // made inside bindDistribPointFromRs.
	                fillExtraInfo(outofcirculationhistory);
	                if (!al.add(outofcirculationhistory)) {
	                    break;
	                }
	            }
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            DbUtils.close(rs, stmt);
	        }
	        return al;
	    }

	    /**
	     * Counts the rows matching the criteria over the same from/where text as the dynamic
	     * listings, so the total covers the rows those listings filter on.
	     */
	    public long countOutOfCirculationHistoryPerCustomer(SelectionCriteria sc)
	        throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        
	        try {
	            // The shared text starts with "from", so prefixing "select COUNT(1) " is enough to
	            // form a complete statement.
	            String sqlStatement = "select COUNT(1) " + getSqlSelectForGetCollection();
	            // Build the Where exactly the same as getCollection
	            String sqlWhere = getSQLWhere(sc);
	            if (sqlWhere != null)
	                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

	            // Prepare
	            stmt = con.prepareStatement(sqlStatement);
	            if (sqlWhere != null)
	                doBindVariables(stmt, sc);

	            // Execute
	            rs = stmt.executeQuery();

	            // Read and return the result
	            rs.next();
	            // A COUNT query without GROUP BY returns exactly one row, so the result of next()
	            // is not checked before reading column 1.
	            return rs.getLong(1);
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            DbUtils.close(rs, stmt);
	        }
	        // Reached only when the catch block completes, in which case 0 is returned as the
	        // count.
	        return 0;
	    }

	    /**
	     * Loads the OutOfCircHistExtraInfo keyed by the history id through the inherited
	     * genericLoadInfo and attaches it to the row object.
	     */
	    private void fillExtraInfo(OutOfCirculationHistoryPerCustomer outofcirculationhistory)
	        throws ServerArchipelException {
	        OutOfCircHistExtraInfo extraInfo = new OutOfCircHistExtraInfo(outofcirculationhistory.getID());
	        genericLoadInfo(extraInfo, false);
	        outofcirculationhistory.setExtraInfo(extraInfo);
	    }

	    /**
	     * Reads two distribution point columns starting at idx: it takes the wearer's one when
	     * present, else the history's, else -1. It then looks up the cost center with the customer
	     * link id from the column after them. It returns that column's index without moving past
	     * it. Example: idx 33, column 33 non-null: it reads 33, skips to 35, looks up with column
	     * 35 and returns 35.
	     */
	    private int bindDistribPointFromRs(ResultSet rs, OutOfCirculationHistoryDTO outofcirculationhistory, int idx)
	        throws SQLException, ServerArchipelException {
	        long
	            distPointLinkID = rs.getLong(idx++);
	        // Whichever branch runs, idx ends two past its start. The NULL branch advances while
	        // reading the second column; the else branch skips it with ++idx.
	        if (rs.wasNull()) {
	            distPointLinkID = rs.getLong(idx++);
	            if (rs.wasNull()) {
	                distPointLinkID = -1;
	            }
	        } else
	            ++idx;
	        // Relies on the list holding the code at 0 and the description at 1 whenever it is not
	        // empty.
	        List<?> cc = pdCostCenter.getHistoryCostCenter(distPointLinkID, rs.getLong(idx));
	        if (!cc.isEmpty()) {
	            outofcirculationhistory.setCostCenterCode((String) cc.get(0));
	            outofcirculationhistory.setCostCenterDesc((String) cc.get(1));
	        }
	        return idx;
	    }
	 @Override
	 @SuppressWarnings("unchecked")
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	    { 
	        Connection con=Transaction.getConnection();
	        PreparedStatement stmt=null;
	        ResultSet rs=null;
	        ArrayList al=null;
	        try
	        {
	            String sqlStatement = getSqlSelectForGetCollection();

	            String fixedColumns = getFixedColumnsForGetCollection();

	            // Build the Where exactly the same as getCollection
	            String sqlWhere = getSQLWhere(sc);
	            if (sqlWhere != null) 
	                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

	            // Create whole statemnent
	            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, 
	                                                          "oh.outofcirculationhistory_id", this);

	            // Prepare
	            stmt=con.prepareStatement(sqlToExecute);
	            if (sqlWhere != null)
	                doBindVariables(stmt, sc);

	            // Binding the variables  
	            doBindRowLoadVariables(stmt, sc);

	            // Execute
	            rs=stmt.executeQuery();
	            al=new ArrayList();

	            // Read and return the result
	            if (isCountSelect(sc)) {
	                // As in the restocking listing, an empty count result falls through to the row
	                // loop and yields an empty list.
	                if (rs.next()) {
	                    al.add(rs.getLong(1));
	                    return al;
	                }
	            }

	            OutOfCirculationHistoryDTO outofcirculationhistory = null; 
	            while (rs.next()) {
	                // Column 36 (minimumamountcharged) is read here for the constructor. Columns
	                // 33-35 are handled afterwards by bindDistribPointFromRs, which is given start
	                // index 33.
	                outofcirculationhistory = new OutOfCirculationHistoryDTO(
	                    rs.getLong(1), //  outofcirculationhistory_id,
	                    rs.getTimestamp(2), // outofcircdate,
	                    rs.getLong(3), // customernumber,
	                    rs.getString(4), // name,
	                    rs.getLong(5), // wearernumber,
	                    rs.getString(6), // wearername,
	                    rs.getString(7), // primaryid,
	                    rs.getString(8), // prodcode,
	                    rs.getString(9), // proddesc,
	                    rs.getString(10), // rccode,
	                    rs.getString(11), // rcdesc,
	                    rs.getInt(12), // quantity,
	                    rs.getDouble(13), // theoreticalpercentage,
	                    rs.getDouble(14), // tobechargedpercentage,
	                    rs.getDouble(15), // enteredpercentage,
	                    rs.getInt(16), // status,
	                    rs.getLong(17), // systemuser_id,
	                    rs.getTimestamp(18), // timestamp,
	                    rs.getDate(19), // enddatefullrent,
	                    rs.getDouble(20), // residualvalue,
	                    rs.getString(21), // bucode,
	                    rs.getString(22), // budesc,
	                    rs.getDouble(23), // amount,
	                    rs.getString(24), // rowcode,
	                    rs.getString(25), // locationcode,
	                    rs.getInt(26),//chargetype
	                    rs.getString(27),//rrpcode,
	                    rs.getString(28), // rrpdesc,
	                    rs.getString(29), // sizepcode,
	                    rs.getString(30),// sizepdesc
	                    rs.getLong(31), // distributionpointnumber,
	                    rs.getLong(32),// invoiceheader_id
	                    "Y".equals(rs.getString(36))// minimumamountcharged
	                    );    
	                // The returned index is not needed here, because the customer link id is used
	                // only for the cost center lookup inside that helper.
	                bindDistribPointFromRs(rs, outofcirculationhistory, 33); // distributionpoint_link_id, customer_link_id
	                if (!al.add(outofcirculationhistory))
	                {
	                    break;
	                }
	            }
	        } 
	        catch (Exception e) {ExceptionHandlerServer.handle(e);}
	        finally {DbUtils.close(rs,stmt);}
	        return al;
	    }

	/**@return fixed columns used for dynamicGetCollection
	 * 
	 */
	private String getFixedColumnsForGetCollection() {
		// This order fixes the positions both dynamic listings read. Key positions: 1 is the id; 7
		// is the primary id chosen by nvl (the history's own, else the unique item's, else the
		// ragged item's); 9, 11, 28 and 30 are descriptions in the session language; 33 and 34 are
		// the wearer and history distribution points; 35 is the customer link; 36 is
		// minimumamountcharged.
		return " oh.outofcirculationhistory_id, " +
		"       oh.outofcircdate, " +
		"       cust.customernumber, " +
		"       cust.name, " +
		"       wearer.wearernumber, " +
		"       wearer.wearername, " +
		"       nvl(oh.primaryid, nvl(ui.primaryid, ri.primaryid)), " +
		"       prod.code prodcode," +getCFsDescriptionSubSelect("PROD.PRODUCT_LINK_ID", "PRODUCT_LINK", 
		String.valueOf(getSession().getCurrentLanguage().getID()))+" proddesc, " +
		"       reasoncode.code rccode, " + getCFsDescriptionSubSelect("OH.REASONCODE_ID", "REASONCODE",
		String.valueOf(getSession().getCurrentLanguage().getID())) + " rcdesc, " + 
		"       oh.quantity, " +
		"       oh.theoreticalpercentage, " +
		"       oh.tobechargedpercentage, " +
		"       oh.enteredpercentage, " +
		"       oh.status, " +
		"       oh.systemuser_id, " +
		"       oh.timestamp, " +
		"       oh.enddatefullrent, " +
		"       oh.residualvalue, " +
		"       bu.code bucode, " +
		"       bu.description, " +
		"       oh.amount, " +
		"       oh.rowcode, " +
		"       oh.locationcode, " +
		"   		oh.chargetype, " +
		"       ragreason.code rrcode, " + getCFsDescriptionSubSelect("oh.ragreason_id", "RAGREASON", String.valueOf(getSession().getCurrentLanguage().getID())) + " rrdesc, " +
		"       size2.code, " + getCFsDescriptionSubSelect("SIZE2.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", String.valueOf(getSession().getCurrentLanguage().getID())) + " sdesc, " +
		"       distrpnt.distributionpointnumber, " +
		"			oh.invoiceheader_id, " +
		"       wearer.distributionpoint_link_id we_dp_id, " +
		"       oh.distributionpoint_link_id oh_dp_id, " +
		"			oh.customer_link_id, "+
	    "oh.minimumamountcharged ";
	}

	/**@return sql select used for dynamicGetCollection
	 * 
	 */
	private String getSqlSelectForGetCollection() {
		// Starts with "from" so callers can prefix either a column list through prepareDynamicSql
		// or "select COUNT(1)". It ends with the inner-join conditions, so criteria attach with
		// AND. The aliases available to criteria are oh, invoiceheader, uil, ui, ri, wearer, bu,
		// size2, ragreason, distrpnt, prod, cust and reasoncode.
		return "  from outofcirculationhistory oh " +
		"   left outer join invoiceheader on oh.invoiceheader_id = invoiceheader.invoiceheader_id " +
		"   left outer join" +
		"(uniqueitem_link uil " +
		"left outer join uniqueitem ui on uil.uniqueitem_id = ui.uniqueitem_id " +
		"left outer join raggeditem ri on uil.raggeditem_id = ri.raggeditem_id) " +
		"on oh.uniqueitem_link_id = uil.uniqueitem_link_id " +
		"left outer join weareremployment_link wearer on oh.weareremployment_link_id = " +
		"                                                  wearer.weareremployment_link_id " +
		"left outer join businessunit bu on oh.invoicebusinessunit_id = " +
		"                                     bu.businessunit_id " +
		"left outer join sizedefinition_link size2 on oh.sizedefinition_link_id = " +
		"                                               size2.sizedefinition_link_id " +
		"left outer join ragreason on oh.ragreason_id = ragreason.ragreason_id " +
		"left outer join distributionpoint_link distrpnt on oh.distributionpoint_link_id = " +
		"                                                     distrpnt.distributionpoint_link_id," +
		"        product_link prod, " +
		"        customer_link cust, " +
		"        reasoncode " +
		" where oh.product_link_id = prod.product_link_id  " +
		"   and oh.customer_link_id = cust.customer_link_id  " +
		"   and oh.reasoncode_id = reasoncode.reasoncode_id ";
	}

	@Override
	    public void loadInfo(PreparedStatement stmt, OutOfCirculationHistory po) throws Exception {
	        ResultSet rs = null;
	        try {
	            OutOfCirculationHistory outofcirculationhistory = po;
	            stmt.setLong(1, outofcirculationhistory.getID());
	            rs = stmt.executeQuery();

	            if (!(rs.next()))
	                throw new NoDataFoundException("", "");

				// Column 1 is the id already held by the object, so reading starts at 2 and index
				// advances once per column in LOAD order.
				int index = 2;
				long processBuId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setProcessBusinessUnit(null);
				} else {
					outofcirculationhistory.setProcessBusinessUnit(new BusinessUnit(processBuId));
				}
				long forBuId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setForBusinessUnit(null);
				} else {
					outofcirculationhistory.setForBusinessUnit(new BusinessUnit(forBuId));
				}
				// When the unique item link is present it is always wrapped as UniqueItemNonPool
				// here, because this query has no pool flag to choose the subclass.
				long uniqueItemId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setUniqueItem(null);
				} else {
					outofcirculationhistory.setUniqueItem(new UniqueItemNonPool(uniqueItemId));
				}
				outofcirculationhistory.setOutOfCircDate(rs.getTimestamp(index++));
				outofcirculationhistory.setInCircDate(rs.getDate(index++));
				long reasonCodeId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setReasonCode(null);
				} else {
					outofcirculationhistory.setReasonCode(new ReasonCode(reasonCodeId));
				}
				outofcirculationhistory.setQuantity(rs.getInt(index++));
				outofcirculationhistory.setOutOfCircYear(rs.getInt(index++));
				outofcirculationhistory.setOutOfCircWeek(rs.getInt(index++));
				outofcirculationhistory.setOutOfCircDay(rs.getInt(index++));
				outofcirculationhistory.setWeeksInUsePrevIssue(rs.getInt(index++));
				outofcirculationhistory.setWeeksInUseThisIssue(rs.getInt(index++));
				outofcirculationhistory.setNormLifeTime(rs.getInt(index++));
				outofcirculationhistory.setEndDateFullRent(rs.getDate(index++));
				outofcirculationhistory.setTheoreticalPercentage(rs.getDouble(index++));
				outofcirculationhistory.setEnteredPercentage(rs.getDouble(index++));
				outofcirculationhistory.setToBeChargePercentage(rs.getDouble(index++));
				long ragReasonId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setRagReason(null);
				} else {
					outofcirculationhistory.setRagReason(new RagReason(ragReasonId));
				}
				long customerId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setCustomer(null);
				} else {
					outofcirculationhistory.setCustomer(new Customer(customerId));
				}
				outofcirculationhistory.setStatus(rs.getInt(index++));
				long wearerEmplId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setWearerEmployment(null);
				} else {
					outofcirculationhistory.setWearerEmployment(new WearerEmployment(wearerEmplId));
				}
				long distPointId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setDistributionPoint(null);
				} else {
					outofcirculationhistory.setDistributionPoint(new DistributionPoint(distPointId));
				}
				long invoiceHeaderId = rs.getLong(index++);
				if (rs.wasNull()) {
					invoiceHeaderId = 0;
				}
				outofcirculationhistory.setInvoiceHeaderID(invoiceHeaderId);
				long productId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setProduct(null);
				} else {
					outofcirculationhistory.setProduct(new Product(productId));
				}
				outofcirculationhistory.setWorkstationCode(rs.getString(index++));
				outofcirculationhistory.setCustomerOwned("Y".equals(rs.getString(index++)));
				outofcirculationhistory.setCustomerRelated("Y".equals(rs.getString(index++)));
				long qualityGradeId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setQualityGrade(null);
				} else {
					outofcirculationhistory.setQualityGrade(new QualityGrade(qualityGradeId));
				}
				// getDouble gives 0 for NULL, so wasNull tells an empty residual value apart from
				// a real 0 and stores the -999 marker instead.
				outofcirculationhistory.setResidualValue(rs.getDouble(index++));
				if (rs.wasNull()) {
					outofcirculationhistory.setResidualValue(-999);  // Residual value is null
				}
				long currencyId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setCurrency(null);
				} else {
					outofcirculationhistory.setCurrency(new Currency(currencyId));
				}
				long invoiceBuId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setInvoicedBusinessUnit(null);
				} else {
					outofcirculationhistory.setInvoicedBusinessUnit(new BusinessUnit(invoiceBuId));
				}
				outofcirculationhistory.setSystemUserID(rs.getLong(index++));
				outofcirculationhistory.setTimestamp(rs.getTimestamp(index++));
				outofcirculationhistory.setPrimaryID(rs.getString(index++));
				// There is no wasNull check for this column. A NULL size definition column yields
				// a SizeDefinition with id 0, since getLong returns 0 for NULL.
				outofcirculationhistory.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				outofcirculationhistory.setAmount(rs.getDouble(index++));
				long stockRoomId = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setStockRoom(null);
				} else {
					outofcirculationhistory.setStockRoom(new StockRoom(stockRoomId));
				}
				outofcirculationhistory.setChargeType(rs.getInt(index++));
				outofcirculationhistory.setRowCode(rs.getString(index++));
				outofcirculationhistory.setLocationCode(rs.getString(index++));
				// A NULL packing note id becomes -999, the value createOrStore turns back into
				// NULL.
				long packingNoteId  = rs.getLong(index++);
				if (rs.wasNull()) {
					outofcirculationhistory.setPackingNoteID(-999);
				} else {
					outofcirculationhistory.setPackingNoteID(packingNoteId);
				}
				outofcirculationhistory.setAreaCode(rs.getString(index++));
				// The loss-charge invoice line id follows the same -999 convention as the packing
				// note id.
				long lossChargeLineId = rs.getLong(index++);
                if (rs.wasNull()) {
                    outofcirculationhistory.setLossChargeInvoiceLineID(-999);
                } else {
                	outofcirculationhistory.setLossChargeInvoiceLineID(lossChargeLineId);
                }
	        } finally {
	            // Only the result set is closed here; the prepared statement belongs to the caller
	            // that passed it in.
	            DbUtils.close(rs);
	        }
	    }

	    

	    /**
	     * Binds every value in the order of CREATE or STORE and executes the statement. It returns
	     * the new id on create and 0 on store. For each nullable column, the value is mapped to
	     * SQL NULL when it is a null reference, 0 for the invoice header, or -999 for residual
	     * value, packing note and loss-charge line.
	     */
	    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	        throws Exception {
	        long id = 0;
	        OutOfCirculationHistory outofcirculationhistory = (OutOfCirculationHistory) po;
	        int index = 1;
	        if (createOperation) {
	            // The new key is fetched from getTableNextID on the current transaction's
	            // connection and bound first, because the id is the first placeholder in CREATE.
	            id = getTableNextID(Transaction.getConnection(), "OUTOFCIRCULATIONHISTORY");
	            stmt.setLong(index++, id);
	        }
			// A null reference is written as SQL NULL; otherwise the related object's id is
			// written.
			if (outofcirculationhistory.getProcessBusinessUnit() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getProcessBusinessUnit().getID());
			}
			if (outofcirculationhistory.getForBusinessUnit() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getForBusinessUnit().getID());
			}
			if (outofcirculationhistory.getUniqueItem() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getUniqueItem().getID());
			}
			stmt.setTimestamp(index++, outofcirculationhistory.getOutOfCircDate());
			stmt.setDate(index++, outofcirculationhistory.getInCircDate());
			if (outofcirculationhistory.getReasonCode() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getReasonCode().getID());
			}
			stmt.setInt(index++, outofcirculationhistory.getQuantity());
			stmt.setInt(index++, outofcirculationhistory.getOutOfCircYear());
			stmt.setInt(index++, outofcirculationhistory.getOutOfCircWeek());
			stmt.setInt(index++, outofcirculationhistory.getOutOfCircDay());
			stmt.setInt(index++, outofcirculationhistory.getWeeksInUsePrevIssue());
			stmt.setInt(index++, outofcirculationhistory.getWeeksInUseThisIssue());
			stmt.setInt(index++, outofcirculationhistory.getNormLifeTime());
			stmt.setDate(index++, outofcirculationhistory.getEndDateFullRent());
			stmt.setDouble(index++, outofcirculationhistory.getTheoreticalPercentage());
			stmt.setDouble(index++, outofcirculationhistory.getEnteredPercentage());
			stmt.setDouble(index++, outofcirculationhistory.getToBeChargePercentage());
			if (outofcirculationhistory.getRagReason() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getRagReason().getID());
			}
			if (outofcirculationhistory.getCustomer() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getCustomer().getID());
			}
			stmt.setInt(index++, outofcirculationhistory.getStatus());
			if (outofcirculationhistory.getWearerEmployment() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getWearerEmployment().getID());
			}
			if (outofcirculationhistory.getDistributionPoint() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getDistributionPoint().getID());
			}
			// An invoice header id of 0 means not invoiced and is written as NULL, matching how
			// loadInfo and getCollection read NULL back as 0.
			if (outofcirculationhistory.getInvoiceHeaderID() == 0) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getInvoiceHeaderID());
			}
			if (outofcirculationhistory.getProduct() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getProduct().getID());
			}
			stmt.setString(index++, outofcirculationhistory.getWorkstationCode());
			stmt.setString(index++, outofcirculationhistory.isCustomerOwned() ? "Y" : "N");
			stmt.setString(index++, outofcirculationhistory.isCustomerRelated() ? "Y" : "N");
			if (outofcirculationhistory.getQualityGrade() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getQualityGrade().getID());
			}
			// The -999.0 marker is compared exactly. Any other value, including 0, is written as a
			// number.
			if (outofcirculationhistory.getResidualValue() == -999.0) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setDouble(index++, outofcirculationhistory.getResidualValue());
			}
			if (outofcirculationhistory.getCurrency() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getCurrency().getID());
			}
			if (outofcirculationhistory.getInvoicedBusinessUnit() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, outofcirculationhistory.getInvoicedBusinessUnit().getID());
			}
			// The caller's user id and the current time are written on every create and store,
			// replacing whatever timestamp the object carried.
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(index++, outofcirculationhistory.getPrimaryID());
			// Requires a size definition, because getSizeDefinition() is dereferenced without a
			// null check.
			stmt.setLong(index++, outofcirculationhistory.getSizeDefinition().getID());
			stmt.setDouble(index++, outofcirculationhistory.getAmount());
			if (outofcirculationhistory.getStockRoom() != null) {
				stmt.setLong(index++, outofcirculationhistory.getStockRoom().getID());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			stmt.setInt(index++, outofcirculationhistory.getChargeType());
			stmt.setString(index++, outofcirculationhistory.getRowCode());
			stmt.setString(index++, outofcirculationhistory.getLocationCode());
	        // A packing note id of -999 is written as NULL.
	        if (outofcirculationhistory.getPackingNoteID() == -999) {
	            stmt.setNull(index++, Types.NUMERIC);
	        } else {
	            stmt.setLong(index++, outofcirculationhistory.getPackingNoteID());
	        }	
	        stmt.setString(index++, outofcirculationhistory.getAreaCode());
	        // A loss-charge invoice line id of -999 is written as NULL.
	        if (outofcirculationhistory.getLossChargeInvoiceLineID() == -999) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, outofcirculationhistory.getLossChargeInvoiceLineID());
            }	
	        // On store, index is 44 at this point: 43 values were bound, and this is the where
	        // placeholder of STORE. On create, the id already sits at 1, so nothing more is bound.
	        if (!createOperation)
	            stmt.setLong(index, po.getID());
	        stmt.execute();
	        return id;
	    }

	    @Override
	    public long create(PreparedStatement stmt, OutOfCirculationHistory po, long sysUserID) throws Exception {
	        // Insert path; returns the id produced by getTableNextID.
	        return createOrStore(stmt, po, sysUserID, true);
	    }

	    @Override
	    public void store(PreparedStatement stmt, OutOfCirculationHistory po, long sysUserID) throws Exception {
	        // Update path; the object keeps its id, so the 0 that createOrStore returns is
	        // dropped.
	        createOrStore(stmt, po, sysUserID, false);
	    }

	    @Override
	    public String getDBColumnByProperty(String property) {
	        // Maps a property name to the SQL column expression for it. Names are matched exactly
	        // and case-sensitively, so "chargetype" in lower case maps to oh.chargetype, and any
	        // unlisted name throws IllegalArgumentException. invoiceNumber points at the
	        // invoiceheader alias, which exists in the joined listing queries but not in
	        // getLastRecord's single-table query.
	        if (property.equals("customer"))
	            return "oh.customer_link_id";
	        else if(property.equals("invoiceHeaderID"))
	        	return "oh.INVOICEHEADER_ID";
	        else if (property.equals("invoicedBusinessUnit"))
	        	return "oh.INVOICEBUSINESSUNIT_ID";
	        else if (property.equals("status"))
	        	return "oh.status";
	        else if (property.equals("outOfCircDate"))
	        	return "oh.outofcircdate";
	        else if (property.equals("invoiceNumber"))
	        	return "invoiceheader.invoicenumber";
	        else if (property.equals("uniqueItem"))
	        	return "oh.UNIQUEITEM_LINK_ID";
	        else if (property.equals("chargetype"))
	            return "oh.chargetype";
	        throw new IllegalArgumentException("Wrong property : " + property);
	    }

		/**
		 * Gets the lines to invoice for a single charge type
		 */
		public ArrayList<OutOfCirculationHistory> getLinesToInvoice(BusinessUnit invoiceBU,
				Customer customer, Date startDate, Date endDate, int chargeType, ArrayList customerActivities)
				throws ServerArchipelException {
			// Wraps the single charge type in a list so the multi-type query below does all the
			// work.
			ArrayList allowedChargeTypes = new ArrayList();
			allowedChargeTypes.add(Integer.valueOf(chargeType));
			return getLinesToInvoice(invoiceBU, customer, startDate, endDate, allowedChargeTypes, customerActivities);
		}

		/**
		 * Selects one customer's uninvoiced lines whose out-of-circulation day lies between
		 * startDate and endDate inclusive, within the allowed charge types. Results can be limited
		 * to one invoice BU and to products whose product group belongs to the given activities.
		 * Rows are locked and ordered by process business unit, then invoice category.
		 */
		public ArrayList<OutOfCirculationHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate,
				Date endDate, ArrayList allowedChargeTypes, ArrayList customerActivities) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// A null or empty activity list means no activity filter and no PRODUCTGROUP join; in
			// that case no activity ids are bound either.
			boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
			try {
				// Columns 18-24 are constants so getLinesToInvoiceFromRS can read the same layout
				// as the other overload. Traced: finishing method 1, reason code insurance 0, rag
				// reason id -1 (not NULL, so a RagReason with insurance 0 and bypass false is
				// built), NULL budget protection, and NULL subtype (stored as -1 when AUSCUSTOM is
				// active).
				String sqlStatement = "select OCH.OUTOFCIRCULATIONHISTORY_ID, OCH.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, OCH.PRODUCT_LINK_ID, PR.TYPEOFMERCHANDISE, "
						+ "OCH.SIZEDEFINITION_LINK_ID, OCH.TOBECHARGEDPERCENTAGE, OCH.QUANTITY, OCH.STATUS, OCH.OUTOFCIRCDATE, "
						+ "OCH.RESIDUALVALUE, OCH.CHARGETYPE, OCH.AMOUNT, OCH.WEAREREMPLOYMENT_LINK_ID,  OCH.REASONCODE_ID, RC.INVOICECATEGORY, OCH.PROCESSBUSINESSUNIT_ID, "
						+ "1, 0, -1, 0, 0, null, null, OCH.FORBUSINESSUNIT_ID from OUTOFCIRCULATIONHISTORY OCH, DISTRIBUTIONPOINT DIP, REASONCODE RC, PRODUCT PR "
						+ (isInvoicedPerActivity ? ", PRODUCTGROUP PRG " : "")
						+ "where OCH.PRODUCT_LINK_ID = PR.PRODUCT_ID "
						+ (isInvoicedPerActivity ? " and PR.PRODUCTGROUP_ID = PRG.PRODUCTGROUP_ID and  PRG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) : " ")
						+ (invoiceBU != null ? " and OCH.INVOICEBUSINESSUNIT_ID = ? " : "") + "and OCH.CUSTOMER_LINK_ID = ? and  "
						+ "TRUNC(OCH.OUTOFCIRCDATE) >= ? and  TRUNC(OCH.OUTOFCIRCDATE) <= ? and nvl(OCH.INVOICEHEADER_ID, 0) = 0 and OCH.DISTRIBUTIONPOINT_LINK_ID = "
						+ "DIP.DISTRIBUTIONPOINT_ID and OCH.REASONCODE_ID = RC.REASONCODE_ID and OCH.CHARGETYPE in (";
				// Placeholder example: charge types [2, 5, 7] add "?, " twice, and the closing "?
				// ) " completes "in (?, ?, ? )". At least one charge type is required, because the
				// last one is bound separately with get(size - 1).
				StringBuilder result = new StringBuilder(sqlStatement);
				for (int i = 0; i < allowedChargeTypes.size() - 1; i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{"?, "});
				}
				sqlStatement = result.toString();
				sqlStatement += "? ) ";
				sqlStatement += " order by OCH.PROCESSBUSINESSUNIT_ID, RC.INVOICECATEGORY ";
				// Locks the selected rows until the transaction ends, so another transaction
				// trying to lock the same lines waits instead of invoicing them at the same time.
				sqlStatement += " for update of OCH.OUTOFCIRCULATIONHISTORY_ID ";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Binding order follows the SQL text: the activity ids come first because their IN
				// list appears before the business unit, customer and date placeholders.
				if (isInvoicedPerActivity) {
					Iterator activityIterator = customerActivities.iterator();
					while (activityIterator.hasNext()) {
						stmt.setLong(index++, ((CustomerActivities) activityIterator.next()).getActivity()
								.getID());
					}
				}
				if (invoiceBU != null)
					stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, customer.getID());
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);
				// All charge types except the last fill the "?, " marks; the last fills the
				// closing "?".
				for (int i = 0; i < allowedChargeTypes.size() - 1; i++) {
					stmt.setInt(index++, (Integer) allowedChargeTypes.get(i));
				}
				stmt.setInt(index++, (Integer) allowedChargeTypes.get(allowedChargeTypes.size() - 1));
				rs = stmt.executeQuery();
				return getLinesToInvoiceFromRS(invoiceBU, rs, false);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				// When the handler returns, null is returned, so callers must tell a failure apart
				// from an empty list.
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}
		}

		/**
		 * Checks if the AUSCUSTOM module is active
		 */
		private boolean hasAUSCustom() {
			// The select keeps its column count whether or not the module is active by putting
			// null in place of the subtype id, so column positions do not depend on this check.
			// Only the join, the ordering and whether column 24 is read do.
			return  systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
		}

	    /**
	     * The boolean received here is passed on as calculateForResidualValue, which decides the
	     * budget protection column and the flag set from it.
	     */
	    public ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date endDate, int chargeType, boolean excludeBudgetProtection) throws ServerArchipelException {
	        ArrayList allowedChargeTypes = new ArrayList();
	        allowedChargeTypes.add(Integer.valueOf(chargeType));
	        return getLinesToInvoice(invoiceBU, customer, endDate, allowedChargeTypes, excludeBudgetProtection);
	    }


	    /**
	     * Selects all uninvoiced lines of the customer at invoiceBU whose out-of-circulation day
	     * is on or before invoiceDate, within the allowed charge types. Lines are inner-joined to
	     * wearer inventory on wearer employment, product and size, so lines without a matching
	     * inventory row are left out. invoiceBU must be non-null, since its id is bound without a
	     * check.
	     */
	    public ArrayList getLinesToInvoice(BusinessUnit invoiceBU,
	                                       Customer customer,
		                               Date invoiceDate,
	                                       ArrayList allowedChargeTypes,
	                                       boolean calculateForResidualValue) throws ServerArchipelException
	    {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        try {
				// Budget protection is joined only when the module is active and the customer has
				// a budget protection record. In residual-value mode it also needs garment
				// maintenance set; otherwise garment setup. Example: module on, setup set,
				// maintenance not, calculateForResidualValue false: the join is added and column
				// 23 reads DIPBP.GARMENTSETUP.
				boolean excludeBudgetProtection = hasBudgetProtection() && customer.getCustomerBudgetProtection() != null &&
						((calculateForResidualValue && customer.getCustomerBudgetProtection().isGarmentMaintenance()) ||
								(!calculateForResidualValue && customer.getCustomerBudgetProtection().isGarmentSetup()));
	            // Column 23 is GARMENTMAINTENANCE, GARMENTSETUP or NULL depending on the exclusion
	            // case. Column 24 is the subtype id or NULL. Column 25 is FORBUSINESSUNIT_ID. The
	            // layout matches the activity-based overload column for column.
	            String sqlStatement = "select OCH.OUTOFCIRCULATIONHISTORY_ID, OCH.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, OCH.PRODUCT_LINK_ID, PR.TYPEOFMERCHANDISE, " +
												"OCH.SIZEDEFINITION_LINK_ID, OCH.TOBECHARGEDPERCENTAGE, OCH.QUANTITY, OCH.STATUS, OCH.OUTOFCIRCDATE, " +
												"OCH.RESIDUALVALUE, OCH.CHARGETYPE, OCH.AMOUNT, OCH.WEAREREMPLOYMENT_LINK_ID, OCH.REASONCODE_ID, " +
												"RC.INVOICECATEGORY, OCH.PROCESSBUSINESSUNIT_ID, WI.FINISHINGMETHOD_ID, " +
												"RC.CHARGERESIDUALINSURANCE, OCH.RAGREASON_ID, RR.CHARGERESIDUALINSURANCE, RR.BYPASSCUSTOMERINSURANCE  " +
										(excludeBudgetProtection ? (calculateForResidualValue ? ", DIPBP.GARMENTMAINTENANCE " : ", DIPBP.GARMENTSETUP ") :
												", null ") + (hasAUSCustom() ? ", ILSUBTYPE.INVOICELINESUBTYPE_ID " : ", null ")+ ", OCH.FORBUSINESSUNIT_ID " +
										"from OUTOFCIRCULATIONHISTORY OCH " +
										"join PRODUCT PR on OCH.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
										"left outer join RAGREASON RR ON OCH.RAGREASON_ID = RR.RAGREASON_ID " +
										(hasAUSCustom() ? " left outer join RAGREASONILSUBTYPE ILSUBTYPE on RR.RAGREASON_ID = ILSUBTYPE.RAGREASON_ID ":"")+
										", DISTRIBUTIONPOINT DIP " + (excludeBudgetProtection ? ", DISTRIBPOINTBGPROTECTION DIPBP " : "")
										+ ", REASONCODE RC, WEARERINVENTORY WI " +
										" where OCH.INVOICEBUSINESSUNIT_ID = ? and  OCH.CUSTOMER_LINK_ID = ? and  " +
										"TRUNC(OCH.OUTOFCIRCDATE) <= ? " +
										"and nvl(OCH.INVOICEHEADER_ID, 0) = 0 and OCH.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and " +
										"OCH.REASONCODE_ID = RC.REASONCODE_ID AND OCH.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID and OCH.PRODUCT_LINK_ID = WI.PRODUCT_ID and \n" +
										"OCH.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID and \n"+
										 (excludeBudgetProtection ? "DIPBP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " : "") +
										"OCH.CHARGETYPE in (";
					// Same placeholder building as the other overload; at least one charge type
					// must be given.
					StringBuilder result = new StringBuilder(sqlStatement);
					for (int i = 0; i < allowedChargeTypes.size()-1; i++)
						ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{"?, "});
					sqlStatement = result.toString();
					sqlStatement += "? ) ";
					// Lines are grouped per wearer employment, product and size (and subtype under
					// AUSCUSTOM). Within a group they are ordered by status descending, then by
					// the rag reason bypass flag.
					sqlStatement += " order by OCH.WEAREREMPLOYMENT_LINK_ID, " +
					                " OCH.PRODUCT_LINK_ID, OCH.SIZEDEFINITION_LINK_ID "
							+ (hasAUSCustom() ? ", ILSUBTYPE.INVOICELINESUBTYPE_ID " : "")
							+ ", OCH.Status desc, RR.Bypasscustomerinsurance ";
					// Locks the selected lines until the transaction ends, as in the other
					// invoicing query.
					sqlStatement += " for update of OCH.OUTOFCIRCULATIONHISTORY_ID ";
	            stmt = con.prepareStatement(sqlStatement);
	            int index = 1;
	            // Bind order follows the placeholders: business unit, customer, invoice date, then
	            // the charge types.
	            stmt.setLong(index++, invoiceBU.getID());
	            stmt.setLong(index++, customer.getID());
	            stmt.setDate(index++, invoiceDate);
	            for (int i = 0; i < allowedChargeTypes.size()-1; i++)
	                stmt.setInt(index++, ((Integer)allowedChargeTypes.get(i)).intValue());
	            stmt.setInt(index++, ((Integer)allowedChargeTypes.get(allowedChargeTypes.size()-1)).intValue());
	            rs = stmt.executeQuery();
				return getLinesToInvoiceFromRS(invoiceBU, rs, calculateForResidualValue);
	        } catch (Exception e) {ExceptionHandlerServer.handle(e);}
	        finally {DbUtils.close(rs, stmt);}
	        return null;
	    }
	    
		/**
		 * Builds partly filled objects for invoicing from either invoicing query, reading columns
		 * in the shared 25-column layout. The invoiced business unit is the one passed in rather
		 * than read from the row. The forBusinessUnit is built from column 25, giving an id of 0
		 * when that column is NULL.
		 */
		private ArrayList<OutOfCirculationHistory> getLinesToInvoiceFromRS(BusinessUnit invoiceBU,
				ResultSet rs, boolean calculateForResidualValue) throws SQLException {
			ArrayList<OutOfCirculationHistory> al = new ArrayList<>(rs.getFetchSize());
			int index;
			while (rs.next()) {
				index = 1;
				OutOfCirculationHistory och = new OutOfCirculationHistory(rs.getLong(index++));
				och.setInvoicedBusinessUnit(invoiceBU);
				// The distribution point comes with its cost center id from DIP.COSTCENTER_ID,
				// which is what invoice lines are grouped by downstream of this method.
				och.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				och.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(index++)));
				och.setProduct(new Product(rs.getLong(index++)));
				och.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				och.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				och.setToBeChargePercentage(rs.getDouble(index++));
				och.setQuantity(rs.getInt(index++));
				och.setStatus(rs.getInt(index++));
				och.setOutOfCircDate(rs.getTimestamp(index++));
				och.setResidualValue(rs.getDouble(index++));
				// A NULL residual value gets the -999 marker that setLinesToInvoiced later writes
				// back as NULL.
				if (rs.wasNull()) {
					/* Residual value is null */
					och.setResidualValue(-999);
				}
				och.setChargeType(rs.getInt(index++));
				och.setAmount(rs.getDouble(index++));
				long wEmplID = rs.getLong(index++);
				if (!rs.wasNull()) {
					och.setWearerEmployment(new WearerEmployment(wEmplID));
				}else{
					och.setWearerEmployment(null);
				}
				// Reason code id and invoice category come from columns 15-16; the process
				// business unit from column 17 and the finishing method id from column 18 follow
				// below.
				och.setReasonCode(new ReasonCode(rs.getLong(index++)));
				och.getReasonCode().setInvoiceCategory(rs.getInt(index++));
				// Simulate a non pool item
				och.setUniqueItem(new UniqueItemNonPool(-1));
				//Invoice line process unit
				och.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				//Dummy finishing method id
				och.setDummyFinishingMethodID(rs.getLong(index++));
				// Column 19 is the reason code's own residual-insurance setting, read before the
				// rag reason columns.
				och.getReasonCode().setChargeResidualInsurance(rs.getInt(index++));
				// Column 20 is the rag reason id. When present, columns 21 and 22 give its
				// insurance setting and a bypass flag that is true only for 1. Either branch
				// leaves index at 23.
				long ragReasonID = rs.getLong(index++);
				if(!rs.wasNull()) {
					OutOfCirculationHistory ochLine = och;
					ochLine.setRagReason(new RagReason(ragReasonID));
					ochLine.getRagReason().setChargeResidualInsurance(rs.getInt(index++));
					ochLine.getRagReason().setBypassCustomerInsurance(rs.getInt(index++) ==1);
				}else {
					OutOfCirculationHistory ochLine = och;
					ochLine.setRagReason(null);
					// Skipping columns 21 and 22 keeps the later reads at the same positions as in
					// the non-NULL branch.
					++index;
					++index;
				}
				// Column 23 is handed to the budget protection helper, which does not advance
				// index; the increment afterward moves to the subtype column 24.
				setExcludeBudgetProtectRelatedInfo(och, rs, calculateForResidualValue, index);
				index++;
				// The subtype is read only when AUSCUSTOM is active. Otherwise the object's
				// subtype id is left as it was created.
				if (hasAUSCustom())
					setSubtypeId(och, rs, index);
				index++;
				// Column 25; index reached it through the two explicit increments after column 23.
				och.setForBusinessUnit(new BusinessUnit(rs.getLong(index)));
				al.add(och);
			}
			return al;
		}

		private void setExcludeBudgetProtectRelatedInfo(OutOfCirculationHistory och, ResultSet rs,
				boolean calculateForResidualValue, int index) throws SQLException {
			// A NULL column (no exclusion case, or the activity query's literal null) leaves the
			// distribution point without protection data. Otherwise a DistribPointBgProtection
			// keyed by the distribution point id gets the maintenance flag in residual-value mode
			// or the setup flag otherwise, true only for "Y".
			String bp = rs.getString(index);
			if(!rs.wasNull()){
				DistribPointBgProtection dipbp = new DistribPointBgProtection(och.getDistributionPoint().getID());
				if (calculateForResidualValue)
					dipbp.setGarmentMaintenance("Y".equals(bp));
				else
					dipbp.setGarmentSetup("Y".equals(bp));
				och.getDistributionPoint().setDistributionPointBgProtection(dipbp);
			}
		}

		private void setSubtypeId(OutOfCirculationHistory och, ResultSet rs, int index) throws SQLException {
			// A NULL subtype column becomes -1.
			Long invoiceLineSubtypeID = rs.getLong(index);
			if (!rs.wasNull()) {
				och.setInvoiceLineSubtypeID(invoiceLineSubtypeID);
			}else {
				och.setInvoiceLineSubtypeID(-1L);
			}
		}

	    /**
	     * Stamps each given line with the invoice header id and its currency, and writes back
	     * residual value, amount, status and the minimum-amount flag. It also records the current
	     * user and one timestamp shared by every line of the call. A null or empty list returns
	     * before any statement is prepared, and one update per line runs on the same prepared
	     * statement.
	     */
	    public void setLinesToInvoiced(List outOfCircLines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	    {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        // The timestamp is taken once, before the loop, so all lines invoiced in one call
	        // carry the same time.
	        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
	        try {
	            if ((outOfCircLines == null) || (outOfCircLines.isEmpty()))
	                return;
	            String sqlStatement = "update OUTOFCIRCULATIONHISTORY set INVOICEHEADER_ID = ?, CURRENCY_ID = ?, RESIDUALVALUE = ?, " +
										"AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, STATUS = ?, MINIMUMAMOUNTCHARGED = ? where OUTOFCIRCULATIONHISTORY_ID = ? ";
	            stmt = con.prepareStatement(sqlStatement);
	            Iterator it = outOfCircLines.iterator();
	            while (it.hasNext()) {
	                OutOfCirculationHistory och = (OutOfCirculationHistory) it.next();
	                stmt.setLong(1, invoiceHeader.getID());
	                // Requires the invoice header to carry a currency, which is dereferenced for
	                // every line.
	                stmt.setLong(2, invoiceHeader.getCurrency().getID());
	                // The -999 marker set when the lines were read becomes NULL again here.
	                if (och.getResidualValue() == -999)
	                    stmt.setNull(3, Types.NUMERIC);
	                else
	                    stmt.setDouble(3, och.getResidualValue());
	                stmt.setDouble(4, och.getAmount());
	                // The user id comes from the inherited session accessor rather than a
	                // parameter, unlike createOrStore.
	                stmt.setLong(5, getSysUserID());
	                stmt.setTimestamp(6, timestamp);
	                stmt.setInt(7, och.getStatus());
	                stmt.setString(8, och.isMinimumAmountCharged() ? "Y" : "N");
	                stmt.setLong(9, och.getID());
	                stmt.executeUpdate();
	            }
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            DbUtils.close(stmt);
	        }
	    }

	    /**
	     * Finds the row with the latest out-of-circulation date among those matching the criteria,
	     * loads it fully through the inherited load, and returns it; returns null when nothing
	     * matches.
	     */
	    public PersistentObject getLastRecord(SelectionCriteria sc) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        try {
	            // "0 = 0" gives the statement a where clause, so optional criteria can always be
	            // attached with AND. Only the alias oh exists here, so criteria must refer to that
	            // table alone.
	            String sqlStatement = "SELECT oh.OUTOFCIRCULATIONHISTORY_ID FROM OUTOFCIRCULATIONHISTORY oh WHERE 0 = 0 ";
	            String sqlWhere = getSQLWhere(sc);
	            if (sqlWhere != null)
	                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	            // Descending date order puts the latest row first; only that first row is read.
	            sqlStatement = sqlStatement.concat(" order by oh.OUTOFCIRCDATE DESC");
	            stmt = con.prepareStatement(sqlStatement);
	            if (sqlWhere != null)
	                doBindVariables(stmt, sc);
	            rs = stmt.executeQuery();
	            if (rs.next()) {
	                OutOfCirculationHistory outofcirculationhistory = new OutOfCirculationHistory(rs.getLong(1));
	                // load runs the LOAD statement through loadInfo, filling every column rather
	                // than just the id.
	                load(outofcirculationhistory);
	                return outofcirculationhistory;
	            }
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            DbUtils.close(rs, stmt);
	        }
	        return null;
	    }

		/**
		 * Collects the lines of one invoice header with non-zero amounts for a residual-value
		 * export. Consecutive rows that share invoice category, wearer name, product code, week
		 * and amount are merged into one object whose quantity counts them. Descriptions come in
		 * the given language.
		 */
		public ArrayList getLinesRotaformExport_ResidValue(long invoiceHeaderID, Language language) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList ochList = new ArrayList();
			try {
					String sqlStatement = "select b.reasoncode_id, b.code, b.invoicecategory, " +
										  "       (select x.description from reasoncode_desc x " +
										  "                where x.reasoncode_id = a.reasoncode_id and x.language_id = ?), " +
										  "       a.weareremployment_link_id, w.wearername, " +
										  "       a.product_link_id, p.code, " +
										  "       (select z.description from product_link_desc z " +
										  "                where z.product_link_id = a.product_link_id and z.language_id = ?), " +
										  "       a.outofcircyear, a.outofcircweek, " + 
										  "       a.amount from outofcirculationhistory a " +
										  " left outer join weareremployment_link w on (a.weareremployment_link_id = w.weareremployment_link_id), " +
	                                      " reasoncode b, product_link p where a.reasoncode_id = b.reasoncode_id  " +
										  "      and a.product_link_id = p.product_link_id  " +
	                                      "      and a.status = ? " +
										  "      and a.chargetype = ? " +
										  "      and a.invoiceheader_id = ? " +
										  "      and a.amount <> 0 order by b.invoicecategory, w.wearername, p.code, a.outofcircweek, a.amount ";
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, language.getID());
				stmt.setLong(idx++, language.getID());
				// The language is bound twice, once for each description subselect. Then come the
				// status value 0, the charge type value 1 and the invoice header id, in the order
				// of the where clause.
				stmt.setInt(idx++, 0);
				stmt.setInt(idx++, 1);
				stmt.setLong(idx++, invoiceHeaderID);
				OutOfCirculationHistory och = null;
				// These hold the key of the group currently being built. firstTime forces a new
				// group on the first row, whatever the initial values are.
				boolean firstTime = true;
				int prevInvCateg = -1;
				int invCateg = 0;
				String prevName = null;
				String name = " ";
				String prevProd = null;
				String prod = " ";
				int prevWeek = -1;
				int week = 0;
				double prevAmt = -1;;
				double amt = 0;
				int count = 0;
				long id = -1;
				rs = stmt.executeQuery();
				while (rs.next())
				{
					idx = 1;
					invCateg = rs.getInt(3);
					name = rs.getString(6);
					// A NULL wearer name becomes a single space, so lines without a wearer can be
					// compared and merged with each other.
					if (name == null) name = " ";
					prod = rs.getString(8);
					week = rs.getInt(11);
					amt = rs.getDouble(12);
					// This starts a new output object when any key part differs from the previous
					// row. The ORDER BY puts equal keys next to each other, so merging needs no
					// lookup. Example: three adjacent rows with the same category, wearer,
					// product, week and amount 12.5 produce one object with quantity 3.
					if (firstTime ||
						invCateg != prevInvCateg || 
						prevName == null || 
						(!name.equals(prevName)) || 
						prevProd == null || 
						(!prod.equals(prevProd)) ||
						prevWeek != week ||
						prevAmt != amt) {
						och = new OutOfCirculationHistory();
						och.setReasonCode(new ReasonCode(rs.getLong(1)));
						och.getReasonCode().setCode(rs.getString(2));
						och.getReasonCode().setInvoiceCategory(invCateg);
						och.getReasonCode().addDescription(new DescriptionObject('X', language, rs.getString(4)));
						id = rs.getLong(5);
						// A NULL wearer employment id becomes -1, and a wearer object is still
						// attached to carry the name.
						if (rs.wasNull()) id = -1;
						och.setWearerEmployment(new WearerEmployment(id));
						och.getWearerEmployment().setWearer(new Wearer());
						och.getWearerEmployment().getWearer().setFullName(rs.getString(6));
						och.setProduct(new Product(rs.getLong(7)));
						och.getProduct().setCode(prod);
						och.getProduct().addDescription(new DescriptionObject('X', language, rs.getString(9)));
						och.setOutOfCircYear(rs.getInt(10));
						och.setOutOfCircWeek(week);
						och.setAmount(amt);
						// The group starts at quantity 1 for its first row; each further matching
						// row adds 1 in the else branch.
						och.setQuantity(1);
						ochList.add(och);
						firstTime = false;
						prevInvCateg = invCateg;
						prevName = name;
						prevProd = prod;
						prevWeek = week;
						prevAmt = amt;
					}
					else {
						och.setQuantity(och.getQuantity() + 1);
					}
				}
			}catch (Exception e){
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
	 		return ochList;
		}

		/**
		 * Collects residual-value lines for an export from v_outofcirculationhistory, with status
		 * 0, non-zero residual value, the given charge type and language. A positive
		 * parentHeaderID selects the lines of all child invoice headers of that parent; otherwise
		 * only invoiceHeaderID is used.
		 */
		public ArrayList getLinesStralforsExport_ResidValue(long invoiceHeaderID, long parentHeaderID, Language language, int chargeType) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList ochList = new ArrayList();
			long prevInvoiceHeader_id;
			InvoiceHeader ih = null;
			try {
					String sqlStatement = "select v.productcode, v.productdesc, v.reasoncode, v.reasondesc, v.incircdate, v.outofcircdate, v.residualvalue,v.tobechargedpercentage\n"+
							              "      ,v.outofcircyear, v.outofcircweek, v.departmentnumber,v.departmentdesc,v.wearernumber, v.wearername,v.invoiceheader_id\n"+
										  " from v_outofcirculationhistory v \n"+
										  "where " + (parentHeaderID > 0 ? " v.invoiceheader_id in (select distinct h.invoiceheader_id from invoiceheader h where h.parentinvoiceheader_id = ?) \n": " v.invoiceheader_id  = ? ") +
	                                      "      and v.chargetype = ? \n"+
										  "      and v.residualvalue <> 0 \n"+
										  "      and v.status = 0 \n"+
	                                      "      and v.language_id = ? \n"+
										  "order by v.invoiceheader_id";

				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				// Exactly one header id is bound, matching whichever where clause was chosen
				// above.
				if (parentHeaderID > 0)
					stmt.setLong(idx++, parentHeaderID);
				else
					stmt.setLong(idx++, invoiceHeaderID);
				stmt.setInt(idx++, chargeType);
				stmt.setLong(idx++, language.getID());
				VOutOfCirculationHistory och = null;
				prevInvoiceHeader_id = -1;
				rs = stmt.executeQuery();
				while (rs.next())
				{
					idx = 1;
					och = new VOutOfCirculationHistory();
					och.setProductcode(rs.getString(idx++));
					och.setProductdesc(rs.getString(idx++));
					och.setReasoncode(rs.getString(idx++));
					och.setReasondesc(rs.getString(idx++));
					och.setIncircdate(rs.getDate(idx++));
					och.setOutofcircdate(rs.getDate(idx++));
					och.setResidualvalue(rs.getDouble(idx++));
					och.setTobechargedpercentage(rs.getDouble(idx++));
					och.setYear(rs.getInt(idx++));
					och.setWeek(rs.getInt(idx++));
					och.setDepartmentNumber(rs.getLong(idx++));
					och.setDepartmentDesc(rs.getString(idx++));
					och.setWearerNumber(rs.getLong(idx++));
					och.setWearerName(rs.getString(idx++));
					long invoiceHeader_id = rs.getLong(idx++);
					// Rows are ordered by header id, so header details are fetched once per run of
					// equal ids and the result is reused. Example: header ids 10, 10, 11 cause two
					// lookups, and both rows for 10 share one InvoiceHeader object.
					if (prevInvoiceHeader_id != invoiceHeader_id)
						ih = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(invoiceHeader_id, language);
					och.setInvoiceHeader(ih);
					prevInvoiceHeader_id = invoiceHeader_id;
					ochList.add(och);
				}
			}catch (Exception e){
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
	 		return ochList;
		}

	private boolean hasBudgetProtection() {
		// Used when building the second invoicing query to decide whether budget protection can
		// exclude lines.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
	}

	/**
	 * Returns the most recent out-of-circulation entry (highest id) for a primary id at the given
	 * process business unit whose timestamp falls after the cutoff. Only a few fields are filled,
	 * and the method returns null when no row qualifies.
	 */
	public OutOfCirculationHistory findOutOfCircForUniqueItem(long processBUId, String primaryId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		OutOfCirculationHistory history = null;
		try {
			String sqlStatement = "select OUTOFCIRCULATIONHISTORY_ID,INVOICEHEADER_ID, PRIMARYID, " +
					" Status, ragreason_id, reasonCode_id\n" + 
					" from OUTOFCIRCULATIONHISTORY OOH \n" + 
					" where OOH.PROCESSBUSINESSUNIT_ID = ? \n" + 
					" and OOH.PRIMARYID =  ? " + 
					" and OOH.TIMESTAMP > ? "+
					" ORDER BY OUTOFCIRCULATIONHISTORY_ID DESC ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, processBUId);
			stmt.setString(2, primaryId);
			Time currentZeroTimestamp = Time.valueOf(LocalTime.of(0, 0, 0));
			Date currentDate = Date.valueOf(LocalDate.now());
			
			// The cutoff is midnight 30 days before today, built from the current date and a zero
			// time of day.
			Timestamp fourWeeksAgo = ABSDateUtils.getSQLTimestamp(ABSDateUtils.getDatePlusDays(currentDate, -30), currentZeroTimestamp, 0);			
			stmt.setTimestamp(3, fourWeeksAgo);
			rs = stmt.executeQuery();
			// Only the first row is read; the descending id order makes it the newest matching
			// entry.
			if (rs.next()) {
				history = new OutOfCirculationHistory();
				history.setID(rs.getLong(1));
				// A NULL invoice header id is set to 0, the class's convention for not invoiced.
				history.setInvoiceHeaderID(rs.getLong(2));
				if (rs.wasNull())
					history.setInvoiceHeaderID(0);
				history.setPrimaryID(rs.getString(3));
				history.setStatus(rs.getInt(4));
				// The rag reason is built first and then cleared when the column was NULL. The
				// reason code is set without a NULL check, giving id 0 when that column is empty.
				history.setRagReason(new RagReason(rs.getLong(5)));
				if (rs.wasNull())
					history.setRagReason(null);
				history.setReasonCode(new ReasonCode(rs.getLong(6)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return history;
	}

}// class
