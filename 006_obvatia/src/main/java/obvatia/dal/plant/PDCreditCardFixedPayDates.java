package obvatia.dal.plant;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

/**
 * The fixed dates credit cards are charged on.
 */
@Repository
public class PDCreditCardFixedPayDates implements IPersistenceDelegateBasic {

	/**
	 * The first fixed pay date after the driving date; null when there is none.
	 */
	public LocalDate getNextCreditCardPaymentDate(Date drivingDate) throws ServerArchipelException {
		// The comparison is strict, so a pay date equal to the driving date is skipped. With no
		// later date, min is NULL and null is returned.
		return SqlRunner.first("select min(PAYDATE) from CREDITCARDFIXEDPAYDATES where PAYDATE > ?", rs -> {
			Date payDate = rs.getDate(1);
			return payDate == null ? null : payDate.toLocalDate();
		}, drivingDate);
	}
}
