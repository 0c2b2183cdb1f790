package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemsSelectFilter extends PersistentObject {

	private UNKNOWN dateInactiveFrom;
	private UNKNOWN dateInactiveTo;
	private int filterType;
	private UNKNOWN flagDateFrom;
	private UNKNOWN flagDateTo;
	private int flagFilterItemsPerWearer;
	private int flagFilterItemsUnFlagged;
	private int flagFilterType;
	private UNKNOWN flagToBeRemoved;
	private UNKNOWN fromCustomer;
	private UNKNOWN fromDepartment;
	private int fromEmployment;
	private UNKNOWN fromFinishingMethod;
	private UNKNOWN fromFunction;
	private int fromNrOfWashes;
	private UNKNOWN fromProduct;
	private UNKNOWN fromSize;
	private UNKNOWN fromWearer;
	private UNKNOWN issueDateFrom;
	private UNKNOWN issueDateTo;
	private UNKNOWN notScannedFrom;
	private UNKNOWN notScannedTo;
	private int onlyInvLinesWithMaxInventory;
	private int poolItemsType;
	private int processFlagType;
	private UNKNOWN toCustomer;
	private UNKNOWN toDepartment;
	private int toEmployment;
	private UNKNOWN toFinishingMethod;
	private UNKNOWN toFunction;
	private int toNrOfWashes;
	private UNKNOWN toProduct;
	private UNKNOWN toSize;
	private UNKNOWN toWearer;
	private boolean personalizedGarments;

	public UniqueItemsSelectFilter() {
		this(-1);
	}

	public UniqueItemsSelectFilter(long id) {
		super(id);
	}

	public UNKNOWN getDateInactiveFrom() {
		return dateInactiveFrom;
	}

	public UNKNOWN getDateInactiveTo() {
		return dateInactiveTo;
	}

	public int getFilterType() {
		return filterType;
	}

	public UNKNOWN getFlagDateFrom() {
		return flagDateFrom;
	}

	public UNKNOWN getFlagDateTo() {
		return flagDateTo;
	}

	public int getFlagFilterItemsPerWearer() {
		return flagFilterItemsPerWearer;
	}

	public int getFlagFilterItemsUnFlagged() {
		return flagFilterItemsUnFlagged;
	}

	public int getFlagFilterType() {
		return flagFilterType;
	}

	public UNKNOWN getFlagToBeRemoved() {
		return flagToBeRemoved;
	}

	public UNKNOWN getFromCustomer() {
		return fromCustomer;
	}

	public UNKNOWN getFromDepartment() {
		return fromDepartment;
	}

	public int getFromEmployment() {
		return fromEmployment;
	}

	public UNKNOWN getFromFinishingMethod() {
		return fromFinishingMethod;
	}

	public UNKNOWN getFromFunction() {
		return fromFunction;
	}

	public int getFromNrOfWashes() {
		return fromNrOfWashes;
	}

	public UNKNOWN getFromProduct() {
		return fromProduct;
	}

	public UNKNOWN getFromSize() {
		return fromSize;
	}

	public UNKNOWN getFromWearer() {
		return fromWearer;
	}

	public UNKNOWN getIssueDateFrom() {
		return issueDateFrom;
	}

	public UNKNOWN getIssueDateTo() {
		return issueDateTo;
	}

	public UNKNOWN getNotScannedFrom() {
		return notScannedFrom;
	}

	public UNKNOWN getNotScannedTo() {
		return notScannedTo;
	}

	public int getOnlyInvLinesWithMaxInventory() {
		return onlyInvLinesWithMaxInventory;
	}

	public int getPoolItemsType() {
		return poolItemsType;
	}

	public int getProcessFlagType() {
		return processFlagType;
	}

	public UNKNOWN getToCustomer() {
		return toCustomer;
	}

	public UNKNOWN getToDepartment() {
		return toDepartment;
	}

	public int getToEmployment() {
		return toEmployment;
	}

	public UNKNOWN getToFinishingMethod() {
		return toFinishingMethod;
	}

	public UNKNOWN getToFunction() {
		return toFunction;
	}

	public int getToNrOfWashes() {
		return toNrOfWashes;
	}

	public UNKNOWN getToProduct() {
		return toProduct;
	}

	public UNKNOWN getToSize() {
		return toSize;
	}

	public UNKNOWN getToWearer() {
		return toWearer;
	}

	public boolean isPersonalizedGarments() {
		return personalizedGarments;
	}
}
