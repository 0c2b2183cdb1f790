/*
 * Holds a set of filter criteria as fields and exposes them through getters only. The criteria are
 * paired from and to values for customer, department, wearer, function, product, size, finishing
 * method, employment and number of washes, date pairs for inactivity, scanning, issue and
 * flagging, and several integer type codes. A second set of toString methods turns most criteria
 * into text, using the number or code of a referenced object and the text form of java.sql.Date.
 * Both constructors end in PersistentObject's id constructor.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class UniqueItemsSelectFilter extends PersistentObject {

	/**
	 * Date pairs are java.sql.Date, so they carry a day without a time of day; either end may be
	 * null, and the toString methods render null as empty text.
	 */
	private Date dateInactiveFrom;
	private Date dateInactiveTo;
	/**
	 * Type selectors are plain ints with no range check in this class, so any int, including the
	 * default 0, is held as is.
	 */
	private int filterType;
	private Date flagDateFrom;
	private Date flagDateTo;
	private int flagFilterItemsPerWearer;
	private int flagFilterItemsUnFlagged;
	private int flagFilterType;
	/**
	 * Flag object held next to the flag criteria; unlike the reference criteria it has no toString
	 * method here.
	 */
	private Flag flagToBeRemoved;
	/**
	 * From values of the paired criteria: object references may be null, while fromEmployment and
	 * fromNrOfWashes are ints that default to 0.
	 */
	private Customer fromCustomer;
	private Department fromDepartment;
	private int fromEmployment;
	private FinishingMethod fromFinishingMethod;
	private WearerFunction fromFunction;
	private int fromNrOfWashes;
	private Product fromProduct;
	private SizeDefinition fromSize;
	private Wearer fromWearer;
	private Date issueDateFrom;
	private Date issueDateTo;
	private Date notScannedFrom;
	private Date notScannedTo;
	private int onlyInvLinesWithMaxInventory;
	private int poolItemsType;
	private int processFlagType;
	/**
	 * To values, matching the from fields one to one and rendered to text the same way.
	 */
	private Customer toCustomer;
	private Department toDepartment;
	private int toEmployment;
	private FinishingMethod toFinishingMethod;
	private WearerFunction toFunction;
	private int toNrOfWashes;
	private Product toProduct;
	private SizeDefinition toSize;
	private Wearer toWearer;
	/**
	 * Boolean switch that defaults to false; it is read with isPersonalizedGarments and has no
	 * text form here.
	 */
	private boolean personalizedGarments;

	/**
	 * Passes -1 as the id to the id constructor, so both constructors build through
	 * PersistentObject.
	 */
	public UniqueItemsSelectFilter() {
		this(-1);
	}

	public UniqueItemsSelectFilter(long id) {
		super(id);
	}

	public Date getDateInactiveFrom() {
		return dateInactiveFrom;
	}

	public Date getDateInactiveTo() {
		return dateInactiveTo;
	}

	public int getFilterType() {
		return filterType;
	}

	public Date getFlagDateFrom() {
		return flagDateFrom;
	}

	public Date getFlagDateTo() {
		return flagDateTo;
	}

	public int getFlagFilterItemsPerWearer() {
		return flagFilterItemsPerWearer;
	}

	public int getFlagFilterItemsUnFlagged() {
		return flagFilterItemsUnFlagged;
	}

	public int getFlagFilterType() {
		return flagFilterType;
	}

	public Flag getFlagToBeRemoved() {
		return flagToBeRemoved;
	}

	public Customer getFromCustomer() {
		return fromCustomer;
	}

	public Department getFromDepartment() {
		return fromDepartment;
	}

	public int getFromEmployment() {
		return fromEmployment;
	}

	public FinishingMethod getFromFinishingMethod() {
		return fromFinishingMethod;
	}

	public WearerFunction getFromFunction() {
		return fromFunction;
	}

	public int getFromNrOfWashes() {
		return fromNrOfWashes;
	}

	public Product getFromProduct() {
		return fromProduct;
	}

	public SizeDefinition getFromSize() {
		return fromSize;
	}

	public Wearer getFromWearer() {
		return fromWearer;
	}

	public Date getIssueDateFrom() {
		return issueDateFrom;
	}

	public Date getIssueDateTo() {
		return issueDateTo;
	}

	public Date getNotScannedFrom() {
		return notScannedFrom;
	}

	public Date getNotScannedTo() {
		return notScannedTo;
	}

	public int getOnlyInvLinesWithMaxInventory() {
		return onlyInvLinesWithMaxInventory;
	}

	public int getPoolItemsType() {
		return poolItemsType;
	}

	public int getProcessFlagType() {
		return processFlagType;
	}

	public Customer getToCustomer() {
		return toCustomer;
	}

	public Department getToDepartment() {
		return toDepartment;
	}

	public int getToEmployment() {
		return toEmployment;
	}

	public FinishingMethod getToFinishingMethod() {
		return toFinishingMethod;
	}

	public WearerFunction getToFunction() {
		return toFunction;
	}

	public int getToNrOfWashes() {
		return toNrOfWashes;
	}

	public Product getToProduct() {
		return toProduct;
	}

	public SizeDefinition getToSize() {
		return toSize;
	}

	public Wearer getToWearer() {
		return toWearer;
	}

	public boolean isPersonalizedGarments() {
		return personalizedGarments;
	}

	// Texts of the filter values for the process log; an empty text where no value is set.

	public String toStringFromCustomer() {
		// Reference criteria render the referenced object's number or code through String.valueOf;
		// for example a from customer whose getNumber returns 1042 gives "1042", and a null
		// customer gives "" without calling into the object.
		return fromCustomer == null ? "" : String.valueOf(fromCustomer.getNumber());
	}

	public String toStringFromDepartment() {
		return fromDepartment == null ? "" : String.valueOf(fromDepartment.getNumber());
	}

	public String toStringFromWearer() {
		return fromWearer == null ? "" : String.valueOf(fromWearer.getWearerNumber());
	}

	public String toStringFromFunction() {
		return fromFunction == null ? "" : String.valueOf(fromFunction.getCode());
	}

	public String toStringFromProduct() {
		return fromProduct == null ? "" : String.valueOf(fromProduct.getCode());
	}

	public String toStringFromSize() {
		return fromSize == null ? "" : String.valueOf(fromSize.getCode());
	}

	public String toStringFromFinishingMethod() {
		return fromFinishingMethod == null ? "" : String.valueOf(fromFinishingMethod.getCode());
	}

	public String toStringFromEmployment() {
		// Int criteria have no empty case: an unset fromEmployment still renders as "0", so the
		// text does not tell zero apart from a value never set.
		return String.valueOf(fromEmployment);
	}

	public String toStringFromNrOfWashes() {
		return String.valueOf(fromNrOfWashes);
	}

	public String toStringToCustomer() {
		return toCustomer == null ? "" : String.valueOf(toCustomer.getNumber());
	}

	public String toStringToDepartment() {
		return toDepartment == null ? "" : String.valueOf(toDepartment.getNumber());
	}

	public String toStringToWearer() {
		return toWearer == null ? "" : String.valueOf(toWearer.getWearerNumber());
	}

	public String toStringToFunction() {
		return toFunction == null ? "" : String.valueOf(toFunction.getCode());
	}

	public String toStringToProduct() {
		return toProduct == null ? "" : String.valueOf(toProduct.getCode());
	}

	public String toStringToSize() {
		return toSize == null ? "" : String.valueOf(toSize.getCode());
	}

	public String toStringToFinishingMethod() {
		return toFinishingMethod == null ? "" : String.valueOf(toFinishingMethod.getCode());
	}

	public String toStringToEmployment() {
		return String.valueOf(toEmployment);
	}

	public String toStringToNrOfWashes() {
		return String.valueOf(toNrOfWashes);
	}

	public String toStringNotScannedFrom() {
		// Dates render through java.sql.Date.toString, which gives text in the yyyy-mm-dd form.
		return notScannedFrom == null ? "" : String.valueOf(notScannedFrom);
	}

	public String toStringNotScannedTo() {
		return notScannedTo == null ? "" : String.valueOf(notScannedTo);
	}

	public String toStringIssueDateFrom() {
		return issueDateFrom == null ? "" : String.valueOf(issueDateFrom);
	}

	public String toStringIssueDateTo() {
		return issueDateTo == null ? "" : String.valueOf(issueDateTo);
	}

	public String toStringFlagDateFrom() {
		return flagDateFrom == null ? "" : String.valueOf(flagDateFrom);
	}

	public String toStringFlagDateTo() {
		return flagDateTo == null ? "" : String.valueOf(flagDateTo);
	}

	public String toStringdateInactivFrom() {
		return dateInactiveFrom == null ? "" : String.valueOf(dateInactiveFrom);
	}

	public String toStringdateInactiveTo() {
		return dateInactiveTo == null ? "" : String.valueOf(dateInactiveTo);
	}

	public String toStringFlagFilterItemsPerWearer() {
		// These counts and switches render as their decimal value, so the default 0 gives "0"
		// rather than empty text.
		return String.valueOf(flagFilterItemsPerWearer);
	}

	public String toStringFlagFilterItemsUnFlagged() {
		return String.valueOf(flagFilterItemsUnFlagged);
	}

	public String toStringOnlyInvLinesWithMaxInventory() {
		return String.valueOf(onlyInvLinesWithMaxInventory);
	}
}
