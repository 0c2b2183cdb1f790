package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteControl;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.ra.InactiveWearerDTO;
import obvatia.dto.ra.WearerDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The wearers and garments a Route Assistant needs to order garments for wearers on its route.
 */
@Service
@Scope("prototype")
public class RAMobileGarmentOrdering extends RouteAssistantMobileBasicWS {

	/** The most wearers a customer may have for its wearers to be sent to the device; the plant's setting unless set. */
	private int maxWearersPDA = -1;

	public void setMaxWearersPDA(int maxWearersPDA) {
		this.maxWearersPDA = maxWearersPDA;
	}

	/**
	 * A negative value, including the initial -1, means not set. The plant's MAXWEARERSPDA is then
	 * read again on each call. 0 set through the setter is used as 0.
	 */
	private int maxWearers() {
		return maxWearersPDA < 0 ? getMaxWearersPDA() : maxWearersPDA;
	}

	/**
	 * The customers whose number of wearers active on the date does not exceed the maximum the
	 * device may hold.
	 */
	public List<Long> getCustomerListWithMaxPermittedNumberOfWearers(List<Long> customerIDs, Date date) throws ServerArchipelException {
		List<Long> withinMaximum = pdWearer.getCustListWithMaxActivePermWearersForRA(customerIDs, date, maxWearers());
		// The difference is the number of customers left out: 10 customers asked and 7 within the
		// maximum logs 3. The null check only guards the log line.
		if (customerIDs != null && withinMaximum.size() < customerIDs.size()) {
			// Level 2 is always written, because the threshold is never below 2.
			writeMessage("Wearers not exported for " + (customerIDs.size() - withinMaximum.size()) + " customers: more than " + maxWearers() + " wearers", 2);
		}
		return withinMaximum;
	}

	/**
	 * The wearers of the customers active on the date, with their inventories and work orders.
	 */
	public List<WearerDTO> exportWearersAndWearerInvForRA(List<Long> customerIDs, Date date, long routeControlID, double raVersion) throws ServerArchipelException {
		return pdWearer.getAllWearersAndWearerInventoriesForRA(customerIDs, date, routeControlID, getShowWoForLastXDays(), raVersion);
	}

	/**
	 * The wearers of the customers that are no longer active on the date, so that the device
	 * removes them.
	 */
	public List<InactiveWearerDTO> exportInactiveWearersForRA(List<Long> customerIDs, Date date) throws ServerArchipelException {
		return pdWearer.getInactiveWearersForRA(customerIDs, date);
	}

	/**
	 * The ID codes of the garments of the wearer inventories of the customers on the routes, so
	 * that the device recognises a scanned garment: from app version 800 on one entry per wearer
	 * inventory of the customers within the maximum number of wearers, before one per ID code.
	 */
	public List<GarmentIDDTO> fillGarmentIdDTOBasedOnRAVersion(List<RouteControl> routeControls, Date date) throws ServerArchipelException {
		// getRAVersion turns 8.0.0 into 800 and 7.9.9 into 799. 8.0.10 gives 8010 and also takes
		// this path. An unknown version (-1) takes the older one.
		if (getRAVersion() >= 800.0) {
			return pdUniqueItem.getAllGarmentIDsPerWearerInvetoryForRA(routeControls, date, maxWearers());
		}
		return pdUniqueItem.getAllGartmentIDsForRA(routeControls);
	}
}
