/*
 * Ties a residual value scheme to a market segment and a product group by their IDs, with a flag
 * that marks it as the default.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DefResidualValueScheme extends PersistentObject {

	/**
	 * Held as raw IDs rather than objects; while unset they read 0.
	 */
	private long marketSegmentID;
	private long productGroupID;

	public DefResidualValueScheme() {
		this(-1);
	}

	public DefResidualValueScheme(long id) {
		super(id);
	}

	/**
	 * The default flag and the scheme are independent; setting one never touches the other.
	 */
	private boolean useAsDefault;
	private ResidualValueScheme residualValueScheme;

	public boolean isUseAsDefault() {
		return useAsDefault;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public long getMarketSegmentID() {
		return marketSegmentID;
	}

	public void setMarketSegmentID(long marketSegmentID) {
		this.marketSegmentID = marketSegmentID;
	}

	public long getProductGroupID() {
		return productGroupID;
	}

	public void setProductGroupID(long productGroupID) {
		this.productGroupID = productGroupID;
	}
}
