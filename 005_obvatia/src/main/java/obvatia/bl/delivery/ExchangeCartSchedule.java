/*
 * Places an exchange cart on a day within a delivery scheme, with one Day and one DeliveryScheme
 * per record. A cart served on several days therefore needs several records.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;

public class ExchangeCartSchedule extends PersistentObject {

	private Day day;
	private DeliveryScheme deliveryScheme;
	private ExchangeCart exchangeCart;

	/**
	 * Passes ID -1 to the one-argument constructor, which hands it to PersistentObject.
	 */
	public ExchangeCartSchedule() {
		this(-1);
	}

	public ExchangeCartSchedule(long id) {
		super(id);
	}

	public Day getDay() {
		return day;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}
}
