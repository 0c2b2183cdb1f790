/*
 * An exception thrown from scanning that carries, besides the message and an optional cause passed
 * to ServerArchipelException, extra details set after construction: an active stock location, a
 * box number, a sorting string with a flag for showing the sort position, a UniqueItemScanInfo and
 * an hours interval flag. Details not set stay null, 0 or false.
 */
package obvatia.bl.scan;

import obvatia.exceptions.ServerArchipelException;

public class ScanException extends ServerArchipelException {

	private ActiveStockLocation activeStockLocation;
	private int boxNumber;
	private boolean hoursIntervalException;
	private boolean shouldShowSortPosition;
	private String sortingString;
	private UniqueItemScanInfo uiScanInfo;

	public ScanException(String message) {
		super(message);
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public void setHoursIntervalException(boolean hoursIntervalException) {
		this.hoursIntervalException = hoursIntervalException;
	}

	public void setShouldShowSortPosition(boolean shouldShowSortPosition) {
		this.shouldShowSortPosition = shouldShowSortPosition;
	}

	public void setSortingString(String sortingString) {
		this.sortingString = sortingString;
	}

	public void setUiScanInfo(UniqueItemScanInfo uiScanInfo) {
		this.uiScanInfo = uiScanInfo;
	}

	/**
	 * Keeps the underlying failure as the cause, so the original stack trace is not lost when a
	 * lower-level exception is wrapped.
	 */
	public ScanException(String message, Throwable cause) {
		super(message, cause);
	}
}
