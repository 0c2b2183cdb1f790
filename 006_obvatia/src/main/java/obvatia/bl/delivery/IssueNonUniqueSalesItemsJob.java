package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Issues the non-unique sales items of a delivery note line from stock: the quantity to deliver
 * of the line is taken from the non-unique stock of the reservation, location after location in
 * the given order, each taking booked as a stock transaction linked to the line.
 */
@Service
@Scope("prototype")
public class IssueNonUniqueSalesItemsJob implements MethodObject {

	/** Stock transaction type of a sales issue without work order. */
	static final long TRANSACTIONTYPE_SALES_ISSUE = 23L;

	private ProxyCallbackProgressListener progress;
	private StockReservationPerGrade reservation;
	private ArrayList stockRoomLocations;
	private PackingNoteLine packingNoteLine;

	private StockRoomService stockRoomService;

	public void initialize(CallbackObject callback, StockReservationPerGrade reservation, ArrayList stockRoomLocations, PackingNoteLine packingNoteLine) {
		this.progress = new ProxyCallbackProgressListener(callback);
		this.reservation = reservation;
		this.stockRoomLocations = stockRoomLocations;
		this.packingNoteLine = packingNoteLine;
	}

	public void issueItems() throws ServerArchipelException {
		progress.startProcess();
		try {
			int toIssue = packingNoteLine.getToBeDeliveredAmount();
			// Locations are drained in list order until the line's quantity is covered. With 10 to
			// issue and locations holding 4 and 8, the takings are 4 and then 6, and no later
			// location is read.
			for (Object o : stockRoomLocations) {
				if (toIssue <= 0) {
					break;
				}
				StockRoomLocation location = (StockRoomLocation) o;
				// A null QTYNONUNIQUE counts as 0.
				int available = (int) BillingSql.longValue("select nvl(QTYNONUNIQUE, 0) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
						reservation.getID(), location.getID());
				int taken = Math.min(toIssue, available);
				// A location with no stock, or negative stock, books nothing and gets no
				// transaction.
				if (taken <= 0) {
					continue;
				}
				// The stock quantity is lowered by the taken pieces before the transaction is
				// booked. The transaction is then tied to the line with the positive count.
				stockRoomService.createOrStoreStockQuantityNonUnique(reservation.getID(), location.getID(), -taken, true);
				long transactionID = stockRoomService.createOrStoreStockTransaction(reservation.getID(), -1L, -taken, false, TRANSACTIONTYPE_SALES_ISSUE, false,
						Date.valueOf(LocalDate.now()), new java.sql.Timestamp(System.currentTimeMillis()), location.getID(), -1L, -1L,
						"sales issue on delivery note line " + packingNoteLine.getID());
				stockRoomService.createPackingNoteStockTrans(transactionID, packingNoteLine, taken);
				toIssue -= taken;
				progress.setMessage(taken + " pieces issued from location " + location.getID());
			}
			// A shortfall is only reported as a warning. The pieces already issued stay booked.
			if (toIssue > 0) {
				progress.setWarningMessage(toIssue + " pieces could not be issued: not enough stock");
			}
		} finally {
			// Runs also when a step throws, so the progress is always closed.
			progress.endProcess();
		}
	}
}
