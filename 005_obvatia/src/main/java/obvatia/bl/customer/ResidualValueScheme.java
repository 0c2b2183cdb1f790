/*
 * Defines how residual values are worked out: a list of age bands, a calculation basis that
 * chooses what counts as age, and declining-balance and replacement-price settings.
 * determineResidualValue turns the basis into an age, asks getProperDefinition for the band
 * holding that age, and lets that band compute the percentage.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;
import java.util.List;
import obvatia.util.ABSDateUtils;
import java.util.ArrayList;
import java.sql.Date;

public class ResidualValueScheme extends PersistentObjectDesc {

	public ResidualValueScheme() {
		this(-1);
	}

	public ResidualValueScheme(long id) {
		super(id);
	}

	private int replacementPriceType;
	private boolean otherThanDecliningBalanceInfoChanged;
	/**
	 * Stored and returned by reference: setDefinitions keeps the caller's list, so later changes
	 * to that list show up here. A null list counts as no bands in getProperDefinition.
	 */
	private List<ResValSchemeDefinition> definitions;
	private int decliningBalanceInterval;
	private double decliningBalanceFactor;
	private double decliningBalanceMinimum;
	private boolean definitionsToBeRecalculated;
	private int calculationBasis;
	private double calculationWeeks;
	private String code;
	private int maxResidualValueSchemeRange;
	private int internalValueMaxWeeks;

	public int getReplacementPriceType() {
		return replacementPriceType;
	}

	public boolean isOtherThanDecliningBalanceInfoChanged() {
		return otherThanDecliningBalanceInfoChanged;
	}

	public List<ResValSchemeDefinition> getDefinitions() {
		return definitions;
	}

	public void setDefinitions(List<ResValSchemeDefinition> definitions) {
		this.definitions = definitions;
	}

	public int getDecliningBalanceInterval() {
		return decliningBalanceInterval;
	}

	public double getDecliningBalanceFactor() {
		return decliningBalanceFactor;
	}

	public double getDecliningBalanceMinimum() {
		return decliningBalanceMinimum;
	}

	public boolean isDefinitionsToBeRecalculated() {
		return definitionsToBeRecalculated;
	}

	public int getCalculationBasis() {
		return calculationBasis;
	}

	public void setCalculationBasis(int calculationBasis) {
		this.calculationBasis = calculationBasis;
	}

	public double getCalculationWeeks() {
		return calculationWeeks;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getMaxResidualValueSchemeRange() {
		return maxResidualValueSchemeRange;
	}

	public void setInternalValueMaxWeeks(int internalValueMaxWeeks) {
		this.internalValueMaxWeeks = internalValueMaxWeeks;
	}

	/**
	 * @return the definition whose range holds the age, or null
	 */
	public ResValSchemeDefinition getProperDefinition(int age) {
		if (definitions != null) {
			for (ResValSchemeDefinition def : definitions) {
				// Both ends of a band are inclusive and bands are tried in list order, so where
				// bands overlap the first one wins; null entries are skipped.
				if (def != null && def.getRangeStart() <= age && age <= def.getRangeEnd()) {
					return def;
				}
			}
		}
		return null;
	}

	/**
	 * The age follows the calculation basis: 1 weeks from the issue date to the reference date, 2
	 * washes, 3 weeks in use. At age 0 the residual value is 100%.
	 *
	 * @return the age (Integer), the residual value percentage (Double) and the definition used
	 *         (null when none)
	 */
	public ArrayList determineResidualValue(Date issueDate, int washes, Date referenceDate, int weeksInUse) {
		int age;
		// Basis 2 uses the wash count and basis 3 the weeks in use; any other value, not only 1,
		// falls through to the date-based age.
		if (calculationBasis == 2) {
			age = washes;
		} else if (calculationBasis == 3) {
			age = weeksInUse;
		} else {
			// A missing date gives age 0. Otherwise the day count is divided by 7.0 and rounded
			// up, so a count of 10 gives ceil(1.43) = 2, and 14 gives exactly 2.
			age = (issueDate == null || referenceDate == null) ? 0
					: (int) Math.ceil(ABSDateUtils.getDaysBetween(issueDate, referenceDate) / 7d);
		}
		// An age that no band holds ends at 0%, not 100%.
		ResValSchemeDefinition def = age == 0 ? null : getProperDefinition(age);
		double percentage = age == 0 ? 100d : def == null ? 0d : def.getCalculatedValue(age);
		// A raw list in fixed order: index 0 is the age, 1 the percentage and 2 the band, so
		// callers must cast each entry by its position.
		ArrayList result = new ArrayList();
		result.add(Integer.valueOf(age));
		result.add(Double.valueOf(percentage));
		result.add(def);
		return result;
	}

	public void setReplacementPriceType(int replacementPriceType) {
		this.replacementPriceType = replacementPriceType;
	}

	public void setDecliningBalanceInterval(int decliningBalanceInterval) {
		this.decliningBalanceInterval = decliningBalanceInterval;
	}

	public void setDecliningBalanceFactor(double decliningBalanceFactor) {
		this.decliningBalanceFactor = decliningBalanceFactor;
	}

	public void setDecliningBalanceMinimum(double decliningBalanceMinimum) {
		this.decliningBalanceMinimum = decliningBalanceMinimum;
	}

	public void setCalculationWeeks(double calculationWeeks) {
		this.calculationWeeks = calculationWeeks;
	}

	public int getInternalValueMaxWeeks() {
		return internalValueMaxWeeks;
	}
}
