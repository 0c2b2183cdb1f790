/*
 * Holds bank debit details as a persistent object: a token, an account number, a routing number
 * and a created date, each set and read through plain accessors that store values as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class CustomerACH extends PersistentObject {

	public CustomerACH() {
		// Passes -1 so the no-argument form reaches the superclass through the id constructor.
		this(-1);
	}

	public CustomerACH(long id) {
		super(id);
	}

	private String token;
	private String accountNumber;
	private String routingNumber;
	private Date createdDate;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
}
