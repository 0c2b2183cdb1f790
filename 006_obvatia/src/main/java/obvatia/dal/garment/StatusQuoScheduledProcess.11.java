package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.SQStockQuantity;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The bean uses prototype scope, so each lookup gets its own instance with its own collaborator
 * fields.
 */
@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {

    ABSResourceBundle res;

    private PDStockRoom pdStockRoom;
    private PDStockDefinitionPerItem pdStockDefinitionPerItem;
    private PDStockReservationPerGrade pdStockReservationPerGrade;
    private PDSQStockQuantity pdSQStockQuantity;

    
    /**
     * Writes two status quo rows for each stock definition in each stock room managed by the
     * invoicing business unit: first a unique row, then a non-unique row. The history counts cover
     * the period since the previous run date.
     */
    private void createSQQuantity(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed, Timestamp prevRunDate) throws ServerArchipelException {
    	try{
    		//lees alle stockrooms beheerd door de facturatie-BU
    		SelectionCriteria sc = new SelectionCriteria();
    		sc.addCondition("managedByBU", 1, sqHeader.getInvoiceBusinessUnit().getID(), 9);
    		ArrayList<StockRoom> stockrooms = pdStockRoom.getCollection(sc);
    		// With no stock rooms, the same message goes to both the OK log and the failed log,
    		// and nothing is written.
    		if(stockrooms == null || stockrooms.isEmpty()){
    			logOk.addMessageLinePlusNewLine(res.getString("msgSQ_24"),3);
    			logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_24"),3);
    			return;
    		}
    		//voor elk stockroom, lees alle StockDefinitionPerItem's
    		Iterator it = stockrooms.iterator();
    		while (it.hasNext()) {
    			StockRoom sr = (StockRoom) it.next();
    			//lees StockDefinitionPerItem's
        		SelectionCriteria sc2 = new SelectionCriteria();
        		sc2.addCondition("stockRoom", 1, sr.getID(), 9);
        		ArrayList<StockDefinitionPerItem> definitions = pdStockDefinitionPerItem.getCollection(sc2);
        		// A stock room without definitions produces no rows.
        		if(definitions == null || definitions.isEmpty())continue; //volgende stockroom nemen
//voor elke StockDefinitionPerItem
        		Iterator it2 = definitions.iterator();
        		while (it2.hasNext()) {
        			StockDefinitionPerItem sdi = (StockDefinitionPerItem) it2.next();
        			//lees stockreservations
            		SelectionCriteria sc3 = new SelectionCriteria();
            		sc3.addCondition("stockDefinitionPerItem", 1, sdi.getID(), 9);
            		ArrayList<StockReservationPerGrade> reservations = pdStockReservationPerGrade.getCollection(sc3);
//    voor elke stockreservation uit die StockDefinition
            		long qtyOnStockU = 0;
            		long qtyOnStockNU = 0;
            		long qtyUniqueModif = 0;
            		long qtyNewU = 0;
            		long qtyNewNU = 0;
            		long qtyUsedU = 0;
            		long qtyUsedNU = 0;
            		long qtyNewReservedU = 0;
            		long qtyNewReservedNU = 0;
            		long qtyUsedReservedU = 0;
            		long  qtyUsedReservedNU = 0;
            		long qtyOrderedU = 0;
            		long qtyOrderedNU = 0;
            		long qtyAssignedNewU = 0;
            		long qtyAssignedNewNU = 0;
            		long qtyAssignedUsedU = 0;
            		long qtyAssignedUsedNU = 0;
            		long qtySaleNewU = 0;
            		long qtySaleNewNU = 0;
            		long qtySaleUsedU = 0;
            		long qtySaleUsedNU = 0;
            		long qtyReceivedNewU = 0;
            		long qtyReceivedNewNU = 0;
            		long qtyReceivedUsedU = 0;
            		long qtyReceivedUsedNU = 0;
            		long qtyReturnedNewU = 0;
            		long qtyReturnedNewNU = 0;
            		long qtyReturnedUsedU = 0;
            		long qtyReturnedUsedNU = 0;
            		long qtyRagNewU = 0;
            		long qtyRagNewNU = 0;
            		long qtyRagUsedU = 0;
            		long qtyRagUsedNU = 0;
            		long qtyToSupplierNewU = 0;
            		long qtyToSupplierNewNU = 0;
            		long qtyToSupplierUsedU = 0;
            		long qtyToSupplierUsedNU = 0;
            		
            		// A missing reservation list is treated like an empty one. All stock and
            		// reservation counts stay zero, but the history counts and both rows are still
            		// written.
            		if (reservations != null) {
						Iterator it3 = reservations.iterator();
						while (it3.hasNext()) {
							StockReservationPerGrade srg = (StockReservationPerGrade) it3.next();
							// haal calculated velden op
							if(srg.getQualityGrade().isNewGarment()){
								qtyNewReservedNU += srg.getQtyNonUniqueReserved();
								qtyNewReservedU += srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved();
							}else if (!srg.getQualityGrade().isDefectItem()){
								qtyUsedReservedNU += srg.getQtyNonUniqueReserved();
								qtyUsedReservedU += srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved();
							}
							qtyOrderedNU += srg.getQtyNonUniqueOrdered();
							qtyOrderedU += srg.getQtyUniqueOrdered(); 
							// for the quantities on stock, we need to check the stock quantities who apply to this srg
							ArrayList stockquantities = srg.getAllStockQuantities();
							if (stockquantities != null) {
								Iterator it4 = stockquantities.iterator();
								while (it4.hasNext()) {
									StockQuantity sq = (StockQuantity) it4.next();
									// The total on stock counts every unit of the reservation,
									// whatever its grade, including defect grades. The new/used
									// split below leaves defect grades out, so new plus used can
									// be less than this total.
									qtyOnStockU = qtyOnStockU + sq.getQtyUnique() + sq.getQtyUniqueWithModifications() + sq.getQtyNonUnique() ;
									qtyOnStockNU += sq.getQtyNonUnique();
									// The grade is taken from the reservation, not from the stock
									// quantity, so every stock quantity under one reservation is
									// counted with that reservation's grade.
									if(srg.getQualityGrade().isNewGarment()) 
										qtyNewNU += sq.getQtyNonUnique();
									else if (!srg.getQualityGrade().isDefectItem())
										qtyUsedNU += sq.getQtyNonUnique();
									if(srg.getQualityGrade().isNewGarment()) {
										qtyNewU += sq.getQtyUnique() + sq.getQtyUniqueWithModifications() ;
									}else if (!srg.getQualityGrade().isDefectItem())
										qtyUsedU += (sq.getQtyUnique() + sq.getQtyUniqueWithModifications());	
								}
							}
						}
					}
            		
            		// Each history count takes the definition, a used flag, a unique flag and the
            		// previous run date. The variants with a trailing "N" are the ones used for
            		// every used-garment count in this method.
            		qtyAssignedNewU = getQuantityIssueHistory(sdi.getID(), false, true, prevRunDate); // unused, unique
            		qtyAssignedUsedU = getQuantityIssueHistory(sdi.getID(), true, true, prevRunDate,"N"); // used, unique
            		// The new non-unique assigned count also adds the emblem history for the same
            		// period.
            		qtyAssignedNewNU = getQuantityIssueHistory(sdi.getID(), false, false,prevRunDate)+ getQuantityEmblemHistory(sdi.getID(),prevRunDate); // unused, non unique
            		qtyAssignedUsedNU = getQuantityIssueHistory(sdi.getID(), true, false,prevRunDate,"N"); // used, non unique
            		
            		
            		// Customer-owned definitions are never counted as sales, so all four sale
            		// counts stay zero for them.
            		if(!sdi.isCustomerOwned()){
	            		qtySaleNewU = getQuantitySalesHistory(sdi.getID(), false, true, prevRunDate);
		            	qtySaleUsedU = getQuantitySalesHistory(sdi.getID(), true, true, prevRunDate,"N");
		            	qtySaleNewNU = getQuantitySalesHistory(sdi.getID(), false, false, prevRunDate);
		            	qtySaleUsedNU = getQuantitySalesHistory(sdi.getID(), true, false, prevRunDate,"N");
            		}
            		
            		qtyReceivedNewU = getQuantityReceivedHistory(sdi.getID(), false, true, prevRunDate);
            		qtyReceivedUsedU = getQuantityReceivedHistory(sdi.getID(), true, true, prevRunDate,"N");
            		qtyReceivedNewNU = getQuantityReceivedHistory(sdi.getID(), false, false,prevRunDate);
            		qtyReceivedUsedNU = getQuantityReceivedHistory(sdi.getID(), true, false, prevRunDate,"N");
            		
            		qtyReturnedNewU = getQuantityOutOfCircHistory(sdi.getID(), false, true, prevRunDate);
            		qtyReturnedUsedU = getQuantityOutOfCircHistory(sdi.getID(), true, true, prevRunDate,"N");
            		qtyReturnedNewNU = getQuantityOutOfCircHistory(sdi.getID(), false, false, prevRunDate);
            		qtyReturnedUsedNU = getQuantityOutOfCircHistory(sdi.getID(), true, false, prevRunDate,"N");
            		
            		// The trailing boolean separates rags, which pass true, from returns to the
            		// supplier, which pass false. The same history method is used for both.
            		qtyRagNewU = getQuantityOutOfStockHistory(sdi.getID(), false, true, prevRunDate,true);
            		qtyRagUsedU = getQuantityOutOfStockHistory(sdi.getID(), true, true,prevRunDate, true,"N");
            		qtyRagNewNU = getQuantityOutOfStockHistory(sdi.getID(), false, false,prevRunDate,true);
            		qtyRagUsedNU = getQuantityOutOfStockHistory(sdi.getID(), true, false,prevRunDate, true,"N");
            		
            		qtyToSupplierNewU = getQuantityOutOfStockHistory(sdi.getID(), false, true, prevRunDate,false);
            		qtyToSupplierUsedU = getQuantityOutOfStockHistory(sdi.getID(), true, true,prevRunDate,false,"N");
            		qtyToSupplierNewNU = getQuantityOutOfStockHistory(sdi.getID(), false, false,prevRunDate,false);
            		qtyToSupplierUsedNU = getQuantityOutOfStockHistory(sdi.getID(), true, false,prevRunDate,false,"N");
            			
            		SQStockQuantity sq = new SQStockQuantity();
            		sq.setStatusQuoHeader(sqHeader);
            		sq.setStockRoom(sr);
            		sq.setCustomerOwned(sdi.isCustomerOwned());
            		sq.setCustomer(sdi.getCustomer());
            		sq.setProduct(sdi.getProduct());
            		sq.setSizeDefinition(sdi.getSizeDefinition());
            		sq.setStockUnique(true);
            		sq.setQtyOnStock(qtyOnStockU);
            		sq.setQtyUniqueWithModif(qtyUniqueModif);
            		sq.setQtyNew(qtyNewU);
            		sq.setQtyUsed(qtyUsedU);
            		sq.setQtyNewReserved(qtyNewReservedU);
            		sq.setQtyUsedReserved(qtyUsedReservedU);
            		sq.setQtyOrdered(qtyOrderedU);
            		sq.setQtyAssignedNew(qtyAssignedNewU);
            		sq.setQtyAssignedUsed(qtyAssignedUsedU);
            		sq.setQtySaleNew(qtySaleNewU);
            		sq.setQtySaleUsed(qtySaleUsedU);
            		sq.setQtyReceivedNew(qtyReceivedNewU);
            		sq.setQtyReceivedUsed(qtyReceivedUsedU);
            		sq.setQtyReturnedFromCircNew(qtyReturnedNewU);
            		sq.setQtyReturnedFromCircUsed(qtyReturnedUsedU);
            		sq.setQtyRagFromStockNew(qtyRagNewU);
            		sq.setQtyRagFromStockUsed(qtyRagUsedU);
            		sq.setQtyReturnToSupplierNew(qtyToSupplierNewU);
            		sq.setQtyReturnToSupplierUsed(qtyToSupplierUsedU);
            		// create and initialise the SQ stock quantity object
            		pdSQStockQuantity.createInfo(sq);
            		
            		// The same object is reused for the non-unique row, so the unique row must be
            		// stored by the createInfo call above before any field is overwritten here.
            		// Fields not reset here (stock room, customer, product, size) carry over,
            		// which gives both rows the same key apart from the unique flag.
            		sq.setStockUnique(false);
            		sq.setQtyOnStock(qtyOnStockNU);
            		// Only the unique row carries a count with modifications, so the non-unique
            		// row always stores zero here.
            		sq.setQtyUniqueWithModif(0L);
            		sq.setQtyNew(qtyNewNU);
            		sq.setQtyUsed(qtyUsedNU);
            		sq.setQtyNewReserved(qtyNewReservedNU);
            		sq.setQtyUsedReserved(qtyUsedReservedNU);
            		sq.setQtyOrdered(qtyOrderedNU);
            		sq.setQtyAssignedNew(qtyAssignedNewNU);
            		sq.setQtyAssignedUsed(qtyAssignedUsedNU);
            		sq.setQtySaleNew(qtySaleNewNU);
            		sq.setQtySaleUsed(qtySaleUsedNU);
            		sq.setQtyReceivedNew(qtyReceivedNewNU);
            		sq.setQtyReceivedUsed(qtyReceivedUsedNU);
            		sq.setQtyReturnedFromCircNew(qtyReturnedNewNU);
            		sq.setQtyReturnedFromCircUsed(qtyReturnedUsedNU);
            		sq.setQtyRagFromStockNew(qtyRagNewNU);
            		sq.setQtyRagFromStockUsed(qtyRagUsedNU);
            		sq.setQtyReturnToSupplierNew(qtyToSupplierNewNU);
            		sq.setQtyReturnToSupplierUsed(qtyToSupplierUsedNU);
            		pdSQStockQuantity.createInfo(sq);   		
        		}//einde loop next stockdefinitionperItem       		
    		}//einde loop next stockroom
    	
    	}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Writes the header of the residual value log: a blank line, then a line with the process and
	 * invoice business unit codes, then a rule of dashes.
	 */
	private void writeLogSQResidualValueBegin(ScheduledProcessLogFile logOk,
			StatusQuoHeader sqHeader) throws ServerArchipelException {
		logOk.addMessageLinePlusNewLine("");
		logOk.addMessageLinePlusNewLine(
				res.getString("msgSQResVal_10") + ": " 
				+ res.getString("msgSQResVal_11") +  ABSStringUtils.rightPad(" ", 30, ' ')
				+ res.getString("msgSQResVal_12") + ": " 
				+ sqHeader.getProcessBusinessUnit().getCode() 
				+ " " + res.getString("msgSQResVal_13")
				+ ": " + sqHeader.getInvoiceBusinessUnit().getCode());
		// This rule is 100 characters wide and matches the closing rule written by
		// writeLogSQResidualValueEnd.
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 100, '-'));
	}
	
	/**
	 * Closes the residual value log with a rule, followed by the number of OK results and the
	 * number of failed results, each on its own line.
	 */
	private void writeLogSQResidualValueEnd(ScheduledProcessLogFile logOk, int resultOK, int resultFailed) throws ServerArchipelException {
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 100, '-'));
		logOk.addMessageLinePlusNewLine(res
				.getString("msgSQResVal_8")
				+ " " + resultOK);
		logOk.addMessageLinePlusNewLine(res
				.getString("msgSQResVal_9")
				+ " " + resultFailed);
	}
}
