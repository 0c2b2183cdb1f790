package obvatia.bl.webservices.ra;

import obvatia.bl.billing.Stop;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * What a Route Assistant delivers to and picks up at the consumption points of its stops, and
 * the delivery transactions it sends back.
 */
@Service
@Scope("prototype")
public class RAMobileDelivery extends RouteAssistantMobileBasicWS {

	private static final int DELIVERY = 1;
	private static final int PICK_UP = 2;

	/**
	 * Starts the soil count of the stops that have none yet: the stops of the route get the
	 * date their soil count starts.
	 */
	public void createSoilCount(List<Stop> stops) throws ServerArchipelException {
		if (stops == null || stops.isEmpty()) {
			return;
		}
		List<Long> stopIDs = stops.stream().map(Stop::getID).collect(Collectors.toList());
		int started = BillingSql.update("update STOP set SOILCOUNTSTARTDATE = ? where SOILCOUNTSTARTDATE is null and STOP_ID in ("
				+ BillingSql.marks(stopIDs) + ")", BillingSql.params(stopIDs, new java.sql.Timestamp(System.currentTimeMillis())));
		writeMessage("Soil count started for " + started + " stops", 6);
	}

	/**
	 * The packing note lines to deliver and the straight even returns to pick up at the stops.
	 */
	public List<DeliveryPickUpDTO> exportDelPickUpInfo(List<Long> stopIDs) throws ServerArchipelException {
		List<DeliveryPickUpDTO> result = new ArrayList<>();
		if (stopIDs == null || stopIDs.isEmpty()) {
			return result;
		}
		result.addAll(BillingSql.list("select PN.STOP_ID, PN.DISTRIBUTIONPOINT_ID, PN.PACKINGNOTE_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID,"
				+ " PNL.FINISHINGMETHOD_ID, PNL.TOBEDELIVEREDAMOUNT from PACKINGNOTE PN join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " where PN.STOP_ID in (" + BillingSql.marks(stopIDs) + ")", rs -> {
					DeliveryPickUpDTO dto = line(rs.getLong(1), rs.getLong(2), DELIVERY, rs.getLong(4), rs.getLong(5), rs.getLong(6));
					dto.setDeliveryNoteId(rs.getLong(3));
					dto.setToDeliverQty(String.valueOf(rs.getLong(7)));
					return dto;
				}, stopIDs.toArray()));
		result.addAll(BillingSql.list("select SR.STOP_ID, SR.DISTRIBUTIONPOINT_ID, SR.PRODUCT_ID, SR.SIZEDEFINITION_ID, SR.FINISHINGMETHOD_ID,"
				+ " SR.DELIVERYSCHEME_ID, SR.QTYEXPECTED from STRAIGHTEVENRETURN SR where SR.STOP_ID in (" + BillingSql.marks(stopIDs) + ")", rs -> {
					DeliveryPickUpDTO dto = line(rs.getLong(1), rs.getLong(2), PICK_UP, rs.getLong(3), rs.getLong(4), rs.getLong(5));
					dto.setDeliverySchemeId(rs.getLong(6));
					dto.setToPickUpQty(String.valueOf(rs.getLong(7)));
					return dto;
				}, stopIDs.toArray()));
		return result;
	}

	private static DeliveryPickUpDTO line(long stopID, long consumptionPointID, int type, long productID, long sizeID, long finishingMethodID) {
		DeliveryPickUpDTO dto = new DeliveryPickUpDTO();
		dto.setStopId(stopID);
		dto.setConsPointId(consumptionPointID);
		dto.setDeliverPickUpType(type);
		dto.setProductId(productID);
		dto.setSizeId(sizeID);
		dto.setFinMethodId(finishingMethodID);
		return dto;
	}

	/**
	 * Stores the delivery transactions of the device as route transactions.
	 */
	public void processDeliveryTransactions(List<TransactionDTO> deliveryTransactions) throws ServerArchipelException {
		if (deliveryTransactions == null || deliveryTransactions.isEmpty()) {
			writeMessage("No Delivery Transactions found to import!");
			return;
		}
		storeRouteTransactions(deliveryTransactions);
		writeMessage(deliveryTransactions.size() + " Delivery Transactions imported");
	}
}
