package obvatia.bl;

import obvatia.bl.applicationaccess.Dialogs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A module as the licence grants it to a plant: its code (the name of an ABSModules constant), its
 * licence value and the dialogs it opens.
 */
public class Module implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final String value;
	private final List<Dialogs> dialogList;

	public Module(String code, String value, List<Dialogs> dialogList) {
		this.code = code;
		this.value = value;
		// A null dialog list becomes an empty one, so getDialogList never returns null. A given
		// list is kept as passed.
		this.dialogList = dialogList == null ? new ArrayList<>() : dialogList;
	}

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public List<Dialogs> getDialogList() {
		return dialogList;
	}

	@Override
	public String toString() {
		return "Module: code=" + code + ",value=" + value;
	}
}
