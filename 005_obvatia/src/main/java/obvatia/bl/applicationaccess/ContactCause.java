package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ContactCause extends PersistentObject {

	private String code;
	private boolean defaultContactCategory;
	private boolean selectableOnRA;
	private boolean allowCompleteOnRA;
	private boolean defaultCause;

	public ContactCause() {
		this(-1);
	}

	public ContactCause(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public boolean isDefaultContactCategory() {
		return defaultContactCategory;
	}

	public boolean isSelectableOnRA() {
		return selectableOnRA;
	}

	public boolean isAllowCompleteOnRA() {
		return allowCompleteOnRA;
	}

	public boolean isDefaultCause() {
		return defaultCause;
	}
}
