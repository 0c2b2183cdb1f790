package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.message.Message;

public class PlantCreditCardEBC extends PersistentObject {

	private Message message;
	private long securityID;
	private long userID;
	private long testSecurityID;
	private long testUserID;

	public PlantCreditCardEBC() {
		this(-1);
	}

	public PlantCreditCardEBC(long id) {
		super(id);
	}

	public Message getMessage() {
		return message;
	}

	public long getSecurityID() {
		return securityID;
	}

	public long getUserID() {
		return userID;
	}

	public long getTestSecurityID() {
		return testSecurityID;
	}

	public long getTestUserID() {
		return testUserID;
	}
}
