package obvatia.bl.applicationaccess;

/**
 * A workstation's preference for reopening the last used dialogs at login, stored by option number.
 */
public enum PreferenceReopenLastUsedEnum {
	/**
	 * The option numbers are what gets stored, so renumbering them would change what existing
	 * stored preferences mean.
	 */
	NEVER(0),
	ALWAYS(1),
	ASK(2);

	private final int optionNumber;

	PreferenceReopenLastUsedEnum(int optionNumber) {
		this.optionNumber = optionNumber;
	}

	public int getOptionNumber() {
		return optionNumber;
	}

	/**
	 * The preference stored under the given option number; an unknown number means NEVER.
	 */
	public static PreferenceReopenLastUsedEnum get(int optionNumber) {
		for (PreferenceReopenLastUsedEnum p : values()) {
			if (p.optionNumber == optionNumber) {
				return p;
			}
		}
		// Falls back instead of throwing, so a stored number outside 0 to 2 still loads.
		return NEVER;
	}
}
