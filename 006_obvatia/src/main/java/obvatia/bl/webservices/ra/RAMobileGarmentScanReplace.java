package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The garment replacement and damage transactions of a Route Assistant upload (garments scanned
 * to be replaced).
 */
@Service
@Scope("prototype")
public class RAMobileGarmentScanReplace extends RouteAssistantMobileBasicWS {

	protected PDWearerInventory pdWearerInventory;

	/** The wearer inventories of the replacements, by ID, for the invoicing of the same upload. */
	private final Map<Long, WearerInventory> wearerInventoriesAndIDs = new HashMap<>();

	/**
	 * Stores the replacement and damage transactions as route transactions.
	 *
	 * @return the stored route transactions
	 */
	public List<RouteTransaction> processAllGarmentReplaceTransactions(List<TransactionDTO> replaceTransactions) throws ServerArchipelException {
		if (replaceTransactions == null || replaceTransactions.isEmpty()) {
			writeMessage("No Garment Replace Transactions found to import!");
		}
		// The stored list is what processReplaceTransForAUS takes next.
		List<RouteTransaction> stored = storeRouteTransactions(replaceTransactions);
		writeMessage(stored.size() + " Garment Replace Transactions imported");
		return stored;
	}

	/**
	 * Collects the stops, route controls and wearer inventories of the replacements, from which
	 * the billing adjustments are made, and loads the wearer inventories.
	 */
	public void processReplaceTransForAUS(List<RouteTransaction> replaceTransactions, List<String> stopIds, List<String> routeControlIds,
			List<String> wearerInvIds) throws ServerArchipelException {
		// The three ID lists are filled in place, may already hold IDs from earlier calls, and
		// must be modifiable. IDs are compared as text.
		for (RouteTransaction rt : replaceTransactions) {
			// Transactions without a stop or route control add nothing to those lists.
			addOnce(stopIds, rt.getStop() == null ? null : String.valueOf(rt.getStop().getID()));
			addOnce(routeControlIds, rt.getRouteControl() == null ? null : String.valueOf(rt.getRouteControl().getID()));
			if (rt.getWearerInventory() != null) {
				long wearerInventoryID = rt.getWearerInventory().getID();
				addOnce(wearerInvIds, String.valueOf(wearerInventoryID));
				// Each wearer inventory is loaded once per service instance, also across calls.
				// RAMobileInvoicing later swaps the loaded object in for the bare one of its own
				// transactions through getWearerInventoriesAndIDs.
				if (!wearerInventoriesAndIDs.containsKey(wearerInventoryID)) {
					WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
					pdWearerInventory.load(wearerInventory);
					wearerInventoriesAndIDs.put(wearerInventoryID, wearerInventory);
				}
			}
		}
	}

	/**
	 * Null IDs are skipped, and an ID already in the list is not added again.
	 */
	private static void addOnce(List<String> ids, String id) {
		if (id != null && !ids.contains(id)) {
			ids.add(id);
		}
	}

	/**
	 * Returns the map itself, not a copy; RAMobileInvoicing keeps that same map through its
	 * setter.
	 */
	public Map<Long, WearerInventory> getWearerInventoriesAndIDs() {
		return wearerInventoriesAndIDs;
	}
}
