/*
 * Reads customer locker prices from CUSTOMERLOCKERPRICE through PricePDSupport, filtering on
 * CUSTOMER_ID and on a PRICETYPE column, both for the price in force on a date and for all prices
 * of one type.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GenericPrice;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerLockerPrice implements IPersistenceDelegateBasic {


	/**
	 * The customer locker price of the type (1 rent, 2 service) in force on the date.
	 */
	public GenericPrice getActualPrice(long parentID, Date date, int priceType) throws ServerArchipelException {
		// The mapper reads the id from column 1, the price from column 2 and the start date from
		// column 3.
		return PricePDSupport.getActualPrice("CUSTOMERLOCKERPRICE", "PRICE, STARTDATE", "CUSTOMER_ID", parentID, date, "PRICETYPE", priceType, rs -> {
			GenericPrice price = new GenericPrice(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setStartDate(rs.getDate(3));
			return price;
		});
	}

	/**
	 * Every price row of the customer for one price type, mapped the same way as in
	 * getActualPrice.
	 */
	public List<GenericPrice> loadAll(long parentID, int priceType) throws ServerArchipelException {
		return PricePDSupport.loadAll("CUSTOMERLOCKERPRICE", "PRICE, STARTDATE", "CUSTOMER_ID", parentID, "PRICETYPE", priceType, rs -> {
			GenericPrice price = new GenericPrice(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setStartDate(rs.getDate(3));
			return price;
		});
	}
}
