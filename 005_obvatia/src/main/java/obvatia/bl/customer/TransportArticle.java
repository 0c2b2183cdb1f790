/*
 * Describes a transport article by code, a default marker, a volume factor and a maximum fill
 * percentage, on top of what it inherits; every value is stored as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class TransportArticle extends PersistentObjectDesc {

	public TransportArticle() {
		this(-1);
	}

	public TransportArticle(long id) {
		super(id);
	}

	private String code;
	/**
	 * Named with a trailing underscore because default is a Java keyword; the accessors drop the
	 * underscore.
	 */
	private boolean default_;
	private double volumeFactor;
	/**
	 * No range is enforced, so a value above 100 or below 0 is kept as set.
	 */
	private int maxFillPercentage;
	private String descriptionUserLang;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefault() {
		return default_;
	}

	public void setDefault(boolean default_) {
		this.default_ = default_;
	}

	public double getVolumeFactor() {
		return volumeFactor;
	}

	public void setVolumeFactor(double volumeFactor) {
		this.volumeFactor = volumeFactor;
	}

	public int getMaxFillPercentage() {
		return maxFillPercentage;
	}

	public void setMaxFillPercentage(int maxFillPercentage) {
		this.maxFillPercentage = maxFillPercentage;
	}

	public void setDescriptionUserLang(String descriptionUserLang) {
		this.descriptionUserLang = descriptionUserLang;
	}
}
