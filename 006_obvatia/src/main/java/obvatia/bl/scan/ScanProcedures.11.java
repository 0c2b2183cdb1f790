package obvatia.bl.scan;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	//#####################################
	//	PRIVATE MEMBERS
	//#####################################
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	//#####################################
	//	PUBLIC PROCEDURES
	//#####################################
	/**
	 * Procedure to rag a non-unique barcoded item from stock.
	 */
	public void ragNonUniqueItemFromStock(long stockRoomID, boolean customerOwned, long customerID, long productID, long supplierID, 
										  long sizeID, long gradeID, long ragReasonID, 
										  int quantity, long reasonCodeID, long locationID, long stockResGradeID) 
									     throws ServerArchipelException {
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		OutOfStockHistory history = new OutOfStockHistory();
		history.setProcessedBusinessUnit(this.getSession().getCurrentBusinessUnit());
		history.setStockroom(new StockRoom(stockRoomID));
		// Non-unique items have no individual unique item, so this stays empty.
		history.setUniqueitem(null);
		history.setOutOfStockDate(timestamp);
		history.setQuantity(quantity);
		history.setProduct(new Product(productID));
		history.setSizeDefinition(new SizeDefinition(sizeID));
		history.setQualityGrade(new QualityGrade(gradeID));
		history.setCustomerOwned(customerOwned);
		// A customer is linked only for a positive ID; zero or negative means no related customer.
		history.setRelatedCustomer(customerID > 0 ? new Customer(customerID) : null);
		// Year, week and day come from the current calendar time, so the year follows the week
		// numbering and may differ from the calendar year near year end.
		Calendar calendar = ABSCalendar.getInstance();
		history.setOutOfStockYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfStockWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
		// Java's day-of-week constant is converted to the application's own day numbering.
		history.setOutOfStockDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		history.setRagReason(new RagReason(ragReasonID));
		// The supplier is optional; non-positive IDs store no supplier.
		if (supplierID > 0) {
			history.setSupplier(new Supplier(supplierID));
		} else {
			history.setSupplier(null);
		}
		history.setReasoncode(new ReasonCode(reasonCodeID));
		StockReservationPerGrade srg = new StockReservationPerGrade(stockResGradeID);
		pdStockReservationPerGrade.load(srg);
		if (srg != null) {
			// Load StockQuantity
			StockQuantity sq = new StockQuantity();
			sq.setStockReservationPerGrade(new StockReservationPerGrade(stockResGradeID));
			sq.setStockRoomLocation(new StockRoomLocation(locationID));
			pdStockQuantity.load(sq);
			// Removes the ragged quantity from the non-unique count at this location; a result
			// below zero is floored to 0, so ragging 5 from a stock of 3 leaves 0, not -2.
			sq.setQtyNonUnique(sq.getQtyNonUnique() - quantity);
			if (sq.getQtyNonUnique() < 0) {
				sq.setQtyNonUnique(0);
			}
			// Store updated StockQuantity
			pdStockQuantity.store(sq);
			// Recalculate reservations
			try {
				// Reservations are recalculated only when this plant setting equals 1; any other
				// value leaves them unchanged.
				int settingRECALCSTOCKRESERVAFTERRAG = 0;
				settingRECALCSTOCKRESERVAFTERRAG = systemSettingsAndModulesMgr.getIntSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");
				ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srg.getID());
				if (settingRECALCSTOCKRESERVAFTERRAG == 1) {
					// Recalculation is skipped for reservations handled by stock register picking.
					if (!pdStockRoom.isStockRegisterPicking(srg.getID())) {						
						garmentService.recalculateReservations(null, woList, null);
					}
				}
			} catch (Exception exc) {
				ExceptionHandlerServer.addToLog(ABSStringUtils.getPrintStackTrace(0, -1) + exc.getMessage());
			}
			
			// Add a stock transaction of type rag.
			long time = System.currentTimeMillis();
			long transactionTypeID = 40L;
			// The transaction quantity is negated so the rag is recorded as stock leaving, e.g.
			// quantity 4 is booked as -4.
			long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, -quantity, false,
													transactionTypeID, false,
													new java.sql.Date(time), new java.sql.Timestamp(time), locationID,
													-1L, 0,
													0L, (String) null, 0, 0.0,
													-1L, -1L, "");
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());
			pdQualityGrade.loadInfo(srg.getQualityGrade());
		}
		// Fifo valuation: decrease the stock value for new, non customer-owned garments
		if (stockRoomService.hasModuleFifoValuation()) {
			// FIFO stock value is decreased only for non customer-owned stock whose grade counts
			// as a new garment.
			if (!customerOwned) {
				if (srg.getQualityGrade().isNewGarment()) {
					stockRoomService.decreaseStockValueFifo(srg, quantity, 3, null, null, null);
				}
			}
		}
		// Store the out-of-stock history record
		pdOutOfStockHistory.create(history);
	}	
	
	//#####################################
	//	PRIVATE HELPER PROCEDURES
	//#####################################
	private void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		proxyPL.setWarningMessage(message);
		addToLog(fw, message, 2);		
	}
	
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		showMessage(proxyPL, fw, message, false);
	}
	
	/**
	 * Error messages go to the listener as errors and are logged with priority 3; others use
	 * priority 1.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error) {
		if (error) {
			proxyPL.setErrorMessage(message);
			addToLog(fw, message, 3);			
		} else {
			proxyPL.setMessage(message);
			addToLog(fw, message, 1);						
		}
	}	
	
	/**
	 * Failures while writing the log file are handled by logging only, so reporting never
	 * interrupts the calling process.
	 */
	private void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
}
