package obvatia.bl.scan.tubsorting;

import obvatia.bl.MethodObject;
import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * After an accepted in scan at a tub sorting workstation the item is put in the sort tub chosen
 * for it, with its weight; a tub that does not exist yet is made (open, on the session's
 * workstation and business unit) and an empty tub takes the sorting rule of the item.
 */
@Service
public class SortTubUpdaterForProcessScan implements MethodObject {

	/** Status of a tub being filled. */
	private static final int OPEN = 1;

	private PDSortTub pdSortTub;
	private PDSortTubContents pdSortTubContents;

	public void updateSortTub(long uniqueItemID, SortTub sortTub, double productWeight) throws ServerArchipelException {
		// An ID of zero or less means the tub is not in the database yet. The created ID is set on
		// the object passed in.
		if (sortTub.getID() <= 0) {
			sortTub.setStatus(OPEN);
			if (sortTub.getWorkstation() == null) {
				sortTub.setWorkstation(getCurrentWorkstation());
			}
			if (sortTub.getBusinessUnit() == null) {
				sortTub.setBusinessUnit(getCurrentBusinessUnit());
			}
			sortTub.setWeight(0);
			sortTub.setID(pdSortTub.create(sortTub));
		} else if (sortTub.getSortingRule() != null && sortTub.getSortingRule().getID() > 0
				&& pdSortTubContents.loadSortTubContentDetails(sortTub.getID()).getNumberOfItems() == 0) {
			pdSortTub.updateStatusAndRuleForSortTub(sortTub.getID(), OPEN, sortTub.getSortingRule().getID());
		}
		// The item is first removed from every tub. This keeps it in one tub only, even when it is
		// scanned again into the same tub.
		pdSortTubContents.removeUniqueItemFromTubs(uniqueItemID);
		pdSortTubContents.addUniqueItemToTub(sortTub.getID(), uniqueItemID, productWeight);
	}
}
