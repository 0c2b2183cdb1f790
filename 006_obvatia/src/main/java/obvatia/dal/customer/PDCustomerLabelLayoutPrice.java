/*
 * Reads customer label layout prices from CUSTOMERLABELLAYOUTPRICE through PricePDSupport,
 * filtering on CUSTOMER_ID and on a LABELLAYOUTTYPE column, both for the price in force on a date
 * and for all prices of one type.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GenericPrice;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerLabelLayoutPrice implements IPersistenceDelegateBasic {


	/**
	 * The customer price of a label layout type (e.g. 3 PWB labels, 5 PWB patching) in force on the date.
	 */
	public GenericPrice getActualPrice(long parentID, Date date, int labelLayoutType) throws ServerArchipelException {
		// The mapper reads the id from column 1, the price from column 2 and the start date from
		// column 3.
		return PricePDSupport.getActualPrice("CUSTOMERLABELLAYOUTPRICE", "PRICE, STARTDATE", "CUSTOMER_ID", parentID, date, "LABELLAYOUTTYPE", labelLayoutType, rs -> {
			GenericPrice price = new GenericPrice(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setStartDate(rs.getDate(3));
			return price;
		});
	}

	/**
	 * Every price row of the customer for one label layout type, mapped the same way as in
	 * getActualPrice.
	 */
	public List<GenericPrice> loadAll(long parentID, int labelLayoutType) throws ServerArchipelException {
		return PricePDSupport.loadAll("CUSTOMERLABELLAYOUTPRICE", "PRICE, STARTDATE", "CUSTOMER_ID", parentID, "LABELLAYOUTTYPE", labelLayoutType, rs -> {
			GenericPrice price = new GenericPrice(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setStartDate(rs.getDate(3));
			return price;
		});
	}
}
