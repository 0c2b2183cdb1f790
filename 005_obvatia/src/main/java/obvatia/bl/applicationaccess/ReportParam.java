/*
 * Persistent set of report parameters: a copy number plus numbered string, long, int, double and
 * date slots, whose meaning is left to the code that reads them. The chained constructors fill
 * more slots as more arguments are given, each delegating to the one with fewer arguments. Every
 * other slot is filled only through setters, and a slot never set keeps its Java default of null,
 * 0 or 0.0.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.util.Date;

public class ReportParam extends PersistentObject {

	private String stringValue;
	private long number1Value;
	private long number2Value;
	private double number3Value;
	/**
	 * number5Value to number7Value are doubles, while number4Value below is a long, so the
	 * numbered slots do not share one type.
	 */
	private double number5Value;
	private double number6Value;
	private double number7Value;
	private int copyNumber;
	private long numberValue;
	private Date dateValue5;
	private String stringValue1;
	private String stringValue2;
	/**
	 * number8Value and number9Value are ints, narrower than the long slots.
	 */
	private int number8Value;
	private int number9Value;
	private long number4Value;

	private Date dateValue1;
	private Date dateValue2;
	private Date dateValue3;
	private Date dateValue4;
	/**
	 * The -1 passes through the ID constructor to PersistentObject.
	 */
	public ReportParam() {
		this(-1);
	}

	/**
	 * A parameter row for the document with the given ID.
	 */
	public ReportParam(long id) {
		super(id);
	}

	/**
	 * Builds on ReportParam(id), so the ID is in place before copyNumber is set.
	 */
	public ReportParam(long id, int copyNumber) {
		this(id);
		this.copyNumber = copyNumber;
	}

	/**
	 * Adds stringValue on top of the (id, copyNumber) constructor.
	 */
	public ReportParam(long id, int copyNumber, String stringValue) {
		this(id, copyNumber);
		this.stringValue = stringValue;
	}

	/**
	 * The arguments are not in slot-type order: new ReportParam(7, 2, "A", 1, 2, 3.5, 4, 5.5)
	 * gives ID 7, copy 2, string "A", number1 1, number2 2, number3 3.5, number4 4 and number5
	 * 5.5. Passing 3.5 in the number4Value position does not compile, because that slot is a long,
	 * while an int passed for a double slot widens.
	 */
	public ReportParam(long id, int copyNumber, String stringValue, long number1Value, long number2Value,
			double number3Value, long number4Value, double number5Value) {
		this(id, copyNumber, stringValue);
		this.number1Value = number1Value;
		this.number2Value = number2Value;
		this.number3Value = number3Value;
		this.number4Value = number4Value;
		this.number5Value = number5Value;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public void setNumber1Value(long number1Value) {
		this.number1Value = number1Value;
	}

	public long getNumber2Value() {
		return number2Value;
	}

	public void setNumber2Value(long number2Value) {
		this.number2Value = number2Value;
	}

	public double getNumber3Value() {
		return number3Value;
	}

	public void setNumber3Value(double number3Value) {
		this.number3Value = number3Value;
	}

	public double getNumber5Value() {
		return number5Value;
	}

	public void setNumber5Value(double number5Value) {
		this.number5Value = number5Value;
	}

	public void setNumber6Value(double number6Value) {
		this.number6Value = number6Value;
	}

	public void setNumber7Value(double number7Value) {
		this.number7Value = number7Value;
	}

	public void setCopyNumber(int copyNumber) {
		this.copyNumber = copyNumber;
	}

	public void setNumberValue(long numberValue) {
		this.numberValue = numberValue;
	}

	public void setDateValue5(Date dateValue5) {
		this.dateValue5 = dateValue5;
	}

	public void setStringValue1(String stringValue1) {
		this.stringValue1 = stringValue1;
	}

	public void setStringValue2(String stringValue2) {
		this.stringValue2 = stringValue2;
	}

	public void setNumber8Value(int number8Value) {
		this.number8Value = number8Value;
	}

	public void setNumber9Value(int number9Value) {
		this.number9Value = number9Value;
	}

	public long getNumber4Value() {
		return number4Value;
	}

	public void setDateValue1(Date dateValue1) {
		this.dateValue1 = dateValue1;
	}

	public void setDateValue2(Date dateValue2) {
		this.dateValue2 = dateValue2;
	}

	public void setDateValue3(Date dateValue3) {
		this.dateValue3 = dateValue3;
	}

	public void setDateValue4(Date dateValue4) {
		this.dateValue4 = dateValue4;
	}

	public String getStringValue() {
		return stringValue;
	}

	public long getNumber1Value() {
		return number1Value;
	}

	public double getNumber6Value() {
		return number6Value;
	}

	public double getNumber7Value() {
		return number7Value;
	}

	public int getCopyNumber() {
		return copyNumber;
	}

	public long getNumberValue() {
		return numberValue;
	}

	public Date getDateValue5() {
		return dateValue5;
	}

	public String getStringValue1() {
		return stringValue1;
	}

	public String getStringValue2() {
		return stringValue2;
	}

	public int getNumber8Value() {
		return number8Value;
	}

	public int getNumber9Value() {
		return number9Value;
	}

	public Date getDateValue1() {
		return dateValue1;
	}

	public Date getDateValue2() {
		return dateValue2;
	}

	public Date getDateValue3() {
		return dateValue3;
	}

	public Date getDateValue4() {
		return dateValue4;
	}
}
