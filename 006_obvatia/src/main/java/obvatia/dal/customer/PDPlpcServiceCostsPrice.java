/*
 * Looks up the service costs price of a customer product line in force on a date. It passes the
 * table and column names to PricePDSupport and builds a GenericPrice from the row found, reading
 * the ID from the first column and the price and start date from the next two.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GenericPrice;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlpcServiceCostsPrice implements IPersistenceDelegateBasic {


	/**
	 * The service costs price of the customer product line in force on the date.
	 */
	public GenericPrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		return PricePDSupport.getActualPrice("PLPCSERVICECOSTSPRICE", "PRICE, STARTDATE", "PRODUCTLISTPERCUSTOMER_ID", parentID, date, null, 0, rs -> {
			GenericPrice price = new GenericPrice(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setStartDate(rs.getDate(3));
			return price;
		});
	}
}
