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
	private String startPercentage;
	private String endPercentage;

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

	public String getStartPercentage() {
		return startPercentage;
	}

	public String getEndPercentage() {
		return endPercentage;
	}
}
