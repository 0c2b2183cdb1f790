package obvatia.dal.garment;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/**
 * Prices of a label layout (LABELLAYOUTPRICE), each from its start date.
 */
@Repository
public class PDLabelLayoutPrice implements IPersistenceDelegateBasic {

	/** The price of the layout in force on the date, or null. */
	public IPOPrice getActualPrice(long labelLayoutID, Date date) throws ServerArchipelException {
		// The price with the latest start date on or before the date wins. A price starting on the
		// date itself counts.
		return BillingSql.first("select LABELLAYOUTPRICE_ID, PRICE, STARTDATE from LABELLAYOUTPRICE where LABELLAYOUT_ID = ? and STARTDATE <= ?"
				+ " order by STARTDATE desc", rs -> {
					GenericPrice price = new GenericPrice(rs.getLong(1));
					price.setPrice(rs.getDouble(2));
					price.setStartDate(rs.getDate(3));
					return price;
				}, labelLayoutID, date);
	}
}
