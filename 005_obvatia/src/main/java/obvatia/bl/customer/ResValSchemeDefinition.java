/*
 * Describes one age band of a residual value scheme and turns an age into a residual value
 * percentage. For definition type 1 the percentage is fixed; otherwise it follows a straight line
 * from the start percentage at the band's first age to the end percentage at its last.
 * ResidualValueScheme picks the band whose range holds the age and calls getCalculatedValue on it.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ResValSchemeDefinition extends PersistentObject {

	public ResValSchemeDefinition() {
		this(-1);
	}

	public ResValSchemeDefinition(long id) {
		super(id);
	}

	private ResidualValueScheme residualValueScheme;
	private int rangeStart;
	private int rangeEnd;
	private double fixedPercentage;
	private int definitionType;
	private double startPercentage;
	private double endPercentage;

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public int getRangeStart() {
		return rangeStart;
	}

	public void setRangeStart(int rangeStart) {
		this.rangeStart = rangeStart;
	}

	public int getRangeEnd() {
		return rangeEnd;
	}

	public void setRangeEnd(int rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	public double getFixedPercentage() {
		return fixedPercentage;
	}

	public void setFixedPercentage(double fixedPercentage) {
		this.fixedPercentage = fixedPercentage;
	}

	public int getDefinitionType() {
		return definitionType;
	}

	public void setDefinitionType(int definitionType) {
		this.definitionType = definitionType;
	}

	public double getStartPercentage() {
		return startPercentage;
	}

	public void setStartPercentage(double startPercentage) {
		this.startPercentage = startPercentage;
	}

	public double getEndPercentage() {
		return endPercentage;
	}

	public void setEndPercentage(double endPercentage) {
		this.endPercentage = endPercentage;
	}

	/**
	 * @return the residual value percentage at the age: the fixed percentage for definition type
	 *         1, else the percentage running linearly from the start to the end percentage over the
	 *         range
	 */
	public double getCalculatedValue(int age) {
		// An empty or inverted range falls back to the start percentage, which also keeps the
		// division below from dividing by zero; for doubles that would give NaN, not an exception.
		if (definitionType == 1 || rangeEnd <= rangeStart) {
			return definitionType == 1 ? fixedPercentage : startPercentage;
		}
		// Clamps the age into the range before measuring from its start. With range 10..20, start
		// 100 and end 50, age 14 gives position 4 and 100 + (-50) * 4 / 10 = 80. Age 25 is clamped
		// to 20 and gives 50.
		int position = Math.max(rangeStart, Math.min(age, rangeEnd)) - rangeStart;
		return startPercentage + (endPercentage - startPercentage) * position / (rangeEnd - rangeStart);
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}
}
