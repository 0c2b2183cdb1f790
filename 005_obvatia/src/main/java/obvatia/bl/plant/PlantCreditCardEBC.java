package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class PlantCreditCardEBC extends PersistentObject {

	private String message;
	private String securityID;
	private String userID;
	private String testSecurityID;
	private String testUserID;
	private int environment;
	private String password;
	private String testPassword;

	private double minPaymentAmount;
	private double surchargePercentage;
	private double maxSurchargeAmount;
	public PlantCreditCardEBC() {
		this(-1);
	}

	public PlantCreditCardEBC(long id) {
		super(id);
	}

	public String getMessage() {
		return message;
	}

	public String getSecurityID() {
		return securityID;
	}

	public String getUserID() {
		return userID;
	}

	public String getTestSecurityID() {
		return testSecurityID;
	}

	public String getTestUserID() {
		return testUserID;
	}

	public int getEnvironment() {
		return environment;
	}

	public String getPassword() {
		return password;
	}

	public String getTestPassword() {
		return testPassword;
	}

	public double getMinPaymentAmount() {
		return minPaymentAmount;
	}

	public double getSurchargePercentage() {
		return surchargePercentage;
	}

	public double getMaxSurchargeAmount() {
		return maxSurchargeAmount;
	}
}
