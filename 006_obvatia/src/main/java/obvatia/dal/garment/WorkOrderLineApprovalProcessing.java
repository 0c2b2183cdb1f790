package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;

import org.springframework.stereotype.Service;

/**
 * The stock side of approving a work order line: delivered from stock (2) the line's quantity is
 * reserved on stock; delivered directly (1) it is put on a back order at the purchase stock room.
 */
@Service
public class WorkOrderLineApprovalProcessing {

	/**
	 * deliverFrom values other than these two do nothing.
	 */
	private static final long DELIVER_DIRECTLY = 1;
	private static final long DELIVER_FROM_STOCK = 2;

	private BackOrderProcessing backOrderProcessing;

	/**
	 * Reserves or back-orders the line; a product out of service is reported on the progress
	 * listener when there is one, else thrown.
	 */
	public void makeReservations(WorkOrder wo, WorkOrderLine wol, long deliverFrom, ReserveProductSizeGradeOnStock reserve, ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException {
		if (deliverFrom == DELIVER_FROM_STOCK) {
			try {
				reserve.makeWorkOrderLineReservation(wol, wo);
			} catch (OutOfServiceException e) {
				// Without a listener the caller gets the exception. With one, approval goes on and
				// the message is reported.
				if (proxyPL == null) {
					throw e;
				}
				proxyPL.setErrorMessage(e.getMessage());
			}
		} else if (deliverFrom == DELIVER_DIRECTLY && wol.getProduct() != null && wol.getSizeDefinition() != null && wol.getRequestedGrade() != null) {
			ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(wo, wol);
			// Without priority, the processing stock room, when set, is the purchase stock room;
			// -1 stands for none.
			StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(stockrooms, false,
					wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1L, false, wo.getBusinessUnit() != null ? wo.getBusinessUnit().getID() : -1L);
			if (purchaseStockroom == null) {
				// Without a purchase stock room nothing is back-ordered.
				return;
			}
			StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1L,
					wol.getRequestedGrade().getID());
			// The back-ordered quantity is ordered less cancelled; the filled quantity is not
			// subtracted.
			backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered() - wol.getQuantityCancelled(), wol.getRequestedGrade());
		}
	}
}
