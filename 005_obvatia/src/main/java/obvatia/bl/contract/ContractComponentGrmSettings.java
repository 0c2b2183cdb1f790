/*
 * Persistent object holding garment settings: whether automatic sales are allowed and which
 * LabelLayout is used for name labels. The layout starts null and the flag false, and nothing here
 * updates Contract's nameLabelLayoutPresent flag.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.LabelLayout;

public class ContractComponentGrmSettings extends PersistentObject {

	public ContractComponentGrmSettings() {
		this(-1);
	}

	public ContractComponentGrmSettings(long id) {
		super(id);
	}

	private boolean allowAutomaticSales;
	private LabelLayout nameLabelLayout;

	public boolean isAllowAutomaticSales() {
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales) {
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public LabelLayout getNameLabelLayout() {
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}
}
