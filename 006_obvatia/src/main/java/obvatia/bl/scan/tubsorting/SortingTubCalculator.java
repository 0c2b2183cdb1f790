package obvatia.bl.scan.tubsorting;

import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Finds the sort tub an item scanned in at a tub sorting workstation goes into. The plant's
 * sorting rules are tried by priority; a rule applies to the item when each of its components
 * with a reference matches the item's value of that sort field (a rule without such components
 * applies to every item). The item goes into the open tub of the workstation under that rule
 * whose items have the same values as the item on the rule's components without a reference;
 * when there is none, an empty open tub of the workstation is proposed as a new tub for the rule.
 * <p>
 * Sort fields: 1 customer debtor, 2 customer market segment, 3 product color, 4 product group,
 * 5 washing process, 6 product fabric.
 */
@Service
public class SortingTubCalculator {

	static final int SORTFIELD_DEBTOR = 1;
	static final int SORTFIELD_MARKETSEGMENT = 2;
	static final int SORTFIELD_COLOR = 3;
	static final int SORTFIELD_PRODUCTGROUP = 4;
	static final int SORTFIELD_WASHINGPROCESS = 5;
	static final int SORTFIELD_FABRIC = 6;

	private PDSortTub pdSortTub;
	private PDSortTubContents pdSortTubContents;

	/**
	 * @return the tub (its ID, number and sorting rule; new tub when the item starts a tub of its
	 *         rule, ID -1 when no tub is free), or ID -1 and sorting rule -1 when no rule applies
	 */
	public SortTubResponseDTO determineTubInUseForUniqueItem(UniqueItemTubSortingInfo info, long plantID) throws ServerArchipelException {
		Map<Integer, Long> itemValues = new LinkedHashMap<>();
		itemValues.put(SORTFIELD_DEBTOR, info.getCustomerDebtorID());
		itemValues.put(SORTFIELD_MARKETSEGMENT, info.getCustomerMarketSegmentID());
		itemValues.put(SORTFIELD_COLOR, info.getProductColorID());
		itemValues.put(SORTFIELD_PRODUCTGROUP, info.getProductGroupID());
		itemValues.put(SORTFIELD_WASHINGPROCESS, info.getWashingProcessID());
		itemValues.put(SORTFIELD_FABRIC, info.getProductFabricID());

		Map<Long, List<long[]>> rules = new LinkedHashMap<>();
		// Each component is read as [rule ID, sort field, reference]. Rules are tried in the order
		// of this list.
		for (long[] component : pdSortTubContents.getSortingRuleComponentsForPlant(plantID)) {
			// The rule is listed before its components are filtered. A rule whose components all
			// have a sort field of zero or less stays in the list with no components and applies
			// to every item.
			List<long[]> components = rules.computeIfAbsent(component[0], k -> new ArrayList<>());
			if (component[1] > 0) {
				components.add(component);
			}
		}
		SortTubResponseDTO response = new SortTubResponseDTO(-1);
		response.setSortingRuleID(-1);
		for (Map.Entry<Long, List<long[]>> rule : rules.entrySet()) {
			if (appliesTo(rule.getValue(), itemValues)) {
				response.setSortingRuleID(rule.getKey());
				chooseTub(response, rule.getKey(), rule.getValue(), itemValues, info.getWorkstationID());
				return response;
			}
		}
		return response;
	}

	private static boolean appliesTo(List<long[]> components, Map<Integer, Long> itemValues) {
		for (long[] component : components) {
			// The reference is compared with the item's value of the field, and an item without a
			// value never matches. For example, component {7, 3, 12} lets rule 7 apply only to
			// items with color 12.
			if (component[2] > 0 && !Long.valueOf(component[2]).equals(itemValues.get((int) component[1]))) {
				return false;
			}
		}
		return true;
	}

	private void chooseTub(SortTubResponseDTO response, long sortingRuleID, List<long[]> components, Map<Integer, Long> itemValues, long workstationID)
			throws ServerArchipelException {
		SortTub emptyTub = null;
		for (SortTub tub : pdSortTub.getAllActiveSortTubsForWorkstation(workstationID)) {
			// A tub without a rule counts as rule 0.
			long tubRuleID = tub.getSortingRule() == null ? 0 : tub.getSortingRule().getID();
			// Only the values of the tub's first item are compared.
			Map<Integer, Long> tubValues = pdSortTubContents.getSortValuesOfFirstItem(tub.getID());
			// Only the first empty tub that has no rule, or has the item's rule, is kept as the
			// proposal.
			if (tubValues.isEmpty()) {
				if (emptyTub == null && (tubRuleID <= 0 || tubRuleID == sortingRuleID)) {
					emptyTub = tub;
				}
				continue;
			}
			if (tubRuleID == sortingRuleID && sameValues(components, itemValues, tubValues)) {
				response.setID(tub.getID());
				response.setTubNumber(tub.getTubNumber());
				response.setNewTub(false);
				return;
			}
		}
		// The response is marked as a new tub even when no empty tub is free. Its ID then stays
		// -1.
		response.setNewTub(true);
		if (emptyTub != null) {
			response.setID(emptyTub.getID());
			response.setTubNumber(emptyTub.getTubNumber());
		}
	}

	/** Whether the item has the values of the tub's items on the components without a reference. */
	private static boolean sameValues(List<long[]> components, Map<Integer, Long> itemValues, Map<Integer, Long> tubValues) {
		for (long[] component : components) {
			int field = (int) component[1];
			// Two missing values count as equal. For example, with component {7, 1, 0} an item of
			// debtor 5 joins the tub whose first item has debtor 5.
			if (component[2] <= 0 && !java.util.Objects.equals(itemValues.get(field), tubValues.get(field))) {
				return false;
			}
		}
		return true;
	}
}
