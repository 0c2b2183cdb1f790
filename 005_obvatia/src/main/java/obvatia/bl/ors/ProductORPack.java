/*
 * Extends Product with OR pack fields: a sterile indicator, an assembly label layout, an
 * expiration code, a minimum active stock level and a treatment type. Each field is a plain stored
 * value, and no setter validates it or checks the product's pack type.
 */
package obvatia.bl.ors;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.Product;
import obvatia.bl.product.TreatmentType;

/** The OR pack data of a product of pack type 2 or 3 (code and product group are the product's). */
public class ProductORPack extends Product {

	/**
	 * Held as an int rather than a boolean. No allowed values are defined or checked here, and it
	 * reads 0 until set.
	 */
	private int sterile;
	private LabelLayout assemlyLabelLayout;
	private ExpirationCode expirationCode;
	/**
	 * An int with no lower bound enforced, so negative levels are stored as given; it reads 0
	 * until set.
	 */
	private int minActiveStockLevel;
	private TreatmentType treatmentType;

	public ProductORPack() {
		this(-1);
	}

	public ProductORPack(long id) {
		super(id);
	}

	public int getSterile() {
		return sterile;
	}

	public void setSterile(int sterile) {
		this.sterile = sterile;
	}

	public void setAssemlyLabelLayout(LabelLayout assemlyLabelLayout) {
		this.assemlyLabelLayout = assemlyLabelLayout;
	}

	public void setExpirationCode(ExpirationCode expirationCode) {
		this.expirationCode = expirationCode;
	}

	public void setMinActiveStockLevel(int minActiveStockLevel) {
		this.minActiveStockLevel = minActiveStockLevel;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}


	public LabelLayout getAssemlyLabelLayout() {
		return assemlyLabelLayout;
	}

	public ExpirationCode getExpirationCode() {
		return expirationCode;
	}

	public int getMinActiveStockLevel() {
		return minActiveStockLevel;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}
}
