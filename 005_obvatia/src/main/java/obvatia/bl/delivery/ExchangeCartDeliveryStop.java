/*
 * Links an exchange cart to a billing Stop on a delivery date. Nothing here stops the same cart
 * from appearing in several records with different stops or dates.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import java.sql.Date;

public class ExchangeCartDeliveryStop extends PersistentObject {

	private ExchangeCart exchangeCart;
	private Stop stop;
	/**
	 * A java.sql.Date, so it holds the date only, with no time of day; it is null until set.
	 */
	private Date deliveryDate;

	public ExchangeCartDeliveryStop() {
		this(-1);
	}

	public ExchangeCartDeliveryStop(long id) {
		super(id);
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
}
