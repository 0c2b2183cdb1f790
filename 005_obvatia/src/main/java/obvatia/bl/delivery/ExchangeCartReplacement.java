/*
 * Pairs an exchange cart with a Container and an int status; this class defines no constants for
 * the status and does no checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ExchangeCartReplacement extends PersistentObject {

	private ExchangeCart exchangeCart;
	private Container container;
	/**
	 * Starts at 0 until setStatus is called, and any int is accepted.
	 */
	private int status;

	public ExchangeCartReplacement() {
		this(-1);
	}

	public ExchangeCartReplacement(long id) {
		super(id);
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
