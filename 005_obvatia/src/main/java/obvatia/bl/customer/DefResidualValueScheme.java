package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DefResidualValueScheme extends PersistentObject {

	public DefResidualValueScheme() {
		this(-1);
	}

	public DefResidualValueScheme(long id) {
		super(id);
	}

	private boolean useAsDefault;
	private ResidualValueScheme residualValueScheme;

	public boolean isUseAsDefault() {
		return useAsDefault;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}
}
