package obvatia.bl.scan.tubsorting;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Moves the items of a sort tub into another tub (a new one or an open one of the workstation),
 * merges tubs and empties tubs. A tub left empty stays open without a sorting rule, free for
 * items of any rule; the tub receiving the items of another keeps its rule, or takes that of the
 * other tub when it had none.
 */
@Service
public class SortTubContentsMover {

	/** Status of a tub being filled. */
	private static final int OPEN = 1;

	private PDSortTub pdSortTub;
	private PDSortTubContents pdSortTubContents;

	/**
	 * The items go into a new open tub with the number, on the workstation and with the sorting
	 * rule of the original tub.
	 */
	public void moveSortTubContentsToNewTub(SortTubDetailsDTO originalSortTub, int newSortTubNumber) throws ServerArchipelException {
		SortTub original = new SortTub(originalSortTub.getID());
		pdSortTub.load(original);
		SortTub newTub = new SortTub();
		newTub.setTubNumber(newSortTubNumber);
		newTub.setStatus(OPEN);
		// A positive workstation ID in the DTO wins. Otherwise the workstation of the tub loaded
		// from the database is used.
		newTub.setWorkstation(originalSortTub.getWorkstationID() > 0 ? new Workstation(originalSortTub.getWorkstationID()) : original.getWorkstation());
		// The rule comes only from the DTO. With a rule ID of zero or less the new tub has no
		// rule.
		newTub.setSortingRule(originalSortTub.getSortingRuleID() > 0 ? new SortingRule(originalSortTub.getSortingRuleID()) : null);
		// A business unit without a positive ID is not copied.
		newTub.setBusinessUnit(original.getBusinessUnit() != null && original.getBusinessUnit().getID() > 0 ? original.getBusinessUnit() : null);
		newTub.setWeight(0);
		// The tub is created first because the move needs its ID.
		long newTubID = pdSortTub.create(newTub);
		move(originalSortTub.getID(), newTubID);
	}

	/** The items go into the open tub; it takes the sorting rule of the original tub when it has none. */
	public void moveSortTubContentsToExistingTub(SortTubDetailsDTO originalSortTub, SortTub newSortTub) throws ServerArchipelException {
		SortTubDetailsDTO target = pdSortTub.loadSortTubDetails(newSortTub.getID());
		// A target that cannot be loaded keeps its rule as it is, but the items are still moved.
		if (target != null && target.getSortingRuleID() <= 0 && originalSortTub.getSortingRuleID() > 0) {
			pdSortTub.updateStatusAndRuleForSortTub(newSortTub.getID(), OPEN, originalSortTub.getSortingRuleID());
		}
		move(originalSortTub.getID(), newSortTub.getID());
	}

	/** The items of the original tub join those of the other tub, which keeps its rule, or takes that of the original tub when it had none. */
	public void mergeSortTubContents(long originalSortTubID, long newSortTubID) throws ServerArchipelException {
		SortTubDetailsDTO source = pdSortTub.loadSortTubDetails(originalSortTubID);
		SortTubDetailsDTO target = pdSortTub.loadSortTubDetails(newSortTubID);
		// The rule is copied only when both tubs load, the target has no rule and the source has
		// one.
		if (source != null && target != null && target.getSortingRuleID() <= 0 && source.getSortingRuleID() > 0) {
			pdSortTub.updateStatusAndRuleForSortTub(newSortTubID, OPEN, source.getSortingRuleID());
		}
		move(originalSortTubID, newSortTubID);
	}

	/** The tub is emptied and freed of its sorting rule. */
	public void clearSortTubContents(long sortTubID) throws ServerArchipelException {
		pdSortTubContents.clearContents(sortTubID);
		// -1 frees the tub of its sorting rule.
		pdSortTub.updateStatusAndRuleForSortTub(sortTubID, OPEN, -1);
	}

	private void move(long fromSortTubID, long toSortTubID) throws ServerArchipelException {
		// Moving a tub into itself does nothing. In that case the tub also keeps its rule.
		if (fromSortTubID == toSortTubID) {
			return;
		}
		pdSortTubContents.moveContents(fromSortTubID, toSortTubID);
		// The emptied source tub stays open and loses its rule, so items of any rule can use it.
		pdSortTub.updateStatusAndRuleForSortTub(fromSortTubID, OPEN, -1);
	}
}
