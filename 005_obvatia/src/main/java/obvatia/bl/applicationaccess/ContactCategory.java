/*
 * A contact category as a PersistentObjectDesc, with a code, flags for being the default, being
 * selectable and completable on RA and showing on the web portal, and a business unit type number.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class ContactCategory extends PersistentObjectDesc {

	private String code;
	/**
	 * Only a flag per instance; nothing here ensures that a single category is marked default.
	 */
	private boolean defaultContactCategory;
	private boolean selectableOnRA;
	private boolean allowCompleteOnRA;
	private boolean showOnWebPortal;
	/**
	 * An int whose values are not defined in this class.
	 */
	private int handledByBusinessUnitType;

	public ContactCategory() {
		this(-1);
	}

	public ContactCategory(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefaultContactCategory() {
		return defaultContactCategory;
	}

	public void setDefaultContactCategory(boolean defaultContactCategory) {
		this.defaultContactCategory = defaultContactCategory;
	}

	public boolean isSelectableOnRA() {
		return selectableOnRA;
	}

	public void setSelectableOnRA(boolean selectableOnRA) {
		this.selectableOnRA = selectableOnRA;
	}

	public boolean isAllowCompleteOnRA() {
		return allowCompleteOnRA;
	}

	public void setAllowCompleteOnRA(boolean allowCompleteOnRA) {
		this.allowCompleteOnRA = allowCompleteOnRA;
	}

	public boolean isShowOnWebPortal() {
		return showOnWebPortal;
	}

	public void setShowOnWebPortal(boolean showOnWebPortal) {
		this.showOnWebPortal = showOnWebPortal;
	}

	public int getHandledByBusinessUnitType() {
		return handledByBusinessUnitType;
	}

	public void setHandledByBusinessUnitType(int handledByBusinessUnitType) {
		this.handledByBusinessUnitType = handledByBusinessUnitType;
	}

}
