package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.List;

public class ResidualValueScheme extends PersistentObject {

	public ResidualValueScheme() {
		this(-1);
	}

	public ResidualValueScheme(long id) {
		super(id);
	}

	private int replacementPriceType;
	private boolean otherThanDecliningBalanceInfoChanged;
	private List<ResValSchemeDefinition> definitions;
	private int decliningBalanceInterval;
	private double decliningBalanceFactor;
	private double decliningBalanceMinimum;
	private boolean definitionsToBeRecalculated;
	private int calculationBasis;
	private double calculationWeeks;
	private String code;
	private int maxResidualValueSchemeRange;

	public int getReplacementPriceType() {
		return replacementPriceType;
	}

	public boolean isOtherThanDecliningBalanceInfoChanged() {
		return otherThanDecliningBalanceInfoChanged;
	}

	public List<ResValSchemeDefinition> getDefinitions() {
		return definitions;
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
}
