package obvatia.dal.garment;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/**
 * Preparation charges of an emblem template (EMBLEMTEMPLATEPREPCHARGE), each from its start date.
 */
@Repository
public class PDEmblemTemplatePrepCharge implements IPersistenceDelegateBasic {

	/** The charge of the template in force on the date, or null. */
	public IPOPrice getActualPrice(long emblemTemplateID, Date date) throws ServerArchipelException {
		// The newest start date not after the date wins. Only ID, price and start date are filled
		// into the GenericPrice. The order between equal start dates is not fixed.
		return BillingSql.first("select EMBLEMTEMPLATEPREPCHARGE_ID, PRICE, STARTDATE from EMBLEMTEMPLATEPREPCHARGE where EMBLEMTEMPLATE_ID = ? and STARTDATE <= ?"
				+ " order by STARTDATE desc", rs -> {
					GenericPrice price = new GenericPrice(rs.getLong(1));
					price.setPrice(rs.getDouble(2));
					price.setStartDate(rs.getDate(3));
					return price;
				}, emblemTemplateID, date);
	}
}
