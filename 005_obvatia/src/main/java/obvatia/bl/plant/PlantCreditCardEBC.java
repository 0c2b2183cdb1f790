/*
 * Holds two sets of credentials, live and test, each made of a user id, a security id and a
 * password. It also holds a message, an environment number, a minimum payment amount, a surcharge
 * percentage and a maximum surcharge amount. Every field has a plain getter and setter that store
 * and return values as given, with no checks.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class PlantCreditCardEBC extends PersistentObject {

	private String message;
	private String securityID;
	private String userID;
	private String testSecurityID;
	private String testUserID;
	/**
	 * An int whose values are neither defined nor checked in this class. Nothing here picks
	 * between the test and non-test credentials based on it.
	 */
	private int environment;
	/**
	 * Both passwords are held as plain strings in memory, and their getters return them unchanged.
	 */
	private String password;
	private String testPassword;

	private double minPaymentAmount;
	/**
	 * Stored as given, and no surcharge is computed here. Nothing enforces that this value,
	 * minPaymentAmount or maxSurchargeAmount is non-negative.
	 */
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

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSecurityID(String securityID) {
		this.securityID = securityID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setTestSecurityID(String testSecurityID) {
		this.testSecurityID = testSecurityID;
	}

	public void setTestUserID(String testUserID) {
		this.testUserID = testUserID;
	}

	public void setEnvironment(int environment) {
		this.environment = environment;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTestPassword(String testPassword) {
		this.testPassword = testPassword;
	}

	public void setMinPaymentAmount(double minPaymentAmount) {
		this.minPaymentAmount = minPaymentAmount;
	}

	public void setSurchargePercentage(double surchargePercentage) {
		this.surchargePercentage = surchargePercentage;
	}

	public void setMaxSurchargeAmount(double maxSurchargeAmount) {
		this.maxSurchargeAmount = maxSurchargeAmount;
	}
}
