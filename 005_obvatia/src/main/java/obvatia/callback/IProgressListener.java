package obvatia.callback;

/**
 * Receives what a process reports on its callback object. Every method does nothing unless a
 * listener overrides it, so a listener that only has to keep a process going needs none.
 */
public interface IProgressListener {

	default void setMessage(String message) {
	}

	default void setWarningMessage(String message) {
	}

	default void setErrorMessage(String message) {
	}

	default void setCancelledMessage(String message) {
	}

	/**
	 * Total number of units of the bar; setCurrentNoOfUnitsBar then reports progress against this
	 * total.
	 */
	default void setNoOfUnitsBar(int noOfUnits) {
	}

	default void setCurrentNoOfUnitsBar(int currentNoOfUnits) {
	}

	/**
	 * The same pair exists for subunits, with their own total and current count.
	 */
	default void setNoOfSubunitsBar(int noOfSubunits) {
	}

	default void setCurrentNoOfSubunitsBar(int currentNoOfSubunits) {
	}

	default void endProcess() {
	}
}
