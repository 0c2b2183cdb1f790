package obvatia.bl.ors;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.TreatmentType;

public class ProductORPack extends PersistentObjectDesc {

	private int sterile;
	private LabelLayout assemlyLabelLayout;
	private String code;
	private ExpirationCode expirationCode;
	private int minActiveStockLevel;
	private TreatmentType treatmentType;
	private ProductGroup productGroup;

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

	public void setCode(String code) {
		this.code = code;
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


	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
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
