package obvatia.dal.plant;

import obvatia.bl.customer.GenericPrice;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/**
 * The prices a plant charges for handling statements, valid from a start date.
 */
@Repository
public class PDPlantStmtHandlingPrice implements IPersistenceDelegateBasic {

	/**
	 * The price of the plant in force on the date; null when there is none.
	 */
	public GenericPrice getActualPrice(long plantID, Date date) throws ServerArchipelException {
		// Start dates on or before the date qualify, and the latest of them wins. With prices
		// starting on day A and a later day B, a date between them gets A's price, and a date
		// equal to B already gets B's.
		return SqlRunner.first("select PLANTSTMTHANDLINGPRICE_ID, PRICE, STARTDATE from PLANTSTMTHANDLINGPRICE where PLANT_ID = ? and STARTDATE <= ? "
				+ "order by STARTDATE desc", rs -> {
					// Column 1, the row ID, goes to the constructor; price and start date follow
					// in select order.
					GenericPrice price = new GenericPrice(rs.getLong(1));
					price.setPrice(rs.getDouble(2));
					price.setStartDate(rs.getDate(3));
					return price;
				}, plantID, date);
	}
}
