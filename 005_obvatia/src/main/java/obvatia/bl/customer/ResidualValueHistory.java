/*
 * Records one residual value calculation linked to a unique item. It holds the percentage,
 * replacement price and resulting amount, the calculation time, and the scheme and band used. It
 * also holds links to the customer, department, distribution point, wearer employment, product,
 * size and finishing method. Besides the references to ResidualValueScheme and
 * ResValSchemeDefinition, it keeps their code, basis, range and percentages as its own fields, so
 * the record holds those values even if the scheme objects change later. The class only stores
 * values; no method derives one field from another.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import java.sql.Timestamp;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.garment.WearerEmploymentLink;

public class ResidualValueHistory extends PersistentObject {

	public ResidualValueHistory() {
		this(-1);
	}

	public ResidualValueHistory(long id) {
		super(id);
	}

	private double residualValuePercentage;
	private double replacementPrice;
	/**
	 * Stored as given; nothing here checks it against the percentage and replacement price, so
	 * callers must keep the three consistent.
	 */
	private double residualValueAmount;
	private Timestamp calculationDate;
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private int transactionType;
	private ResidualValueScheme residualValueScheme;
	/**
	 * A byte, while ResidualValueScheme holds the replacement price type as an int, so copying it
	 * needs a cast and a value outside -128..127 would wrap.
	 */
	private byte replacementPriceType;
	private ResValSchemeDefinition resValSchemeDefinition;
	/**
	 * Also a byte, against the int definition type of ResValSchemeDefinition, so the same
	 * narrowing applies when copying.
	 */
	private byte definitionType;
	/**
	 * Week counts stay 0 until set. baseCalculationWeeks is a double, matching the double
	 * calculation weeks of ResidualValueScheme, while calculationWeeks here is an int.
	 */
	private int calculationWeeks;
	private int weeksInCirc;
	private int weeksOnStock;
	private double baseCalculationWeeks;
	private UniqueItemLink uniqueItemLink;
	private WearerEmploymentLink wearerEmploymentLink;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private FinishingMethod finishingMethod;
	/**
	 * Year and week are kept as two ints, with no check that the week exists in that year.
	 */
	private int year;
	private int week;
	private String residualValueSchemeCode;
	/**
	 * Holds the same kind of value as ResidualValueScheme's calculation basis.
	 * determineResidualValue reads that value as 2 for washes, 3 for weeks in use, and anything
	 * else for weeks between two dates.
	 */
	private int calculationBasis;
	/**
	 * The names differ from ResValSchemeDefinition (startRange and endRange here, rangeStart and
	 * rangeEnd there), so code copying a band into this record must map them by hand.
	 */
	private int startRange;
	private int endRange;
	private double startPercentage;
	private double endPercentage;
	private double fixedPercentage;
	private Currency currency;
	/**
	 * When the basis is 2, ResidualValueScheme.determineResidualValue takes its washes argument
	 * directly as the age.
	 */
	private int washes;

	public double getResidualValuePercentage() {
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage) {
		this.residualValuePercentage = residualValuePercentage;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public double getResidualValueAmount() {
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
	}

	public Timestamp getCalculationDate() {
		return calculationDate;
	}

	public void setCalculationDate(Timestamp calculationDate) {
		this.calculationDate = calculationDate;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public void setReplacementPriceType(byte replacementPriceType) {
		this.replacementPriceType = replacementPriceType;
	}

	public void setResValSchemeDefinition(ResValSchemeDefinition resValSchemeDefinition) {
		this.resValSchemeDefinition = resValSchemeDefinition;
	}

	public void setDefinitionType(byte definitionType) {
		this.definitionType = definitionType;
	}

	public void setCalculationWeeks(int calculationWeeks) {
		this.calculationWeeks = calculationWeeks;
	}

	public void setWeeksInCirc(int weeksInCirc) {
		this.weeksInCirc = weeksInCirc;
	}

	public void setWeeksOnStock(int weeksOnStock) {
		this.weeksOnStock = weeksOnStock;
	}

	public void setBaseCalculationWeeks(double baseCalculationWeeks) {
		this.baseCalculationWeeks = baseCalculationWeeks;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setResidualValueSchemeCode(String residualValueSchemeCode) {
		this.residualValueSchemeCode = residualValueSchemeCode;
	}

	public void setCalculationBasis(int calculationBasis) {
		this.calculationBasis = calculationBasis;
	}

	public void setStartRange(int startRange) {
		this.startRange = startRange;
	}

	public void setEndRange(int endRange) {
		this.endRange = endRange;
	}

	public void setStartPercentage(double startPercentage) {
		this.startPercentage = startPercentage;
	}

	public void setEndPercentage(double endPercentage) {
		this.endPercentage = endPercentage;
	}

	public void setFixedPercentage(double fixedPercentage) {
		this.fixedPercentage = fixedPercentage;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setWashes(int washes) {
		this.washes = washes;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public byte getReplacementPriceType() {
		return replacementPriceType;
	}

	public byte getDefinitionType() {
		return definitionType;
	}

	public int getCalculationWeeks() {
		return calculationWeeks;
	}

	public int getWeeksInCirc() {
		return weeksInCirc;
	}

	public int getWeeksOnStock() {
		return weeksOnStock;
	}

	public double getBaseCalculationWeeks() {
		return baseCalculationWeeks;
	}

	public int getYear() {
		return year;
	}

	public int getWeek() {
		return week;
	}

	public int getWashes() {
		return washes;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}
}
