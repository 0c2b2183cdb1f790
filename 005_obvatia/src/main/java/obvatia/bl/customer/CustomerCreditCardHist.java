/*
 * Holds a card record with a deletedDate, keeping customerID, the masked card number and the
 * expiry month and year as given. Unlike CustomerCreditCard, it has no token or device fields and
 * derives neither a brand nor an expiry date. The month and year are plain ints with no range
 * check, and the setters are declared ahead of the getters.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class CustomerCreditCardHist extends PersistentObject {

	public CustomerCreditCardHist() {
		this(-1);
	}

	public CustomerCreditCardHist(long id) {
		super(id);
	}

	private long customerID;
	private Date deletedDate;
	private String maskedCardNumber;
	private int cardExpiryMonth;
	private int cardExpiryYear;

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	public void setMaskedCardNumber(String maskedCardNumber) {
		this.maskedCardNumber = maskedCardNumber;
	}

	public void setCardExpiryMonth(int cardExpiryMonth) {
		this.cardExpiryMonth = cardExpiryMonth;
	}

	public void setCardExpiryYear(int cardExpiryYear) {
		this.cardExpiryYear = cardExpiryYear;
	}

	public long getCustomerID() {
		return customerID;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public String getMaskedCardNumber() {
		return maskedCardNumber;
	}

	public int getCardExpiryMonth() {
		return cardExpiryMonth;
	}

	public int getCardExpiryYear() {
		return cardExpiryYear;
	}
}
