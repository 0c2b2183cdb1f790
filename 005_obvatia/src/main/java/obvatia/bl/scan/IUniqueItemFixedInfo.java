package obvatia.bl.scan;

import java.sql.Date;

/**
 * Issue dates of an item that do not change while it circulates.
 */
public interface IUniqueItemFixedInfo {

	Date getLastIssueDate();

	/**
	 * A count of days for the previous issue, returned as an int, not a date.
	 */
	int getDaysInCircPrevIssue();
}
