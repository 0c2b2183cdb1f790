/*
 * Holds a stored payment card for a customer: a token with its create and expiry dates, a masked
 * card number, a KSN, a device serial number, and two data strings with separate length fields.
 * Two values are derived rather than stored. The brand is read from the first character of the
 * masked number, and the expiry date is built from the month and the two-digit year. CardType
 * pairs each brand with a one-letter code and a display title.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.time.LocalDate;
import java.time.YearMonth;

public class CustomerCreditCard extends PersistentObject {

	public CustomerCreditCard() {
		this(-1);
	}

	public CustomerCreditCard(long id) {
		super(id);
	}

	private String token;
	private String maskedCardNumber;
	private String dataString1;
	private String encryptedString1;
	/**
	 * Each length is its own int, stored as given; nothing here ties it to the actual length of
	 * dataString1, encryptedString1 or dataString2.
	 */
	private int lengthString1;
	private String ksn;
	private Date tokenCreateDate;
	private Date tokenExpiryDate;
	private int lengthString2;
	private String dataString2;
	private String deviceSerialNumber;
	private int cardExpiryMonth;
	private int cardExpiryYear;

	/** The brand by the first digit of the card number: 3 American Express, 4 Visa, 5 MasterCard, 6 Discover; null for another. */
	public CustomerCreditCard.CardType getCardType() {
		// A masked number starting with '4' gives indexOf 1. A null or empty number, or any first
		// character other than 3 to 6, gives -1, and the method then returns null.
		int brand = maskedCardNumber == null || maskedCardNumber.isEmpty() ? -1 : "3456".indexOf(maskedCardNumber.charAt(0));
		// The array must follow the digit order of "3456", because the index from indexOf selects
		// the slot. It does not follow the declaration order of CardType.
		return brand < 0 ? null : new CardType[] { CardType.AMERICANEXPRESS, CardType.VISA, CardType.MASTERCARD, CardType.DISCOVER }[brand];
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMaskedCardNumber() {
		return maskedCardNumber;
	}

	public void setMaskedCardNumber(String maskedCardNumber) {
		this.maskedCardNumber = maskedCardNumber;
	}

	public String getDataString1() {
		return dataString1;
	}

	public void setDataString1(String dataString1) {
		this.dataString1 = dataString1;
	}

	public String getEncryptedString1() {
		return encryptedString1;
	}

	public void setEncryptedString1(String encryptedString1) {
		this.encryptedString1 = encryptedString1;
	}

	public int getLengthString1() {
		return lengthString1;
	}

	public void setLengthString1(int lengthString1) {
		this.lengthString1 = lengthString1;
	}

	public String getKsn() {
		return ksn;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	/** The last day of the expiry month (the year is kept in two digits). */
	public LocalDate getCardExpiryDate() {
		// For example, year 24 and month 2 give YearMonth 2024-02, whose last day is the 29th. A
		// four-digit year such as 2024 would become 4024. A month outside 1-12, including the
		// default 0 before setCardExpiryMonth runs, makes YearMonth.of throw DateTimeException.
		return YearMonth.of(2000 + cardExpiryYear, cardExpiryMonth).atEndOfMonth();
	}

	public Date getTokenCreateDate() {
		return tokenCreateDate;
	}

	public void setTokenCreateDate(Date tokenCreateDate) {
		this.tokenCreateDate = tokenCreateDate;
	}

	public Date getTokenExpiryDate() {
		return tokenExpiryDate;
	}

	public void setTokenExpiryDate(Date tokenExpiryDate) {
		this.tokenExpiryDate = tokenExpiryDate;
	}

	public int getLengthString2() {
		return lengthString2;
	}

	public void setLengthString2(int lengthString2) {
		this.lengthString2 = lengthString2;
	}

	public String getDataString2() {
		return dataString2;
	}

	public void setDataString2(String dataString2) {
		this.dataString2 = dataString2;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public int getCardExpiryMonth() {
		return cardExpiryMonth;
	}

	public void setCardExpiryMonth(int cardExpiryMonth) {
		this.cardExpiryMonth = cardExpiryMonth;
	}

	public int getCardExpiryYear() {
		return cardExpiryYear;
	}

	public void setCardExpiryYear(int cardExpiryYear) {
		this.cardExpiryYear = cardExpiryYear;
	}

	/**
	 * Card brands: a one-letter code as stored, and the title as the payment gateways name it.
	 */
	public enum CardType {
		/**
		 * The declaration order, and so ordinal(), differs from the digit order used in
		 * getCardType, so a brand can't be derived from an ordinal.
		 */
		VISA("V", "Visa"), MASTERCARD("M", "MasterCard"), AMERICANEXPRESS("A", "American Express"), DISCOVER("D", "Discover");

		private final String code;
		private final String title;

		CardType(String code, String title) {
			this.code = code;
			this.title = title;
		}

		public String getCode() {
			return code;
		}

		public String getTitle() {
			return title;
		}
	}
}
